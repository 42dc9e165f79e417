/*
 * Builds a title bar as a one-row table, with a label in the stretchable first column and up to
 * two icon buttons to its right. Both constructors hand off to genLayout, which keeps the buttons
 * in tvArr slots 0 and 1 so that setShowBtn can toggle them later. setColor and getLabel act only
 * on the label.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

public class ExTitle extends TableLayout {
	private Context c;

	/**
	 * These copy ExIconButton's icon ids so callers can pass them as btn_id1 or btn_id2; an id of
	 * 0 asks for no button.
	 */
	public static int BTN_CROSS = ExIconButton.BTN_CROSS;
	public static int BTN_ADD = ExIconButton.BTN_ADD;
	public static int BTN_SEARCH = ExIconButton.BTN_SEARCH;
	public static int BTN_PLAY = ExIconButton.BTN_PLAY;
	public static int BTN_POWER = ExIconButton.BTN_POWER;
	public static int BTN_CLOCK = ExIconButton.BTN_CLOCK;

	private ExLabel el;
	/**
	 * Slot 0 holds the first button and slot 1 the second; a slot stays null when its button was
	 * not added.
	 */
	private TextView[] tvArr;

	public ExTitle(Context context, String title) {
		super(context);

		c = context;

		genLayout(title, 0, null, 0, null);

	}

	public ExTitle(Context context, String title, int btn_id1,
			View.OnClickListener btn_onClick1, int btn_id2,
			View.OnClickListener btn_onClick2) {
		super(context);

		c = context;

		genLayout(title, btn_id1, btn_onClick1, btn_id2, btn_onClick2);
	}

	private void genLayout(String title, int btn_id1,
			View.OnClickListener btn_onClick1, int btn_id2,
			View.OnClickListener btn_onClick2) {

		tvArr = new TextView[2];

		LinearLayout.LayoutParams p_tbl = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setBackgroundColor(Theme.titleBgColor);

		// Stretching column 0 gives the label all the width the buttons leave, which pushes the
		// buttons to the right edge.
		this.setColumnStretchable(0, true);

		TableRow tr = new TableRow(c);

		TableRow.LayoutParams p_el = new TableRow.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		el = new ExLabel(c, title);
		el.setColor(Color.WHITE, Color.TRANSPARENT);
		tr.addView(el, p_el);

		// A button is added only when its id is nonzero and its listener is non-null.
		if (btn_id1 != 0 && btn_onClick1 != null) {
			ExIconButton btn = new ExIconButton(c, btn_id1, btn_onClick1);
			btn.setColor(Color.WHITE, Color.TRANSPARENT);
			btn.setPadding(ResolutionHandler.getPaddingW(),
					ResolutionHandler.getPaddingH(),
					ResolutionHandler.getPaddingW(),
					ResolutionHandler.getPaddingH());
			tr.addView(btn);

			tvArr[0] = btn;
		}
		if (btn_id2 != 0 && btn_onClick2 != null) {
			ExIconButton btn = new ExIconButton(c, btn_id2, btn_onClick2);

			// With two buttons, the sides that face each other get half padding, so the gap
			// between them equals one full side padding: with getPaddingW() at 20, the first
			// button's right 10 plus the second's left 10 make 20.
			if (tvArr[0] != null) {
				tvArr[0].setPadding(ResolutionHandler.getPaddingW(),
						ResolutionHandler.getPaddingH(),
						ResolutionHandler.getPaddingW() / 2,
						ResolutionHandler.getPaddingH());
			}
			btn.setPadding(ResolutionHandler.getPaddingW() / 2,
					ResolutionHandler.getPaddingH(),
					ResolutionHandler.getPaddingW(),
					ResolutionHandler.getPaddingH());

			btn.setColor(Color.WHITE, Color.TRANSPARENT);
			tr.addView(btn);

			tvArr[1] = btn;
		}
		this.addView(tr);
		this.setLayoutParams(p_tbl);

	}

	public void setColor(int txtColor, int bgColor) {
		el.setColor(txtColor, bgColor);
	}

	public void setShowBtn(int index, boolean show) {
		try {
			// INVISIBLE keeps the button's space, so the label does not widen. An index other than
			// 0 or 1 throws; the exception is caught and printed.
			if (tvArr[index] != null) {
				tvArr[index].setVisibility((show) ? View.VISIBLE
						: View.INVISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ExLabel getLabel() {
		return el;
	}
}
