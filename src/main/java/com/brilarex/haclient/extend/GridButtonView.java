/*
 * Lays out a list of named items as a grid of square, tappable text cells inside a frame, placing
 * each cell with margins computed from its index. Tapping a cell passes the group string and that
 * item's JSON object to the callback.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilarex.haclient.utils.ResolutionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridButtonView extends FrameLayout {
    private Context c;
    private JSONArray dataArr;
    private int colNum=1;
    private String gp="";
    private int layoutW =0;
    
    OnSelectInterface onTouch_callback;

	View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				onTouch_callback.onClick_btn(gp, dataArr.getJSONObject((Integer) v.getTag()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};    
	
    public interface OnSelectInterface {
        void onClick_btn(String gp, JSONObject o);
    }    	
	
	public GridButtonView(Context context, int w, int col, JSONArray arr, OnSelectInterface onTouchArg, String gpArg) {
		super(context);
		c = context;
		layoutW = w;
		colNum = col;
		dataArr = arr;
		onTouch_callback = onTouchArg;
		gp=gpArg;
		// col must be at least 1. This division runs before the try, so a zero would throw out of
		// the constructor. For example, width 600 with 4 columns gives 150-pixel cells.
		int gridW = layoutW/colNum;
		try {
	        int[] bgColor = new int[colNum];
			for(int i=0;i<bgColor.length;i++) {
			    // Each column gets a gray with alpha 144 whose level grows by 20 per column, so
			    // column 3 is 60,60,60.
			    bgColor[i] = Color.argb(144, (int)(20.0*i), (int)(20.0*i), (int)(20.0*i));
			}
    			  	
    		for (int i=0;i<dataArr.length();i++) {
    			// With 4 columns, item 5 lands at column 1, row 1, so both margins are 150 in the
    			// example above.
    			int column = i % colNum;
    			int row = (int) Math.floor ((double)i/colNum);      					
		    	FrameLayout.LayoutParams p_tv = new FrameLayout.LayoutParams(gridW, gridW);
		    	p_tv.leftMargin = gridW*column;
		    	p_tv.topMargin = gridW*row;
		        TextView tv = new TextView(c);  		        
		        tv.setText(dataArr.getJSONObject(i).getString("name"));
		   
		        // alternate rows run the shading in reverse
		        if (row%2==0) {
		          tv.setBackgroundColor(bgColor[column]);
		        } else {
		          tv.setBackgroundColor(bgColor[bgColor.length-1-column]);	
		        }
		        tv.setTag(i);
		        tv.setTextColor(Color.WHITE);
		        tv.setGravity(Gravity.CENTER);
		        // Names longer than six characters use the small font so they fit in the three
		        // lines each cell shows.
		        if (dataArr.getJSONObject(i).getString("name").length()>6) tv.setTextSize(ResolutionHandler.fontsize_small);
		        else tv.setTextSize(ResolutionHandler.fontsize_default);
		        tv.setLines(3);
		        tv.setOnClickListener(onClick);
		        this.addView(tv,p_tv);
    		}
    		
        } catch (Exception e) {
        	e.printStackTrace();
        }		
		
	}
	
    public String getGp() {
    	return gp;
    }
 

}
