/*
 * Builds a padded, dimmed frame holding two vertically scrolling columns side by side in a single
 * table row. Column 0 is not stretchable and gets `targetWidth` as its width, while column 1
 * stretches over the remaining width after a 10 px gap. Callers fill the columns through the add
 * and remove methods, which act on the LinearLayout inside each ScrollView, and `svArr` keeps the
 * two ScrollViews for scrolling.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.utils.ResolutionHandler;

public class DoubleScrollView extends FrameLayout {
	private Context c;
	private ScrollView[] svArr;
	private LinearLayout content_left;
	private LinearLayout content_right;
	
	
	public DoubleScrollView(Context context, int targetWidth) {
		super(context);
		this.c = context;
		int frameP = ResolutionHandler.getHByPercentage(0.05f);
		this.setPadding(frameP, frameP, frameP, frameP);
		
		svArr = new ScrollView[2];
		this.setBackgroundColor(0xAA000000);
		
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		
		TableLayout tbl = new TableLayout(c);
		tbl.setColumnStretchable(0, false);
		tbl.setColumnStretchable(1, true);
		TableRow tr = new TableRow(c);
		
		
		
		ScrollView sv_left = new ScrollView(c);
		
		
		content_left = new LinearLayout(c);
		content_left.setOrientation(LinearLayout.VERTICAL);
		content_left.setBackgroundColor(0x00ffffff);
		sv_left.addView(content_left);
		
		tr.addView(sv_left);
		// TableRow supplies its own LayoutParams when a child is added without any, so reading
		// them back only works after addView, and the cast relies on that.
		TableRow.LayoutParams p_sv_left = (TableRow.LayoutParams) sv_left.getLayoutParams();
		p_sv_left.width = targetWidth;
		
		svArr[0] = sv_left; 
		
		
		
		
		ScrollView sv_right = new ScrollView(c);		
		content_right = new LinearLayout(c);
		content_right.setOrientation(LinearLayout.VERTICAL);
		content_right.setBackgroundColor(0x00efefef);		
		sv_right.addView(content_right);
		
		tr.addView(sv_right);
		TableRow.LayoutParams p_sv_right = (TableRow.LayoutParams) sv_right.getLayoutParams();
		p_sv_right.leftMargin = 10;
				
		svArr[1] = sv_right; 
		
		
		tbl.addView(tr);
		
		this.addView(tbl, p);
	}
	public LinearLayout getLeftContent() {
		return content_left;
	}
	public LinearLayout getRightContent() {
		return content_right;
	}
	public void addItemToLeft(View v) {
		// Gives each item full column width and its own height, replacing any params the view
		// already carried; addViewToLeft and addViewToRight keep those params instead.
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		content_left.addView(v, p_v);
	}
	public void addItemToRight(View v) {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		content_right.addView(v, p_v);
	}
	public void addViewToLeft(View v) {
		content_left.addView(v);
	}
	public void addViewToRight(View v) {
		content_right.addView(v);
	}
	public void removeAllItem() {
		content_left.removeAllViews();
		content_right.removeAllViews();
	}
	public void removeLeftItem() {
		content_left.removeAllViews();
	}
	public void removeRightItem() {
		content_right.removeAllViews();
	}
	
	/**
	 * Scrolls by Y pixels relative to the current position, with animation, rather than to an
	 * absolute offset.
	 */
	public void leftContentScrollTo(int Y) {
		svArr[0].smoothScrollBy(0, Y);
	}
}
