/*
 * Represents one tile on a home page grid, built from a device JSON object: either a text label
 * with a background, or a square button showing an icon above a bold one-line name. init() builds
 * the child views from obj, and setData() swaps obj and rebuilds them. A tile's position is either
 * a grid cell index (columns 0–7, rows 0–5) or a free pixel position while it is being dragged.
 * The cell index is turned into pixels with the static ratios passed through ResolutionHandler and
 * is also written back into obj. setStatus() sends a "CT" command through the page listener and
 * records the last control id and value, and polling() does the same for every control marked for
 * polling.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilarex.haclient.R;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.FileHandler;
import com.brilarex.haclient.utils.ResolutionHandler;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device extends FrameLayout {
	private ScreenHome.PageListener pageListener;
	/**
	 * Ratios passed to ResolutionHandler: swRatio and shRatio are the grid's start offsets, wRatio
	 * is one column width, and hRatio is one row height (0.92 split over six rows).
	 */
	public static float swRatio = (float) 0.04;
	public static float shRatio = (float) 0.08;
	public static float wRatio = (float) 0.12;
	public static float hRatio = (float) (0.92 / 6);
	private IconView v;
	private TextView tv;
	/**
	 * Half of btnW; it shifts a cell centre to the tile's top-left corner and is 0 until init()
	 * runs.
	 */
	public float radius = 0f;
	public JSONObject obj;
	/**
	 * Last control id sent by setStatus (index 0) and its value (index 1); both stay null until a
	 * send succeeds.
	 */
	private String[] status = new String[2];
	private Bitmap bmp = null;
	/**
	 * Filled by IconView's constructor; each new IconView overwrites these outer bitmaps.
	 */
	private Bitmap bmp_shadow = null;
	private int btnW = 0;
	/**
	 * Centre of the icon in the tile's own coordinates; only non-label tiles set it, so it stays
	 * null for labels.
	 */
	public PointF iconCenter = null;

	public Device(Context context, JSONObject o, ScreenHome.PageListener pl) {
		super(context);
		c = context;
		obj = o;
		pageListener = pl;
		init();
	}

	/**
	 * Sizes a button with hRatio through getHByPercentage when the viewport is wider than it is
	 * tall, and through getWByPercentage otherwise.
	 */
	private void init() {
		locationIndexPt = new Point(0, 0);
		if (ResolutionHandler.getViewPortW() > ResolutionHandler.getViewPortH()) {
			btnW = ResolutionHandler.getHByPercentage(hRatio);
		} else {
			btnW = ResolutionHandler.getWByPercentage(hRatio);
		}

		radius = btnW * 0.5f;

		// Removing the old text view lets setData() rebuild the tile in place instead of stacking
		// duplicates.
		if (tv != null) {
			this.removeView(tv);
		}
		tv = new TextView(c);
		tv.setTypeface(ScreenHome.defaultFont);
		try {
			// If "is_label" or "name" is missing, the catch skips the styling, but the empty text
			// view is still added below.
			if (obj.getBoolean("is_label")) {
				// After HTML decoding, a backslash and n (two backslashes as the local copy keeps
				// them) become a real newline.
				tv.setText(Html.fromHtml(obj.getString("name")).toString().replace("\\\\n", "\n").replace("\\\\r", "\r").replace("\\n", "\n").replace("\\r", "\r"));
				LayoutParams p_tv = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				this.setLayoutParams(p_tv);
				tv.setLayoutParams(p_tv);
				tv.setBackgroundResource(R.drawable.label_bg);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(ResolutionHandler.fontsize_default);
				tv.setPadding(ResolutionHandler.getHByPercentage(0.03f), ResolutionHandler.getHByPercentage(0.015f), ResolutionHandler.getHByPercentage(0.03f),
						ResolutionHandler.getHByPercentage(0.015f));
			} else {
				// Unlike labels, button names only convert the two-backslash escapes, and they do
				// it before HTML parsing, inside a bold tag.
				tv.setText(Html.fromHtml("<b>" + obj.getString("name").replace("\\\\n", "\n").replace("\\\\r", "\r")+"</b>"));
				int bg_id = 0;
				String cat = obj.getString("cat_code").toLowerCase(Locale.ENGLISH);
				String brand="";
				if(obj.has("brand")){
					brand=obj.getString("brand").toLowerCase(Locale.ENGLISH);
				}
				// Brand is checked before category, so a "wemo" brand gets the plug icon in any
				// category; "dyson" gets its own icon only when cat_code is "fan"; unmatched codes
				// fall to icon_other.
				if(brand.startsWith("wemo")){
					bg_id = R.drawable.icon_wemo_plug;
				}else if(brand.startsWith("dyson") && cat.contentEquals("fan")){
					bg_id = R.drawable.icon_dyson;
				}else if (cat.contentEquals("dim") || cat.contentEquals("lt") || cat.contentEquals("ltd") || cat.contentEquals("lts") || cat.contentEquals("smlt")
						|| cat.contentEquals("g_34")) {
					bg_id = R.drawable.icon_lt;
				} else if (cat.contentEquals("sw") || cat.contentEquals("smpp")) {
					bg_id = R.drawable.icon_sw;
				} else if (cat.contentEquals("cu")) {
					bg_id = R.drawable.icon_cu;
				} else if (cat.contentEquals("tv") || cat.contentEquals("g_61") || cat.contentEquals("g_64") || cat.contentEquals("g_67") || cat.contentEquals("g_70")) {
					bg_id = R.drawable.icon_tv;
				} else if (cat.contentEquals("ac")) {
					bg_id = R.drawable.icon_ac;
				} else if (cat.contentEquals("pj") || cat.contentEquals("g_43")) {
					bg_id = R.drawable.icon_pj;
				} else if (cat.contentEquals("bply") || cat.contentEquals("g_7")) {
					bg_id = R.drawable.icon_bd;
				} else if (cat.contentEquals("mply") || cat.contentEquals("g_10") || cat.contentEquals("g_16") || cat.contentEquals("g_19") || cat.contentEquals("g_31")
						|| cat.contentEquals("g_28") || cat.contentEquals("g_37")) {
					bg_id = R.drawable.icon_mply;
				} else if (cat.contentEquals("recv") || cat.contentEquals("g_46")) {
					bg_id = R.drawable.icon_av_amp;
				} else if (cat.contentEquals("sonos")) {
					bg_id = R.drawable.icon_sonos;
				}else if (cat.contentEquals("voice")) {
					bg_id = R.drawable.icon_voice;
				}else if (cat.contentEquals("cam")) {
					bg_id = R.drawable.icon_camera;
				} else {
					bg_id = R.drawable.icon_other;
				}

				// The tile is btnW by btnW, and the same parameters size both the frame and the
				// text, so the name is drawn over the icon's square.
				LayoutParams p_tv = new LayoutParams(btnW, btnW);
				this.setLayoutParams(p_tv);
				tv.setLayoutParams(p_tv);
				tv.setTextSize(ResolutionHandler.fontsize_small);
				tv.setTextColor(Color.WHITE);
				// One line, cut with an ellipsis and placed at the bottom centre, so long names
				// don't cover the icon.
				tv.setSingleLine();
				tv.setEllipsize(TruncateAt.END);
				tv.setShadowLayer(4.0f, 0.5f, 0.5f, Color.BLACK);
				tv.setPadding(0, 0, 0, 0);
				tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

				if (v != null) {
					this.removeView(v);
				}
				LayoutParams p_v = new LayoutParams(btnW, btnW);
				v = new IconView(c, bg_id, btnW);
				v.invalidate();
				this.addView(v, p_v);
				// With btnW = 150, the icon centre is (75, 60): half the width across and 40% of
				// the height down.
				iconCenter = new PointF(btnW * 0.5f, btnW * 0.4f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.addView(tv);
		this.invalidate();
	}

	public float getRadius() {
		return radius;
	}

	public JSONObject getData() {
		return obj;
	}

	public String[] getStatus() {
		return status;
	}

	public void setData(JSONObject o) {
		obj = o;
		init();
	}

	public void setStatus(JSONObject sObj, String value, String gp) {
		try {
			if (!obj.getBoolean("is_label")) {
				// Arguments in order: device id, group ("" for "DefaultGroup"), control id, value
				// ("-1" when empty), delay. If any key is missing, the exception is thrown before
				// the send and status keeps its old values.
				pageListener.onSendCmd("CT", new String[]{"device",obj.getString("id"),(gp.contentEquals("DefaultGroup")?"":gp),sObj.getString("id"),(value.contentEquals("") ? "-1" : value),""+sObj.getString("delay")});
				status[0] = sObj.getString("id");
				status[1] = value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Context c;
	private Point locationIndexPt;

	/**
	 * Centres the tile on the pointer. Buttons use their fixed layout width and height, because a
	 * label's parameters hold WRAP_CONTENT rather than a size, so labels use their measured size
	 * instead.
	 */
	public void setLocationByMouse(PointF pt) {
		try {
			if (!obj.getBoolean("is_label")) {
				LayoutParams p_tv = (LayoutParams) this.getLayoutParams();
				setX(pt.x - p_tv.width / 2);
				setY(pt.y - p_tv.height / 2);
			} else {
				setX(pt.x - this.getWidth() * 0.5f);
				setY(pt.y - this.getHeight() * 0.5f);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inverse of setLocationByMouse: returns the pixel centre of the tile, computed the same way
	 * for buttons and labels.
	 */
	public PointF getLocationForMouse() {
		PointF pt = new PointF(0, 0);
		try {
			if (!obj.getBoolean("is_label")) {
				LayoutParams p_tv = (LayoutParams) this.getLayoutParams();
				pt.x = this.getX() + p_tv.width / 2.0f;
				pt.y = this.getY() + p_tv.height / 2.0f;
			} else {
				pt.x = this.getX() + this.getWidth() * 0.5f;
				pt.y = this.getY() + this.getHeight() * 0.5f;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pt;
	}

	/**
	 * Returns the top-left pixel that centres a tile of this radius in a cell; for index (2, 1), x
	 * = swOffset + 2.5·baseW − radius and y = shOffset + 1.5·baseH − radius.
	 */
	public PointF getLocationByIndex(Point pt) {
		float baseW = ResolutionHandler.getWByPercentage(wRatio);
		float baseH = ResolutionHandler.getHByPercentage(hRatio);
		return new PointF(ResolutionHandler.getWByPercentage(swRatio) + baseW / 2 + (pt.x) * baseW - radius, ResolutionHandler.getHByPercentage(shRatio) + baseH / 2 + pt.y
				* baseH - radius);
	}

	/**
	 * Keeps the caller's Point object itself and caps x at 7 and y at 5 in place, so the caller
	 * sees the adjusted values.
	 */
	public void setLocation(Point pt) {
		locationIndexPt = pt;
		if (locationIndexPt.x > 7) {
			locationIndexPt.x = 7;
		}
		if (locationIndexPt.y > 5) {
			locationIndexPt.y = 5;
		}
		try {
			// the voice device always sits in the bottom-left cell, which others may not take
			if (obj.getString("cat_code").toLowerCase(Locale.ENGLISH).contentEquals("voice")) {
				locationIndexPt.x = 0;
				locationIndexPt.y = 5;
			} else if (locationIndexPt.x == 0 && locationIndexPt.y == 5) {
				locationIndexPt.x = 1;
			}
			// Writing the cell back into obj keeps it with the device data; if cat_code is
			// missing, these writes are skipped, but the tile is still moved.
			obj.put("x", locationIndexPt.x);
			obj.put("y", locationIndexPt.y);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PointF newPt = getLocationByIndex(locationIndexPt);
		setLocation(newPt);
	}

	public Point getLocationIndex() {
		return locationIndexPt;
	}

	public void setLocation(PointF pt) {
		setX(pt.x);
		setY(pt.y);
	}

	public PointF getLocation() {
		return new PointF(this.getX(), this.getY());
	}

	/**
	 * Sends each control whose param_pairs "for" is "polling", using its "code" as the value and
	 * "" as the group; a control without param_pairs throws and ends the loop.
	 */
	public void polling() {
		try {
			if (!obj.getBoolean("is_label")) {
				JSONArray arr = obj.getJSONArray("control");
				for (int i = 0; i < arr.length(); i++) {
					if (arr.getJSONObject(i).getJSONObject("param_pairs").has("for")) {
						if (arr.getJSONObject(i).getJSONObject("param_pairs").getString("for").contentEquals("polling")) {
							setStatus(arr.getJSONObject(i), arr.getJSONObject(i).getString("code"), "");
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the shadow at 90% of W, offset by 5%, and the icon at 80% of W, offset by 10%, so both
	 * are centred across: (1 − 0.9) / 2 = 0.05 and (1 − 0.8) / 2 = 0.1. Nothing is drawn when
	 * bg_id is 0.
	 */
	public class IconView extends View {
		private Paint paint;
		private int W = 0;

		public IconView(Context context, int bg_id, int w) {
			super(context);
			W = w;
			if (bg_id != 0) {
				bmp = FileHandler.getSquareBitmapByResId(c, bg_id, (int) (W * 0.8));
				bmp_shadow = FileHandler.getSquareBitmapByResId(c, R.drawable.icon_shadow, (int) (W * 0.9));
			}
			paint = new Paint();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bmp != null && bmp_shadow != null) {
				canvas.drawBitmap(bmp_shadow, (int) (W * 0.05), 0, paint);
				canvas.drawBitmap(bmp, (int) (W * 0.1), 0, paint);
			}

			super.onDraw(canvas);
		}
	}
}
