/*
 * Builds a vertical list of selectable labels from a JSON array of entries, skipping any entry
 * whose param_pairs "for" is "polling", and places a small dark square marker to the right of the
 * selected row. The constructor stores each shown row's height in txtHArr. setMenuIndex turns an
 * index into a target centre, handlerY, by adding up the heights of the rows above it. adjustMenu,
 * started once from setMenu, reposts itself every 50 ms and moves the marker halfway toward that
 * target each time. Releasing a touch maps its y position to a row, selects it and passes the
 * group name and that entry to the OnSelectInterface callback, while setStatus and
 * setStatusRefCode select a row by "id" or "code" without calling back.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateSwitchView extends FrameLayout{
	private Context c;
	private int layoutW = 0, paddingW = 0, paddingH = 0;
	private int handlerW = 0, handlerH = 0, gapH = 0;
	private int menuIndex = 0;
	private int[] txtHArr = new int[0];	//store txt height array
	private JSONArray dataArr;			//exclude "for":"polling"
	private String gp;
	/**
	 * Target y of the marker's centre, kept in this view's coordinates. adjustMenu eases the
	 * marker toward it rather than jumping there.
	 */
	private float handlerY = 0;
	private LinearLayout top_layout;
	private View v_handler;
	/**
	 * Slot 0 is overwritten with the latest down or move point, so it only ever holds one Point.
	 */
	private JSONArray onTouchDataArr = new JSONArray();
	
	private OnSelectInterface onTouch_callback;
    public interface OnSelectInterface{
    	public void onClick_btn(String gpName, JSONObject data);
    }
	
	public StateSwitchView(Context context,int w, JSONArray dArr, OnSelectInterface onclick, String gpName) {
		super(context);
		c = context;
		layoutW = w;
		onTouch_callback = onclick;
		gp = gpName;
		// Sized to every input entry, including "for":"polling" ones that are left out of dataArr.
		// Slots past the shown entries stay 0.
		txtHArr = new int[dArr.length()];
		// paddingH is 3% of a ResolutionHandler height and paddingW is 1.5 times it; paddingW also
		// sets the marker's square side, so paddingH 30 gives a 45 by 45 marker.
		paddingH = ResolutionHandler.getHByPercentage(.03f);
		paddingW = (int) (paddingH * 1.5f);
		handlerW = paddingW;
		handlerH = handlerW;
		
		dataArr = new JSONArray();
		
		try{
			FrameLayout.LayoutParams p_top_layout = new FrameLayout.LayoutParams(layoutW, LayoutParams.WRAP_CONTENT);
			top_layout = new LinearLayout(c);
			top_layout.setOrientation(LinearLayout.VERTICAL);
			for(int i = 0; i < dArr.length(); i++){
				// An entry with no param_pairs throws a JSONException here, which jumps to the
				// catch below.
				if(dArr.getJSONObject(i).getJSONObject("param_pairs").has("for") && dArr.getJSONObject(i).getJSONObject("param_pairs").getString("for").contentEquals("polling")){
					continue;
				}
				
		        LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(layoutW, LayoutParams.WRAP_CONTENT);
			        ExLabel tv = new ExLabel(c, dArr.getJSONObject(i).getString("name"));
			        tv.setColor(0xFF454545, Theme.listItemBgColor);
			        // Each row's height is measured once and fixed on its layout params, so
			        // txtHArr matches the drawn rows that the touch handler measures against.
			        int txtH = Fun.getTextViewHeight(tv);
			        p_tv.height = txtH;
					top_layout.addView(tv, p_tv);
					// Heights follow the rows shown, at the entry's place in dataArr.
					int k = dataArr.length();
					txtHArr[k] = txtH;
					if(k > 0){
						// Adds the distance between this row's centre and the previous row's
						// centre: heights 40 and 60 add 20 + 30 = 50.
						gapH += txtHArr[k - 1] / 2 + txtHArr[k] / 2;
					}
					dataArr.put(dArr.getJSONObject(i));
			}
	        addView(top_layout, p_top_layout);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Touches are handled by one listener on the whole view, which works out the row from y,
		// instead of a listener on each label.
		setOnTouchListener(onTouch_top);
		
		FrameLayout.LayoutParams p_v_handler = new FrameLayout.LayoutParams(handlerW, handlerH);
	        v_handler = new View(c);
	        v_handler.setBackgroundColor(0xCC000000);
			// Added after top_layout so the marker is drawn above the rows.
			addView(v_handler, p_v_handler);
		
		setMenu();
	}
	
	@Override
	public boolean performClick() {
		super.performClick();
		return false;
	}
	
	private void setMenu(){
		// Marker x is layoutW - 2*paddingW - handlerW/2; with layoutW 600 and paddingW 45 this
		// gives 600 - 90 - 22 = 488.
		v_handler.setX(layoutW - paddingW * 2 - handlerW / 2);
		if(txtHArr.length > 0){
			handlerY = txtHArr[0] / 2;
			v_handler.setY(handlerY - handlerH / 2);
		}
		highlightTitle(menuIndex);
		
		//move up slowly, effect
		adjustMenu();
	}
	
	private void adjustMenu(){
		try{
			// Each tick covers half the remaining distance: from 0 toward a target of 100 the
			// marker goes to 50, 75, 87.5 and so on. Subtracting handlerH/2 lines up the marker's
			// centre with the row's centre.
			v_handler.setY(v_handler.getY() + ((handlerY - handlerH / 2) - v_handler.getY()) / 2);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				adjustMenu();
			}
		}, 50);
	}
	
	private void highlightTitle(int index){
		try{
			// Rewrites every label from dataArr so that only the row at index is underlined. Child
			// order matches dataArr order because both are filled in the same constructor loop.
			for(int i = 0; i < top_layout.getChildCount(); i++){
				TextView tv = ((TextView)top_layout.getChildAt(i));
				if(i == index){
	        		tv.setText(Html.fromHtml("<u>" + dataArr.getJSONObject(i).getString("name") + "</u>"));
	        	}else{
					tv.setText(dataArr.getJSONObject(i).getString("name"));
	        	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int getMenuIndex(){
        return menuIndex;
    }
    public void setMenuIndex(int index){	
    	// Out-of-range indexes are clamped, so 7 with three rows becomes 2.
    	if(index < 0){
    		index = 0;
    	}
    	if(index >= dataArr.length()){
    		index = dataArr.length() - 1;
    	}
    	prev_menuIndex = menuIndex;
    	menuIndex = index;
    	// H adds up the heights of the rows above, then half of the chosen row's height: heights
    	// 40, 60 and 50 with index 2 give 100 + 25 = 125.
    	int H = 0;
    	for(int i = 0; i < index; i++){
    		H += txtHArr[i];
    	}
    	handlerY = H + txtHArr[index] / 2;
    	highlightTitle(menuIndex);
    }
	
    private int prev_menuIndex = 0;
	
    private OnTouchListener onTouch_top = new OnTouchListener() {
	
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			try{
				// Down and move events only record the point; selection waits for release.
				if(me.getAction() == MotionEvent.ACTION_DOWN){
					onTouchDataArr.put(0, new Point((int)me.getX(0), (int)me.getY(0)));
				}else if(me.getAction() == MotionEvent.ACTION_MOVE){
					onTouchDataArr.put(0, new Point((int)me.getX(0), (int)me.getY(0)));
				}else if(me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_OUTSIDE || me.getAction() == MotionEvent.ACTION_HOVER_EXIT){
					int H = 0;
					// A release above the top of the view selects the first row.
					if(me.getY(0) < 0){
						setMenuIndex(0);
					}else{
						int newIndex = -1;
						// Walks the running total of heights until it passes y: heights 40, 60 and
						// 50 with y 70 give 40, then 100 > 70, so index 1. Slots past the shown
						// rows add 0, so a y below all rows ends at the last slot, which
						// setMenuIndex clamps.
						for(int i = 0; i < txtHArr.length; i++){
							H += txtHArr[i];
							if(H > me.getY(0)){
								newIndex = i;
								break;
							}
						}
						if(newIndex == -1){
							newIndex = txtHArr.length - 1;
						}
						
						setMenuIndex(newIndex);
					}
					
					// Reports the entry at menuIndex after setMenuIndex has clamped it, so the
					// callback gets the row that is actually highlighted.
					onTouch_callback.onClick_btn(gp, dataArr.getJSONObject(menuIndex));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Returning true consumes the down event, so the move and up events keep coming to
			// this listener.
			return true;
		}
	};
	
	public void setStatus(JSONObject obj){
		try{
            for(int i = 0; i < dataArr.length(); i++){
    			// Compares each entry's "id" with the status "control_id" and stops at the first
    			// match; with no match the selection stays as it was.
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
	    			// Needs an exact string match on "code"; the first matching entry wins.
	    			if(dataArr.getJSONObject(i).getString("code").contentEquals(status)){
	    				setMenuIndex(i);
	    			    break;
	    			}
    			}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
	}

	public JSONArray getData() {
		// Returns the filtered array this view itself uses, not the array passed to the
		// constructor.
		return dataArr;
	}
	
	public String getGp() {
		return gp;
	}

	
}
