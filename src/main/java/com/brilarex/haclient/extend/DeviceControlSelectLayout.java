/*
 * Builds an editor for picking a device control: an optional title bar, then chained area, device
 * and control spinners, an optional compare spinner, a hidden seek bar and, for "hsv" controls, a
 * colour picker. Choices run down the chain: AreaLoader fills the area spinner, an area selection
 * starts DeviceLoader, a device selection starts ControlLoader, and the control selection picks
 * the value widget to show. Every widget is kept in inputObj under a fixed key so the listeners
 * can reach each other's state, and dataObj supplies the starting selections and holds the working
 * "value". Results leave only through Listener: onUpdate overloads as choices change, onPreview
 * and onClose from the title buttons.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExSeekBar;
import com.brilarex.haclient.abstracts.ExSpinnerAdapter;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceControlSelectLayout extends LinearLayout{
	private Context c;
	
	/**
	 * inputObj maps keys to widgets: "area", "device", "control" and "value" always, "compare"
	 * only when dataObj has "compare", and "clr" while a colour picker is shown. dataObj is the
	 * caller's object; it is read for "index", "title", "device_id", "control_id", "compare" and
	 * "value", and its "value" is written or removed as controls change.
	 */
	private JSONObject inputObj, dataObj;
	
	private Listener listener;
	
	/**
	 * el_title stays null when dataObj has no "title", so each use is guarded.
	 */
	private ExTitle el_title;
	
	/**
	 * Created only when dataObj has "compare"; every access is behind the same
	 * dataObj.has("compare") check.
	 */
	private ExLabel compare_label;
	
	/**
	 * ll holds every widget below the title; setContentBackgroundColor and the colour picker code
	 * work on it.
	 */
	private LinearLayout ll;
	
	public DeviceControlSelectLayout(Context context, JSONObject dObj, Listener l) {
		super(context);
		
		c = context;
		
		dataObj = dObj;
		
		listener = l;
		
		setOrientation(LinearLayout.VERTICAL);
		
		// The stored device's area becomes the area spinner's default, so an existing entry opens
		// with its area, device and control preselected. If the lookup fails, area_id stays -1 and
		// the area default is 0.
		DatabaseManager dMgr = new DatabaseManager(c);
		
		int area_id = -1;
		
		if(dataObj.has("device_id")){
			try {
				area_id = dMgr.getDeviceArea(dataObj.getInt("device_id"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		// Filled with widget references below, before AreaLoader starts the selection chain that
		// reads them.
		inputObj = new JSONObject();
		
		try {
			if(dataObj.has("title")){
				el_title = new ExTitle(c,
						dataObj.getString("title"),
						ExTitle.BTN_PLAY, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// getSelectedFieldInt returns 0 for the empty first entry, so
									// the check below needs a real device and control.
									int device_id = ((EditorSpinner)inputObj.get("device")).getSelectedFieldInt("id");
									int control_id = ((EditorSpinner)inputObj.get("control")).getSelectedFieldInt("id");
									
									if(listener != null && control_id > 0 && device_id > 0){
										JSONObject obj = new JSONObject();
										
										// action_name joins the two selected items with " -> ".
										// "value" is added only while the seek bar shows, so
										// previews of non-slider controls and colour controls
										// carry no value.
										obj.put("action_name", ((EditorSpinner)inputObj.get("device")).getSelectedItem()+" -> "+((EditorSpinner)inputObj.get("control")).getSelectedItem());
										obj.put("type", "control");
										obj.put("device_id", device_id);
										obj.put("control_id", control_id);
										
										if(((ExSeekBar)inputObj.get("value")).getVisibility() == View.VISIBLE){
											obj.put("value", ((ExSeekBar)inputObj.get("value")).getProgress());
										}
										
										listener.onPreview(obj);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}								
							}
				}, ExTitle.BTN_CROSS, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Unlike the preview button, this does not check listener for
								// null.
								listener.onClose();					
							}
				});
				
				addView(el_title);
			}
			
			ll = new LinearLayout(c);
			ll.setOrientation(VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);
			ll.setPadding(0, 0, 0, ResolutionHandler.getPaddingH()*2);
		
			ExLabel el1 = new ExLabel(c,"Area");
			ll.addView(el1);
			
			// Each EditorSpinner takes the id to preselect once its list arrives; 0 means the
			// empty entry unless the list has a single item (see update).
			EditorSpinner areaSpinner = new EditorSpinner(c, area_id == -1 ? 0 : area_id);
			areaSpinner.setOnItemSelectedListener(onSelect_areaSpinner);
			ll.addView(areaSpinner);
			inputObj.put("area", areaSpinner);
			
			ExLabel el2 = new ExLabel(c,"Device");
			ll.addView(el2);
			
			EditorSpinner deviceSpinner = new EditorSpinner(c, dataObj.has("device_id") ? dataObj.getInt("device_id") : 0);
			deviceSpinner.setOnItemSelectedListener(onSelect_deviceSpinner);
			ll.addView(deviceSpinner);
			inputObj.put("device", deviceSpinner);
		
			ExLabel el3 = new ExLabel(c,"Control");
			ll.addView(el3);
			
			EditorSpinner controlSpinner = new EditorSpinner(c, dataObj.has("control_id") ? dataObj.getInt("control_id") : 0);
			controlSpinner.setOnItemSelectedListener(onSelect_controlSpinner);
			ll.addView(controlSpinner);
			inputObj.put("control", controlSpinner);
			
			// The compare label and spinner start hidden; the control listener shows them only for
			// "sld" and "stb" controls.
			if(dataObj.has("compare")){
				compare_label = new ExLabel(c, "Compare");
				compare_label.setVisibility(GONE);
				ll.addView(compare_label);
				
				CompareSpinner  compareSpinner = new CompareSpinner(c, dataObj.getString("compare"));
				compareSpinner.setOnItemSelectedListener(onSelect_compareSpinner);
				compareSpinner.setVisibility(GONE);
				ll.addView(compareSpinner);
				inputObj.put("compare", compareSpinner);
			}
			
			LinearLayout.LayoutParams p_sb = new LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
			p_sb.topMargin = ResolutionHandler.getPaddingH()*2;
			p_sb.leftMargin = ResolutionHandler.getPaddingW();
			p_sb.rightMargin = ResolutionHandler.getPaddingW();
			
			// The seek bar is hidden until a slider control is chosen; its range is set later from
			// the control's param_pairs.
			ExSeekBar sb = new ExSeekBar(c,listener_seekbar);
			ll.addView(sb,p_sb);
			sb.setVisibility(GONE);
			inputObj.put("value", sb);
			
			addView(ll);
			
			// Starts the chain; the later loaders run from the selection listeners, not from here.
			new AreaLoader().execute();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Fires on every size change, not just the first layout, so onLayoutLoaded can be called more
	 * than once.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		listener.onLayoutLoaded();
	}
	
	/**
	 * Recolours only the content area below the title, replacing Theme.contentBgColor.
	 */
	public void setContentBackgroundColor(int c){
		ll.setBackgroundColor(c);
	}

	/**
	 * Sends each seek bar change. With a compare spinner the five-argument onUpdate carries the
	 * compare type as well. A missing "index" in dataObj throws and is printed, so no update is
	 * sent.
	 */
	private ExSeekBar.Listener listener_seekbar = new ExSeekBar.Listener() {
		@Override
		public void onChange(float progress) {
			if(dataObj.has("compare")){
				try {
					CompareSpinner sp = (CompareSpinner)inputObj.get("compare");
					
					String compare = sp.getSelectedType();
						
					if(listener != null){
						listener.onUpdate(
								dataObj.getInt("index"),
								((EditorSpinner)inputObj.get("device")).getSelectedFieldInt("id"),
			 					((EditorSpinner)inputObj.get("control")).getSelectedFieldInt("id"),
			 					progress, compare);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}								
			}else{
				try {
					if(listener != null){
						listener.onUpdate(
								dataObj.getInt("index"),
								((EditorSpinner)inputObj.get("device")).getSelectedFieldInt("id"),
			 					((EditorSpinner)inputObj.get("control")).getSelectedFieldInt("id"),
			 					progress);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}
	};
	
	/**
	 * Tag handling shared by the three EditorSpinners: update() sets the tag to -1, so the first
	 * selection after a reload always differs from it and is stored. Only a change of position
	 * loads the next level.
	 */
	AdapterView.OnItemSelectedListener onSelect_areaSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	try {
        		EditorSpinner sp = (EditorSpinner)inputObj.get("area");
        		
        		if((Integer)sp.getTag() != sp.getSelectedItemPosition()){
        			sp.setTag(sp.getSelectedItemPosition());
        			
            		// The empty entry gives id 0, which still runs DeviceLoader with area 0.
            		new DeviceLoader(sp.getSelectedFieldInt("id")).execute();
        		}else{
        			// A selection event repeating the stored position on the empty entry clears
        			// the whole choice with onUpdate(index, -1, -1, 0).
        			if(sp.getSelectedItemPosition() == 0){
        				if(listener != null){
							listener.onUpdate(
		 							dataObj.getInt("index"), -1, -1, 0);
		 				}
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        public void onNothingSelected(AdapterView<?> parent){
  
        }
    };
    
    /**
     * Same pattern as the area listener, one level down: a new device position reloads the control
     * spinner.
     */
    AdapterView.OnItemSelectedListener onSelect_deviceSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	try {
        		EditorSpinner sp = (EditorSpinner)inputObj.get("device");
        		
        		if((Integer)sp.getTag() != sp.getSelectedItemPosition()){
        			sp.setTag(sp.getSelectedItemPosition());
        			
            		// For the empty entry the id is 0, and ControlLoader then skips the query and
            		// returns an empty list, which resets the control spinner.
            		new ControlLoader(sp.getSelectedFieldInt("id")).execute();
        		}else{
        			if(sp.getSelectedItemPosition() == 0){
        				if(listener != null){
							listener.onUpdate(
		 							dataObj.getInt("index"), -1, -1, 0);
		 				}
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        public void onNothingSelected(AdapterView<?> parent){
  
        }
    };
    
    /**
     * Decides the value widget for the chosen control and reports the choice. "sld"/"stb" get the
     * seek bar (and compare spinner if present), "hsv" gets a colour picker unless compare is
     * used, and any other type gets no value widget.
     */
    AdapterView.OnItemSelectedListener onSelect_controlSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	try {
        		EditorSpinner sp = (EditorSpinner)inputObj.get("control");
        		if((Integer)sp.getTag() != sp.getSelectedItemPosition()){
        			sp.setTag(sp.getSelectedItemPosition());
        			
            		int device_id = ((EditorSpinner)inputObj.get("device")).getSelectedFieldInt("id");
            		int control_id = sp.getSelectedFieldInt("id");
            		String type = sp.getSelectedField("type");
            		
            		// A picker from the previous control is removed first, so at most one "clr"
            		// view is ever in ll.
            		if(inputObj.has("clr")){
            			ll.removeView((View)inputObj.get("clr"));
            			inputObj.remove("clr");
            		}
            		
        			if(control_id > 0){
        				// "sld" and "stb" controls get the seek bar. The value defaults to 0, also in
        				// place of a colour, so the onUpdate calls below always have a number.
        				if(type.contentEquals("sld") || type.contentEquals("stb")){
		        			if(Double.isNaN(dataObj.optDouble("value")))
		        				dataObj.put("value", 0);
		        			
		        			// The saved value is restored only when dataObj's saved device and
		        			// control match the current choice.
		        			if(dataObj.optInt("control_id") == control_id && dataObj.optInt("device_id") == device_id){
			        			if(dataObj.has("value"))
			        				((ExSeekBar)inputObj.get("value")).setProgress(dataObj.getDouble("value"));
		        			}
		        			
		        			if(dataObj.has("compare")){
		        				compare_label.setVisibility(VISIBLE);
		        				((CompareSpinner)inputObj.get("compare")).setVisibility(VISIBLE);
		        				
		        				String compare = ((CompareSpinner)inputObj.get("compare")).getSelectedType();
		        				
		        				if(listener != null){
		        					listener.onUpdate(
					 							dataObj.getInt("index"),
					 							device_id,
					 							control_id,
					 							(float)dataObj.getDouble("value"),
					 							compare);
				 				}
		        			}else{
		        				listener.onUpdate(
					 							dataObj.getInt("index"),
					 							device_id,
					 							control_id,
					 							(float)dataObj.getDouble("value"));
		        			}
		        			
		        			// The database handle is closed before param_pairs is read; a control
		        			// without "param_pairs" throws here, is printed by the outer catch,
		        			// and the seek bar stays hidden even though onUpdate was already sent.
		        			DatabaseManager dMgr = new DatabaseManager(c);
		        			JSONObject controlObj = dMgr.getDeviceControl(device_id, control_id);
		        			dMgr.close();
		        			
		        			// Range defaults to 0..100 with unit "%". Each of "to_max", "to_min"
		        			// and "unit" in param_pairs overrides one default, e.g. {"to_max": 30}
		        			// gives 0..30 in "%".
		        			float max = 100;
		        			float min = 0;
		        			String unit = "%";
		        			
		        			JSONObject parameter = controlObj.getJSONObject("param_pairs");
		        			
		        			if(parameter.has("to_max")){
		        				max = (float)parameter.getDouble("to_max");
		        			}
		        			
		        			if(parameter.has("to_min")){
		        				min = (float)parameter.getDouble("to_min");
		        			}
		        			
		        			if(parameter.has("unit")){
		        				unit = parameter.getString("unit");
		        			}
		        			
		        			((ExSeekBar)inputObj.get("value")).setParameter(max, min, unit);
		        			((ExSeekBar)inputObj.get("value")).setVisibility(VISIBLE);
		        			
		        			// dataObj always has "value" here, so the value is applied again after
		        			// setParameter has given the bar its range.
		        			if(dataObj.has("value"))
		        				((ExSeekBar)inputObj.get("value")).setProgress(dataObj.getDouble("value"));
		        		}else if(type.contentEquals("hsv")){
		        			// The seek bar and compare widgets of a previous slider control go.
		        			((ExSeekBar)inputObj.get("value")).setVisibility(GONE);
		        			if(dataObj.has("compare")){
		        				compare_label.setVisibility(GONE);
		        				((CompareSpinner)inputObj.get("compare")).setVisibility(GONE);
		        			}
		        			// With a compare spinner an "hsv" control shows nothing and sends no
		        			// update; otherwise "value" defaults to "" when missing.
		        			if(!dataObj.has("compare")){
		        				if(!dataObj.has("value"))
		        					dataObj.put("value", "");
				        		
				        		DatabaseManager dMgr = new DatabaseManager(c);
				        		JSONObject controlObj = dMgr.getDeviceControl(device_id, control_id);
				        		
				        		String gp = controlObj.getJSONObject("param_pairs").getString("gp");
				        		
				        		dMgr.close();
				        		
				        		LinearLayout.LayoutParams p_cp = new LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
				        		
				        		p_cp.topMargin = ResolutionHandler.getPaddingH();
				        		
				        		// Picker width is the ResolutionHandler.getWByPercentage(0.35f)
				        		// result minus 10. No update is sent when the picker is added;
				        		// each colour change later sends the String overload with the
				        		// current device and control ids.
				        		HSVColorPicker cp = new HSVColorPicker(c,ResolutionHandler.getWByPercentage(0.35f)-10, controlObj, gp, new HSVColorPicker.Listener() {
									@Override
									public void onChange(String gp,JSONObject obj, String color) {
										try {
											if(!dataObj.has("compare")){
												try {
													if(listener != null){
														listener.onUpdate(
																dataObj.getInt("index"),
																((EditorSpinner)inputObj.get("device")).getSelectedFieldInt("id"),
											 					((EditorSpinner)inputObj.get("control")).getSelectedFieldInt("id"),
											 					color);
									 				}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}										
									}
				        		});
				        		
				        		// The picker gets the whole dataObj as its status, but only when
				        		// the saved device and control match the current ones.
				        		if(dataObj.optInt("control_id") == control_id && dataObj.optInt("device_id") == device_id){
				        			if(dataObj.has("value"))
				        				cp.setStatus(dataObj);
			        			}
				        		
				        		cp.setBackgroundColor(Color.TRANSPARENT);
				        		
				        		ll.addView(cp, p_cp);
				        		
				        		// Stored so the next control change can remove this picker.
				        		inputObj.put("clr", cp);
		        			}
		        		}else{
		        			// Controls without a value widget drop "value" and report with the
		        			// three-argument onUpdate.
		        			dataObj.remove("value");
		        			
		        			if(dataObj.has("compare")){
			        			compare_label.setVisibility(GONE);
		        				((CompareSpinner)inputObj.get("compare")).setVisibility(GONE);
			        		}
	        				
	        				listener.onUpdate(
		 							dataObj.getInt("index"),
		 							device_id,
		 							control_id);
	        				
		        			((ExSeekBar)inputObj.get("value")).setVisibility(GONE);
		        		}
		        		
		        		// Any chosen control (id above 0) switches title button 0 on; choosing the
		        		// empty entry switches it off below.
		        		if(el_title != null)
		        			el_title.setShowBtn(0, true);
	
		        	}else{
		        		// Reached when the control id is not above 0. Only the empty entry resets:
		        		// for example, after a device reload with an empty list, position 0
		        		// differs from tag -1, so the widgets hide and onUpdate(index, device_id,
		        		// -1, 0) is sent.
		        		if(sp.getSelectedItemPosition() == 0){
		        			if(el_title != null)
		        				el_title.setShowBtn(0, false);
		        			
		        			dataObj.remove("value");
		        			
		        			if(dataObj.has("compare")){
			        			compare_label.setVisibility(GONE);
		        				((CompareSpinner)inputObj.get("compare")).setVisibility(GONE);
			        		}
	        				
		        			((ExSeekBar)inputObj.get("value")).setVisibility(GONE);
		        			
		        			if(listener != null){
		        				listener.onUpdate(
			 							dataObj.getInt("index"), device_id, -1, 0);
			 				}
		        		}
		        	}
	        	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        public void onNothingSelected(AdapterView<?> parent){
  
        }
    };
    
    /**
     * Reports a new comparison type together with the seek bar's current progress and the selected
     * ids.
     */
    private AdapterView.OnItemSelectedListener onSelect_compareSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	try {
        		CompareSpinner sp = (CompareSpinner)inputObj.get("compare");
        		
        		// CompareSpinner sets its tag to -1, so the first selection event after
        		// construction also reports.
        		if((Integer)sp.getTag() != sp.getSelectedItemPosition()){
        			sp.setTag(sp.getSelectedItemPosition());
        			
        			int device_id = ((EditorSpinner)inputObj.get("device")).getSelectedFieldInt("id");
            		int control_id = ((EditorSpinner)inputObj.get("control")).getSelectedFieldInt("id");
            		float value = ((ExSeekBar)inputObj.get("value")).getProgress();
            		
            		String compare = sp.getSelectedType();
            		
            		if(listener != null){
            			listener.onUpdate(
	 							dataObj.getInt("index"),
	 							device_id,
	 							control_id,
	 							value, compare);
	 				}
        		}
        	}catch (Exception e) {
				e.printStackTrace();
			}
        }
        public void onNothingSelected(AdapterView<?> parent){
  
        }
    };
	
	/**
	 * Spinner whose first entry is always an empty choice, followed by the "name" of each object
	 * in dataArr. Positions are offset by one from dataArr indexes, and the helpers below
	 * translate back.
	 */
	class EditorSpinner extends Spinner{
		private Context c;
		
		private JSONArray dataArr;
		private ArrayList<String> dataList;
		
		/**
		 * Id to preselect on each update(); kept for the spinner's life, so a later list that
		 * holds the same id selects it again.
		 */
		private int defaultValue = 0;
		
		public EditorSpinner(Context context, int dv) {
			super(context);
			
			c = context;
			
			dataList = new ArrayList<String>();
			dataArr = new JSONArray();
			
			this.defaultValue = dv;
			
			ExSpinnerAdapter adapter = new ExSpinnerAdapter(c,dataList);
			
			setAdapter(adapter); 
			
			setOnItemSelectedListener(onSelect_deviceSpinner);
			
			setPadding(ResolutionHandler.getPaddingW()/2,0, ResolutionHandler.getPaddingW()/2,0);
			
			LinearLayout.LayoutParams p_deviceSpinner = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
			p_deviceSpinner.leftMargin = ResolutionHandler.getPaddingW();
			p_deviceSpinner.rightMargin = ResolutionHandler.getPaddingW();
			
			setLayoutParams(p_deviceSpinner);
			
			setBackgroundColor(Theme.spinnerBgColor);
		}
		
		/**
		 * Rebuilds the list and adapter from arr and picks the selection. Example: ids [4, 7] with
		 * defaultValue 7 give ["", name4, name7] and selection 2. A single-item list always
		 * selects position 1. If an entry lacks "name" or "id", the exception skips the adapter
		 * swap but setSelection still runs.
		 */
		public void update(JSONArray arr){
			dataArr = arr;
			dataList = new ArrayList<String>();
	        
			int selection = 0;
			
	        // Resetting the tag makes the next selection event count as a change, so the next
	        // level reloads even if the position is the same as before.
	        setTag(-1);
	        
	        try{
	        	dataList.add("");
		        
	        	for(int i=0;i<dataArr.length();i++){
	        		// "&quot;" is turned into a quote before the HTML entities are decoded for
	        		// display.
	        		String name = (Html.fromHtml(dataArr.getJSONObject(i).getString("name").replace("&quot;","\""))).toString();
	        		
	        		dataList.add(name);
	        		
	        		if(defaultValue == dataArr.getJSONObject(i).getInt("id"))
	        			selection = i+1;
	        	}
	        	
	        	if(arr.length() == 1){
	        		selection = 1;
	        	}
	        	
	        	ExSpinnerAdapter adapter = new ExSpinnerAdapter(c,dataList);
		        setAdapter(adapter);
	        	adapter.notifyDataSetChanged();
	        	
	        	setPadding(ResolutionHandler.getPaddingW()/2,0, ResolutionHandler.getPaddingW()/2,0);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	    	
	        setSelection(selection);
		}
		
		/**
		 * Returns the int field of the selected object, or 0 for the empty entry or a missing or
		 * non-numeric field.
		 */
		public int getSelectedFieldInt(String fieldname){
			int i=0;
			
			if(getSelectedItemPosition() != 0){			
				try {
					i = dataArr.getJSONObject(getSelectedItemPosition()-1).getInt(fieldname);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			return i;	
		}
		
		/**
		 * String version of getSelectedFieldInt; gives "" for the empty entry or a failed read.
		 */
		public String getSelectedField(String fieldname){
			String s = "";
			
			if(getSelectedItemPosition() != 0){
				try {
					s = dataArr.getJSONObject(getSelectedItemPosition()-1).getString(fieldname);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			
			return s;	
		}
	}
	
	/**
	 * Spinner of three comparison choices whose positions line up with typeArr.
	 */
	class CompareSpinner extends Spinner{
		private Context c;
		
		private ArrayList<String> dataList;
		
		/**
		 * Position i of the displayed list maps to typeArr[i]: 0 to "gt", 1 to "eq", 2 to "lt".
		 */
		String[] typeArr = {
				"gt",
				"eq",
				"lt"
		};
		
		/**
		 * dv preselects the matching type; an unknown or empty dv leaves position 0, "gt".
		 */
		public CompareSpinner(Context context, String dv) {
			super(context);
			
			c = context;
			
			dataList = new ArrayList<String>();
			
			dataList.add("> below value");
			dataList.add("= below value");
			dataList.add("< below value");
			
			ExSpinnerAdapter adapter = new ExSpinnerAdapter(c,dataList);
			
			setAdapter(adapter); 
			
			setPadding(ResolutionHandler.getPaddingW()/2,0, ResolutionHandler.getPaddingW()/2,0);
			
			LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  LayoutParams.WRAP_CONTENT);
			p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
			p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
			
			setLayoutParams(p_catSpinner);
			
			setBackgroundColor(Theme.spinnerBgColor);
			setTag(-1);
			setSelection(0);
			
			for(int i=0;i<typeArr.length;i++){
				if(typeArr[i].contentEquals(dv)){
					setSelection(i);
					break;
				}
			}
		}
		
		/**
		 * Returns the type at the selected position, or "" for a position of 3 or more.
		 */
		public String getSelectedType(){
			return getSelectedItemPosition() < typeArr.length ? typeArr[getSelectedItemPosition()] : "";
		}
	}
	
	/**
	 * Reads the area list for DatabaseManager.gateway_id off the UI thread and hands it to the
	 * area spinner on the UI thread. On failure the array stays empty, leaving only the empty
	 * entry.
	 */
	class AreaLoader extends AsyncTask<Void, Void, JSONArray> {
		
		public AreaLoader(){
			
		}
		
		@Override
		protected void onPostExecute(JSONArray arr) {
			try {
				((EditorSpinner)inputObj.get("area")).update(arr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray returnArr = new JSONArray();
			
			DatabaseManager dMgr = new DatabaseManager(c);
			
			try {
				returnArr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			dMgr.close();

			return returnArr;
		}
	}
	
	/**
	 * Loads the device list of one area off the UI thread; the result refills the device spinner,
	 * which starts ControlLoader through its listener.
	 */
	class DeviceLoader extends AsyncTask<Void, Void, JSONArray> {
		
		int area_id = 0;
		
		public DeviceLoader(int id){
			area_id = id;
		}
		
		@Override
		protected void onPostExecute(JSONArray arr) {
			try {
				((EditorSpinner)inputObj.get("device")).update(arr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray returnArr = new JSONArray();
			
			DatabaseManager dMgr = new DatabaseManager(c);
			
			try {
				returnArr = dMgr.getDeviceSimpleList(area_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			dMgr.close();
			
			return returnArr;
		}
	}
	
	/**
	 * Loads a device's controls off the UI thread and keeps only those the editor can use before
	 * refilling the control spinner.
	 */
	class ControlLoader extends AsyncTask<Void, Void, JSONArray> {
		
		int device_id = 0;
		
		public ControlLoader(int id){
			device_id = id;
		}
		
		@Override
		protected void onPostExecute(JSONArray arr) {
			try {
				JSONArray cArr = new JSONArray();
				
				// Types "gssw", "html", "hzip" and "polling" are dropped. Others are kept if
				// "code" is non-empty, and "st" and "stb" are kept even with an empty code; e.g.
				// {"type":"sld","code":""} is dropped. An entry without "code" or "type" throws,
				// and the control spinner is then not updated at all.
				for(int i=0;i<arr.length();i++){
					String type = arr.getJSONObject(i).getString("type");
					
					if(type.contentEquals("gssw") || type.contentEquals("html") || type.contentEquals("hzip")
							|| type.contentEquals("polling")){
						continue;
					}else if(!arr.getJSONObject(i).getString("code").contentEquals("") || (type.contentEquals("st") || type.contentEquals("stb"))){
						cArr.put(arr.getJSONObject(i));
					}
				}
				
				((EditorSpinner)inputObj.get("control")).update(cArr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray returnArr = new JSONArray();
			
			// A device id of 0 or less, as from the empty entry, skips the database and yields an
			// empty list.
			if(device_id > 0){
				DatabaseManager dMgr = new DatabaseManager(c);
				
				try {
					returnArr = dMgr.getDeviceControlSimpleListById(device_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				dMgr.close();
			}
			
			return returnArr;
		}
	}
	
	/**
	 * Receives everything the editor produces. The onUpdate overloads follow the control kind:
	 * three ids-only arguments for non-value controls, a float for sliders, a float plus
	 * "gt"/"eq"/"lt" when compare is used, and a colour String for "hsv". Resets pass -1 as the
	 * control id and 0 as value.
	 */
	public interface Listener{
    	public void onClose();
    	public void onPreview(JSONObject obj);
    	public void onUpdate(int index, int device_id, int control_id);
    	public void onUpdate(int index, int device_id, int control_id, float value);
    	public void onUpdate(int index, int device_id, int control_id, float value, String compare);
    	public void onUpdate(int index, int device_id, int control_id, String color);
    	public void onLayoutLoaded();
    }
}
