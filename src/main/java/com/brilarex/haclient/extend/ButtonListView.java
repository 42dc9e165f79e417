/*
 * Builds a vertical list of tappable text rows from a JSONArray of objects, one row per element,
 * with a thin dark divider between neighbouring rows. Each row reports a click by passing the
 * list's group name and that row's own JSON object to the supplied status listener. A row turns
 * light blue while it is pressed and goes back to the theme colour when the touch ends.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonListView extends LinearLayout {
	private JSONArray dataArr;
	private Context c;
	/**
	 * Group name handed to the listener on every click; it stays "" only if the constructor
	 * receives "".
	 */
	private String gp="";
	public String getGp(){
		return gp;
	}
	public ButtonListView(Context context, JSONArray arr, PopupControlView.PopupStatusListener statusListener, String gpName) {
		super(context);
		c = context;
		dataArr = arr;
		gp = gpName;
		this.setOrientation(LinearLayout.VERTICAL);

		// one button per row, separated by a thin line
		try {
			// If getJSONObject fails for an element, the catch below ends the loop, so only the
			// rows already built are shown.
			for (int i = 0; i < dataArr.length(); i++) {
				// A divider goes before every row except the first, so n rows get n-1 lines, each
				// 1 px high.
				if (i > 0) {
					LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
					View v = new View(c);
					v.setBackgroundColor(0x99000000);
					this.addView(v, p_v);
				}
				LinearLayout.LayoutParams p_btn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				PopupButton btn;
				btn = new PopupButton(c, dataArr.getJSONObject(i), statusListener);
				btn.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
				// The row's constructor has already set a grey text colour, so this line replaces
				// it with black.
				btn.setTextColor(Color.BLACK);
				btn.setLayoutParams(p_btn);
				this.addView(btn, p_btn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class PopupButton extends TextView {
		public PopupButton(Context context, final JSONObject o, final PopupControlView.PopupStatusListener l) {
			super(context);
			setTextColor(0xFF454545);
			setBackgroundColor(Theme.listItemBgColor);
			setTypeface(ScreenHome.defaultFont);
			try {
				// &quot; is turned into a quote before HTML parsing. If "name" is missing, the
				// text stays empty and the default font size applies.
				setText(Html.fromHtml(o.getString("name").replace("&quot;","\"")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Names longer than 14 characters use the small font; for example, "Living Room Lamp"
			// has 16 characters and gets fontsize_small.
			if (getText().toString().length() > 14) {
				setTextSize(ResolutionHandler.fontsize_small);
			} else {
				setTextSize(ResolutionHandler.fontsize_default);
			}

			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads gp from the enclosing list when the click happens, not when the row is
					// built.
					l.onStatus_btn(gp, o);
				}
			});
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					// Returning false leaves the event unconsumed, so the click listener still
					// fires after the highlight.
					if (me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE) {
						v.setBackgroundColor(0xFF99CCFF);
					} else {
						v.setBackgroundColor(Theme.listItemBgColor);
					}
					return false;
				}

			});
		}

	}
}
