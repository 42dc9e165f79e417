/*
 * Builds the remote-control popup for a TV-like device in three columns. The grey left column
 * holds buttons, switches and sliders, while the middle and right columns hold scroll menus and
 * three-wide button grids. initLayout creates the columns, and initGroup, which adds into them,
 * places each control group by its name. Every widget also goes into getItemArr so later code can
 * find it by group. When the device has more than 50 controls, the groups named left, middle and
 * right start hidden and onReady adds an Advanced button that reveals them. Control presses go to
 * statusListener and the close button to the popup listener.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupTvControlView extends PopupControlView {

	/**
	 * colW is a quarter of the screen width and each of the three columns is sized from it.
	 */
	private int colW;
	private int colH;
	/**
	 * Height of the scroll menu rows, a third of colW.
	 */
	private int rowH;
	/**
	 * Pixel gap used for the row's padding, the margins between columns and the margins below each
	 * widget.
	 */
	private int space;
	private LinearLayout ll_default;
	private LinearLayout ll_left;
	private LinearLayout ll_mid;
	private LinearLayout ll_right;
	/**
	 * Set by the left group always, and by middle and right only when they were hidden.
	 */
	private boolean hasExt = false;
	private int controlCount = 0;
	/**
	 * The Advanced button; kept so its own click handler can take it out of the left column.
	 */
	private PopupButton advBtn;
	/**
	 * Kept for the close button, which reads the field when pressed rather than when the button is
	 * built.
	 */
	private Listener listener;

	public PopupTvControlView(Context context, ScreenHome.PageListener pl, MapView mapview,
			JSONObject obj, JSONArray arr, Listener popupListener) {
		super(context, ResolutionHandler.getWByPercentage(0.75f), 
				pl, mapview, obj, arr, popupListener);
		this.listener = popupListener;
	}

	protected void initLayout(Context context, JSONObject obj, JSONObject gpObj) {
		// With a 1280 px wide screen, colW is 320. The columns take 310, 310 and 300 with two 10
		// px margins between them and 10 px padding on each side, 960 in total, which matches the
		// 0.75 width passed to the popup.
		colW = ResolutionHandler.getWByPercentage(0.25f);
		colH = ResolutionHandler.getHByPercentage(0.7f);
		rowH = colW / 3;
		space = 10;
		getContent().setBackgroundColor(0xaa333333);

		try {
			// title
			ExTitle et = new ExTitle(context, "", ExIconButton.BTN_CROSS,
					new View.OnClickListener() {
						
						public void onClick(View v) {
							listener.onClose();
						}
					}, 0, null);
			et.getLabel().setText(Html.fromHtml(obj.getString("name")).toString());
			et.setBackgroundColor(0);
			addItem(et);

			// tv control area
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(space, 0, space, space);
			LinearLayout.LayoutParams p_sv_left = new LinearLayout.LayoutParams(
					colW - space, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll_left = new LinearLayout(context);
			ll_left.setOrientation(LinearLayout.VERTICAL);
			ll_left.setBackgroundColor(0xffaaaaaa);
			ll.addView(ll_left, p_sv_left);

			LinearLayout.LayoutParams p_ll_mid = new LinearLayout.LayoutParams(
					colW - space, LinearLayout.LayoutParams.WRAP_CONTENT);
			p_ll_mid.leftMargin = space;
			ll_mid = new LinearLayout(context);
			ll_mid.setOrientation(LinearLayout.VERTICAL);
			ll.addView(ll_mid, p_ll_mid);

			LinearLayout.LayoutParams p_ll_right = new LinearLayout.LayoutParams(
					colW - space * 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			p_ll_right.leftMargin = space;
			ll_right = new LinearLayout(context);
			ll_right.setOrientation(LinearLayout.VERTICAL);
			ll.addView(ll_right, p_ll_right);
			addItem(ll);

			// Read after addItem, which gives ll its LinearLayout params. This overrides whatever
			// width and height it got so the row wraps its three columns.
			LinearLayout.LayoutParams p_ll = (LinearLayout.LayoutParams) ll
					.getLayoutParams();
			p_ll.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			p_ll.height = LinearLayout.LayoutParams.WRAP_CONTENT;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void initGroup(Context context, String gp, JSONArray gpArr) {
		try {

			// Set default status
			if (hasGroupStatus(gp) == false) {
				setGroupStatus(gp, gpArr.getJSONObject(0).getString("code"));
			}

			// add group
			if (gp.contentEquals("input")) {
				LinearLayout.LayoutParams p_sm = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, rowH);
				p_sm.bottomMargin = space;
				HorScrollMenu sm = new HorScrollMenu(context, colW - space, gpArr,
						new HorScrollMenu.OnSelectInterface() {

							public void onClick_btn(String gp, JSONObject obj) {
								statusListener.onStatus_gssw(gp, obj);
							}
						}, gp);
				sm.setBackgroundColor(0xcc454545);
				ll_mid.addView(sm, p_sm);
				getItemArr().put(sm);

			} else if (gp.contentEquals("aspect")) {
				LinearLayout.LayoutParams p_sm = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, rowH);
				p_sm.bottomMargin = space;
				HorScrollMenu sm = new HorScrollMenu(context, colW - space * 2, gpArr,
						new HorScrollMenu.OnSelectInterface() {

							public void onClick_btn(String gp, JSONObject obj) {
								statusListener.onStatus_gssw(gp, obj);
							}
						}, gp);
				sm.setBackgroundColor(0xcc666666);
				ll_right.addView(sm, p_sm);
				getItemArr().put(sm);

			} else if (gp.contentEquals("control")
					|| gp.contentEquals("middle")) {
				// control and middle become three-wide button grids in the middle column; middle
				// is hidden once the device has more than 50 controls, while control is shown
				// either way.
				LinearLayout.LayoutParams p_gbv = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p_gbv.bottomMargin = space;
				GridButtonView gbv = new GridButtonView(context, colW - space, 3, gpArr,
						new GridButtonView.OnSelectInterface() {

							public void onClick_btn(String gp, JSONObject obj) {
								statusListener.onStatus_btn(gp, obj);
							}
						}, gp);
				if (gp.contentEquals("middle")) {
					if (getNumberOfControl() > 50) {
						gbv.setVisibility(View.GONE);
						hasExt = true;
					}
				}
				ll_mid.addView(gbv, p_gbv);
				getItemArr().put(gbv);
				
			} else if (gp.contentEquals("numpad") || gp.contentEquals("right")) {
				// numpad and right become grids in the right column, with right hidden on the same
				// over-50 rule.
				LinearLayout.LayoutParams p_gbv = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p_gbv.bottomMargin = space;
				GridButtonView gbv = new GridButtonView(context, colW - space * 2, 3, gpArr,
						new GridButtonView.OnSelectInterface() {

							public void onClick_btn(String gp, JSONObject obj) {
								statusListener.onStatus_btn(gp, obj);
							}
						}, gp);
				if (gp.contentEquals("right")) {
					if (getNumberOfControl() > 50) {
						gbv.setVisibility(View.GONE);
						hasExt = true;
					}
				}
				ll_right.addView(gbv, p_gbv);
				getItemArr().put(gbv);

			} else if (gp.contentEquals("left")) {
				// left sets hasExt even when it stays visible, so onReady has to check the count
				// again before adding the button.
				LinearLayout.LayoutParams p_ll_left_btn = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p_ll_left_btn.topMargin = space;
				p_ll_left_btn.bottomMargin = space;
				ButtonListView ll_left_btn = new ButtonListView(
						context, gpArr, statusListener, gp);
				if (getNumberOfControl() > 50) {
					ll_left_btn.setVisibility(View.GONE);
				}
				ll_left.addView(ll_left_btn, p_ll_left_btn);
				getItemArr().put(ll_left_btn);
				hasExt = true;

			} else {
				// default controls
				boolean isSSW = false;
				for (int j = 0; j < gpArr.length(); j++) {
					String type = getControlType(gpArr.getJSONObject(j));
					// Entries with an empty code, or whose param_pairs mark them "for" polling,
					// get no widget. An entry without param_pairs throws, and the catch ends the
					// rest of the group.
					if (!gpArr.getJSONObject(j).getString("code").contentEquals("")) {
						if (!gpArr.getJSONObject(j).getJSONObject("param_pairs").has("for") ||
							!gpArr.getJSONObject(j).getJSONObject("param_pairs").getString("for").contentEquals("polling")) 
						{
							// add separator
							if (ll_left.getChildCount() > 0) {
								LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, 1);
								View v = new View(context);
								v.setBackgroundColor(0x99000000);
								ll_left.addView(v, p_v);
								getItemArr().put(v);
							}
	
							// Plain buttons cover the empty type as well as btn, html and hzip,
							// each a full-width black-text PopupButton.
							if (type.contentEquals("")
									|| type.contentEquals("btn")
									|| type.contentEquals("html")
									|| type.contentEquals("hzip")) {
	
								LinearLayout.LayoutParams p_btn = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								PopupButton btn = new PopupButton(context, gpArr
										.getJSONObject(j), statusListener, gp);
								btn.setPadding(getPaddingW(), getPaddingH(),
										getPaddingW(), getPaddingH());
								btn.setTextColor(Color.BLACK);
								btn.setLayoutParams(p_btn);
								ll_left.addView(btn, p_btn);
								getItemArr().put(btn);
	
							} else if (type.contentEquals("ssw")
									|| type.contentEquals("gssw")) {
								if (!isSSW) {
									JSONArray sswArr = new JSONArray();
									// Gathers every ssw and gssw entry of the group in one pass,
									// without the code and polling checks applied above.
									for (int k = 0; k < gpArr.length(); k++) {
										if (getControlType(gpArr.getJSONObject(k))
												.contentEquals("ssw")
												|| getControlType(gpArr.getJSONObject(k))
													.contentEquals("gssw")) {
											sswArr.put(gpArr.getJSONObject(k));
										}
									}
									LinearLayout.LayoutParams p_ssw = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									StateSwitchView ssw = new StateSwitchView(context,
											colW - space, sswArr,
											new StateSwitchView.OnSelectInterface() {
	
												public void onClick_btn(String gp,
														JSONObject obj) {
													statusListener.onStatus_gssw(gp, obj);
												}
											}, gp);
	
									ll_left.addView(ssw, p_ssw);
									getItemArr().put(ssw);
	
									isSSW = true;
								}
	
							} else if (type.contentEquals("sld")) {
								// A slider row is a black name label followed by a seek bar. The
								// bar's margins are set after it is added, once it has
								// LinearLayout params.
								ExLabel el = new ExLabel(context,
										gpArr.getJSONObject(j).getString("name"));
								el.setColor(0xff000000, 0);
	
								el.setPadding(ResolutionHandler.getPaddingW(),
										ResolutionHandler.getPaddingH() * 2,
										ResolutionHandler.getPaddingW(), 0);
	
								ll_left.addView(el);
	
								// seek bar
								LinearLayout.LayoutParams p_sb_light = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								PopupSeekBar sb_light = new PopupSeekBar(context,
										gpArr.getJSONObject(j),
										new PopupSeekBarListener() {
	
											public void onChange(String gp, JSONObject obj,
													float value) {
												statusListener.onStatus_sld(gp, obj, value);
											}
										}, gp);
								ll_left.addView(sb_light, p_sb_light);
								LinearLayout.LayoutParams p_seekbar = (LinearLayout.LayoutParams) sb_light
										.getLayoutParams();
								p_seekbar.leftMargin = getPaddingW();
								p_seekbar.rightMargin = getPaddingW();
								p_seekbar.topMargin = getPaddingH();
								p_seekbar.bottomMargin = getPaddingH();
	
								getItemArr().put(sb_light);
	
							}
						}	
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void onReady() {
		if (hasExt) {
			// Checked again because hasExt is also true for a left group on a device with 50 or
			// fewer controls, where nothing was hidden.
			if (getNumberOfControl() > 50) {
				try {
					// create extended button
					JSONObject obj = new JSONObject();
					obj.put("name", "Advanced");
					LinearLayout.LayoutParams p_btn = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// With a null status listener and an empty group, this button does not send a
					// control press and is skipped by its own reveal loop.
					advBtn = new PopupButton(c, obj, null, "");
					advBtn.setPadding(getPaddingW(), getPaddingH(),
							getPaddingW(), getPaddingH());
					advBtn.setTextColor(0xffffffff);
					advBtn.setBackgroundColor(Theme.btnBlueColor);
					advBtn.setLayoutParams(p_btn);
					advBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// Shows every GridButtonView, PopupButton or ButtonListView whose
							// group is left, middle or right. Other item kinds keep gp empty and
							// are left as they are.
							for (int i = 0; i < getItemArr().length(); i++) {
								String gp = "";
								try {
									if (getItemArr().get(i) instanceof GridButtonView) {
										gp = ((GridButtonView)getItemArr().get(i)).getGp();
									} else if (getItemArr().get(i) instanceof PopupButton) {
										gp = ((PopupButton)getItemArr().get(i)).getGp();
									} else if (getItemArr().get(i) instanceof ButtonListView) {
										gp = ((ButtonListView)getItemArr().get(i)).getGp();
									}
									
									if (gp.contentEquals("left") ||
										gp.contentEquals("middle") ||
										gp.contentEquals("right")) {
										((View)getItemArr().get(i)).setVisibility(View.VISIBLE);
									}
									// The parent check makes this a single removal even though it
									// runs on each pass of the loop.
									if (advBtn != null && advBtn.getParent() != null)
										ll_left.removeView(advBtn);
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					ll_left.addView(advBtn, p_btn);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
