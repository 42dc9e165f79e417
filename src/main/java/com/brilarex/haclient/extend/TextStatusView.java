/*
 * Shows the name of one entry from a JSON array in a single centred label, after dropping entries
 * whose param_pairs "for" is "polling". setStatus finds an entry by matching its "id" against
 * "control_id", and setStatusRefCode by matching "code". Both pass the entry's position to
 * setMenuIndex, which updates the label; the constructor starts on the first entry.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextStatusView extends FrameLayout{
 	
 	private Context c;
 	private int menuIndex = 0;
	private String gp;
	private JSONArray dataArr;
	private ExLabel label;
	 
    public TextStatusView(Context context,int w,JSONArray dArr, String gpName) {
		super(context);
		c=context;
		gp = gpName;
		setBackgroundColor(Theme.listItemBgColor);
		dataArr = new JSONArray();
		
		//exclude "for":"polling"
    			try{
    				// A JSON error stops the filtering, and the entries kept up to that point
    				// remain in dataArr.
    				for(int i = 0; i < dArr.length(); i++){
    					if(dArr.getJSONObject(i).getJSONObject("param_pairs").has("for") && dArr.getJSONObject(i).getJSONObject("param_pairs").getString("for").contentEquals("polling")){
    						continue;
    					}
    					dataArr.put(dArr.getJSONObject(i));
    				}
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			
			
		FrameLayout.LayoutParams p_label = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		label = new ExLabel(c, " ");
		label.setGravity(Gravity.CENTER);
		addView(label, p_label);
		// Shows the first remaining entry; if none remain, the label keeps its single space.
		setMenuIndex(0);
	}
		
	@Override
	public boolean performClick() {
		super.performClick();
		return false;
	}
	
	public int getMenuIndex(){
		    return menuIndex;
	}
	public void setMenuIndex(int index){
		Log.e("TextStatusView", "setMenuIndex: " + index);
			// Out-of-range indexes are ignored rather than clamped, leaving both menuIndex and the
			// text as they were.
			if(index >= 0 && index < dataArr.length()){
				menuIndex = index;
				try{
					// &quot; becomes a literal quote before HTML parsing.
					String text = dataArr.getJSONObject(index).getString("name").replace("&quot;", "\"");
					label.setText(Html.fromHtml(text));
				}catch(Exception e){
					e.printStackTrace();
				       } 
			       }
	 }
		
	public void setStatus(JSONObject obj){
	        Log.e("TextStatusView", "setStatus: " + obj.toString());
			try{
	            for(int i = 0; i < dataArr.length(); i++){
	            	Log.e("TextStatusView", "setStatus: " + dataArr.getJSONObject(i).getInt("id") + " , " + obj.getInt("control_id"));
	    			// The first matching entry wins. If obj has no integer "control_id", getInt
	    			// throws and the catch ends the search with nothing changed.
	    			if(dataArr.getJSONObject(i).getInt("id") == obj.getInt("control_id")){
	    				setMenuIndex(i);
	    			    break;
	    			}
			    }
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	 }
		
	public void setStatusRefCode(String status){
		try{
		    for(int i = 0; i < dataArr.length(); i++){
		    	// Needs an exact string match on "code"; the first match is shown.
		    	if(dataArr.getJSONObject(i).getString("code").contentEquals(status)){
					setMenuIndex(i);
					break;
			    }
		    }
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	 }

	 public JSONArray getData(){
			return dataArr;
	 }
	 
	 public String getGp() {
			return gp;
	 }

	public interface OnSelectInterface{
		public void onClick_btn(String gpName, JSONObject data);
	}
 }
