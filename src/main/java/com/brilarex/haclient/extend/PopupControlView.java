/*
 * Builds a popup that shows one device's controls as views, grouped by the "gp" value in each
 * control's param_pairs. The constructor sorts the controls into groups in order of first
 * appearance, adds a title row, then calls initGroup once per group to build views. Each view's
 * callbacks go through statusListener, which forwards commands to the outer Listener. gpStatusObj
 * records each group's selected code, and syncGroupStatus uses it to find a matching "gp" preset.
 * itemArr keeps the built views, so updateStatus can push server status to them by group and
 * stopThread can halt them when onBack closes the popup.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExSeekBar;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are appended with the inherited addItem, so views appear in the order they are built: title
 * first, then each group's controls.
 */
public class PopupControlView extends PopupView {

	Context c;
	/**
	 * Raw control list. Each entry is read for "type", "code", "name" and a "param_pairs" object.
	 */
	private JSONArray controlArr;
	private JSONObject dataObj;
	/**
	 * Maps a group name to the JSONArray of its controls. Controls without a "gp" key share the
	 * group "".
	 */
	private JSONObject gpObj;
	/**
	 * Maps a group name to the code of its currently selected control. It is seeded in initGroup
	 * and changed by onStatus_gssw.
	 */
	private JSONObject gpStatusObj;
	/**
	 * Group names in the order they first appear in controlArr, so groups render in that order.
	 */
	private JSONArray gpOrderArr;
	/**
	 * Mixed list of every view built for a control. updateStatus and stopThread scan it with
	 * instanceof.
	 */
	private JSONArray itemArr;
	/**
	 * Maximum width applied to each PopupButton.
	 */
	private int W = 0;
	ScreenHome.PageListener pageListener;
	MapView mv;
	PopupControlView.Listener listener;

	public PopupControlView(Context context, int w, ScreenHome.PageListener pl, MapView mapview, JSONObject obj, JSONArray arr, PopupControlView.Listener l) {
		super(context, w);
		c = context;
		W=w;
		pageListener = pl;
		itemArr = new JSONArray();
		gpObj = new JSONObject();
		gpStatusObj = new JSONObject();
		gpOrderArr = new JSONArray();

		mv = mapview;
		dataObj = obj;
		controlArr = arr;
		listener = l;
		try {

			// Example: controls in groups A, B, A give gpObj {A:[c0,c2], B:[c1]} and gpOrderArr
			// [A,B].
			for (int i = 0; i < controlArr.length(); i++) {
				// create group
				String gp = getControlGroup(controlArr.getJSONObject(i));
				// Skips groups already built, so each group is collected once by a full rescan of
				// controlArr.
				if (!gpObj.has(gp)) {
					JSONArray gpArr = new JSONArray();
					for (int j = 0; j < controlArr.length(); j++) {
						// A control without param_pairs throws here, and the catch below then
						// closes the whole popup.
						JSONObject sub_pObj = controlArr.getJSONObject(j).getJSONObject("param_pairs");
						String sub_gp = sub_pObj.has("gp") ? sub_pObj.getString("gp") : "";
						if (sub_gp.contentEquals(gp)) {
							gpArr.put(controlArr.getJSONObject(j));
						}
					}
					gpObj.put(gp, gpArr);
					gpOrderArr.put(gp);
				}

			}
			// The title must come before the groups, because addItem stacks rows in call order.
			initLayout(c, dataObj, gpObj);
			for (int i = 0; i < gpOrderArr.length(); i++) {
				String gp = gpOrderArr.getString(i);
				initGroup(c, gp, gpObj.getJSONArray(gp));
			}
			// Runs only after every group's views exist, so an override can rely on itemArr being
			// complete.
			onReady();
			// A tap on the shadow outside the content closes the popup the same way the title's
			// cross does.
			setListener(new PopupView.Listener() {
				
				@Override
				public void onClick_shadow() {
					onBack();
					
				}
			});
		} catch (Exception e) {
			// Any error while building closes the popup at once. listener is assigned before the
			// try, so onBack can reach onClose.
			e.printStackTrace();
			onBack();
		}
	}

