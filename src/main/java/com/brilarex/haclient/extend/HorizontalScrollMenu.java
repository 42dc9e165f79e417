/*
 * Horizontal strip of text titles, each sized to its text, that is dragged sideways and snapped so
 * one title sits in the centre. The selected title is underlined, and its index goes to the
 * callback when it changes. Drags only move the target menuToX and set a release flag. adjustMenu,
 * re-posted every 50 ms, picks the index on release and sets the target that centres it. It also
 * eases the left margin toward that target and fades each title by its distance from the centre.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.utils.ResolutionHandler;

import org.json.JSONArray;

public class HorizontalScrollMenu extends FrameLayout {

	private Context context;
	OnSelectInterface onTouch_callback;
	private int layoutW = 0;
	private int paddingW = 0;
	private int paddingH = 0;
	private String[] titleArr = new String[] {};
	private LinearLayout top_layout;
	private int menuIndex = 0;
	private int[] txtWArr = new int[] {};

	private int menuToX = 0;
	private int isMenuStat = 0;// 0=non,1=touch,2=release
	private float alphaW = 0;
	private JSONArray onTouchDataArr = new JSONArray();

	public HorizontalScrollMenu(Context context, int width,
			String[] titleArr, OnSelectInterface onTouch_callback) {
		super(context);
		this.context = context;
		layoutW = width;
		this.titleArr = titleArr;
		this.onTouch_callback = onTouch_callback;

		txtWArr = new int[titleArr.length];

		paddingH = ResolutionHandler.getHByPercentage(0.03f);
		paddingW = (int) (paddingH * 1.5f);
		setPadding(0, paddingH, 0, paddingH);

		alphaW = layoutW * 0.4f;

		LayoutParams p_top_layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		p_top_layout.topMargin = 0;
		p_top_layout.leftMargin = 0;
		top_layout = new LinearLayout(context);
		top_layout.setOrientation(LinearLayout.HORIZONTAL);

		for (int i = 0; i < titleArr.length; i++) {

			LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(context);
			tv.setText(titleArr[i]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xffffffff);
			tv.setTextSize(ResolutionHandler.fontsize_default);
			// Width is the measured text plus 80 px, 40 on each side; txtWArr keeps these widths
			// for every position sum.
			int txtW = (int) (tv.getPaint().measureText(titleArr[i])) + 80;
			p_tv.width = txtW;
			top_layout.addView(tv, p_tv);

			txtWArr[i] = txtW;
		}
		addView(top_layout, p_top_layout);

		setOnTouchListener(onTouch_top);

		setMenu();
		highlightTitle(menuIndex);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return false;
	}

	private OnTouchListener onTouch_top = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			try {
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					onTouchDataArr.put(0, new Point((int) me.getX(0), (int) me
							.getY(0)));
					isMenuStat = 1;
				} else if (me.getAction() == MotionEvent.ACTION_MOVE) {
					Point xy = (Point) onTouchDataArr.get(0);
					menuToX += me.getX(0) - xy.x;
					onTouchDataArr.put(0, new Point((int) me.getX(0), (int) me
							.getY(0)));
				} else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					isMenuStat = 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

	};

	private void setMenu() {
		// center the first item
		LayoutParams p = (LayoutParams) top_layout.getLayoutParams();
		if (txtWArr.length > 0)
			p.leftMargin = (int) (layoutW * 0.5 - txtWArr[0] * 0.5);
		menuToX = p.leftMargin;
		top_layout.setLayoutParams(p);

		adjustMenu();
	}

	private void adjustMenu() {
		try {
			if (isMenuStat == 2) {
				// check menu index to determined when menu easing to final
				// position

				int index = -1;
				// With layoutW 800 and widths 200, 300 and 250, item 0 centred has menuToX 300.
				// Dragging left 250 gives 50: item 0 spans (200, 400], so W drops to 200, and item
				// 1 spans (-100, 200] and matches, so index 1 is picked.
				int W = (int) (layoutW * 0.5);
				if (menuToX <= W) {
					for (int i = 0; i < titleArr.length; i++) {
						if (menuToX <= W && menuToX > W - txtWArr[i]) {
							index = i;

							if (index == menuIndex) {
								if (menuToX > W - txtWArr[index] * 0.5 + 40) {
									index -= 1;
									if (index < 0) {
										index = 0;
									}

								} else if (menuToX < W - txtWArr[i] * 0.5 - 40) {
									index += 1;
									if (index > titleArr.length - 1) {
										index = titleArr.length - 1;
									}
								}
								// W is shifted so that after the loop it equals the centre minus
								// the widths of all items before the chosen index.
								if (index > menuIndex) {
									W = W - txtWArr[i];
								} else if (index < menuIndex) {
									W = W + txtWArr[index];
								}
							}
							break;
						} else if (i == titleArr.length - 1) {
							index = i;
							break;
						}
						W -= txtWArr[i];
					}
				} else {
					index = 0;
				}

				// The target margin centres the chosen item; in the example above, 200 - 150 = 50.
				menuToX = (int) (W - txtWArr[index] * 0.5);

				isMenuStat = 0;
				// The callback fires only when the index changes; a release that snaps back to the
				// same title reports nothing.
				if (menuIndex != index) {
					menuIndex = index;
					highlightTitle(menuIndex);
					onTouch_callback.onClick_btn(menuIndex);
				}
			}
			// calculate to new X
			LayoutParams p = (LayoutParams) top_layout.getLayoutParams();
			// Halves the gap to the target on each tick.
			int newX = (menuToX + p.leftMargin) / 2;
			p.leftMargin = newX;
			top_layout.setLayoutParams(p);

			// set alpha
			for (int i = 0; i < top_layout.getChildCount(); i++) {
				int diff = top_layout.getChildAt(i).getLeft() + newX
						+ top_layout.getChildAt(i).getWidth() / 2 - layoutW / 2;
				float alpha = (alphaW - Math.abs(diff)) / alphaW;
				top_layout.getChildAt(i).setAlpha(alpha);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		postDelayed(new Runnable() {
			public void run() {
				adjustMenu();
			}
			
		}, 50);
	}

	/**
	 * Underlines the selected title through HTML markup and shows the others as plain text, all in
	 * white.
	 */
	private void highlightTitle(final int index) {
		for (int i = 0; i < top_layout.getChildCount(); i++) {
			TextView tv = (TextView) top_layout.getChildAt(i);
			if (i == index) {
				tv.setTextColor(0xffffffff);
				tv.setText(Html.fromHtml("<u>" + titleArr[i] + "</u>"));
			} else {
				tv.setTextColor(0xffffffff);
				tv.setText(titleArr[i]);
			}
		}
	}

	public interface OnSelectInterface {
		void onClick_btn(int index);
	}

	public int getMenuIndex() {
		return menuIndex;
	}

	/**
	 * Clamps to the valid range and ignores an unchanged index; it sets the target and the
	 * underline but neither calls the callback nor resets isMenuStat.
	 */
	public void setMenuIndex(int index) {
		if (index < 0) {
			index = 0;
		}
		if (index >= txtWArr.length)
			index = txtWArr.length - 1;
		if (menuIndex == index)
			return;
		menuIndex = index;
		highlightTitle(menuIndex);

		// Same centring sum as on release: with widths 200 and 300 and layoutW 800, index 1 gives
		// 400 - 200 - 150 = 50.
		int W = (int) (layoutW * 0.5);
		for (int i = 0; i < menuIndex; i++) {
			W = W - txtWArr[i];
		}
		menuToX = (int) (W - txtWArr[menuIndex] * 0.5);
	}
}
