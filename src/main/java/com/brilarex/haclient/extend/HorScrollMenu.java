/*
 * Horizontal strip of full-width titles, one per kept entry of a JSON array, that the user drags
 * sideways and that snaps to the entry nearest the centre on release, reporting that entry's JSON
 * object with the group name. The touch listener only adds drag offsets to menuToX and marks the
 * release state. adjustMenu, started from the constructor and re-posted every 50 ms, turns a
 * release into a selection and eases the strip's left margin toward menuToX. setStatus and
 * setStatusRefCode go through setMenuIndex, which sets the target without calling the callback.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.utils.ResolutionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class HorScrollMenu extends FrameLayout {

	private Context context;
	OnSelectInterface onTouch_callback;
	private int layoutW = 0;
	private int paddingW = 0;
	private int paddingH = 0;
	private String[] titleArr = new String[] {};
	private LinearLayout top_layout;
	private int menuIndex = 0;
	private int[] txtWArr = new int[] {};
	private JSONArray dataArr;
	private String gp="";

	private int menuToX = 0;
	private int isMenuStat = 0;// 0=non,1=touch,2=release
	private float alphaW = 0;
	/**
	 * Slot 0 holds the previous touch Point, so each MOVE adds only the distance moved since the
	 * last event.
	 */
	private JSONArray onTouchDataArr = new JSONArray();

	public HorScrollMenu(Context context, int width,JSONArray dArr,OnSelectInterface onTouch_callback,String gpName) {
		super(context);
		this.context = context;
		layoutW = width;
		
		dataArr=new JSONArray();
		
		try{
		// Keeps entries whose param_pairs has no "for" key or whose "for" is anything other than
		// "polling".
		for(int i=0;i<dArr.length();i++){
			if(!dArr.getJSONObject(i).getJSONObject("param_pairs").has("for")||dArr.getJSONObject(i).getJSONObject("param_pairs").getString("for").contentEquals("polling")==false){
				dataArr.put(dArr.getJSONObject(i));
			}
		}
		
		titleArr=new String[dataArr.length()];
		for(int i=0;i<dataArr.length();i++){
			titleArr[i]=dataArr.getJSONObject(i).getString("name");
		}
		
		}catch(Exception e){e.printStackTrace();}
		this.onTouch_callback=onTouch_callback;
		gp=gpName;

		txtWArr = new int[titleArr.length];

		paddingH = ResolutionHandler.getHByPercentage(0.03f);
		paddingW = (int) (paddingH * 1.5f);

		alphaW = layoutW * 0.4f;

		LayoutParams p_top_layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		p_top_layout.topMargin = 0;
		p_top_layout.leftMargin = 0;
		top_layout = new LinearLayout(context);
		top_layout.setOrientation(LinearLayout.HORIZONTAL);

		// Every title is as wide as the whole view, so one entry fills it and each txtWArr value
		// equals layoutW.
		int txtW=layoutW;
		for (int i = 0; i < titleArr.length; i++) {

			LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(txtW, LayoutParams.MATCH_PARENT);
			TextView tv = new TextView(context);
			tv.setText(titleArr[i]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xffffffff);
			tv.setTextSize(ResolutionHandler.fontsize_midLarge);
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
					onTouchDataArr.put(0, new Point((int) me.getX(0), (int) me.getY(0)));
					isMenuStat = 1;
				} else if (me.getAction() == MotionEvent.ACTION_MOVE) {
					Point xy = (Point) onTouchDataArr.get(0);
					menuToX += me.getX(0) - xy.x;
					onTouchDataArr.put(0, new Point((int) me.getX(0), (int) me.getY(0)));
				} else {
					// Any action other than DOWN and MOVE, UP and CANCEL included, marks a release
					// for adjustMenu to snap.
					isMenuStat = 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Consuming every event keeps the whole gesture coming to this listener.
			return true;
		}

	};

	private void setMenu() {
		// center the first item
		LayoutParams p = (LayoutParams) top_layout.getLayoutParams();
		// Centers the first item, if any. With full-width items this is 400 - 400 = 0 for layoutW 800.
		if (txtWArr.length > 0)
			p.leftMargin = (int) (layoutW * 0.5 - txtWArr[0] * 0.5);
		menuToX = p.leftMargin;
		top_layout.setLayoutParams(p);

		adjustMenu();
	}

	/**
	 * Runs every 50 ms for the life of the view, since it re-posts itself even after an exception.
	 */
	private void adjustMenu() {
		try {
			if (isMenuStat == 2) {
				// check menu index to determined when menu easing to final
				// position
				
				int index=-1;
				// W walks the item edges: with layoutW 800, W = 400 covers item 0 for menuToX in
				// (-400, 400]. Dragging left 100 px from item 0 leaves menuToX at -100, more than
				// 40 px left of item 0's centred value 0, so index becomes 1.
				int W = (int) (layoutW * 0.5);
				if(menuToX<=W){
					for (int i = 0; i < titleArr.length; i++) {
						if (menuToX <= W && menuToX > W - txtWArr[i]) {
							index = i;
	
							if (index == menuIndex) {
								// A drag within 40 px of the current item's centred position keeps
								// it; beyond that the neighbour on that side is chosen, clamped to
								// the ends.
								if (menuToX > W- txtWArr[index] * 0.5 + 40) {
									index -= 1;
									if (index < 0) {
										index = 0;
									}
	
								} else if (menuToX < W- txtWArr[index] * 0.5 - 40) {
									index += 1;
									if (index > titleArr.length - 1) {
										index = titleArr.length - 1;
									}
								}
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
				}else{
					// menuToX right of the centre means the strip was dragged past its first item.
					index=0;
				}
				
				setMenuIndex(index);
				// Reported on every release, even when the index is unchanged.
				onTouch_callback.onClick_btn(gp,dataArr.getJSONObject(menuIndex));
			}
			// calculate to new X
			LayoutParams p = (LayoutParams) top_layout.getLayoutParams();
			// Moves the margin half the remaining distance each tick, e.g. from 0 toward -800 it
			// goes -400, -600, -700.
			int newX = (menuToX + p.leftMargin) / 2;
			p.leftMargin = newX;
			top_layout.setLayoutParams(p);

			// set alpha
			for (int i = 0; i < top_layout.getChildCount(); i++) {
				// diff is the distance of the child's centre from the view's centre; with layoutW
				// 800, alphaW is 320, so a child 160 px off centre gets alpha 0.5 and the centred
				// one 1.
				int diff = top_layout.getChildAt(i).getLeft() + newX+ top_layout.getChildAt(i).getWidth() / 2 - layoutW / 2;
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
	 * Sets menuToX to the margin that centres the item, which is layoutW/2 minus the widths before
	 * it minus half its own: index 1 with layoutW 800 gives 400 - 800 - 400 = -800. The index must
	 * lie within titleArr, and resetting isMenuStat stops adjustMenu from snapping again.
	 */
	public void setMenuIndex(int index){
		// target position that centers the selected item
		int W = (int) (layoutW * 0.5);
		for (int i = 0; i < titleArr.length; i++) {
			if(i<index)
				W = W - txtWArr[i];
			else
				break;
		}
		menuToX=(int) (W - txtWArr[index] * 0.5);

		isMenuStat = 0;
		menuIndex=index;
		highlightTitle(menuIndex);
	}
	private void highlightTitle(final int index) {
	}

	public interface OnSelectInterface {
		void onClick_btn(String gpName,JSONObject data);
	}
	public int getMenuIndex(){
		return menuIndex;
	}
	/**
	 * Selects the first entry whose "id" equals obj's "control_id"; an unmatched value leaves the
	 * selection as it is, and no callback fires.
	 */
	public void setStatus(JSONObject obj){
		try {
			for(int i=0;i<dataArr.length();i++){
				if(dataArr.getJSONObject(i).getInt("id")==obj.getInt("control_id")){
					setMenuIndex(i);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as setStatus but matches the entry's "code" string.
	 */
	public void setStatusRefCode(String status){
		try {
			for(int i=0;i<dataArr.length();i++){
				if(dataArr.getJSONObject(i).getString("code").contentEquals(status)){
					setMenuIndex(i);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getGp(){
		return gp;
	}
}