	public JSONObject getData() {
		return dataObj;
	}

	public JSONArray getControl() {
		return controlArr;
	}

	public int getNumberOfControl() {
		return controlArr.length();
	}

	public JSONArray getItemArr() {
		return itemArr;
	}

	/**
	 * A missing or empty "type" falls back to "btn", so this never returns "".
	 */
	public String getControlType(JSONObject obj) {
		String type = "";
		try {
			type = obj.getString("type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (type.contentEquals("")) {
			type = "btn";
		}
		return type;
	}

	/**
	 * Returns "" both when "gp" is absent and when param_pairs is missing, because the exception
	 * is caught.
	 */
	public String getControlGroup(JSONObject obj) {
		String gp = "";
		try {
			if (obj.getJSONObject("param_pairs").has("gp")) {
				gp = obj.getJSONObject("param_pairs").getString("gp");
			} else {
				gp = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gp;
	}

	/**
	 * True only when param_pairs has "gs" and its value reads as the string "1".
	 */
	public boolean isControlGS(JSONObject obj) {
		boolean is = false;
		try {
			if (obj.getJSONObject("param_pairs").has("gs")) {
				is = obj.getJSONObject("param_pairs").getString("gs").contentEquals("1");
			} else {
				is = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Builds the title row with a cross that closes the popup. The device "name" is HTML-decoded
	 * to plain text.
	 */
	protected void initLayout(Context c, JSONObject obj, JSONObject gpObj) {
		try {
			ExTitle et = new ExTitle(c, "", ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();

				}
			}, 0, null);
			et.getLabel().setText(Html.fromHtml(obj.getString("name")).toString());
			addItem(et);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" for a group with no recorded status, because getString throws and the exception
	 * is caught.
	 */
	public String getGroupStatus(String gp) {

		String status = "";
		try {
			status = gpStatusObj.getString(gp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public void setGroupStatus(String gp, String status) {
		try {
			gpStatusObj.put(gp, status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasGroupStatus(String gp) {
		boolean has = false;

		try {
			has = gpStatusObj.has(gp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return has;
	}

	/**
	 * Builds the views for one group. isSSW and isStatus make sure all "ssw"/"gssw" controls in
	 * the group share one StateSwitchView, and all "st" controls share one TextStatusView, each
	 * built at the first such control.
	 */
	protected void initGroup(Context c, String gp, JSONArray gpArr) {
		boolean isSSW = false;
		boolean isStatus = false;
		try {
			for (int j = 0; j < gpArr.length(); j++) {
				String type = getControlType(gpArr.getJSONObject(j));
				// On a zwave device with cat_code "dim", a "polling" control sends its state
				// request at once with an empty state and gets no view.
				if (type.contentEquals("polling") && dataObj.has("protocol") && dataObj.getString("protocol").contentEquals("zwave") && dataObj.has("cat_code") && dataObj.getString("cat_code").contentEquals("dim")) {
					listener.onSetState(gpArr.getJSONObject(j), "", gp);
				}
				// Views are built only for controls that are neither "polling" nor "alert" and
				// have a non-empty code. The exceptions are "hzip", "st" and "stb", which are
				// built even with an empty code.
				if (!type.contentEquals("polling") && !type.contentEquals("alert") && (!gpArr.getJSONObject(j).getString("code").contentEquals("") || type.contentEquals("hzip") || type.contentEquals("st") || type.contentEquals("stb"))) {
					// The first qualifying control's code seeds the group status. Later controls
					// do not overwrite it.
					if (!gpStatusObj.has(gp)) {
						setGroupStatus(gp, gpArr.getJSONObject(j).getString("code"));
					}
					if (type.contentEquals("") || type.contentEquals("btn") || type.contentEquals("html") || type.contentEquals("hzip") || type.contentEquals("url")) {
						// Button clicks reach statusListener.onStatus_btn, which chooses between a
						// state command and onHTML.
						PopupButton tv = addButton(gpArr.getJSONObject(j), statusListener, gp);
						itemArr.put(tv);
					} else if ((type.contentEquals("ssw") || type.contentEquals("gssw")) && !isSSW) {
						// Collects every switch-type control in the group, not just the current
						// one, into the single shared view.
						JSONArray sswArr = new JSONArray();
						for (int k = 0; k < gpArr.length(); k++) {
							if (getControlType(gpArr.getJSONObject(k)).contentEquals("ssw") || getControlType(gpArr.getJSONObject(k)).contentEquals("gssw")) {
								sswArr.put(gpArr.getJSONObject(k));
							}
						}
						StateSwitchView ssw = new StateSwitchView(c, ResolutionHandler.contentW, sswArr, new StateSwitchView.OnSelectInterface() {

							@Override
							public void onClick_btn(String gp, JSONObject obj) {
								try {
									// A switch selection goes through onStatus_gssw, so the group
									// status is updated before any command is sent.
									statusListener.onStatus_gssw(gp, obj);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, gp);
						addItem(ssw);
						itemArr.put(ssw);
						isSSW = true;
					} else if (type.contentEquals("st") && !isStatus) {
						JSONArray stArr = new JSONArray();
						for (int k = 0; k < gpArr.length(); k++) {
							if (getControlType(gpArr.getJSONObject(k)).contentEquals("st")) {
								stArr.put(gpArr.getJSONObject(k));
							}
						}
						TextStatusView st = new TextStatusView(c, ResolutionHandler.contentW, stArr, gp);
						addItem(st);
						itemArr.put(st);
						isStatus = true;
					} else if (type.contentEquals("stb")) {
						StatusBarView stb = new StatusBarView(c, ResolutionHandler.contentW, gpArr.getJSONObject(j), gp);
						addItem(stb);
						itemArr.put(stb);
					} else if (type.contentEquals("hsv")) {
						HSVColorPicker hsv = new HSVColorPicker(c, ResolutionHandler.contentW, gpArr.getJSONObject(j), gp, new HSVColorPicker.Listener() {

							@Override
							public void onChange(String gp, JSONObject obj, String colorQuery) {
								try {
									statusListener.onStatus_state(gp, obj, colorQuery);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						addItem(hsv);
						itemArr.put(hsv);
					} else if (type.contentEquals("sld") || type.contentEquals("sld_hue") || type.contentEquals("sld_tem") || type.contentEquals("clrb")) {
						// Each slider gets a caption row above it. "&quot;" is turned into a
						// double quote before HTML decoding.
						TextView tv = addLabel("");
						tv.setText(Html.fromHtml(gpArr.getJSONObject(j).getString("name").replace("&quot;", "\"")));
						tv.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() * 2, ResolutionHandler.getPaddingW(), 0);
						// Slider moves reach onStatus_sld, which sends the progress as the state
						// string.
						PopupSeekBar sb = addSeekBar(gpArr.getJSONObject(j), new PopupSeekBarListener() {

							@Override
							public void onChange(String gp, JSONObject obj, float progress) {
								try {
									statusListener.onStatus_sld(gp, obj, progress);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, gp);
						itemArr.put(sb);
					} else if (type.contentEquals("gp")) {
						// group presets get no view of their own
					} else if (type.contentEquals("skb")) {
						// Select, ready, play, pause and loop events all become onSetState calls.
						// onComplete does nothing.
						PlayerSeekBar pl = new PlayerSeekBar(c, gpArr.getJSONObject(j), new PlayerSeekBar.Listener() {
							
							@Override
							public void onSelect(String gp, JSONObject obj, String selected) {
								try {
									// "&#124;" is the HTML entity for '|', so the state reads
									// select|<name>|file.
									listener.onSetState(obj, "select&#124;" + selected + "&#124;file", gp);
								} catch (Exception e) {
									e.printStackTrace();
								}							
							}
							
							@Override
							public void onReady(String gp, JSONObject obj, String state) {
								try{
									listener.onSetState(obj, state, gp);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
							
							@Override
							public void onPlay(String gp, JSONObject obj, String state) {
								try{
									listener.onSetState(obj, state, gp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onPause(String gp, JSONObject obj, String state) {
								try{
									listener.onSetState(obj, state, gp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onLoop(String gp, JSONObject obj, String state) {
								try{
									listener.onSetState(obj, state, gp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onComplete(String gp, JSONObject obj) {
							
								
							}
						}, gp);
						addItem(pl);
						itemArr.put(pl);
					} else if (type.contentEquals("dir")) {
						// File picks send "select|name|file" and folder picks send
						// "source_dir|name|dir", both written with the &#124; entity. Ready and
						// play events are ignored.
						DirList pl = new DirList(c, gpArr.getJSONObject(j), new DirList.Listener() {
							
							@Override
							public void onReady(String gp, JSONObject obj) {
								
							}
							
							@Override
							public void onPlay(String gp, JSONObject obj, int currentPosition) {
								
							}
							
							@Override
							public void onFile(String gp, JSONObject obj, String selected) {
								try {
									listener.onSetState(obj, "select&#124;" + selected + "&#124;file", gp);
								} catch (Exception e) {
									e.printStackTrace();
								}		
								
							}
							
							@Override
							public void onDir(String gp, JSONObject obj, String selected) {
								try {
									listener.onSetState(obj, "source_dir&#124;" + selected + "&#124;dir", gp);
								} catch (Exception e) {
									e.printStackTrace();
								}							
							}
						}, gp);
						addItem(pl);
						itemArr.put(pl);
					}
					// A separator follows every control that passed the filter, including "gp"
					// presets and the repeated switch or "st" entries that add no view.
					addLine();
				}

			}
		} catch (Exception e) {
			// An error stops the rest of this group only. Other groups still build, since each
			// call has its own catch.
			e.printStackTrace();
		}
	}

	/**
	 * Empty hook, called once by the constructor after every group is built.
	 */
	protected void onReady() {
	}

	/**
	 * Looks for the first "gp" preset whose param_pairs, apart from "gp", all match the recorded
	 * group statuses, and sends only that preset. Example: {gp:"scene", A:"on", B:"2"} fires only
	 * when group A holds "on" and group B holds "2". If nothing matches, nothing is sent.
	 */
	protected void syncGroupStatus() {
		try {

			for (int i = 0; i < controlArr.length(); i++) {
				if (getControlType(controlArr.getJSONObject(i)).contentEquals("gp")) {
					boolean ismatchAll = true;
					JSONObject pObj = controlArr.getJSONObject(i).getJSONObject("param_pairs");
					JSONArray pNameArr = pObj.names();
					for (int j = 0; j < pNameArr.length(); j++) {
						if (!pNameArr.getString(j).contentEquals("gp")) {
							// A key naming a group with no recorded status counts as a mismatch.
							if (!hasGroupStatus(pNameArr.getString(j)) || !pObj.getString(pNameArr.getString(j)).contentEquals(getGroupStatus(pNameArr.getString(j)))) {
								ismatchAll = false;
								break;
							}
						}
					}
					if (ismatchAll) {
						Log.e("code", controlArr.getJSONObject(i).getString("code"));
						listener.onSetState(controlArr.getJSONObject(i), "", controlArr.getJSONObject(i).getJSONObject("param_pairs").has("gp") ? controlArr.getJSONObject(i).getJSONObject("param_pairs").getString("gp") : "");
						// Stops after the first match, so at most one preset is sent per call.
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}





	/**
	 * Bridges the views' callbacks to the outer Listener. Only onUpdateServer checks that listener
	 * is non-null.
	 */
	protected PopupStatusListener statusListener = new PopupStatusListener() {
		
		@Override
		public void onUpdateServer(String gp, JSONObject obj, String serverStatus) {
			if(listener != null){
				try {
					// Writes the device's address and sub_address into the control object itself
					// before forwarding it.
					obj.put("address", dataObj.getString("address"));
					obj.put("sub_address", dataObj.getString("sub_address"));
					listener.onUpdateServer(gp, obj, serverStatus);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public void onStatus_state(String gp, JSONObject obj, String state) {
			try {
				listener.onSetState(obj, state, gp);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		public void onStatus_sld(String gp, JSONObject obj, float progress) {
			try {
				// The float becomes text by concatenation, so 0.5f is sent as "0.5".
				listener.onSetState(obj,  "" +progress, gp);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// Records the picked control's code as the status of that control's own param_pairs group.
		// For "gssw" controls, or those with gs "1", no direct command is sent; syncGroupStatus
		// may send a matching preset instead. Other controls are sent directly.
		public void onStatus_gssw(String gp, JSONObject obj) {
			try {
				String newGSStatus = obj.getString("code");
				setGroupStatus(getControlGroup(obj), newGSStatus);
				boolean sendCmd = getControlType(obj).contentEquals("gssw") || isControlGS(obj);
				if (sendCmd) {
					syncGroupStatus();
				} else {
					listener.onSetState(obj, "", gp);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// "html", "hzip" and "url" controls open content through onHTML with the device data.
		// Every other type sends onSetState with an empty state.
		public void onStatus_btn(String gp, JSONObject obj) {
			try {
				String type = getControlType(obj);
				if (type.contentEquals("") || type.contentEquals("btn")) {
					listener.onSetState(obj, "", gp);
				} else if (type.contentEquals("html") || type.contentEquals("hzip") || type.contentEquals("url")) {
					listener.onHTML(dataObj, obj);
				} else {
					listener.onSetState(obj, "", gp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};




	/**
	 * Makes a full-width button capped at W and adds it as a row. The caller also stores it in
	 * itemArr.
	 */
	public PopupButton addButton(JSONObject obj, PopupStatusListener listener, String gp) {

		LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		PopupButton tv = new PopupButton(c, obj, listener, gp);
		tv.setPadding(getPaddingW(), getPaddingH(), getPaddingW(), getPaddingH());
		tv.setLayoutParams(p_tv);
		tv.setMaxWidth(W);
		addItem(tv);
		return tv;
	}

	/**
	 * Adds the slider row. The caption label is added separately before this call.
	 */
	public PopupSeekBar addSeekBar(JSONObject o, PopupSeekBarListener listener, String gp) {

		PopupSeekBar sb_light = new PopupSeekBar(c, o, listener, gp);
		addItem(sb_light);
		return sb_light;
	}

	/**
	 * Expects obj keyed by device id, each value mapping a group name to a status object. Example:
	 * {"17":{"A":{...}}} with dataObj id "17" passes {...} to every view whose gp is "A". Views in
	 * groups that are absent keep their state, and one error stops the remaining views.
	 */
	public void updateStatus(JSONObject obj) {
		try {
			if (obj.has(dataObj.getString("id"))) {
				// This local shadows the field of the same name. Here it holds the device's status
				// map, not the control groups.
				JSONObject gpObj = obj.getJSONObject(dataObj.getString("id"));
				for (int j = 0; j < itemArr.length(); j++) {
					if (itemArr.get(j) instanceof PopupControlView.PopupButton) {

					} else if (itemArr.get(j) instanceof PopupControlView.PopupSeekBar) {
						if (gpObj.has(((PopupControlView.PopupSeekBar) itemArr.get(j)).getGp())) {
							((PopupControlView.PopupSeekBar) itemArr.get(j)).setStatus(gpObj.getJSONObject(((PopupControlView.PopupSeekBar) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof StateSwitchView) {
						if (gpObj.has(((StateSwitchView) itemArr.get(j)).getGp())) {
							((StateSwitchView) itemArr.get(j)).setStatus(gpObj.getJSONObject(((StateSwitchView) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof HorScrollMenu) {
						if (gpObj.has(((HorScrollMenu) itemArr.get(j)).getGp())) {
							((HorScrollMenu) itemArr.get(j)).setStatus(gpObj.getJSONObject(((HorScrollMenu) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof ScrollMenu) {
						if (gpObj.has(((ScrollMenu) itemArr.get(j)).getGp())) {
							((ScrollMenu) itemArr.get(j)).setStatus(gpObj.getJSONObject(((ScrollMenu) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof PlayerSeekBar) {
						if (gpObj.has(((PlayerSeekBar) itemArr.get(j)).getGp())) {
							((PlayerSeekBar) itemArr.get(j)).setStatus(gpObj.getJSONObject(((PlayerSeekBar) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof DirList) {
						if (gpObj.has(((DirList) itemArr.get(j)).getGp())) {
							((DirList) itemArr.get(j)).setStatus(gpObj.getJSONObject(((DirList) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof TextStatusView) {
						if (gpObj.has(((TextStatusView) itemArr.get(j)).getGp())) {
							((TextStatusView) itemArr.get(j)).setStatus(gpObj.getJSONObject(((TextStatusView) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof StatusBarView) {
						if (gpObj.has(((StatusBarView) itemArr.get(j)).getGp())) {
							((StatusBarView) itemArr.get(j)).setStatus(gpObj.getJSONObject(((StatusBarView) itemArr.get(j)).getGp()));
						}
					} else if (itemArr.get(j) instanceof HSVColorPicker) {
						if (gpObj.has(((HSVColorPicker) itemArr.get(j)).getGp())) {
							((HSVColorPicker) itemArr.get(j)).setStatus(gpObj.getJSONObject(((HSVColorPicker) itemArr.get(j)).getGp()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	String currentStattus = "";

	/**
	 * Text row for one control that forwards its control object and group to the status listener
	 * on click.
	 */
	class PopupButton extends TextView {
		private Context c;
		private JSONObject obj;
		private PopupStatusListener listener;
		private String gp = "";
		private boolean isOn = false;

		public PopupButton(Context context, JSONObject o, PopupStatusListener l, String gpName) {
			super(context);
			c = context;
			obj = o;
			listener = l;
			gp = gpName;
			setTextColor(0xff454545);
			setBackgroundColor(Theme.listItemBgColor);
			setTypeface(ScreenHome.defaultFont);
			try {
				setText(Html.fromHtml(obj.getString("name").replace("&quot;", "\"")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Labels longer than 14 characters switch to the small font size.
			if (getText().toString().length() > 14) {
				setTextSize(ResolutionHandler.fontsize_small);
			} else {
				setTextSize(ResolutionHandler.fontsize_default);
			}
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					listener.onStatus_btn(gp, obj);

				}

			});

			// Highlights the row while it is pressed or dragged, then restores the colour that
			// matches isOn. Returning false lets the click listener still fire.
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					if (me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE) {
						v.setBackgroundColor(0xff99ccff);
					} else {
						v.setBackgroundColor(isOn ? 0xff99ccff : Theme.listItemBgColor);
					}
					return false;
				}
			});
		}

		public JSONObject getData() {
			return obj;
		}

		public String getGp() {
			return gp;
		}

		/**
		 * Marks the button as on or off and sets its background to match.
		 */
		public void setOn(boolean is) {
			isOn = is;
			setBackgroundColor(isOn ? 0xff99ccff : 0x00000000);
		}

		public void setStatus(String status) {

		}

	}

	/**
	 * Frame that wraps an ExSeekBar, configured from the control's param_pairs and reporting
	 * through PopupSeekBarListener.
	 */
	class PopupSeekBar extends FrameLayout {

		private Context c;
		private JSONObject obj;
		private PopupSeekBarListener listener;
		private ExSeekBar sb;
		private String gp = "";

		public PopupSeekBar(Context context, JSONObject o, PopupSeekBarListener l, String gpName) {
			super(context);
			c = context;
			obj = o;
			listener = l;
			gp = gpName;

			setPadding(getPaddingW(), 0, getPaddingW(), 0);
			setBackgroundColor(Theme.listItemBgColor);
			LayoutParams p_sb = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// listener_seekBar is a field initializer, so it has already run and is non-null when
			// the constructor body gets here.
			sb = new ExSeekBar(c, listener_seekBar);

			// The range defaults to 0..100 with unit "%". "to_max" and "to_min" are read after
			// "max" and "min", so they win: max 255 with to_max 100 gives 100.
			float max = 100;
			float min = 0;
			try {
				String unit = "%";
				if (obj.getJSONObject("param_pairs").has("max")) {
					max = (float) obj.getJSONObject("param_pairs").getDouble("max");
				}
				if (obj.getJSONObject("param_pairs").has("min")) {
					min = (float) obj.getJSONObject("param_pairs").getDouble("min");
				}

				if (obj.getJSONObject("param_pairs").has("to_max")) {
					max = (float) obj.getJSONObject("param_pairs").getDouble("to_max");
				}
				if (obj.getJSONObject("param_pairs").has("to_min")) {
					min = (float) obj.getJSONObject("param_pairs").getDouble("to_min");
				}
				if (obj.getJSONObject("param_pairs").has("unit")) {
					unit = obj.getJSONObject("param_pairs").getString("unit");
				}
				// Reached only if every read succeeds. Otherwise the ExSeekBar keeps its own
				// defaults.
				sb.setParameter(max, min, unit);
			} catch (Exception e) {
				e.printStackTrace();
			}
			addView(sb, p_sb);

		}

		public JSONObject getData() {
			return obj;
		}

		public String getGp() {
			return gp;
		}

		/**
		 * Incoming values are clamped to 0..1 before use. A value of -1 leaves the slider
		 * unchanged, and any error is silently ignored.
		 */
		public void setStatus(JSONObject fObj) {
			try {

				String gp = getControlGroup(obj);
				float val;
				// When the status comes from the second control in controlArr and that control is
				// in this slider's group, progress is forced to 0 instead of reading "value".
				if (controlArr.length() > 1 && (fObj.getInt("control_id") == controlArr.getJSONObject(1).getInt("id")) && gp.contentEquals(getControlGroup(controlArr.getJSONObject(1)))) {
					val = 0;
				} else {
					val = (float) fObj.getDouble("value");
				}
				if (val != -1) {
					if (val > 1) {
						val = 1;
					}
					if (val < 0) {
						val = 0;
					}
					sb.setProgress(val);
				}
			} catch (Exception e) {

			}

		}

		public void stop() {
			sb.stop();
		}

		/**
		 * Adds this slider's group and control object to each raw progress change.
		 */
		private ExSeekBar.Listener listener_seekBar = new ExSeekBar.Listener() {

			@Override
			public void onChange(float progress) {
				listener.onChange(getGp(), getData(), progress);

			}
		};
	}

	/**
	 * Stops running views before notifying the owner, so no timers or playback outlive the popup.
	 */
	private void onBack() {
		stopThread();
		listener.onClose();
	}

	/**
	 * Stops sliders and players and ends status bars, but only those whose group exists in gpObj.
	 */
	private void stopThread() {
		try {
			for (int j = 0; j < itemArr.length(); j++) {
				if (itemArr.get(j) instanceof PopupSeekBar) {
					if (gpObj.has(((PopupSeekBar) itemArr.get(j)).getGp())) {
						((PopupSeekBar) itemArr.get(j)).stop();
					}
				} else if (itemArr.get(j) instanceof PlayerSeekBar) {
					if (gpObj.has(((PlayerSeekBar) itemArr.get(j)).getGp())) {
						((PlayerSeekBar) itemArr.get(j)).stop();
					}
				} else if (itemArr.get(j) instanceof StatusBarView) {
					if (gpObj.has(((StatusBarView) itemArr.get(j)).getGp())) {
						((StatusBarView) itemArr.get(j)).end();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

	/**
	 * Receives slider progress together with the slider's group and control object.
	 */
	public interface PopupSeekBarListener {
		void onChange(String gp, JSONObject data, float progress);
	}

	/**
	 * Callbacks from the control views, implemented by statusListener.
	 */
	public interface PopupStatusListener {
		void onStatus_btn(String gp, JSONObject obj);

		void onStatus_gssw(String gp, JSONObject obj);

		void onStatus_sld(String gp, JSONObject obj, float status);

		void onStatus_state(String gp, JSONObject obj, String state);
		
		void onUpdateServer(String gp, JSONObject obj, String serverStatus);
	}

	/**
	 * Owner-side callbacks used to send commands, open HTML content, report server updates and
	 * close the popup.
	 */
	public interface Listener {
		void onClose();

		void onSendCmd(String cmd);

		void onSetState(JSONObject obj, String state, String gp);

		void onHTML(JSONObject fObj, JSONObject obj);
		
		void onUpdateServer(String gp, JSONObject obj, String serverStatus);
	}

}
