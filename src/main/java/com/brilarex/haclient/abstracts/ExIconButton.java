/*
 * Shows one icon glyph as text in ScreenHome.iconFont, centered with equal padding on all sides,
 * and forwards clicks to the listener given at construction. An integer id from the BTN_ constants
 * picks the glyph, both at construction and later through setIcon.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;

public class ExIconButton extends TextView {
	private Context c;
	
	/**
	 * Ids are compared by value in setIcon, so each constant must stay distinct; they run from 1
	 * to 13.
	 */
	public static int BTN_CROSS = 1, 
			BTN_ADD = 2,
			BTN_SEARCH = 3,
			BTN_PLAY = 4,
			BTN_POWER = 5,
			BTN_CLOCK = 6,
			BTN_CONFIG = 7,
			BTN_CUBES = 8,
			BTN_COPY = 9,
			BTN_TICK = 10,
			BTN_PAUSE = 11,
			BTN_SHOPPING_CART = 12,
			BTN_SIGN_OUT = 13
			;
	
	public ExIconButton(Context context, int btn_id, View.OnClickListener onclick) {
		super(context);
		this.c = context;		
		this.setTypeface(ScreenHome.iconFont);
		setIcon(btn_id);
		this.setGravity(Gravity.CENTER);
		this.setTextSize(ResolutionHandler.fontsize_mid);
		this.setPadding(ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH(), 
				ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingH());
		this.setOnClickListener(onclick);
	}
	
	/**
	 * Compares the id against each constant in turn and sets the one-character string for the
	 * first match; an id matching none leaves the text untouched, which in the constructor means
	 * an empty button.
	 */
	public void setIcon(int btn_id) {
		if (btn_id == BTN_CROSS) {
			this.setText(new String(new char[]{0xf00d}));
		}
		else if (btn_id == BTN_ADD) {
			this.setText(new String(new char[]{0xf067}));
		}
		else if (btn_id == BTN_SEARCH) {
			this.setText(new String(new char[]{0xf002}));
		}
		else if (btn_id == BTN_PLAY) {
			this.setText(new String(new char[]{0xf04b}));
		}
		else if (btn_id == BTN_POWER) {
			this.setText(new String(new char[]{0xf011}));
		}
		else if (btn_id == BTN_CLOCK) {
			this.setText(new String(new char[]{0xf017}));
		}
		else if (btn_id == BTN_CONFIG) {
			this.setText(new String(new char[]{0xf013}));
		}
		else if (btn_id == BTN_CUBES) {
			this.setText(new String(new char[]{0xf1b3}));
		}
		else if (btn_id == BTN_COPY) {
			this.setText(new String(new char[]{0xf0c5}));
		}
		else if (btn_id == BTN_TICK) {
			this.setText(new String(new char[]{0xf00c}));
		}
		else if (btn_id == BTN_PAUSE) {
			this.setText(new String(new char[]{0xf04c}));
		}
		else if (btn_id == BTN_SHOPPING_CART) {
			this.setText(new String(new char[]{0xf07a}));
		}
		else if (btn_id == BTN_SIGN_OUT) {
			this.setText(new String(new char[]{0xf08b}));
		}
	}
	/**
	 * The text color tints the glyph, since the icon is drawn as text.
	 */
	public void setColor(int txtColor, int bgColor) {		
		this.setTextColor(txtColor);
		this.setBackgroundColor(bgColor);
	}
}
