/*
 * Lays out the given strings as equal-width labels in one table row and marks one of them on
 * through ExLabel.setOn. Tapping a label reads its position from the view tag and calls select.
 * select is also used for the initial indexOn and can be called from outside. Every valid select
 * call notifies the Listener, including the one made during construction and a repeat of the index
 * already selected.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.ResolutionHandler;

//A row of text options, exactly one of which is selected at a time
public class TextSwitchView extends TableLayout{
		private ExLabel[] tvArr;
		private Context c;
		private Listener listener;
		private String[] dataArr;
		
		public TextSwitchView(Context context,String[] strArr, int indexOn, Listener l) {
			super(context);
			c=context;
			listener = l;
			setStretchAllColumns(true);
			tvArr = new ExLabel[strArr.length];
			dataArr = strArr;
			
			//set tv
			TableRow tr = new TableRow(c);
			for(int i=0;i<dataArr.length;i++){
				// Width 0 together with setStretchAllColumns gives every column an equal share of
				// the row.
				TableRow.LayoutParams p_tv = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
				//label
		        	ExLabel tv= new ExLabel(c, dataArr[i]);
					tv.setPadding(0, ResolutionHandler.getPaddingH(), 0, ResolutionHandler.getPaddingH());
					final int j = i;
		        	// The tag stores the label's position, which onClick reads back and passes to
		        	// select.
		        	tv.setTag(j);
					tv.setOnClickListener(onClick);
		        	tv.setGravity(Gravity.CENTER);
					tv.setColor(0xFFFFFFFF, 0xDD888888);
					tr.addView(tv, p_tv);
					tvArr[j] = tv;
			}
			addView(tr);
			select(indexOn);
		}
		
		private OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
			try{
				int index = (Integer)v.getTag();
				select(index);
			}catch(Exception e){
				e.printStackTrace();
			}
			}
		};
		
		public void select(int index){
			// An index outside the labels is ignored: nothing is re-marked and the listener is not
			// called.
			if(index >= 0 && index < tvArr.length){
				for(int i = 0; i < tvArr.length; i++){
					if(index == i){//"on"
						tvArr[i].setOn(true);
					}else{
						tvArr[i].setOn(false);
					}
				}
				if(listener != null){
					listener.onSelect(index);
				}
			}
		}
		
		public static interface Listener{
			public void onSelect(int index);
		}
	}
