/*
 * Builds a grid of colored tiles, each with an optional bitmap and title, and animates the whole
 * grid in and out between two x positions. The constructor makes one column when dataLength is
 * under 6, and otherwise five rows of two. Each tile's tag holds its index, which a shared click
 * listener passes to listener.onClick_item. open and close set the target state and start loop,
 * which reposts itself every 20 ms, reports each frame's alpha through onLoop and ends with
 * onOpened or onClosed.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;

public class GridMenu extends TableLayout {
	private Context c;
	private int W = 0;
	private float initX = 0;
	private float finalX = 0;
	private int maxRow = 5;
	private boolean is_running = false;
	private boolean isOpen = false;
	private GridMenu.Listener listener;

	public GridMenu(Context context, int W, int H, float fromX, float toX,
			String[] data_title, int txtBGColor, int[] rgb, Bitmap[] bmpArr,
			boolean initHide, int dataLength, GridMenu.Listener listener) {
		super(context);

		c = context;
		this.W = W;
		this.initX = fromX;
		this.finalX = toX;
		this.listener = listener;

		this.setBaselineAligned(false);

		int i = 0;
		// Rows are W/2 tall to match the W/2 column width, and the row with index 4 takes the
		// height that is left: with W 400 and H 1100, rows 0 to 3 are 200 high and row 4 is 1100 -
		// 800 = 300.
		int rowH = W / 2;
		if (dataLength < 6) {
			// one item per row
			for (int row = 0; row < rgb.length; row++) {
				TableRow tr = new TableRow(c);
				tr.setBaselineAligned(false);
				TableRow.LayoutParams p_tv = new TableRow.LayoutParams(W / 2,
						(row == 4) ? (H - rowH * 4) : rowH);
				RightItem tv = new RightItem(c, (row < data_title.length) ? data_title[row] : "+", rgb[row], bmpArr[row]);
				tv.setTag(i);
				tv.setOnClickListener(onClick_rightItem);
				if (row >= data_title.length) {
					tv.setTextSize(ResolutionHandler.fontsize_xlarge);
				}
				tv.setMaxWidth(W / 2);
				tv.setTextBgColor(txtBGColor);
				if (row < data_title.length) {
					tv.setGravity(Gravity.LEFT | Gravity.BOTTOM);
					tv.setTextAlign(Gravity.LEFT | Gravity.BOTTOM);
				}
				tr.addView(tv, p_tv);
				i++;
				this.addView(tr);
			}
		} else {
			// two columns: item "row" on the left, item "row + maxRow" on the right
			for (int row = 0; row < maxRow; row++) {
				TableRow tr = new TableRow(c);
				tr.setBaselineAligned(false);
				TableRow.LayoutParams p_tv = new TableRow.LayoutParams(W / 2,
						(row == 4) ? (H - rowH * 4) : rowH);
				RightItem tv = new RightItem(c,
						(row < data_title.length) ? data_title[row] : "+",
						rgb[row], bmpArr[row]);
				tv.setTag(row);
				tv.setOnClickListener(onClick_rightItem);
				if (row >= data_title.length) {
					tv.setTextSize(ResolutionHandler.fontsize_xlarge);
				}
				tv.setMaxWidth(W / 2);
				tv.setTextBgColor(txtBGColor);
				if (row < data_title.length) {
					tv.setGravity(Gravity.LEFT | Gravity.BOTTOM);
					tv.setTextAlign(Gravity.LEFT | Gravity.BOTTOM);
				}
				tr.addView(tv, p_tv);
				// The right tile of row r is item r + 5, so rgb and bmpArr need at least ten
				// entries here. Tags run 0 to 4 down the left column and 5 to 9 down the right.
				i = row + maxRow;
				RightItem tv2 = new RightItem(c,
						(i < data_title.length) ? data_title[i] : "+",
						rgb[i], bmpArr[i]);
				tv2.setTag(i);
				tv2.setOnClickListener(onClick_rightItem);
				if (i >= data_title.length) {
					tv2.setTextSize(ResolutionHandler.fontsize_xlarge);
				}
				tv2.setMaxWidth(W / 2);
				tv2.setTextBgColor(txtBGColor);
				if (i < data_title.length) {
					tv2.setGravity(Gravity.LEFT | Gravity.BOTTOM);
					tv2.setTextAlign(Gravity.LEFT | Gravity.BOTTOM);
				}
				tr.addView(tv2, p_tv);
				this.addView(tr);
			}
		}

		// Starting transparent at fromX lets the first open() fade the grid in and slide it to
		// toX.
		if (initHide) {
			this.setAlpha(0);
			this.setX(fromX);
		}
	}

	private View.OnClickListener onClick_rightItem = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The tag is the item index set in the constructor; a failure here, such as a null
				// listener, is printed rather than thrown.
				int index = (Integer) v.getTag();
				listener.onClick_item(index);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	private void loop() {
		if (is_running) {
			if (isOpen) {// if opened
				// Each frame closes one seventh of the remaining alpha gap and one quarter of the
				// remaining x gap. After n frames the gap left is (6/7)^n, which drops below 0.01
				// at frame 30, about 600 ms at 20 ms per frame.
				this.setAlpha(this.getAlpha() + (1.0f - this.getAlpha()) / 7.0f);
				this.setX(this.getX() + (finalX - this.getX()) / 4.0f);

				if (this.getAlpha() > 0.99) {
					is_running = false;
					listener.onOpened();
				}

			} else {// if closed
				this.setAlpha(this.getAlpha() + (0.0f - this.getAlpha()) / 7.0f);
				this.setX(this.getX() + (initX - this.getX()) / 4.0f);

				if (this.getAlpha() < 0.01) {
					is_running = false;
					listener.onClosed();
				}

			}

			listener.onLoop(this.getAlpha());

			if (is_running) {
				this.postDelayed(new Runnable() {

					@Override
					public void run() {
						loop();
					}

				}, 20);
			}

		}
	}

	public boolean isOpened() {
		return isOpen;
	}

	public void open() {
		isOpen = true;
		// If an animation is already running, flipping isOpen is enough, because the running loop
		// heads for the new target on its next frame; calling loop again would start a second
		// chain of posts.
		if (!is_running) {
			is_running = true;
			loop();
		}
	}

	public void close() {
		isOpen = false;
		if (!is_running) {
			is_running = true;
			loop();
		}
	}

	/**
	 * A tile has a background color, an optional center-cropped bitmap that fills it and optional
	 * white text on top. An empty txt adds no TextView, so each setter below then does nothing.
	 * txt must not be null.
	 */
	class RightItem extends FrameLayout {
		private TextView tv;
		private ImageView iv;

		public RightItem(Context c, String txt, int bgColor, Bitmap bm) {
			super(c);
			this.setBackgroundColor(bgColor);

			if (bm != null) {
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				iv = new ImageView(c);
				iv.setImageBitmap(bm);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				this.addView(iv, p);

			}

			if (!txt.contentEquals("")) {
				FrameLayout.LayoutParams p_tv = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				p_tv.gravity = Gravity.CENTER;
				tv = new TextView(c);
				tv.setText(txt);
				tv.setTypeface(ScreenHome.defaultFont);
				tv.setTextColor(Color.WHITE);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(ResolutionHandler.fontsize_default);
				int padW = ResolutionHandler.getPaddingW() / 3;
				int padH = ResolutionHandler.getPaddingH() / 3;
				tv.setPadding(padW, padH, padW, padH);
				this.addView(tv, p_tv);
			}
		}

		public void setMaxWidth(int w) {
			if (tv != null) {
				tv.setMaxWidth(w);
			}
		}

		public void setGravity(int g) {
			if (tv != null) {
				tv.setGravity(g);
			}
		}

		public void setTextSize(float f) {
			if (tv != null) {
				tv.setTextSize(f);
			}
		}

		/**
		 * This changes gravity on the TextView's own FrameLayout params in place, so it places the
		 * text box within the tile, while setGravity places the text within its box.
		 */
		public void setTextAlign(int gravity) {
			if (tv != null) {
				FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) tv
						.getLayoutParams();
				p.gravity = gravity;
			}
		}

		public void setTextBgColor(int c) {
			if (tv != null) {
				tv.setBackgroundColor(c);
			}
		}
	}

	public interface Listener {
		public void onClick_item(int index);

		/**
		 * ratio is the grid's alpha after the frame's step, from 0 to 1.
		 */
		public void onLoop(float ratio);

		public void onClosed();

		public void onOpened();
	}
}
