/*
 * Builds an editable table of name/value rows from a JSON array of control entries and reads the
 * edited values back as one JSON object. setData clears the table and adds a title row, an
 * optional Hex checkbox row, and then one row per entry. Each entry row holds a name label, a
 * value widget, and either a remove button or a spacer. Each value widget is stored in inputObj at
 * the same index as its entry in dataArr, and getValue and setTextAt rely on that match. Learning
 * takes two steps: tapping Learn records the row and calls the listener's onLearn, and a later
 * setILCode call writes the returned code into that row.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceEditorNameValueLayout extends TableLayout {

	private Context c;
	private JSONArray dataArr;
	private JSONArray inputObj = new JSONArray();
	/**
	 * Total width in pixels given by the caller. leftW and rightW are the parts set aside for the
	 * label column and the remove-button column when value widgets are sized at the end of
	 * setData.
	 */
	int layoutW = 0;
	int leftW = 0;
	int rightW = 0;
	/**
	 * Created only when keyStr is "code". getValue reads it for the "format" field and uses an
	 * empty format when it is null.
	 */
	private CheckBox ckbox=null;
	/**
	 * Key read from each parsed control object to fill the value widgets. "code" adds the Hex
	 * checkbox row, and "delay" makes every row editable even if it is marked hidden.
	 */
	private String keyStr;
	/**
	 * Initial format. Only "hex" starts the Hex checkbox checked.
	 */
	private String format;
	private String title;
    private boolean hasLearnIR=false;
    
	
	public interface Listener {
		void onConfig(int index);
		void onLearn();
	}
	/**
	 * When null, setData adds a fixed-width spacer to each row instead of remove buttons.
	 */
	private Listener listener = null;
	
	/**
	 * Remove buttons carry their row index as the tag. An index outside dataArr is dropped before
	 * onConfig would be called.
	 */
	private View.OnClickListener onClick_configBtn = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				if (index<dataArr.length()) {
					listener.onConfig(index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Remembers which row asked to learn, so setILCode knows where to write the code that arrives
	 * later.
	 */
	private View.OnClickListener onClick_learn = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				learnEditTextIndex = index;
				listener.onLearn();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Row waiting for a learned code, or -1 when none is pending.
	 */
	int learnEditTextIndex=-1;
	

	
	public DeviceEditorNameValueLayout(Context context, JSONArray dataArg, String keyStrArg, String formatArg, String titleArg, int width, boolean learnIR, Listener callback, int resId, View.OnClickListener onClick) {
		super(context);
		   c = context;
		   layoutW = width;
		   hasLearnIR=learnIR;
		   listener = callback;
		   
		   keyStr = keyStrArg;
		   format = formatArg;
		   title = titleArg;
		   
		  // Column 1 holds the value widgets, so it takes whatever width the table has left.
		  this.setColumnStretchable(1, true);
	    setData(dataArg, resId, onClick);		
	}
	
	/**
	 * Rebuilds all rows from dataArg and can be called again, because views, inputObj and the
	 * column widths are reset first. Any exception stops the build where it happened and is only
	 * printed, so the rows added up to that point stay.
	 */
	public void setData(JSONArray dataArg, int resId, View.OnClickListener onClick) {
		dataArr = dataArg;

        removeAllViews();
        inputObj = new JSONArray();
        
        try {
        	
        	ExTitle el_title;
    		// A title with an action icon is used only when both a resource id and a handler are
    		// given; otherwise the title is plain.
    		if (resId!=0 && onClick!=null) {
    			el_title = new ExTitle(c, title,resId, onClick,0, null);
    			el_title.setColor(Color.WHITE, Theme.titleBgColor);
    			this.addView(el_title);
    		} else {
    			el_title = new ExTitle(c, title);
    			el_title.setColor(Color.WHITE, Theme.titleBgColor);
    			this.addView(el_title);	
    		}
        	this.setPadding(0, 0, 0, ResolutionHandler.getPaddingH());
          // Only code editors get the Hex checkbox, and it starts checked when the format passed
          // in is "hex".
          if (keyStr.contentEquals("code")) {          	
          	LayoutParams p_tr = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);          	
          	TableRow tr = new TableRow(c);
          	tr.setBackgroundColor(Theme.contentBgColor);
          	TableRow.LayoutParams p_ckbox = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          	p_ckbox.leftMargin = ResolutionHandler.getPaddingW();
          	p_ckbox.topMargin = ResolutionHandler.getPaddingH();
          	ckbox=new CheckBox(c);
          	if (format.contentEquals("hex")) {
          		ckbox.setChecked(true);
          	}
          	ckbox.setText("Hex");
          	ckbox.setTextSize(ResolutionHandler.fontsize_default);
          	ckbox.setTypeface(ScreenHome.defaultFont);
          	ckbox.setTextColor(0xFF454545);
          	tr.addView(ckbox,p_ckbox);
          	this.addView(tr,p_tr);        	
          }

          int count = dataArr.length();
          leftW = 0;
          rightW = 0;
          
          for (int i=0; i<count; i++) {                          	
          	LayoutParams p_tr = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);          	
          	TableRow tr = new TableRow(c);
          	tr.setBackgroundColor(Theme.contentBgColor);

	          TableRow.LayoutParams p_el = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	          ExLabel el = new ExLabel(c, "");
	          // The name column is capped at a third of the width, and leftW is set to that same
	          // third rather than to the measured text width.
	          el.setMaxWidth(layoutW/3);
	          if (i<dataArr.length()) el.setText(Html.fromHtml(dataArr.getJSONObject(i).getString("name")));
	          el.setBackgroundColor(Color.TRANSPARENT);
	          tr.addView(el, p_el);
	          Rect bounds = new Rect();
	          el.getPaint().getTextBounds(el.getText().toString(), 0, el.getText().toString().length(), bounds);
	          leftW = layoutW/3;
	          String value = "";
	          // The value comes from the parsed control object, while the name and id are read
	          // from the raw entry.
	          JSONObject controlObj = DatabaseManager.parseSingleControlParameter(dataArr.getJSONObject(i));
			  if (i<dataArr.length()) {
		          // A row is hidden only when keyStr is not "delay" and param_pairs has visible
		          // set to "hidden". For example, visible "shown" gives an editable row, and so
		          // does a missing visible key.
		          if (keyStr.contentEquals("delay") || (!controlObj.getJSONObject("param_pairs").has("visible")) || (!controlObj.getJSONObject("param_pairs").getString("visible").contentEquals("hidden"))) 
		        	  value = Html.fromHtml(controlObj.getString(keyStr)).toString();
		          else
		        	  value = null;
	          }
	          
	          
	          // hidden parameters keep their value but only show a placeholder
	          if (value==null) {
	          	TableRow.LayoutParams p_el2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);   
	              ExLabel et = new ExLabel(c, "-- hidden --");
	              // The real value is kept on the disabled label, so getValue can still send it
	              // back unchanged.
	              et.setData("value", Html.fromHtml(controlObj.getString(keyStr)).toString());
	              et.setEnabled(false);
	              tr.addView(et,p_el2);  
		          // Storing at index i keeps inputObj aligned with dataArr whatever widget type
		          // the row uses.
		          inputObj.put(i, et);
	          } else {	        	  
	        	  // With IR learning on, each editable row gets a Learn label after its field, and
	        	  // that label's tag is the row index used by onClick_learn.
	        	  if (hasLearnIR == true){
		        	TableRow.LayoutParams p_el2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        	
		            ExEditText et = new ExEditText(c,value);
		            et.setTag(i);
		            tr.addView(et,p_el2);
			        
			        inputObj.put(i, et);
			        
			        TableRow.LayoutParams p_el4 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			        ExLabel el4 = new ExLabel(c, "Learn");                		        
					el4.setTag(i);
					el4.setPadding(ResolutionHandler.getPaddingW()/2, ResolutionHandler.getPaddingH()/2, ResolutionHandler.getPaddingW()/2, ResolutionHandler.getPaddingH()/2);
					el4.setColor(Color.WHITE, Theme.btnBlueColor);
					el4.setMaxWidth(Fun.getTextViewWidth(el4)+ResolutionHandler.getPaddingW()*2);
					el4.setOnClickListener(onClick_learn);								
					tr.addView(el4, p_el4);
		          }
		          else{
		        	TableRow.LayoutParams p_el2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		            ExEditText et = new ExEditText(c,value);
		            et.setTag(i);
		            tr.addView(et,p_el2);  			        
			        inputObj.put(i, et);
		          }

	          }
	          
	          
	          
	          
            
            
            
            if (listener!=null) {
              // The first two rows never get a remove button; the cross appears only from the
              // third row on. rightW keeps the widest cross text so that every value field leaves
              // room for it.
              if (i>=2) {
            	  TableRow.LayoutParams p_btn = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                ExIconButton btn = new ExIconButton(c, ExIconButton.BTN_CROSS, onClick_configBtn);
                btn.setTag(i);
                tr.addView(btn,p_btn);
                Rect bounds_btn = new Rect();
                btn.getPaint().getTextBounds(btn.getText().toString(), 0, btn.getText().toString().length(), bounds_btn);
                if (bounds_btn.width()>rightW) {
              	  rightW = bounds_btn.width();
                }
              }
            } else {
                // Without a listener, a blank view one horizontal padding wide takes the place of
                // the button column.
                TableRow.LayoutParams p_btn = new TableRow.LayoutParams(ResolutionHandler.getPaddingW(), LayoutParams.WRAP_CONTENT);
                View btn = new View(c);
                tr.addView(btn,p_btn);          	
            }
	          
	          this.addView(tr,p_tr);	          	          
          }
          
          // Final sizing gives every value widget the same width: layoutW minus leftW, rightW and
          // three paddings. For example, width 900, padding 10 and no cross buttons give leftW
          // 300+20=320 and a field width of 900-320-0-30=550.
          leftW += ResolutionHandler.getPaddingW()*2;
          for (int i=0;i<inputObj.length();i++) {
        	  if (inputObj.get(i) instanceof ExEditText) {
        		  TableRow.LayoutParams p = (TableRow.LayoutParams) ((ExEditText) inputObj.get(i)).getLayoutParams();
        		  p.width = layoutW-leftW-rightW-ResolutionHandler.getPaddingW()*3;
        		  ((ExEditText) inputObj.get(i)).setLayoutParams(p);
        	  } else if (inputObj.get(i) instanceof ExLabel) {
        		  TableRow.LayoutParams p = (TableRow.LayoutParams) ((ExLabel) inputObj.get(i)).getLayoutParams();
        		  p.width = layoutW-leftW-rightW-ResolutionHandler.getPaddingW()*3;
        		  ((ExLabel) inputObj.get(i)).setLayoutParams(p);
        	  }
          }
          
        } catch (Exception e) {
        	e.printStackTrace();
        }	
	}

	/**
	 * Maps each entry's "id" to its HTML-encoded value, using the typed text for editable rows and
	 * the stored original for hidden rows. It also adds a "format" key that is "hex" only when the
	 * checkbox exists and is checked. If an exception occurs, the object built so far is returned.
	 */
	public JSONObject getValue() {
		JSONObject obj = new JSONObject();
		try {
			for (int i=0;i<inputObj.length();i++) {
				if (inputObj.get(i) instanceof ExEditText) {
			  	  obj.put(dataArr.getJSONObject(i).getString("id"), TextUtils.htmlEncode(((ExEditText)inputObj.get(i)).getText().toString()));	  					
				} else if (inputObj.get(i) instanceof ExLabel) {
			  	  String value = ((ExLabel)inputObj.get(i)).getData("value");
			  	  obj.put(dataArr.getJSONObject(i).getString("id"), TextUtils.htmlEncode(value));	  
				}
			}
			if (ckbox!=null) {
			    obj.put("format", ckbox.isChecked() ? "hex" : "");
			} else {
			    obj.put("format", "");	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return obj;		
	}
	
	/**
	 * Writes a learned code into the row recorded by the last Learn tap and then clears that
	 * record, so a second call without a new tap does nothing.
	 */
	public void setILCode(String code){
		if(learnEditTextIndex>=0){
			setTextAt(learnEditTextIndex, code);
			learnEditTextIndex=-1;
		}
	}
	
	/**
	 * An index past the end is ignored. The cast expects an editable row, so a hidden row throws,
	 * and that exception is only printed.
	 */
	public void setTextAt(int index, String text){
		try {
            if (index<inputObj.length()) {
		        ExEditText et = (ExEditText)inputObj.get(index);
		        et.setText(text);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }			
	}
}
