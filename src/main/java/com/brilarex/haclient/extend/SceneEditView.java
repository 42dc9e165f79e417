/*
 * Builds a three-pane editor for one scene held in a JSON object. The left pane holds the name
 * field, a Smart/Manual mode switch, an optional save button and a frame that hosts one action
 * editor; the middle pane lists the actions; the right pane offers buttons to add an action, add a
 * delay, load a preset or copy another scene's actions. Every edit goes into the "control" array
 * inside dataObj, and any change to its order or membership is followed by setMenu, which rebuilds
 * the list and rewrites each entry's "index" to its array position. currentIndex holds the
 * selected array position (-1 for none); genLayout sets it, and it is cleared whenever the list is
 * replaced or an entry is deleted. Saving filters out unfinished entries, HTML-encodes the name
 * and posts the result, while leaving through the cross or the shadow asks for confirmation first.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExListItem;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.abstracts.OptionSelectView;
import com.brilarex.haclient.abstracts.TripleScrollView;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneEditView extends TripleScrollView {

	/**
	 * Receives loading, page-switch and control-preview calls; onShowPage with PAGE_SCENE_LIST is
	 * how this view is left after saving or backing out.
	 */
	private ScreenHome.PageListener pageListener;
	
	/**
	 * The scene being edited, mutated in place; its "control" array is an ordered list of entries
	 * whose "type" is "control" (device_id, control_id, optional value) or "delay" (time,
	 * device_id), each also carrying an "index" equal to its array position once setMenu has run.
	 */
	private JSONObject dataObj;
	
	/**
	 * The ExListItem rows built by the last setMenu, in display order; in Smart mode that order
	 * differs from array order, so rows are matched by their tag rather than by their position in
	 * this array.
	 */
	private JSONArray menuItemArr;
	
	private Context context;
	
	/**
	 * Maps "name" to the name field so the save handler can read its current text later.
	 */
	private JSONObject inputObj;
	
	/**
	 * Shows at most one editor at a time; genLayout and every delete or list replacement empty it
	 * first.
	 */
	private FrameLayout f_editor;
	
	/**
	 * The preset or copy picker while it is open, otherwise null; the open handlers build a new
	 * picker only when this is null, and every close and OK path sets it back to null.
	 */
	private OptionSelectView optionSelectView;
	
	/**
	 * 0 is Smart (rows grouped by device) and 1 is Manual (array order), matching the order of the
	 * switch's labels.
	 */
	private int mode = 0;
	
	public SceneEditView(Context context, ScreenHome.PageListener pageListener, JSONObject dData) {
		// The second width is the viewport width less 45% of it and less one icon button's width,
		// the same button width that is later given to the right pane.
		super(context, ResolutionHandler.getWByPercentage(0.35f), 
				ResolutionHandler.getViewPortW() - ResolutionHandler.getWByPercentage(0.45f) - Fun.getTextViewWidth(new ExIconButton(context, ExIconButton.BTN_ADD, null)));
		this.context = context;
		this.pageListener = pageListener;
		
		this.dataObj = dData;
		this.inputObj = new JSONObject();
		
		try {
			// New scenes may arrive without actions; an empty array here keeps every later
			// getJSONArray("control") call from throwing.
			if(!dataObj.has("control")) {
				dataObj.put("control", new JSONArray());
			}
			
			// Editor
			f_editor = new FrameLayout(context);
			addItemToLeft(f_editor);
			
			// Title
			ExTitle et = new ExTitle(context, dataObj.has("view_title") ? dataObj.getString("view_title") : "", ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			}, 0, null);
			addViewToLeft(et);
			
			// Name editor
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);
			ExEditText et_id = new ExEditText(context, "");
			// The stored name is HTML-decoded for editing, and the save path encodes it again.
			et_id.setText(dataObj.has("name") ? Html.fromHtml(dataObj.getString("name")).toString() : "");
			et_id.setHint("Scene Name");
			inputObj.put("name", et_id);
			ll.addView(et_id);
			LinearLayout.LayoutParams p_et_id = (LinearLayout.LayoutParams) et_id.getLayoutParams();
			p_et_id.bottomMargin = ResolutionHandler.getPaddingH();
			p_et_id.topMargin = ResolutionHandler.getPaddingH();
			addViewToLeft(ll);
			
			// The scene's stored mode is used when present; otherwise the editor starts in Smart
			// mode.
			if(dataObj.has("mode")) mode = dataObj.getInt("mode");
			String[] strArr = new String[2];
			strArr[0] = "Smart";
			strArr[1] = "Manual";
			TextSwitchView tsv = new TextSwitchView(context, strArr, mode, new TextSwitchView.Listener() {
				@Override
				public void onSelect(int index) {
					// Switching mode keeps the data and the selection and only changes how setMenu
					// lays out the list.
					mode = index;
					setMenu();
				}
			});
			addViewToLeft(tsv);
			
			// Save Button
			if(dataObj.has("view_submit_btn")) {
				ExLabel btn = new ExLabel(context, dataObj.getString("view_submit_btn"));
				btn.setGravity(Gravity.CENTER);
				btn.setColor(Color.WHITE, Theme.btnBlueColor);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// An empty name stops the save before any dialog appears; a failure
							// while reading the field also aborts it.
							if(((ExEditText) inputObj.get("name")).getText().toString().contentEquals("")) {
								Toast.makeText(context, "Please enter scene name", Toast.LENGTH_LONG).show();
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						
						String btn_name = "";
						try {
							btn_name = dataObj.getString("view_submit_btn");
						} catch (Exception e) {
							e.printStackTrace();
						}
						new AlertDialog.Builder(context)
							.setTitle(btn_name)
							.setMessage("Are you sure?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The loading indicator is shown before the request is built,
									// and each result path below calls onLoaded to hide it again.
									pageListener.onLoading("Saving...");
									
									try {
										JSONObject postObj = new JSONObject();
										
										JSONArray arr = dataObj.getJSONArray("control");
										JSONArray cArr = new JSONArray();
										// Only finished entries are posted. For example, [control
										// 3/7, control -1/-1, delay device 3] sends the first and
										// third, dropping the placeholder that never had a control
										// chosen; a delay whose device_id is not above 0 is
										// dropped as well.
										for(int i = 0; i < arr.length(); i++) {
											if(arr.getJSONObject(i).getString("type").contentEquals("control") && arr.getJSONObject(i).getInt("device_id") > 0 && arr.getJSONObject(i).getInt("control_id") > 0) {
												JSONObject cObj = new JSONObject();
												cObj.put("type", "control");
												cObj.put("device_id", arr.getJSONObject(i).getInt("device_id"));
												cObj.put("control_id", arr.getJSONObject(i).getInt("control_id"));
												if(arr.getJSONObject(i).has("value")) {
													cObj.put("value", arr.getJSONObject(i).getString("value"));
												}
												cArr.put(cObj);
											} else if(arr.getJSONObject(i).getString("type").contentEquals("delay") && arr.getJSONObject(i).getInt("device_id") > 0) {
												JSONObject cObj = new JSONObject();
												cObj.put("type", "delay");
												cObj.put("time", arr.getJSONObject(i).getDouble("time"));
												cObj.put("device_id", arr.getJSONObject(i).getInt("device_id"));
												cArr.put(cObj);
											}
										}
										
										// A scene without an id is sent with scene_id 0.
										postObj.put("scene_id", dataObj.has("id") ? dataObj.getInt("id") : 0);
										postObj.put("mode", mode);
										// Backslashes are stripped before HTML encoding. The
										// loaded name is decoded with Html.fromHtml above, so the
										// text round-trips; for example, a typed "A & B" is sent
										// as "A &amp; B".
										postObj.put("name", TextUtils.htmlEncode(((ExEditText) inputObj.get("name")).getText().toString().replace("\\", "")));
										postObj.put("control", cArr);
										
										HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.UPDATE_SCENE, postObj, new HttpPostAsyncTask.Listener() {
											@Override
											public void onSuccess(JSONObject obj) {
												// On success the loading indicator is hidden and the
												// view returns to the scene list without further
												// confirmation.
												pageListener.onLoaded();
												pageListener.onShowPage(ScreenHome.PAGE_SCENE_LIST, null);
											}
											@Override
											public void onError(JSONObject obj) {
												pageListener.onLoaded();
												
												if(obj.has("msg")) {
													try {
														// A duplicate-name error gets its own message and
														// returns; any other message, or none, falls through
														// to the generic failure toast.
														if(obj.getString("msg").contentEquals("repeat_scene_name")) {
															Toast.makeText(context, "This name is already used by someone", Toast.LENGTH_LONG).show();
															return;
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												Toast.makeText(context, "Fail to update scene", Toast.LENGTH_LONG).show();
											}
										});
										httpPost.execute();
									} catch (Exception e) {
										e.printStackTrace();
										
										// A failure while building the request hides the indicator
										// and shows the same message as a server failure.
										pageListener.onLoaded();
										Toast.makeText(context, "Fail to update scene", Toast.LENGTH_LONG).show();
									}
								}
							})
							.setNegativeButton(android.R.string.no, null).show();
					}
				});
				addItemToLeft(btn);
			}
			
			// Right Menu
			ExIconButton btn_add = new ExIconButton(context, ExIconButton.BTN_ADD, onClick_addAction);
			btn_add.setColor(Color.WHITE, Theme.btnWithIconColor);
			addItemToRight(btn_add);
			
			ExLine l_right = new ExLine(context, 0xAACCCCCC);
			addViewToRight(l_right);
			
			ExIconButton btn_delay = new ExIconButton(context, ExIconButton.BTN_CLOCK, onClick_addDelay);
			btn_delay.setColor(Color.WHITE, Theme.btnWithIconColor);
			addItemToRight(btn_delay);
			
			ExLine l_right2 = new ExLine(context, 0xAACCCCCC);
			addViewToRight(l_right2);
			
			ExIconButton btn_preset = new ExIconButton(context, ExIconButton.BTN_CUBES, onClick_addPreset);
			btn_preset.setColor(Color.WHITE, Theme.btnWithIconColor);
			addItemToRight(btn_preset);
			
			ExLine l_right3 = new ExLine(context, 0xAACCCCCC);
			addViewToRight(l_right3);
			
			ExIconButton btn_copy = new ExIconButton(context, ExIconButton.BTN_COPY, onClick_addCopy);
			btn_copy.setColor(Color.WHITE, Theme.btnWithIconColor);
			addItemToRight(btn_copy);
			
			// Update right menu width
			int btnW = Fun.getTextViewWidth(btn_copy);
			// The right pane is narrowed to one icon button's width, matching the width subtracted
			// in the super call.
			getRightContent().getLayoutParams().width = btnW;
			
			// Tapping the shadow behaves like the cross and asks before leaving.
			setListener(new TripleScrollView.Listener() {
				@Override
				public void onClick_shadow() {
					onBack();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Called after the catch, so the action list is drawn even when part of the setup above
		// threw.
		setMenu();
	}
	
	/**
	 * Inserts an unfinished control entry right after the selected entry, or appends it when
	 * nothing is selected, then opens its editor. For example, with 3 entries and currentIndex 1,
	 * the new entry takes position 2, inherits entry 1's device_id, and the old entry 2 moves to
	 * position 3.
	 */
	private View.OnClickListener onClick_addAction = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				JSONArray cArr = dataObj.getJSONArray("control");
				int newIndex = cArr.length();
				JSONObject newObj = new JSONObject();
				String newType = "control";
				
				// placeholder until a control is selected in the editor
				newObj.put("device_id", -1);
				newObj.put("control_id", -1);
				
				// take the device of the current selection, if any
				if(currentIndex >= 0) {
					newObj.put("device_id", cArr.getJSONObject(currentIndex).getInt("device_id"));
				}
				
				JSONArray newControlArr = new JSONArray();
				if(currentIndex >= 0) {
					newIndex = currentIndex + 1;
					for(int i = 0; i < cArr.length(); i++) {
						newControlArr.put(cArr.getJSONObject(i));
						if(currentIndex == i) {
							newControlArr.put(newObj);
						}
					}
				} else {
					// With no selection the existing array is appended to directly instead of
					// being copied.
					newControlArr = cArr;
					newControlArr.put(newObj);
				}
				
				// The new entry's index is set before genLayout, because the editor callbacks look
				// an entry up by this field; setMenu then renumbers the entries that were shifted.
				newObj.put("index", newIndex);
				newObj.put("type", newType);
				
				dataObj.put("control", newControlArr);
				
				// genLayout runs before setMenu so that currentIndex already points at the new
				// entry when the rebuilt list marks the selected row.
				genLayout(newIndex, newType, newObj);
				setMenu();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Inserts a delay after the selected entry (at the end when none is), with that entry's
	 * device_id, so Smart mode lists it inside that device's group.
	 */
	private View.OnClickListener onClick_addDelay = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				JSONArray cArr = dataObj.getJSONArray("control");
				int newIndex = cArr.length();
				JSONObject newObj = new JSONObject();
				String newType = "delay";
				
				// A delay inherits its device from an existing entry, so an empty list only gets a
				// hint.
				if(cArr.length() == 0) {
					Toast.makeText(context, "Add Action first", Toast.LENGTH_SHORT).show();
				} else {
					// set default value
					newObj.put("time", 0);
					
					// The delay takes the device of the selected entry, or of the last one when
					// none is selected. Any exception raised in this block is caught below.
					JSONObject prevObj = cArr.getJSONObject(currentIndex >= 0 ? currentIndex : cArr.length() - 1);
					// An entry without a device_id gives the delay nothing to inherit, so nothing
					// is added.
					if(!prevObj.has("device_id")) {
						return;
					}
					newObj.put("device_id", prevObj.getInt("device_id"));
					
					JSONArray newControlArr = new JSONArray();
					if(currentIndex >= 0) {
						newIndex = currentIndex + 1;
						for(int i = 0; i < cArr.length(); i++) {
							newControlArr.put(cArr.getJSONObject(i));
							if(currentIndex == i) {
								newControlArr.put(newObj);
							}
						}
					} else {
						newControlArr = cArr;
						newControlArr.put(newObj);
					}
					
					newObj.put("index", newIndex);
					newObj.put("type", newType);
					
					dataObj.put("control", newControlArr);
					
					genLayout(newIndex, newType, newObj);
					setMenu();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener onClick_addPreset = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A database handle is opened for each click and closed after the try, including when
			// an exception was caught.
			DatabaseManager dMgr = new DatabaseManager(context);
			try {
				if(optionSelectView == null) {
					String[] strArr = new String[2];
					strArr[0] = "All ON";
					strArr[1] = "All OFF";
					
					FrameLayout.LayoutParams p_optionSelectView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					// The picker has two columns: column 0 for the preset kind and column 1 for
					// the area. The area JSON list is kept with setData so onOK can map the chosen
					// position back to an area id.
					optionSelectView = new OptionSelectView(context, "Select Preset", 2, onSelect_presetListener);
					optionSelectView.setLayoutParams(p_optionSelectView);
					optionSelectView.update(0, "Options", strArr);
					
					JSONArray areaArr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);
					String[] aStrArr = new String[areaArr.length()];
					for(int i = 0; i < areaArr.length(); i++) {
						aStrArr[i] = areaArr.getJSONObject(i).getString("name");
					}
					optionSelectView.update(1, "Area", aStrArr);
					optionSelectView.setData(areaArr);
				}
				
				// The picker is laid over the whole view, and the three panes stay dimmed until
				// onClose or onOK restores them.
				addView(optionSelectView);
				
				// dim menu
				getLeftContent().setAlpha(0.4f);
				getMiddleContent().setAlpha(0.4f);
				getRightContent().setAlpha(0.4f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
		}
	};
	
	private OptionSelectView.Listener onSelect_presetListener = new OptionSelectView.Listener() {
		@Override
		public void onClose() {
			// restore menu
			getLeftContent().setAlpha(1);
			getMiddleContent().setAlpha(1);
			getRightContent().setAlpha(1);
			
			try {
				if(optionSelectView != null) {
					removeView(optionSelectView);
					optionSelectView = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onSelect(int optionIndex, int index, String item) {
			try {
				Log.e("select", "optionIndex: " + optionIndex + ", index: " + index + " , " + item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onOK(JSONArray arr) {
			// restore menu
			getLeftContent().setAlpha(1);
			getMiddleContent().setAlpha(1);
			getRightContent().setAlpha(1);
			
			DatabaseManager dMgr = new DatabaseManager(context);
			try {
				// arr holds one chosen position per column: arr[0] picks the preset (0 All ON, 1
				// All OFF) and arr[1] picks a position in areaArr. For example, [1, 2] loads All
				// OFF for the third listed area.
				int area_index = arr.getInt(1);
				JSONArray areaArr = optionSelectView.getData();
				
				if(arr.getInt(0) == 0) {
					// The preset replaces the whole action list; nothing from the current list is
					// kept.
					dataObj.put("control", dMgr.getPresetAllOn(areaArr.getJSONObject(area_index).getInt("id")));
				} else if(arr.getInt(0) == 1) {
					dataObj.put("control", dMgr.getPresetAllOff(areaArr.getJSONObject(area_index).getInt("id")));
				}
				// The old selection and its editor belong to the replaced list.
				currentIndex = -1;
				f_editor.removeAllViews();
				setMenu();
				
				if(optionSelectView != null) {
					removeView(optionSelectView);
					optionSelectView = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
		}
	};
	
	private View.OnClickListener onClick_addCopy = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DatabaseManager dMgr = new DatabaseManager(context);
			
			try {
				if(optionSelectView == null) {
					FrameLayout.LayoutParams p_optionSelectView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					// A single-column picker that lists the gateway's scenes by name; their JSON
					// list is kept so onOK can look up the chosen scene's id.
					optionSelectView = new OptionSelectView(context, "Copy Actions from", 1, onSelect_copyListener);
					optionSelectView.setLayoutParams(p_optionSelectView);
					
					JSONArray sArr = dMgr.getSceneListByGatewayId();
					String[] aStrArr = new String[sArr.length()];
					for(int i = 0; i < sArr.length(); i++) {
						aStrArr[i] = sArr.getJSONObject(i).getString("name");
					}
					optionSelectView.update(0, "Scene", aStrArr);
					optionSelectView.setData(sArr);
				}
				
				addView(optionSelectView);
				
				// dim menu
				getLeftContent().setAlpha(0.4f);
				getMiddleContent().setAlpha(0.4f);
				getRightContent().setAlpha(0.4f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
		}
	};
	
	private OptionSelectView.Listener onSelect_copyListener = new OptionSelectView.Listener() {
		@Override
		public void onClose() {
			// restore menu
			getLeftContent().setAlpha(1);
			getMiddleContent().setAlpha(1);
			getRightContent().setAlpha(1);
			
			try {
				if(optionSelectView != null) {
					removeView(optionSelectView);
					optionSelectView = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onSelect(int optionIndex, int index, String item) {
			try {
				Log.e("select", "optionIndex: " + optionIndex + ", index: " + index + " , " + item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onOK(JSONArray arr) {
			// restore menu
			getLeftContent().setAlpha(1);
			getMiddleContent().setAlpha(1);
			getRightContent().setAlpha(1);
			
			DatabaseManager dMgr = new DatabaseManager(context);
			
			try {
				int index = arr.getInt(0);
				// The chosen scene's actions replace the current list and are numbered 0..n-1
				// here, so lookups by "index" work even before setMenu runs.
				JSONArray cArr = dMgr.getSceneById(optionSelectView.getData().getJSONObject(index).getInt("id")).getJSONArray("control");
				for(int i = 0; i < cArr.length(); i++) {
					cArr.getJSONObject(i).put("index", i);
				}
				dataObj.put("control", cArr);
				
				currentIndex = -1;
				f_editor.removeAllViews();
				setMenu();
				
				if(optionSelectView != null) {
					removeView(optionSelectView);
					optionSelectView = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
		}
	};
	
	private ExListItem.Listener listener_listItem = new ExListItem.Listener() {
		@Override
		public void onClick_btn(int index) {}

		@Override
		public void onClick(int index, String type) {
			try {
				// The row's index is its entry's array position; tapping a row selects that entry
				// and opens its editor.
				genLayout(index, type, dataObj.getJSONArray("control").getJSONObject(index));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDelete(int index) {
			try {
				JSONArray arr = dataObj.getJSONArray("control");
				JSONArray newArr = new JSONArray();
				
				for(int i = 0; i < arr.length(); i++) {
					if(i != index) {
						newArr.put(arr.getJSONObject(i));
					}
				}
				for(int i = 0; i < newArr.length(); i++) {
					newArr.getJSONObject(i).put("index", i);
				}
				
				dataObj.put("control", newArr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			currentIndex = -1;
			setMenu();
			f_editor.removeAllViews();
		}
	};
	
	/**
	 * Array position of the selected entry, or -1 when none is selected; setMenu and genLayout
	 * highlight the row whose tag equals it.
	 */
	private int currentIndex = -1;
	
	/**
	 * Rebuilds the middle pane from the "control" array after removeMiddleItem, refills
	 * menuItemArr, rewrites every entry's "index" and re-marks the selected row. Every entry must
	 * carry a device_id, because both the grouping and the lookups call getInt on it.
	 */
	private void setMenu() {
		removeMiddleItem();
		ExTitle el = new ExTitle(context, "Action");
		addViewToMiddle(el);
		
		menuItemArr = new JSONArray();
		
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			JSONArray arr = dataObj.getJSONArray("control");
			if(mode == 0) {
				// smart mode
				
				// collect the distinct device ids
				JSONArray gpArr = new JSONArray();
				int i;
				for(i = 0; i < arr.length(); i++) {
					boolean has = false;
					for(int j = 0; j < gpArr.length(); j++) {
						if(gpArr.getInt(j) == arr.getJSONObject(i).getInt("device_id")) {
							has = true;
							break;
						}
					}
					if(!has) {
						gpArr.put(arr.getJSONObject(i).getInt("device_id"));
					}
				}
				
				int prev_device_id = -1;
				String delay_txt;
				// loop through group (device id)
				for(int j = 0; j < gpArr.length(); j++) {
					// loop through actions list
					for(i = 0; i < arr.length(); i++) {
						if(gpArr.getInt(j) == arr.getJSONObject(i).getInt("device_id")) {
							// Each entry's index is reset to its array position, which the editor
							// callbacks rely on.
							dataObj.getJSONArray("control").getJSONObject(i).put("index", i);
							
							final int k = i;
							if(dataObj.getJSONArray("control").getJSONObject(i).getString("type").contentEquals("delay")) {
								if(arr.getJSONObject(i).getDouble("time") > 0) {
									delay_txt = "Delay: " + arr.getJSONObject(i).getDouble("time") + " s";
								} else {
									delay_txt = "Delay: -";
								}
								ExListItem mi_delay = new ExListItem(context, k, delay_txt, listener_listItem);
								mi_delay.setData("type", "delay");
								addItemToMiddle(mi_delay);
								menuItemArr.put(mi_delay);
								
								// check, update prev action
								if(menuItemArr.length() > 1 && arr.getJSONObject(i).getDouble("time") > 0) {
									ExListItem elt = (ExListItem) menuItemArr.get(menuItemArr.length() - 2);
									if(elt.getData("type").contentEquals("control")) {
										JSONObject nameObj = dMgr.getDeviceControlName(
												arr.getJSONObject((Integer)elt.getTag()).getInt("device_id"), arr.getJSONObject((Integer)elt.getTag()).getInt("control_id"));
										((ExListItem) menuItemArr.get(menuItemArr.length() - 2)).setText(nameObj.getString("control_name"));
									}
								}
							} else if(dataObj.getJSONArray("control").getJSONObject(i).getString("type").contentEquals("control")) {
								JSONObject nameObj = dMgr.getDeviceControlName(arr.getJSONObject(i).getInt("device_id"), arr.getJSONObject(i).getInt("control_id"));
								int did;
								if(arr.getJSONObject(i).has("device_id")) {
									did = arr.getJSONObject(i).getInt("device_id");
								} else {
									did = -1;
								}
								// A device header is added whenever consecutive control rows
								// change device. Because rows are grouped, this is usually once
								// per group, but a group that starts with delays only gets its
								// header before its first control.
								if(prev_device_id != did) {
									prev_device_id = did;
									String name = Html.fromHtml(nameObj.getString("device_name").replace("&quot;", "\"")).toString();
									// device name & area name
									ExLabel el_device = new ExLabel(context, nameObj.getString("area_name") + " - " + name);
									el_device.setColor(Color.WHITE, 0xDD999999);
									el_device.setGravity(Gravity.CENTER);
									addItemToMiddle(el_device);
								}
								
								String control_name = Html.fromHtml(nameObj.getString("control_name").replace("&quot;", "\"")).toString();
								// The control's own delay from the database is appended when
								// positive, for example "On (1.5s)"; a positive delay that follows
								// later in the list removes it again (see above).
								ExListItem mi = new ExListItem(context, k, control_name + " " + (nameObj.getDouble("delay") > 0 ? "(" + nameObj.getDouble("delay") + "s)" : ""), listener_listItem);
								mi.setData("type", "control");
								
								addItemToMiddle(mi);
								menuItemArr.put(mi);
							}
							ExLine v_space2 = new ExLine(context);
							addViewToMiddle(v_space2);
						}
					}
				}
			} else if(mode == 1) {
				// manual mode
				for(int i = 0; i < arr.length(); i++) {
					dataObj.getJSONArray("control").getJSONObject(i).put("index", i);
					
					final int k = i;
					if(dataObj.getJSONArray("control").getJSONObject(i).getString("type").contentEquals("delay")) {
						String s = "";
						if(arr.getJSONObject(i).getDouble("time") > 0) {
							s = "Delay: " + arr.getJSONObject(i).getDouble("time") + " s";
						} else {
							s = "Delay: -";
						}
						ExListItem mi_delay = new ExListItem(context, k, s, listener_listItem);
						mi_delay.setData("type", "delay");
						addItemToMiddle(mi_delay);
						menuItemArr.put(mi_delay);
					} else if(dataObj.getJSONArray("control").getJSONObject(i).getString("type").contentEquals("control")) {
						JSONObject nameObj = dMgr.getDeviceControlName(arr.getJSONObject(i).getInt("device_id"), arr.getJSONObject(i).getInt("control_id"));
						String name = Html.fromHtml(nameObj.getString("device_name").replace("&quot;", "\"")).toString();
						String control_name = Html.fromHtml(nameObj.getString("control_name").replace("&quot;", "\"")).toString();
						ExListItem mi = new ExListItem(context, k, nameObj.getString("area_name") + " - " + name + "\n" + control_name, listener_listItem);
						mi.setData("type", "control");
						
						addItemToMiddle(mi);
						menuItemArr.put(mi);
					}
					ExLine v_space2 = new ExLine(context);
					addViewToMiddle(v_space2);
				}
			}
			
			// Marks only the row whose tag equals currentIndex, so with -1 no row is marked.
			for(int i = 0; i < menuItemArr.length(); i++) {
				((ExListItem) menuItemArr.get(i)).setOn((Integer)((ExListItem) menuItemArr.get(i)).getTag() == currentIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the catch so that an empty list, or a build that failed before adding any
		// row, still shows a "No Action" label.
		if(menuItemArr.length() == 0) {
			ExLabel el_no = new ExLabel(context, "No Action");
			el_no.setColor(0xFF454545, Theme.contentBgColor);
			addViewToMiddle(el_no);
		}
		
		dMgr.close();
	}
	
	/**
	 * Selects the entry at index and opens the editor matching its type in f_editor, replacing any
	 * open editor; the editor's callbacks write back into dataObj and refresh the list.
	 */
	private void genLayout(int index, String type, JSONObject obj) {
		currentIndex = index;
		
		f_editor.removeAllViews();
		
		// get min time
		double minTime = 0;
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			// The preceding array entry must have a control_id, so a delay that follows another
			// delay keeps a minimum of 0.
			if(type.contentEquals("delay") && index > 0 && dataObj.getJSONArray("control").getJSONObject(index - 1).has("control_id")) {
				minTime = dMgr.getDeviceControlDelay(dataObj.getJSONArray("control").getJSONObject(index - 1).getInt("device_id"),
						dataObj.getJSONArray("control").getJSONObject(index - 1).getInt("control_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
		
		try {
			if(type.contentEquals("control")) {
				obj.put("title", "Select Action");
				
				DeviceControlSelectLayout basicLayout = new DeviceControlSelectLayout(context, obj, new DeviceControlSelectLayout.Listener() {
					@Override
					public void onUpdate(int index, int device_id, int control_id) {
						boolean is_setMenu = false;
						try {
							for(int i = 0; i < dataObj.getJSONArray("control").length(); i++) {
								if(dataObj.getJSONArray("control").getJSONObject(i).getInt("index") == index) {
									// A new device requires a full rebuild because the row changes
									// group, and the stored value is removed because it belonged
									// to the previous control. For example, when b's device
									// changes in [a, b, c], the list becomes [a, c, b] with
									// indexes 0 to 2 and currentIndex 2.
									if(dataObj.getJSONArray("control").getJSONObject(i).getInt("device_id") != device_id) {
										is_setMenu = true;
										
										// device changed: move the action to the end
										JSONObject newObj = dataObj.getJSONArray("control").getJSONObject(i);
										newObj.put("device_id", device_id);
										newObj.put("control_id", control_id);
										newObj.remove("value");
										
										JSONArray arr = dataObj.getJSONArray("control");
										JSONArray newArr = new JSONArray();
										int j;
										for(j = 0; j < arr.length(); j++) {
											if(arr.getJSONObject(j).getInt("index") != index) {
												newArr.put(arr.getJSONObject(j));
											}
										}
										newArr.put(newObj);
										for(j = 0; j < newArr.length(); j++) {
											newArr.getJSONObject(j).put("index", j);
										}
										
										currentIndex = newArr.length() - 1;
										
										dataObj.put("control", newArr);
									} else {
										// With the same device, only the control changes, so
										// renaming the row in place is enough and no rebuild is
										// needed.
										dataObj.getJSONArray("control").getJSONObject(i).put("device_id", device_id);
										dataObj.getJSONArray("control").getJSONObject(i).put("control_id", control_id);
										dataObj.getJSONArray("control").getJSONObject(i).remove("value");
									}
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if(is_setMenu) {
							setMenu();
						} else {
							updateMenuItemControlText(index, device_id, control_id);
						}
					}
					
					@Override
					public void onUpdate(int index, int device_id, int control_id, float progress) {
						// The chosen control's value is stored as the progress; setMenu then
						// rebuilds every row, including the one just relabelled.
						try {
							for(int i = 0; i < dataObj.getJSONArray("control").length(); i++) {
								if(dataObj.getJSONArray("control").getJSONObject(i).getInt("index") == index) {
									dataObj.getJSONArray("control").getJSONObject(i).put("device_id", device_id);
									dataObj.getJSONArray("control").getJSONObject(i).put("control_id", control_id);
									dataObj.getJSONArray("control").getJSONObject(i).put("value", progress);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						updateMenuItemControlText(index, device_id, control_id);
						setMenu();
					}
					
					@Override
					public void onUpdate(int id, int device_id, int control_id, float progress, String compare) {}
					
					@Override
					public void onPreview(JSONObject obj) {
						// The preview is passed on so the control can be sent to the device
						// without saving the scene.
						pageListener.onSendControl(obj);
					}
					
					@Override
					public void onLayoutLoaded() {
						((LinearLayout.LayoutParams) f_editor.getLayoutParams()).bottomMargin = 10;
						leftContentScrollTo(0);
					}
					
					@Override
					public void onClose() {
						f_editor.removeAllViews();
						((LinearLayout.LayoutParams) f_editor.getLayoutParams()).bottomMargin = 0;
					}
					@Override
					public void onUpdate(int index, int device_id, int control_id,
							String status) {
						try {
							for(int i = 0; i < dataObj.getJSONArray("control").length(); i++) {
								if(dataObj.getJSONArray("control").getJSONObject(i).getInt("index") == index) {
									dataObj.getJSONArray("control").getJSONObject(i).put("device_id", device_id);
									dataObj.getJSONArray("control").getJSONObject(i).put("control_id", control_id);
									dataObj.getJSONArray("control").getJSONObject(i).put("value", status);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						updateMenuItemControlText(index, device_id, control_id);
						setMenu();
					}
				});
				f_editor.addView(basicLayout);
				f_editor.setVisibility(View.VISIBLE);
			} else if(type.contentEquals("delay") && index > 0) {
				// Only delays above position 0 get an editor; selecting a delay at position 0 just
				// clears the frame.
				DeviceControlDelayLayout basicLayout = new DeviceControlDelayLayout(context, obj, new DeviceControlDelayLayout.Listener() {
					@Override
					public void onUpdate(int index, double delay) {
						try {
							JSONArray arr = dataObj.getJSONArray("control");
							// Here index is used directly as the array position, while the control
							// callbacks search for the entry by its "index" field.
							arr.getJSONObject(index).put("time", delay);
							dataObj.put("control", arr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						updateMenuItemDelayText(index, delay);
						setMenu();
					}
					@Override
					public void onLayoutLoaded() {
						((LinearLayout.LayoutParams) f_editor.getLayoutParams()).bottomMargin = 10;
						leftContentScrollTo(0);
					}
					@Override
					public void onClose() {
						f_editor.removeAllViews();
						((LinearLayout.LayoutParams) f_editor.getLayoutParams()).bottomMargin = 0;
					}
				});
				// Passes the minimum computed above, which is 0 unless the preceding entry is a
				// control with its own delay.
				basicLayout.setMinTime(minTime);
				f_editor.addView(basicLayout);
				f_editor.setVisibility(View.VISIBLE);
			}
			// Re-marks the selected row here too, because a row tap opens the editor without
			// calling setMenu.
			for(int i = 0; i < menuItemArr.length(); i++) {
				((ExListItem) menuItemArr.get(i)).setOn((Integer)((ExListItem) menuItemArr.get(i)).getTag() == currentIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Relabels the first control row whose tag equals index, using names from the database and the
	 * same text formats that setMenu uses for the current mode.
	 */
	private void updateMenuItemControlText(int index, int device_id, int control_id) {
		DatabaseManager dMgr = new DatabaseManager(context);
		
		try {
			// update menu
			JSONObject nameObj = dMgr.getDeviceControlName(device_id, control_id);
			for(int i = 0; i < menuItemArr.length(); i++) {
				ExListItem el = (ExListItem) menuItemArr.get(i);
				if((Integer)el.getTag() == index && el.getData("type").contentEquals("control")) {
					String name = Html.fromHtml(nameObj.getString("device_name").replace("&quot;", "\"")).toString();
					String control_name = Html.fromHtml(nameObj.getString("control_name").replace("&quot;", "\"")).toString();
					
					if(mode == 0) {
						el.setText(control_name + " " + (nameObj.getDouble("delay") > 0 ? "(" + nameObj.getDouble("delay") + "s)" : ""));
					} else {
						el.setText(nameObj.getString("area_name") + " - " + name + "\n" + control_name);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
	}
	
	/**
	 * Changes only the text of the matching delay row; the stored time has already been written by
	 * the caller.
	 */
	private void updateMenuItemDelayText(int index, double delay) {
		try {
			// update menu
			for(int i = 0; i < menuItemArr.length(); i++) {
				ExListItem el = (ExListItem) menuItemArr.get(i);
				if((Integer)el.getTag() == index && el.getData("type").contentEquals("delay")) {
					el.setText("Delay: " + delay + "s");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks before leaving; confirming returns to the scene list, and unsaved edits to dataObj are
	 * not posted.
	 */
	private void onBack() {
		new AlertDialog.Builder(context)
		.setTitle("Back")
		.setMessage("Leave without saving changes?")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				pageListener.onShowPage(ScreenHome.PAGE_SCENE_LIST, null);
			}
		})
		.setNegativeButton(android.R.string.no, null).show();
	}
	
}
