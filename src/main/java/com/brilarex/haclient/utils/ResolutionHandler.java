package com.brilarex.haclient.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes shared by every view: the viewport, the density, padding and font sizes, all
 * recomputed by renew() from the display and its current orientation.
 */
public class ResolutionHandler {

	private static int viewPortW = 1280, viewPortH = 800;
	private static float density = 1f;

	// Width of a form column; PopupView narrows it to the screen where needed.
	public static int contentW = 512;

	// Text sizes in sp for setTextSize, ascending.
	public static float fontsize_small = 12, fontsize_default = 14, fontsize_mid = 16, fontsize_midLarge = 20, fontsize_xlarge = 28;

	public static void renew(Context c) {
		try {
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			viewPortW = dm.widthPixels;
			viewPortH = dm.heightPixels;
			density = dm.density;
			contentW = (islandscape()) ? getWByPercentage(0.50f) : getWByPercentage(0.90f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getViewPortW() {
		return viewPortW;
	}

	public static int getViewPortH() {
		return viewPortH;
	}

	public static float getDensity() {
		return density;
	}

	public static boolean islandscape() {
		return viewPortW > viewPortH;
	}

	public static int getWByPercentage(float f) {
		return (int) (f * viewPortW);
	}

	public static int getHByPercentage(float f) {
		return (int) (f * viewPortH);
	}

	public static int getPaddingH() {
		return getHByPercentage(0.03f);
	}

	public static int getPaddingW() {
		return (int) (getPaddingH() * 1.5f);
	}
}
