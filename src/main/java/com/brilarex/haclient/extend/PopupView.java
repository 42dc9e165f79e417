/*
 * Builds a centered popup panel: a ScrollView holds a frame whose single table row has a
 * stretching left column and a right column, which callers fill through the add and remove
 * methods. The constructor picks the panel width and its vertical margin from the screen
 * orientation. Once setListener is called, a short tap on the area around the panel (the scroll
 * view, frame or this view itself) is reported through Listener.onClick_shadow. The panel's own
 * columns consume their touches, so taps inside the panel do not count. addLicenseButton appends
 * one of two license prompts, depending on the stored license key count.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class PopupView extends FrameLayout {
	/**
	 * Callback for taps outside the panel content; it is only invoked once set through
	 * setListener.
	 */
	public interface Listener {
		void onClick_shadow();
	}
	
	private Context c;
//ex obj
	private Listener listener;
	
//layout
	private int framePadding;
	
	private ScrollView sv;
	private FrameLayout frame;
	private TableLayout outerContent;
	private LinearLayout content, content_right;
	
	/**
	 * Padding read once from ResolutionHandler at construction, used by the label and list item
	 * builders and exposed through the getters.
	 */
	private int paddingW, paddingH;
	/**
	 * Icon font loaded from assets, used for the side button in addListItem and exposed through
	 * getTypeface.
	 */
	private Typeface font;
	
	public PopupView(Context c, int w) {
		super(c);
		this.c = c;
		paddingH = ResolutionHandler.getPaddingH();
		paddingW = ResolutionHandler.getPaddingW();
		font = Typeface.createFromAsset(c.getAssets(), "fontawesome-webfont.ttf");
		
		framePadding = 0;
		// Portrait forces the panel to 90% of the screen width, leaving 5% on each side, so the w
		// argument is ignored in this branch.
		if(!ResolutionHandler.islandscape()) {
			framePadding = ResolutionHandler.getWByPercentage(0.05f);
			w = ResolutionHandler.getWByPercentage(0.90f);
		} else {
			// Landscape uses 10% of the height as the margin and caps w so the panel plus a margin
			// on each side fits the viewport; for example, a viewport of 1280 and a margin of 72
			// cap w at 1136. A w of zero or less leaves the width as wrap content.
			framePadding = ResolutionHandler.getHByPercentage(0.1f);
			
			if(w > 0 && ResolutionHandler.getViewPortW() - framePadding*2 <= w)
				w = ResolutionHandler.getViewPortW() - framePadding*2;
		}
		
//scrollview
		LayoutParams p_sv = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); p_sv.gravity = Gravity.CENTER;
		sv = new ScrollView(c);
//frame
		LayoutParams p_f = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); p_f.gravity = Gravity.CENTER_HORIZONTAL;
		frame = new FrameLayout(c);
//content
		LayoutParams p_outerContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); p_outerContent.gravity = Gravity.CENTER_HORIZONTAL;
		if(w > 0)
			p_outerContent.width = w;
		// framePadding doubles as the top and bottom gap between the panel and the edges of the
		// scroll area.
		p_outerContent.topMargin = framePadding;
		p_outerContent.bottomMargin = framePadding;
		outerContent = new TableLayout(c);
		// Column 0 (content) takes whatever width content_right leaves and may shrink, so the
		// right column keeps its natural width.
		outerContent.setColumnStretchable(0, true);
		outerContent.setColumnShrinkable(0, true);
		
		// An empty click listener still makes the panel clickable, so taps on it are consumed here
		// and never reach the shadow touch listener on the outer layers.
		outerContent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
			}
		});
		
		TableRow tr = new TableRow(c);

		content = new LinearLayout(c);
		content.setOrientation(LinearLayout.VERTICAL);
		
		// Long-clickable makes the column consume touches itself; the listener returns false so
		// that this built-in handling still runs.
		content.setLongClickable(true);
		content.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});
		
		tr.addView(content);
		
		content_right = new LinearLayout(c);
		content_right.setOrientation(LinearLayout.VERTICAL);
		// Same as the panel: an empty click listener plus long-clickable makes the right column
		// swallow taps, so they are not taken as shadow taps.
		content_right.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
			}
		});
		content_right.setLongClickable(true);
		content_right.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return false;
			}
		});
		
		tr.addView(content_right);
		outerContent.addView(tr);
		
//setting
		frame.addView(outerContent, p_outerContent);
		// The nesting order is this view, then the ScrollView, then the frame, then outerContent,
		// then one row holding content and content_right.
		sv.addView(frame, p_f);
		addView(sv, p_sv);
	}
	
