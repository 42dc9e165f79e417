/*
 * Shows padded text in the app's default font with three color pairs, off, on and disabled, and
 * stores string values by key in a JSONObject. setOn switches between the off and on pairs only
 * while enabled; setEnable(false) shows the disabled pair and setEnable(true) reapplies whichever
 * of off or on was last set.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class ExLabel extends TextView {
	private boolean isOn = false;
	private boolean isEnable = true;
	private JSONObject dataObj = new JSONObject();
	// text and background when off, then when on, then when disabled
	private int[] color = {
			0xFF000000, 0x00000000,
			0xFF000000, Theme.listItemOnPressBgColor,
			0xFF999999, 0x00000000,
	};
	
	public ExLabel(Context c, String txt) {
		super(c);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(p);
		this.setText(txt);
		this.setTypeface(ScreenHome.defaultFont);
		this.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), 
				ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
		this.setTextSize(ResolutionHandler.fontsize_default);
		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setOn(false);
	}
	
	public void setData(String t, String o) {
		try{
			dataObj.put(t, o);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A missing key makes getString throw; the exception is printed and an empty string is
	 * returned.
	 */
	public String getData(String t) {
		String res = "";
		try{
			res = dataObj.getString(t);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Replaces only the off pair and shows it at once, even while on or disabled; the next setOn
	 * or setEnable call restores the matching pair.
	 */
	public void setColor(int txtColor, int bgColor) {		
		
		color[0] = txtColor;
		color[1] = bgColor;
		this.setTextColor(color[0]);
		this.setBackgroundColor(color[1]);
	}
	/**
	 * While disabled the call is ignored and isOn keeps its old value.
	 */
	public void setOn(boolean is) {
		if (isEnable) {
			isOn = is;
			if (is) {
				this.setTextColor(color[2]);
				this.setBackgroundColor(color[3]);
			}
			else {
				this.setTextColor(color[0]);
				this.setBackgroundColor(color[1]);
			}
		}
		
	}
	
	public void setEnable(boolean is) {
		isEnable = is;
		if (is) {
			setOn(isOn());
		}
		else {
			this.setTextColor(color[4]);
			this.setBackgroundColor(color[5]);
		}
	}
	public boolean isOn()  {	return isOn;	}
	public boolean isEnable()  {	return isEnable;	}
}
