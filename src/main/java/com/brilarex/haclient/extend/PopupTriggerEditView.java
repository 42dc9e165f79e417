/*
 * Builds a popup form that edits one trigger and posts it to the server. The constructor lays out
 * a type spinner, a parameter area, a scene spinner, an Enable checkbox and a Save button, and
 * stores each input widget in inputObj under a string key so the listeners can find it later.
 * Picking a type rebuilds the parameter area through genParameterLayoutByType, which also writes
 * the chosen type and parameter back into dataObj, and feedback command picks keep updating that
 * parameter. Save checks the scene and the command, asks for confirmation, then builds a JSON post
 * from the widgets and dataObj and returns to the trigger list on success.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brilarex.haclient.R;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExSpinnerAdapter;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupTriggerEditView extends PopupView{
	private Context context; 
	private ScreenHome.PageListener pageListener;
	
	/**
	 * dataObj is the trigger being edited and is written to as the user works: type and parameter
	 * are replaced on each type change and by the feedback callbacks, and Save reads parameter
	 * from it. inputObj serves only as a map from string keys to input widgets, and entries from
	 * an earlier parameter layout stay in it after removeAllViews.
	 */
	private JSONObject dataObj,inputObj;
	
	/**
	 * Holds the type-specific inputs; it is cleared and refilled by genParameterLayoutByType.
	 */
	private LinearLayout f_parameter;

	/**
	 * Kept so end() can stop it; its text height also sizes the top shadow.
	 */
	private ClockView clockView;

	private ExLabel btn;
	
	/**
	 * The constructor never fills the parameter area itself and relies on this callback for the
	 * spinner's initial selection. TypeSpinner starts with tag -1, which no position equals, so
	 * the first callback always builds the layout, and later callbacks rebuild only when the
	 * position really changed.
	 */
	private AdapterView.OnItemSelectedListener onSelect_typeSpinner = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			try {
				TypeSpinner sp = (TypeSpinner)inputObj.get("type");
				if((Integer)sp.getTag() != sp.getSelectedItemPosition()){
					sp.setTag(sp.getSelectedItemPosition());
					
					String type = sp.getSelectedType();
					String ori_type = "";
					if(dataObj.has("type")){
						ori_type = dataObj.getString("type");
					}
						
					String parameter = "";
					 // The stored parameter is only reused when the selected type matches dataObj
					 // "type". genParameterLayoutByType overwrites that type and parameter, so only
					 // the first build receives the stored value; switching to another type starts
					 // empty.
					 if(type.contentEquals(ori_type)){
			        	if(dataObj.has("parameter")){
							parameter = dataObj.getString("parameter");
						}
			        }
					genParameterLayoutByType(type,parameter);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Only records the selected position in the tag; Save reads the scene id from the spinner
	 * itself and never looks at this tag.
	 */
	private AdapterView.OnItemSelectedListener onSelect_sceneSpinner = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			try {
				SceneSpinner sp = (SceneSpinner)inputObj.get("scene_id");
				if((Integer)sp.getTag() != sp.getSelectedItemPosition()){
					sp.setTag(sp.getSelectedItemPosition());					
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private OnClickListener onClick_save = new OnClickListener(){
        public void onClick(View arg0){
        	// -1 means there is no scene list and gets a toast; a failed lookup gives 0, and like
        	// any other id of zero or below it makes the click do nothing, because the dialog is
        	// shown only for ids above zero.
        	int scene_id = -1;
        	try {
        		scene_id = ((SceneSpinner)inputObj.get("scene_id")).getSelectedSceneId();
        		if(scene_id == -1){
					Toast.makeText(context, "Please select scene", Toast.LENGTH_LONG).show();
					return ;
				}
				// The feedback callbacks reset the dataObj parameter to an empty string whenever
				// the command pick is incomplete, and that case is stopped here.
				if(((TypeSpinner)inputObj.get("type")).getSelectedType().contentEquals("feedback") && dataObj.getString("parameter").contentEquals("")){
					Toast.makeText(context, "Please select command", Toast.LENGTH_LONG).show();
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(scene_id>0){
                final int sid = scene_id;
            	new AlertDialog.Builder(context)
            	 .setTitle("Save")
            	 .setMessage("Are you sure?")
            	 .setIcon(android.R.drawable.ic_dialog_alert)
            	 .setPositiveButton(android.R.string.yes,
            	    new DialogInterface.OnClickListener() {
            	        // Runs only after the user confirms. The loading indicator is cleared on
            	        // success, on a server error, and on an exception while building the
            	        // request.
            	        public void onClick(DialogInterface dialog, int whichButton) {
            	        	pageListener.onLoading("Saving...");
            	        	try {
            	        		String type = ((TypeSpinner)inputObj.get("type")).getSelectedType();
            	        			        	        			            	        		
                	        	JSONObject postObj = new JSONObject();
                    			// A missing id or ordering in dataObj is sent as 0.
                    			postObj.put("trigger_id", dataObj.has("id")?dataObj.getInt("id"):0);
                    			postObj.put("type", type);
                    			// Timer times are sent as UTC hour and minute by subtracting the
                    			// zone's raw offset from the picked local time. Example with a raw
                    			// offset of +8 hours: 07:30 becomes 23:30 of the previous day and
                    			// is sent as h=23,m=30; genParameterLayoutByType adds the offset
                    			// back when loading.
                    			if(type.contentEquals("timer")){
                    				TimeZone tz = TimeZone.getDefault();    
                    				
                    				Calendar calendar = Calendar.getInstance();
                    				calendar.set(Calendar.HOUR_OF_DAY, ((TimePicker)inputObj.get("time_picker")).getCurrentHour());
                    				calendar.set(Calendar.MINUTE,  ((TimePicker)inputObj.get("time_picker")).getCurrentMinute());
                    				long theTime = calendar.getTimeInMillis();
                    				theTime = theTime - tz.getRawOffset();
                    				calendar.setTimeInMillis(theTime);
                    				                    				
                    				postObj.put("parameter", "h="+calendar.get(Calendar.HOUR_OF_DAY)+",m="+calendar.get(Calendar.MINUTE));
                    			}else if(type.contentEquals("feedback")){
                    				// Uses the string last written by the command picker
                    				// callbacks.
                    				postObj.put("parameter", dataObj.getString("parameter"));
                    			}else{
                    				// Sunrise, sunset and any other type send an empty parameter;
                    				// the location checkbox exists in inputObj only after a
                    				// sunrise or sunset layout has been built, hence the has
                    				// check.
                    				postObj.put("parameter", "");
                    				if(inputObj.has("is_use_my_location")){
                    					postObj.put("is_use_my_location", "" + (((CheckBox)inputObj.get("is_use_my_location")).isChecked()?1:0) );
                    				}
                    			}
                    			// The checkbox means enabled, so checked is sent as is_disable 0
                    			// and unchecked as 1, the reverse of how the constructor reads it.
                    			postObj.put("is_disable", ((CheckBox)inputObj.get("enable")).isChecked()?"0":"1" );                    			
                    			postObj.put("scene_id", sid);
                    			postObj.put("ordering", dataObj.has("ordering")?dataObj.getInt("ordering"):0);
                    			
                    			// Coordinates are added only when the page listener returns a
                    			// location object.
                    			JSONObject locObj = pageListener.onGetLocation();
                    			if(locObj != null){
                    				postObj.put("lat", locObj.get("lat"));
                             		postObj.put("lon", locObj.get("lon"));
                    			}
                    			
                    			// On success the popup is left by showing the trigger list page;
                    			// on error the form stays open so the user can retry.
                    			HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.UPDATE_TRIGGER, postObj, new HttpPostAsyncTask.Listener() {
                    	        	public void onSuccess(JSONObject obj) {  
                    	        		pageListener.onLoaded();
                    					pageListener.onShowPage(ScreenHome.PAGE_TRIGGER_LIST, null);							
                    				}
                    				public void onError(JSONObject obj) {
                    					pageListener.onLoaded();
                    					Toast.makeText(context, "Fail to update trigger", Toast.LENGTH_LONG).show();
                    				}
                    	        });
            					httpPost.execute();                        		
                        	} catch (Exception e) {
        						e.printStackTrace();
        						pageListener.onLoaded();
                        		Toast.makeText(context, "Fail to update trigger", Toast.LENGTH_LONG).show();
        					}
            	        }})
            	 .setNegativeButton(android.R.string.no, null).show();
	        }	
        }
    };
	
	public PopupTriggerEditView(Context context,ScreenHome.PageListener listener,JSONObject data){
		super(context,ResolutionHandler.getWByPercentage(0.5f));
		 
		this.context = context;
		pageListener = listener;
		dataObj = data;
		
		inputObj = new JSONObject();
		 
		// An exception while building the layout is printed and stops the build, leaving the popup
		// with whatever views were already added.
		try {      
           FrameLayout.LayoutParams p_top_shadow = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	 	   
	 	   View top_shadow = new View(context);
	 	   top_shadow.setBackgroundResource(R.drawable.top_shadow);	 	  			
	 	   
	 	   FrameLayout.LayoutParams p_clockView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	 	   p_clockView.gravity = Gravity.RIGHT;
	 	   clockView = new ClockView(context);
	 	   
	 	   // The shadow strip is made exactly as tall as the clock's text so the clock, added
	 	   // after it, draws over it; both go straight into the popup frame rather than through
	 	   // addItem.
	 	   int topH = Fun.getTextViewHeight(clockView);
	 	   p_top_shadow.height = topH;
	 	    
		   addView(top_shadow,p_top_shadow);
		   addView(clockView,p_clockView);
		   
		   //create title
		   ExTitle et = new ExTitle(context,dataObj.has("title")?dataObj.getString("title"):"",ExIconButton.BTN_CROSS,new OnClickListener(){
	            @Override
	            public void onClick(View arg0){
	            	// Closing from the title leaves without saving, the same as tapping the
	            	// shadow.
	            	onBack();
	            }
	           },0,null);
		    addItem(et);
		    
		    String parameter = "";
		    if(dataObj.has("parameter")){
		    	parameter = dataObj.getString("parameter");			        	
			}
		    
		    // A trigger with no type starts as timer; TypeSpinner maps the string to a position.
		    String type = "timer";
		    if(dataObj.has("type")){
		    	type = dataObj.getString("type");			        	
			}
	        
	        LinearLayout ll = new LinearLayout(context);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ll.setBackgroundColor(Theme.contentBgColor);
	        LinearLayout.LayoutParams p_f_parameter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        
	        f_parameter = new LinearLayout(context);
	        f_parameter.setOrientation(LinearLayout.VERTICAL);

	        //create lbl Triggered by  
	        ExLabel triggeredByLabel = new ExLabel(context, "Triggered by");
	        ll.addView(triggeredByLabel);
	        
	        TypeSpinner typeSpinner = new TypeSpinner(context,type);
	        typeSpinner.setOnItemSelectedListener(onSelect_typeSpinner);
	        ll.addView(typeSpinner);
	        // Keys read back later are type, scene_id and enable, plus time_picker, command_picker
	        // or is_use_my_location from the parameter area.
	        inputObj.put("type", typeSpinner);
	        // The parameter area sits between the type spinner and the scene label, so rebuilt
	        // inputs always appear in that slot.
	        ll.addView(f_parameter,p_f_parameter);
	        	        
	        //create lbl Scene
	        ExLabel sceneLabel = new ExLabel(context, "Scene");
	        ll.addView(sceneLabel);	        
	        
	        // Without a scene_id the spinner is asked for id 0; if no scene has that id it stays
	        // on the first entry.
	        SceneSpinner sceneSpinner = new SceneSpinner(context,dataObj.has("scene_id")?dataObj.getInt("scene_id"):0);
	        sceneSpinner.setOnItemSelectedListener(onSelect_sceneSpinner);
	        
	        ll.addView(sceneSpinner);
	        // The cast holds because SceneSpinner set LinearLayout.LayoutParams on itself and
	        // addView without params keeps them; the margin change takes effect before the first
	        // layout pass.
	        LinearLayout.LayoutParams p_sceneSpinner = (LinearLayout.LayoutParams)sceneSpinner.getLayoutParams();
	        p_sceneSpinner.bottomMargin = ResolutionHandler.getPaddingH();
	        inputObj.put("scene_id", sceneSpinner);
	        	        
	        //create enable
	        LinearLayout.LayoutParams p_ck = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        p_ck.leftMargin = ResolutionHandler.getPaddingW();
			p_ck.rightMargin = ResolutionHandler.getPaddingW();
			p_ck.topMargin = ResolutionHandler.getPaddingH();
			p_ck.bottomMargin = ResolutionHandler.getPaddingH();
			CheckBox ck = new CheckBox(context);
			ck.setText("Enable");
			ck.setTextSize(ResolutionHandler.fontsize_default);
			ck.setTypeface(ScreenHome.defaultFont);
			ck.setTextColor(0xff454545);
			
			// is_disable is compared as a string: only "0" checks the box, any other value leaves
			// it unchecked, and a missing key counts as enabled.
			if(dataObj.has("is_disable")){
				ck.setChecked(dataObj.getString("is_disable").contentEquals("0")?true:false);
			}else{
				ck.setChecked(true);
			}
			ll.addView(ck,p_ck);
			inputObj.put("enable", ck);
	        
	        btn = new ExLabel(context, "Save");
			btn.setColor(0xffffffff,Theme.btnBlueColor);
			btn.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
	        btn.setOnClickListener(onClick_save);
	        
	        ll.addView(btn);
	        addItem(ll);
	        
	        // Tapping outside the popup also returns to the list without saving.
	        setListener(new PopupView.Listener(){
				public void onClick_shadow(){
					onBack();
				}
			});
	        
		}catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the parameter area for one type and records that type and parameter in dataObj, so
	 * dataObj matches what the form currently shows. A type other than the four known ones leaves
	 * the area empty.
	 */
	private void genParameterLayoutByType(String type,String parameter){
        f_parameter.removeAllViews();
	    try {
	    	dataObj.put("type", type);
	    	dataObj.put("parameter", parameter);
			if(type.contentEquals("timer")){        	
	        	//create lbl At
		        ExLabel atLabel = new ExLabel(context, "At");
				f_parameter.addView(atLabel);
				
				TimePicker tp = new TimePicker(context);
				tp.setIs24HourView(true);
				// Shows 00:00 when there is no stored time.
				tp.setCurrentHour(0);
				tp.setCurrentMinute(0);
				
				TimeZone tz = TimeZone.getDefault();    
				int hourOffset = tz.getRawOffset()/1000/3600;
								
				// The stored UTC time is turned into local time by adding the raw offset; at +8
				// hours, h=23,m=30 shows as 07:30. A missing h or m counts as 0, while a
				// non-numeric value throws and the outer catch leaves the At label without a
				// picker.
				if(!parameter.contentEquals("")){
					//h=7,m=0 : parse format
					int h=0,m=0;
					JSONObject obj = Fun.parseParameter(parameter);				
					if(obj.has("h")){
						h = Integer.parseInt(obj.getString("h"));
					}				
					if(obj.has("m")){
						m = Integer.parseInt(obj.getString("m"));
					}
					
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, h);
					calendar.set(Calendar.MINUTE, m);
					long theTime = calendar.getTimeInMillis();
					theTime = theTime + tz.getRawOffset();
					calendar.setTimeInMillis(theTime);
					
					h = calendar.get(Calendar.HOUR_OF_DAY);
					m = calendar.get(Calendar.MINUTE);
					tp.setCurrentHour(h);
					tp.setCurrentMinute(m);
				}
								
				f_parameter.addView(tp);
				inputObj.put("time_picker", tp);
	        }else if(type.contentEquals("feedback")){
	        	// The stored command uses keys d, c, v and cp for device, control, value and
	        	// comparison; missing keys default to 0, 0, 0.0 and an empty comparison. The
	        	// picker is always given index 0.
	        	JSONObject pObj = Fun.parseParameter(parameter);
	        	JSONObject obj = new JSONObject();
	        	obj.put("index", 0);
	    		obj.put("device_id",pObj.has("d")?Integer.parseInt(pObj.getString("d")):0);
	    		obj.put("control_id",pObj.has("c")?Integer.parseInt(pObj.getString("c")):0);
	    		obj.put("value",pObj.has("v")?Float.parseFloat(pObj.getString("v")):0.0f);
	    		obj.put("compare",pObj.has("cp")?pObj.getString("cp"):"");	    		
	    		
	    		DeviceControlSelectLayout basicLayout = new DeviceControlSelectLayout(context, obj, new DeviceControlSelectLayout.Listener(){			
					public void onClose() {
	
					}
					// A full pick is stored with all four keys; for example device 3, control 5
					// and progress 20.0 give d=3,c=5,v=20.0,cp= followed by the compare string.
					public void onUpdate(int index,int device_id, int control_id,float progress,String compare){
						try {
							String p = "d="+device_id+",c="+control_id+",v="+progress+",cp="+compare;
							
							dataObj.put("parameter", p);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A status-only update clears the parameter, so Save will ask for a command.
					public void onUpdate(int index,int device_id,int control_id,String status){
						try {
							dataObj.put("parameter", "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Control -1 means nothing picked and clears the parameter; otherwise only
					// device and control are stored, without v or cp.
					public void onUpdate(int index,int device_id, int control_id) {
						try {
							if(control_id == -1){
								dataObj.put("parameter", "");
							}else{
								String p = "d="+device_id+",c="+control_id;							
								dataObj.put("parameter", p);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A value without a comparison also clears the parameter.
					public void onUpdate(int index,int device_id, int control_id,float progress) {
						try {
							dataObj.put("parameter", "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Previews go straight out through the page listener and do not depend on
					// saving.
					public void onPreview(JSONObject obj) {
						pageListener.onSendControl(obj);
					}
					public void onLayoutLoaded(){
						
					}
				});
	    		basicLayout.setContentBackgroundColor(0);
				f_parameter.addView(basicLayout);
				inputObj.put("command_picker", basicLayout);
	        }else if(type.contentEquals("sunrise") || type.contentEquals("sunset")){
	        	// The checkbox starts checked on every rebuild, whatever the stored trigger held.
	        	LinearLayout.LayoutParams p_ck = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        p_ck.leftMargin = ResolutionHandler.getPaddingW();
				p_ck.rightMargin = ResolutionHandler.getPaddingW();
				p_ck.topMargin = ResolutionHandler.getPaddingH();
				CheckBox ck = new CheckBox(context);
				ck.setText(" Set the Control Free Server location to my location");
				ck.setTextSize(ResolutionHandler.fontsize_default);
				ck.setTypeface(ScreenHome.defaultFont);
				ck.setTextColor(0xff454545);
				ck.setChecked(true);
				f_parameter.addView(ck,p_ck);
				inputObj.put("is_use_my_location", ck);
	        }
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Leaves without posting; changes already written into dataObj are not sent.
	 */
	private void onBack(){
		pageListener.onShowPage(ScreenHome.PAGE_TRIGGER_LIST,null);
	}
	
	/**
	 * Only forwards to the clock view; this class never calls it itself.
	 */
	public void end(){
		clockView.end();
	}
	
	
	/**
	 * Offers the four trigger types; the labels in dataList follow the same order as typeArr, so
	 * one position indexes both.
	 */
	class TypeSpinner extends Spinner{
		private Context context;
		private ArrayList<String> dataList;
		String typeArr[] = {"timer","feedback","sunrise","sunset"};
		public TypeSpinner(Context context,String dv){
			super(context);
			
			this.context = context;
			
			dataList = new ArrayList<String>();
			
			dataList.add("Timer");
			dataList.add("Feedback");
			dataList.add("Sunrise");
			dataList.add("Sunset");
			
			ExSpinnerAdapter adapter = new ExSpinnerAdapter(context, dataList);
			setAdapter(adapter);
			setPadding(ResolutionHandler.getPaddingW()/2, 0, ResolutionHandler.getPaddingW()/2, 0);
			
			LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
	 		p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
			setLayoutParams(p_catSpinner);
			setBackgroundColor(0xcceeeeee);
			setTag(-1);	
			//find type
			setSelection(0);
			for(int i=0;i<typeArr.length;i++){
				if(typeArr[i].contentEquals(dv)){
					setSelection(i);
					break;
				}
			}
		}
		public String getSelectedType(){
			String type = "";
			// Positions past typeArr return an empty type instead of indexing out of range.
			if(getSelectedItemPosition() < typeArr.length){
				type = typeArr[getSelectedItemPosition()];
			}
			return type;
		}
	}
	/**
	 * Lists scenes from the local database; dataArr holds the scene objects and dataList their
	 * names at the same positions.
	 */
	class SceneSpinner extends Spinner{
		private Context context;
		private JSONArray dataArr = new JSONArray();
		private ArrayList<String> dataList;
		public SceneSpinner(Context context,int dv){
			super(context);
			
			this.context = context;

			dataList = new ArrayList<String>();
			
			DatabaseManager dMgr = new DatabaseManager(context);
						
			try {
				// If the query fails, dataArr stays the empty array created with the field, which
				// leads to the placeholder entry and an id of -1.
				dataArr = dMgr.getSceneListByGatewayId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			dMgr.close();
			
			int selection = 0;

			try {
				for(int i=0;i<dataArr.length();i++){
					dataList.add(dataArr.getJSONObject(i).getString("name"));
					// If several scenes share the id, the last one wins.
					if(dataArr.getJSONObject(i).getInt("id") == dv){
						selection = i;
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The placeholder keeps the spinner from being empty; it has no entry in dataArr,
			// which getSelectedSceneId detects through its length check.
			if(dataArr.length() == 0){
				dataList.add("No scene available");
			}
			
			ExSpinnerAdapter adapter = new ExSpinnerAdapter(context, dataList);
			setAdapter(adapter);
			setPadding(ResolutionHandler.getPaddingW()/2, 0, ResolutionHandler.getPaddingW()/2, 0);
			
			LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
	 		p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
			setLayoutParams(p_catSpinner);
			setBackgroundColor(Theme.spinnerBgColor);
			
			setTag(-1);
			setSelection(selection);
		}
		
		/**
		 * Returns -1 when there are no scenes and 0 when the selected entry cannot be read; Save
		 * answers -1 with a toast and 0 by doing nothing.
		 */
		public int getSelectedSceneId(){
			int id = -1;
			if(dataArr.length() == 0){
				id = -1;
			}else{
				try {
					id = dataArr.getJSONObject(getSelectedItemPosition()).getInt("id");
				} catch (Exception e) {
					e.printStackTrace();
					id = 0;
				}
				
			}
			return id;
		}
	}
}
