/*
 * Creates a single EditText with the app's default font and size, side margins from
 * ResolutionHandler and text centered vertically on the left.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;

public class ExEditText extends EditText {
	private int[] color = {
			0xFF000000, 
	};
	
	public ExEditText(Context context, String txt) {
		super(context);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
		p.leftMargin = ResolutionHandler.getPaddingW();
		p.rightMargin = ResolutionHandler.getPaddingW();
		this.setLayoutParams(p);
		this.setText(txt);
		// The same string is both the initial text and the hint, so it shows again as the hint
		// once the user clears the field.
		this.setHint(txt);
		this.setTextColor(color[0]);
		this.setTypeface(ScreenHome.defaultFont);	
		this.setTextSize(ResolutionHandler.fontsize_default);
		this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);		
	}
	public void setColor(int txtColor) {
		color[0] = txtColor;
		this.setTextColor(color[0]);
	}
}
