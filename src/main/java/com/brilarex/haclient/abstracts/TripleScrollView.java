/*
 * Lays out three vertical scrolling columns side by side in a single table row, inset from every
 * edge by 5% of the screen height. The left column is targetWidth - 10 wide, the middle starts at
 * targetWidth2 - 10 and is the only stretchable column, and the right column has no set width.
 * Callers fill each column's LinearLayout through the add and remove methods or the getters. A
 * click on the table's own area, such as its padding, reaches the listener once setListener has
 * run.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.utils.ResolutionHandler;

public class TripleScrollView extends FrameLayout {
	private Context c;
	private TripleScrollView.Listener listener;
	private TableLayout tbl;
	private ScrollView[] svArr;
	private LinearLayout content_left;
	private LinearLayout content_middle;
	private LinearLayout content_right;

	public TripleScrollView(Context context, int targetWidth, int targetWidth2) {
		super(context);

		c = context;

		int framePadding = ResolutionHandler.getHByPercentage(0.05f);

		svArr = new ScrollView[3];

		LayoutParams p_tbl = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tbl = new TableLayout(c);
		tbl.setColumnStretchable(0, false);
		// Only the middle column stretches, so any row width the other two leave goes to it.
		tbl.setColumnStretchable(1, true);
		tbl.setColumnStretchable(2, false);
		tbl.setPadding(framePadding,
				framePadding, framePadding, framePadding);

		TableRow tr = new TableRow(c);

		ScrollView sv_left = new ScrollView(c);
		content_left = new LinearLayout(c);
		content_left.setOrientation(LinearLayout.VERTICAL);
		content_left.setBackgroundColor(0xFFFFFF);
		sv_left.addView(content_left);
		tr.addView(sv_left);

		// This is read after tr.addView because the row supplies TableRow.LayoutParams when the
		// view is added; before that, getLayoutParams returns null.
		TableRow.LayoutParams p_sv_left = (TableRow.LayoutParams) sv_left
				.getLayoutParams();
		p_sv_left.width = targetWidth-10;

		svArr[0] = sv_left;

		ScrollView sv_middle = new ScrollView(c);
		// The middle and right columns each get 10 px of left padding inside their scroll view.
		sv_middle.setPadding(10, 0, 0, 0);
		content_middle = new LinearLayout(c);
		content_middle.setOrientation(LinearLayout.VERTICAL);
		content_middle.setBackgroundColor(0xEFEFEF);

		sv_middle.addView(content_middle);
		tr.addView(sv_middle);

		TableRow.LayoutParams p_sv_middle = (TableRow.LayoutParams) sv_middle
				.getLayoutParams();
		p_sv_middle.width = targetWidth2-10;

		svArr[1] = sv_middle;

		ScrollView sv_right = new ScrollView(c);
		sv_right.setPadding(10, 0, 0, 0);
		content_right = new LinearLayout(c);
		content_right.setOrientation(LinearLayout.VERTICAL);
		content_right.setBackgroundColor(0xEFEFEF);

		sv_right.addView(content_right);
		tr.addView(sv_right);

		svArr[2] = sv_right;

		tbl.addView(tr);
		this.addView(tbl, p_tbl);
	}

	public void setListener(TripleScrollView.Listener l) {
		listener = l;
		// The click listener is attached only here, so tbl does not respond to clicks before this
		// call.
		tbl.setOnClickListener(onClick_shadow);
	}

	public LinearLayout getLeftContent() {
		return content_left;
	}

	public LinearLayout getMiddleContent() {
		return content_middle;
	}

	public LinearLayout getRightContent() {
		return content_right;
	}

	/**
	 * Items fill the column width and wrap their height; the addViewTo methods instead keep
	 * whatever params the view already has or the LinearLayout default.
	 */
	public void addItemToLeft(View v) {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content_left.addView(v, p_v);
	}

	public void addItemToMiddle(View v) {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content_middle.addView(v, p_v);
	}

	public void addItemToRight(View v) {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		content_right.addView(v, p_v);
	}

	public void addViewToLeft(View v) {
		content_left.addView(v);
	}

	public void addViewToMiddle(View v) {
		content_middle.addView(v);
	}

	public void addViewToRight(View v) {
		content_right.addView(v);
	}

	/**
	 * Empties all three columns; the scroll views and their LinearLayouts stay in place for new
	 * items.
	 */
	public void removeAllItem() {
		content_left.removeAllViews();
		content_middle.removeAllViews();
		content_right.removeAllViews();
	}

	public void removeLeftItem() {
		content_left.removeAllViews();
	}

	public void removeMiddleItem() {
		content_middle.removeAllViews();
	}

	public void removeRightItem() {
		content_right.removeAllViews();
	}

	/**
	 * smoothScrollBy is relative, so y is an offset from the current position: at scroll 300, y =
	 * 100 scrolls to 400, and a negative y scrolls up.
	 */
	public void leftContentScrollTo(int y) {
		svArr[0].smoothScrollBy(0, y);
	}

	private View.OnClickListener onClick_shadow = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onClick_shadow();
			}
		}

	};

	private View.OnTouchListener onTouch_shadow = new View.OnTouchListener() {
		PointF prev_pt;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (listener != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					prev_pt = new PointF(event.getX(), event.getY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (prev_pt != null) {
						if (Math.abs(event.getX() - prev_pt.x) < 5
								&& Math.abs(event.getY() - prev_pt.y) < 5) {
							listener.onClick_shadow();
						}
					}
				}
			}

			return false;
		}
	};

	/**
	 * The single callback, fired for a click on the table's own area.
	 */
	public interface Listener {
		public void onClick_shadow();
	}
}