//shadow touching
	private PointF prev_pt;
	/**
	 * Treats a press and release within 20 px on both axes as a tap. For example, down at
	 * (100,100) and up at (115,90) fires onClick_shadow, while a 30 px drag does not. Returning
	 * false lets the scroll view keep scrolling.
	 */
	private OnTouchListener onTouch_shadow = new OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent me) {
			// Does nothing until setListener has stored a listener.
			if(listener != null) {
				if(me.getAction() == MotionEvent.ACTION_DOWN) {
					prev_pt = new PointF(me.getX(), me.getY());
				} else if(me.getAction() == MotionEvent.ACTION_UP) {
					if(prev_pt != null && Math.abs(me.getX() - prev_pt.x) < 20 && Math.abs(me.getY() - prev_pt.y) < 20) {
						listener.onClick_shadow();
					}
				}
			}
			return false;
		}
	};
	private OnClickListener onClick_shadow = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(listener != null)
				listener.onClick_shadow();
		}
	};
	
//set, get, add, remove, clear
	public void setListener(Listener l) {
		// Attaching the same tap detector to all three outer layers catches a tap on whichever of
		// them receives the touch around the panel.
		listener = l;
		sv.setLongClickable(true);
		sv.setOnTouchListener(onTouch_shadow);
		
		frame.setLongClickable(true);
		frame.setOnTouchListener(onTouch_shadow);
		
		this.setLongClickable(true);
		this.setOnTouchListener(onTouch_shadow);
	}
	
	/**
	 * Returns the margin chosen in the constructor for the current orientation.
	 */
	public int getFramePadding() {
		return framePadding;
	}
	
	public int getPaddingH() {
		return paddingH;
	}
	
	public int getPaddingW() {
		return paddingW;
	}
	
	public LinearLayout getContent() {
		return content;
	}
	
	public LinearLayout getRightContent() {
		return content_right;
	}
	
	public TableLayout getOuterContent() {
		return outerContent;
	}
	
	public FrameLayout getFrame() {
		return frame;
	}
	
	public Typeface getTypeface() {
		return font;
	}
	
	public int getScrollTop() {
		return sv.getScrollY();
	}
	
	/**
	 * Adds a plain text row to the left column; its bottom padding is half the top padding, so it
	 * sits close to whatever follows.
	 */
	public TextView addLabel(String str) {
//content
		LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(c);
		tv.setText(str);
		tv.setTypeface(ScreenHome.defaultFont);
		tv.setPadding(paddingW, paddingH, paddingW, (int) (paddingH * 0.5f));
		tv.setTextColor(0xff333333);
		tv.setBackgroundColor(Theme.listItemBgColor);
		tv.setTextSize(ResolutionHandler.fontsize_default);
		
//adding layout
		content.addView(tv, p_tv);
		return tv;
	}
	
	/**
	 * Adds a tappable text row. The touch listener switches to the pressed colour on down or move
	 * and back on any other action, then returns false so onclick still fires.
	 */
	public TextView addLabel(String str, OnClickListener onclick) {
//content
		LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TextView tv = new TextView(c);
		tv.setText(str);
		tv.setPadding(paddingW, paddingH, paddingW, paddingH);
		tv.setTextColor(0xff333333);
		tv.setBackgroundColor(Theme.listItemBgColor);
		tv.setTypeface(ScreenHome.defaultFont);
		tv.setTextSize(ResolutionHandler.fontsize_default);
		tv.setOnClickListener(onclick);
		tv.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if(me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundColor(Theme.listItemOnPressBgColor);
				} else {
					v.setBackgroundColor(Theme.listItemBgColor);
				}
				return false;
			}
		});
		
