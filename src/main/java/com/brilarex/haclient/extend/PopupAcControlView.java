/*
 * Lays out a popup with a title bar and three columns for a device's controls. The left column
 * holds a temperature menu over a scrolling list of other controls, the middle column the mode
 * switch and the right column the speed switch. The base class is given 75% of the screen width.
 * initLayout builds the empty containers, and initGroup then fills them one control group at a
 * time, so initLayout has to run first. Every created control is also added to getItemArr(), which
 * updateStatus searches to push reported group codes into the matching switches and menus, while
 * user choices go to statusListener.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupAcControlView extends PopupControlView {

	/**
	 * Pixel sizes set in initLayout: each column is 25% of the screen width and 60% of its height,
	 * tempH is the temperature menu height, and space is the gap between columns.
	 */
	private int colW;
	private int colH;
	private int space;
	private int tempH;
	
	private PopupControlView.Listener listener;
	
	private LinearLayout ll_default;
	
	private LinearLayout ll_left;
	
	private ScrollView sv_mid;
	private ScrollView sv_right;
	
	private LinearLayout ll_mid;
	private LinearLayout ll_right;
	
	public PopupAcControlView(Context context, ScreenHome.PageListener _pageListener, MapView _mapView, JSONObject _data, JSONArray _control, PopupControlView.Listener listener) {
		super(context, ResolutionHandler.getWByPercentage(0.75f), _pageListener, _mapView, _data, _control, listener);
		this.listener = listener;
	}

	protected void initLayout(Context context, JSONObject data, JSONObject gpObj) {
		colW = ResolutionHandler.getWByPercentage(0.25f);
		colH = ResolutionHandler.getHByPercentage(0.60f);
		// E.g. colW 400 gives tempH 150; the left list is colH - tempH - 2*space tall, so the menu
		// that initGroup inserts above it fits in the column.
		tempH = colW * 3 / 8;
		space = 10;
		
		getContent().setBackgroundColor(0xaa333333);
		
		try {
			ExTitle et = new ExTitle(context, "", ExIconButton.BTN_CROSS, new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClose();
				}
			}, 0, null);
			// The name may contain HTML markup; fromHtml renders it and the plain text is shown.
			et.getLabel().setText(Html.fromHtml(data.getString("name")).toString());
			et.setBackgroundColor(0);
			addItem(et);
			
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(space, 0, space, space);
			
			// The left column is narrower by 2*space, so the row comes to exactly 3*colW: padding
			// 2*space, plus colW - 2*space, plus two times ((colW - space) + space margin).
			LinearLayout.LayoutParams p_ll_left = new LinearLayout.LayoutParams(colW - space * 2, LinearLayout.LayoutParams.MATCH_PARENT);
			ll_left = new LinearLayout(context);
			ll_left.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout.LayoutParams p_sv_default = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, colH - tempH - space * 2);
			p_sv_default.topMargin = space;
			ScrollView sv_default = new ScrollView(context);
			
			ll_default = new LinearLayout(context);
			ll_default.setOrientation(LinearLayout.VERTICAL);
			ll_default.setBackgroundColor(0x86ffffff);
			sv_default.addView(ll_default);
			
			ll_left.addView(sv_default, p_sv_default);
			
			ll.addView(ll_left, p_ll_left);
			
			LinearLayout.LayoutParams p_sv_mid = new LinearLayout.LayoutParams(colW - space, LinearLayout.LayoutParams.MATCH_PARENT);
			p_sv_mid.leftMargin = space;
			sv_mid = new ScrollView(context);
			ll.addView(sv_mid, p_sv_mid);
			
			LinearLayout.LayoutParams p_sv_right = new LinearLayout.LayoutParams(colW - space, LinearLayout.LayoutParams.MATCH_PARENT);
			p_sv_right.leftMargin = space;
			sv_right = new ScrollView(context);
			ll.addView(sv_right, p_sv_right);
			
			addItem(ll);
			
			// These params are changed after addItem so the row wraps its width and is fixed at
			// colH tall; the cast relies on addItem having given ll LinearLayout params.
			LinearLayout.LayoutParams p_ll = (LinearLayout.LayoutParams)ll.getLayoutParams();
			p_ll.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			p_ll.height = colH;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initGroup(Context context, String gp, JSONArray gpArr) {
		try {
			// A group with no recorded status starts with the code of its first item; an empty
			// gpArr throws here, and the catch skips the group.
			if (!this.hasGroupStatus(gp)) {
				setGroupStatus(gp, gpArr.getJSONObject(0).getString("code"));
			}

			if (gp.contentEquals("temperature")) {
				LinearLayout.LayoutParams p_sm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tempH);
				ScrollMenu sm = new ScrollMenu(context, tempH, gpArr, new ScrollMenu.OnSelectInterface() {
					@Override
					public void onClick_btn(String gp, JSONObject obj) {
						statusListener.onStatus_gssw(gp, obj);
					}
				}, gp);
				sm.setBackgroundColor(0x33ffffff);
				// Index 0 puts the menu above the default list in the left column.
				ll_left.addView(sm, 0, p_sm);
				getItemArr().put(sm);
			} else if (gp.contentEquals("mode")) {
				FrameLayout.LayoutParams p_ssw = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				StateSwitchView ssw = new StateSwitchView(context, colW - space, gpArr, new StateSwitchView.OnSelectInterface() {
					@Override
					public void onClick_btn(String gp, JSONObject obj) {
						statusListener.onStatus_gssw(gp, obj);
					}
				}, gp);
				sv_mid.addView(ssw, p_ssw);
				getItemArr().put(ssw);
			} else if (gp.contentEquals("speed")) {
				FrameLayout.LayoutParams p_ssw = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				StateSwitchView ssw = new StateSwitchView(context, colW - space, gpArr, new StateSwitchView.OnSelectInterface() {
					@Override
					public void onClick_btn(String gp, JSONObject obj) {
						statusListener.onStatus_gssw(gp, obj);
					}
				}, gp);
				sv_right.addView(ssw, p_ssw);
				getItemArr().put(ssw);
			} else {
				// Groups other than temperature, mode and speed go into the default list.
				boolean isSSW = false;
				for (int j=0; j<gpArr.length(); j++) {
					String type = getControlType(gpArr.getJSONObject(j));
					// Skip items without a code and items used only for polling
					if (gpArr.getJSONObject(j).getString("code").contentEquals("")
							|| (gpArr.getJSONObject(j).getJSONObject("param_pairs").has("for") && gpArr.getJSONObject(j).getJSONObject("param_pairs").getString("for").contentEquals("polling"))) {
						continue;
					}
					
					// A 1-pixel dark divider is added before each accepted item once the list
					// already has children.
					if (ll_default.getChildCount() > 0){
						LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
						View v = new View(context);
						v.setBackgroundColor(0x99000000);
						ll_default.addView(v, p_v);
					}
					
					if (type.contentEquals("") || type.contentEquals("btn") || type.contentEquals("html") || type.contentEquals("hzip")) {
						LinearLayout.LayoutParams p_btn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						PopupButton btn = new PopupButton(context, gpArr.getJSONObject(j), statusListener, gp);
						btn.setPadding(getPaddingW(), getPaddingH(), getPaddingW(), getPaddingH());
						btn.setTextColor(0xff000000);
						btn.setLayoutParams(p_btn);
						ll_default.addView(btn, p_btn);
						getItemArr().put(btn);
					} else if (type.contentEquals("ssw") || type.contentEquals("gssw")) {
						// The first ssw or gssw item gathers every ssw and gssw item of the group
						// into one switch view, and later ones add nothing. The gathering loop
						// does not apply the code and polling filter above.
						if (!isSSW) {
							JSONArray sswArr = new JSONArray();
							for (int k=0; k<gpArr.length(); k++) {
								if (getControlType(gpArr.getJSONObject(k)).contentEquals("ssw") || getControlType(gpArr.getJSONObject(k)).contentEquals("gssw")) {
									sswArr.put(gpArr.getJSONObject(k));
								}
							}
							LinearLayout.LayoutParams p_ssw = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							StateSwitchView ssw = new StateSwitchView(context, colW - space, sswArr, new StateSwitchView.OnSelectInterface() {
								@Override
								public void onClick_btn(String gp, JSONObject obj) {
									statusListener.onStatus_gssw(gp, obj);
								}
							}, gp);
							ll_default.addView(ssw, p_ssw);
							getItemArr().put(ssw);
							isSSW = true;
						}
					} else if (type.contentEquals("sld")) {
						ExLabel el = new ExLabel(context, gpArr.getJSONObject(j).getString("name"));
						el.setColor(Color.BLACK, 0);
						el.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() * 2, ResolutionHandler.getPaddingW(), 0);
						// The slider's label goes into the default list, right above its slider.
						ll_default.addView(el);
						// Slider changes go to statusListener.onStatus_sld with the new value. The
						// margins are set after addView, because that is when the seek bar
						// receives its LinearLayout params.
						LinearLayout.LayoutParams p_sb_light = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						PopupSeekBar sb_light = new PopupSeekBar(context, gpArr.getJSONObject(j), new PopupSeekBarListener() {
							@Override
							public void onChange(String gp, JSONObject obj, float value) {
								statusListener.onStatus_sld(gp, obj, value);
							}
						}, gp);
						ll_default.addView(sb_light, p_sb_light);
						LinearLayout.LayoutParams p_seekbar = (LinearLayout.LayoutParams) sb_light.getLayoutParams();
						p_seekbar.leftMargin = getPaddingW();
						p_seekbar.rightMargin = getPaddingW();
						p_seekbar.topMargin = getPaddingH();
						p_seekbar.bottomMargin = getPaddingH();
						
						getItemArr().put(sb_light);
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void updateStatus(JSONObject obj) {
		// The status object is keyed by device id and then by group name; each group entry names
		// the control it came from by control_id.
		super.updateStatus(obj);
		try {
			if (obj.has(getData().getString("id"))) {
				JSONObject gpObj = obj.getJSONObject(getData().getString("id"));
				for (int i=0; i<getControl().length(); i++) {
					JSONObject pObj = getControl().getJSONObject(i).getJSONObject("param_pairs");
					String gp = getControlGroup(getControl().getJSONObject(i));
					if (gpObj.has(gp)) {
						JSONObject fObj = gpObj.getJSONObject(gp);
						// Only a control of type "gp" whose id matches control_id is applied. Each
						// of its param pairs other than "gp" maps a group name to a code: a pair
						// "mode" → c sets the mode switch to c and records c as the mode group's
						// status, and a ScrollMenu is updated the same way for its group.
						if (getControl().getJSONObject(i).getInt("id") == fObj.getInt("control_id") && getControlType(getControl().getJSONObject(i)).contentEquals("gp")) {
							JSONArray nameArr = pObj.names();
							for (int j=0; j<nameArr.length(); j++) {
								if (nameArr.getString(j).contentEquals("gp")) {
									continue;
								}
								for (int k=0; k<getItemArr().length(); k++) {
									if (getItemArr().get(k) instanceof StateSwitchView) {
										if (((StateSwitchView)getItemArr().get(k)).getGp().contentEquals(nameArr.getString(j))) {
											((StateSwitchView)getItemArr().get(k)).setStatusRefCode(pObj.getString(nameArr.getString(j)));
											setGroupStatus(((StateSwitchView)getItemArr().get(k)).getGp(), pObj.getString(nameArr.getString(j)));
										}
									} else if (getItemArr().get(k) instanceof ScrollMenu) {
										if (((ScrollMenu)getItemArr().get(k)).getGp().contentEquals(nameArr.getString(j))) {
											((ScrollMenu)getItemArr().get(k)).setStatusRefCode(pObj.getString(nameArr.getString(j)));
											setGroupStatus(((ScrollMenu)getItemArr().get(k)).getGp(), pObj.getString(nameArr.getString(j)));
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