//adding layout
		content.addView(tv, p_tv);
		return tv;
	}
	
	/**
	 * Adds a row with end-ellipsized text that stretches and, only when onClick_btn is given, an
	 * icon-font button on the right. Both views carry id as their tag, so shared listeners can
	 * tell which item was tapped.
	 */
	public void addListItem(int id, String text, View.OnClickListener onClick_list, View.OnClickListener onClick_btn) {
		LinearLayout.LayoutParams p_tbl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TableLayout tbl = new TableLayout(c);
		tbl.setColumnStretchable(0, true);
		
		TableRow tr = new TableRow(c);
		
		TextView tv = new TextView(c);
		tv.setText(text);
		tv.setTypeface(ScreenHome.defaultFont);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setPadding(paddingW, paddingH, paddingW, paddingH);
		tv.setTextColor(0xff454545);
		tv.setOnClickListener(onClick_list);
		tv.setTextSize(ResolutionHandler.fontsize_default);
		tv.setTag(id);
		tv.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				// Colours the parent TableRow rather than the text, so the whole row, including
				// the button area, shows as pressed.
				if(me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE) {
					((TableRow)v.getParent()).setBackgroundColor(Theme.listItemOnPressBgColor);
				} else {
					((TableRow)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
		tr.addView(tv);
		
		if(onClick_btn != null) {
			TextView btn = new TextView(c);
			btn.setTypeface(font);
			btn.setText(new String(new char[]{}));
			btn.setPadding(paddingW, paddingH, paddingW, paddingH);
			btn.setTextColor(0xffaaaaaa);
			btn.setTextSize(ResolutionHandler.fontsize_default);
			btn.setOnClickListener(onClick_btn);
			btn.setTag(id);
			// The button highlights only itself, using the button pressed colour.
			btn.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if(me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE) {
						v.setBackgroundColor(Theme.btnOnPressBgColor);
					} else {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
					return false;
				}
			});
			tr.addView(btn);
		}
		
//adding layout
		tbl.addView(tr);
		content.addView(tbl, p_tbl);
	}
	
	/**
	 * Adds a 1 px divider in the list line colour.
	 */
	public void addLine() {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		View v = new View(c);
		v.setBackgroundColor(Theme.listLineColor);
		content.addView(v, p_v);
	}
	
	public void addLinearLayout(LinearLayout ll) {
		LinearLayout.LayoutParams p_ll = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.addView(ll, p_ll);
	}
	
	/**
	 * Items go full width into the left column; addLinearLayout does the same for a LinearLayout.
	 */
	public void addItem(View v) {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content.addView(v, p_v);
	}
	
	/**
	 * Clears both columns; removeRightItem clears only the right one.
	 */
	public void removeAllItem() {
		content.removeAllViews();
		content_right.removeAllViews();
	}
	
	public void removeRightItem() {
		content_right.removeAllViews();
	}
	
	public void addItemToRight(View v) {
		LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		content_right.addView(v, p_v);
	}
	
	/**
	 * Unlike addItemToRight, adds the view with its own or the default layout parameters.
	 */
	public void addViewToRight(View v) {
		content_right.addView(v);
	}
	
	public void scrollTo(int Y) {
		sv.setScrollY(Y);
	}
	
	/**
	 * Scrolls so the bottom of the frame meets the bottom of the scroll view; for example, a frame
	 * height of 1500 and a view height of 800 give a scroll of 700.
	 */
	public void scrollToBottom() {
		sv.setScrollY(sv.getChildAt(0).getHeight() - sv.getHeight());
	}
	
	public void addLicenseButton(ScreenHome.PageListener pageListener){
			
		// A positive license key count shows an Activate button that opens the account settings
		// page through pageListener; otherwise a shopping cart button opens a purchase page in the
		// browser.
		if(DatabaseManager.getLicenseKeyNum()>0) {
			final ExLabel el = new ExLabel(c, "Activate License to use more!");
			el.setColor(0xFFFFFFFF, Theme.titleBgColor);
			
			addItem(el);
			final ExLabel btn = new ExLabel(c, "Activate");
			btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					pageListener.onShowPage(ScreenHome.PAGE_SETTING_ACC, null);
				}
			});
			btn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			btn.setColor(0xFFFFFFFF, Theme.btnRedColor);
			addItem(btn);
			
			// The layout params exist only after addItem, so the width is set afterwards.
			LinearLayout.LayoutParams p_btn = (LinearLayout.LayoutParams)btn.getLayoutParams();
			p_btn.width = LayoutParams.MATCH_PARENT;
		}else{
			final ExLabel el = new ExLabel(c, "Purchase License to use more!");
			el.setColor(0xFFFFFFFF, Theme.titleBgColor);
			
			addItem(el);
			final ExIconButton btn = new ExIconButton(c, ExIconButton.BTN_SHOPPING_CART, new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Reads the login record of the current account; any failure leaves accObj
					// null and nothing is opened. The database manager is closed before the
					// browser is launched.
					JSONObject accObj = null;
					DatabaseManager dMgr = new DatabaseManager(c);
					try { accObj = dMgr.getLoginInfoById(DatabaseManager.acc_id); } catch(Exception e) {e.printStackTrace();}
					dMgr.close();
					
					if(accObj != null) {
						try {
							// The account email is URI-encoded into the query string of a page
							// under Fun.server_url and handed to whichever activity can view it.
							c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Fun.server_url+"test_ipn.php?email="+Uri.encode(accObj.getString("email")))));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			btn.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			btn.setColor(0xFFFFFFFF, Theme.btnBlueColor);
			addItem(btn);
			
			LinearLayout.LayoutParams p_btn = (LinearLayout.LayoutParams)btn.getLayoutParams();
			p_btn.width = LayoutParams.MATCH_PARENT;
		}
	}
}
