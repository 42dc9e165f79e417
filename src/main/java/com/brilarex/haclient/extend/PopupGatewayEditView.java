/*
 * Builds a popup form for adding or editing a gateway (called "Server" in the UI) and, when
 * adding, lists servers found by a network search. The search sends "HI" to port 60001 through
 * NetworkPingHandler, and each valid reply becomes a tappable row that fills the name, IP and
 * sometimes the Server ID fields. Submitting an existing entry saves only a changed name.
 * Submitting a new entry first pings the typed IP, checks that the Server ID in the reply matches,
 * asks for confirmation and then posts UPDATE_GATEWAY. Only one NetworkPingHandler runs at a time,
 * and every exit returns to the gateway list page through pageListener.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.NetworkPingHandler;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;
import com.brilarex.qrcode.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupGatewayEditView extends PopupView {

	private Context context;
	private ScreenHome.PageListener pageListener;
	/**
	 * Keys read here are title, name, g_id, local_ip, password, submit_btn and id. The presence of
	 * "id" marks an existing gateway: it hides auto search and skips the IP check on submit.
	 * "g_id" and "local_ip" lock their fields.
	 */
	private JSONObject defaultData;
	/**
	 * Replies from the current search in display order; the tag on each row's label is its index
	 * here.
	 */
	private JSONArray foundDeviceArr;
	
	private LinearLayout ll_device;
	private ExEditText et_name;
	private ExEditText et_id;
	private ExEditText et_addr;
	private ExEditText et_pwd;
	/**
	 * The submit label's text also acts as a busy flag: while it reads "Loading..." taps are
	 * ignored, and the ipPingListener callbacks restore the submit_btn text.
	 */
	private ExLabel btn;
	
	/**
	 * Holds the ssid of the last tapped search result, even when it is not copied into the Server
	 * ID field.
	 */
	private String gw_id = "";
	
	/**
	 * The ping in flight; findGateway and submit both stop the previous one first, so at most one
	 * runs.
	 */
	private NetworkPingHandler networkPingHandler;
	/**
	 * Receives search replies; every UI change is posted through runOnUiThread so the callbacks
	 * may arrive off the UI thread.
	 */
	private NetworkPingHandler.NetworkPingListener networkPingListener = new NetworkPingHandler.NetworkPingListener() {

		@Override
		public void onFound(final JSONObject deviceObj) {
			try {
				// Keeps only replies whose msg starts with "HI" and is at least 19 characters
				// long; a missing msg key throws and is only logged.
				if (deviceObj.getString("msg").length()>=19 && deviceObj.getString("msg").startsWith("HI")) {
					((Activity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Log.e("ip",deviceObj.getString("ip")+" > "+deviceObj.getString("msg"));
								
								addFoundDevice(deviceObj);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int id) {
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					endFoundDevice();
				}
			});
		}

		@Override
		public void onComplete() {
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					endFoundDevice();
				}
			});
		}
	};
	
	/**
	 * Used by submit for a new gateway: it pings the typed address and continues only on a reply
	 * from that exact address.
	 */
	private NetworkPingHandler.NetworkPingListener ipPingListener = new NetworkPingHandler.NetworkPingListener() {

		@Override
		public void onFound(final JSONObject deviceObj) {
			try {
				if (deviceObj.getString("msg").length()>=19 && deviceObj.getString("msg").startsWith("HI")) {
					// Replies from other hosts are dropped without restoring the button, which
					// then stays "Loading..." until onError or onComplete.
					if (deviceObj.getString("ip").contentEquals(et_addr.getText().toString())) {
						((Activity) context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									// The button is restored before the ID check so a mismatch
									// leaves submit usable again.
									btn.setText(defaultData.getString("submit_btn"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								try {
									// The text after "HI" is split on "|" and its first part is
									// the Server ID; for example "HIabc|Kitchen" yields "abc",
									// which must equal the ID field.
									String[] resultArr = deviceObj.getString("msg").substring(2).split("\\|");
									if (!resultArr[0].contentEquals(et_id.getText().toString())) {
										Toast.makeText(context,"Server ID not match with the selected Server",Toast.LENGTH_LONG).show();
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								String btn_name = "";
								try {
									btn_name = defaultData.getString("submit_btn");
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// Only the Yes button calls saveData; No keeps the form open with
								// the restored button.
								new AlertDialog.Builder(context)
							    .setTitle(btn_name)
							    .setMessage("Are you sure?")
							    .setIcon(android.R.drawable.ic_dialog_alert)
							    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int whichButton) {
							            saveData();
							        }})
							     .setNegativeButton(android.R.string.no, null).show();
							}
						});						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int id) {
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The typed address gave no usable reply, so the user is told and submit is
					// re-enabled.
					Toast.makeText(context,"Server not found in network",Toast.LENGTH_LONG).show();
					try {
						btn.setText(defaultData.getString("submit_btn"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onComplete() {
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						btn.setText(defaultData.getString("submit_btn"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};
	
	/**
	 * obj must not be null, since defaultData.has("id") is also read after the try block.
	 */
	public PopupGatewayEditView(Context context,ScreenHome.PageListener listener,JSONObject obj) {
		super(context,ResolutionHandler.contentW);
		
		this.context = context;
		this.pageListener = listener;
		this.defaultData = obj;
		this.foundDeviceArr = new JSONArray();
		
		try {
			// The title's cross button and a tap on the shadow both call onBack.
			ExTitle et = new ExTitle(this.context, this.defaultData.has("title")?this.defaultData.getString("title"):"", ExIconButton.BTN_CROSS, new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					onBack();
				}
			}, 0, null);
			addItem(et);
			
			LinearLayout ll = new LinearLayout(this.context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);
				ExLabel el = new ExLabel(this.context, "Name");
				ll.addView(el);
					
					this.et_name = new ExEditText(this.context, "");
					if (this.defaultData.has("name")) {
						this.et_name.setText(this.defaultData.getString("name"));
					}
					ll.addView(this.et_name);
						
						LinearLayout.LayoutParams p_et_name = (LinearLayout.LayoutParams) this.et_name.getLayoutParams();
						p_et_name.leftMargin = getPaddingW();
						p_et_name.rightMargin = getPaddingW();
						p_et_name.bottomMargin = getPaddingH();
					
					ExLabel el2 = new ExLabel(this.context, "Server ID");
					ll.addView(el2);
					
						TableLayout tbl_id = new TableLayout(this.context);
						tbl_id.setColumnStretchable(0, true);
						TableRow tr_id = new TableRow(this.context);
						
							TableRow.LayoutParams p_et_id = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
							this.et_id = new ExEditText(this.context, "");
							this.et_id.setSingleLine();
							// An existing Server ID is shown greyed and cannot be edited, and no
							// QR button is offered.
							if (this.defaultData.has("g_id")) {
								this.et_id.setText(this.defaultData.getString("g_id"));
								et_id.setEnabled(false);
								et_id.setColor(0xff666666);
								et_id.setBackgroundColor(0xdddddddd);
							}
							tr_id.addView(this.et_id,p_et_id);
							
							if (!this.defaultData.has("g_id")) {
								TableRow.LayoutParams p_btn_id = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
									p_btn_id.leftMargin = getPaddingW()/2;
								Button btn_id = new Button(this.context);
									btn_id.setTypeface(ScreenHome.defaultFont);
									btn_id.setBackgroundColor(0xff666666);
									btn_id.setTextColor(0xffffffff);
									btn_id.setText("QR");
									btn_id.setPadding(getPaddingW()/4, getPaddingH()/4, getPaddingW()/4,getPaddingH()/4);
									btn_id.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Request code 100 tags the scan result for the
											// hosting activity; setGwId is available for putting
											// the scanned ID into the field.
											Intent i = new Intent(context,CaptureActivity.class);
											((Activity)context).startActivityForResult(i, 100);
										}
									});
								tr_id.addView(btn_id,p_btn_id);
							}
						tbl_id.addView(tr_id);
					ll.addView(tbl_id);
					
						LinearLayout.LayoutParams p_tbl_id = (LinearLayout.LayoutParams) tbl_id.getLayoutParams();
						p_tbl_id.width = LinearLayout.LayoutParams.MATCH_PARENT;
						p_tbl_id.leftMargin = getPaddingW();
						p_tbl_id.rightMargin = getPaddingW();
						p_tbl_id.bottomMargin = getPaddingH();
							et_id.setMaxWidth(et_id.getWidth());
					
					ExLabel el_addr = new ExLabel(this.context, "IP Address");
					ll.addView(el_addr);
					
					this.et_addr = new ExEditText(this.context, "");
					if (this.defaultData.has("local_ip")) {
						this.et_addr.setText(this.defaultData.getString("local_ip"));
						et_addr.setEnabled(false);
						et_addr.setColor(0xff666666);
						et_addr.setBackgroundColor(0xdddddddd);
					}
					ll.addView(this.et_addr);
						
						LinearLayout.LayoutParams p_et_addr = (LinearLayout.LayoutParams) this.et_addr.getLayoutParams();
						p_et_addr.leftMargin = getPaddingW();
						p_et_addr.rightMargin = getPaddingW();
						p_et_addr.bottomMargin = getPaddingH();
					
					this.et_pwd = new ExEditText(this.context, "");
					if (this.defaultData.has("password")) {
						this.et_pwd.setText(this.defaultData.getString("password"));
					}
					// The password field is masked; its value is not included in the saved
					// request.
					this.et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					
					// Without submit_btn no submit control is built and btn stays null.
					if (this.defaultData.has("submit_btn")) {
						btn = new ExLabel(this.context, this.defaultData.getString("submit_btn"));
						btn.setColor(0xffffffff, Theme.btnBlueColor);
						btn.setGravity(Gravity.CENTER);
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (!btn.getText().toString().contentEquals("Loading...")) {
									if (et_id.getText().toString().contentEquals("")) {
										Toast.makeText(context,"Server ID?",Toast.LENGTH_LONG).show();
									} else if (et_addr.getText().toString().contentEquals("")) {
										Toast.makeText(context,"IP Address?",Toast.LENGTH_LONG).show();
									} else {
										btn.setText("Loading...");
										// The search is stopped so the submit ping is the only
										// NetworkPingHandler running.
										stopFindGateway();
										
										if (defaultData.has("id")) {
											try {
												// An entry without a stored name is never saved and
												// goes straight back to the list; one with a name
												// saves only when the text differs.
												if (defaultData.has("name") && !defaultData.getString("name").contentEquals(et_name.getText().toString())) {
													saveData();
												} else {
													JSONObject obj = new JSONObject();
														obj.put("is_back", true);
													pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											JSONObject obj = new JSONObject();
											try {
												// Backslashes are stripped from the typed address
												// before it is pinged on port 60001.
												obj.put("write_data", "HI");
												obj.put("ip",et_addr.getText().toString().replace("\\", ""));
												obj.put("port",60001);
												
												networkPingHandler = new NetworkPingHandler(context, obj, ipPingListener);
												networkPingHandler.execute();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						});
						ll.addView(btn);
					}
				
			addItem(ll);
			
			setListener(new PopupView.Listener() {
				
				@Override
				public void onClick_shadow() {
					onBack();
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Auto search is offered only when adding, matching the "id" checks in addFoundDevice and
		// endFoundDevice.
		if (!this.defaultData.has("id")) {
			ExTitle et = new ExTitle(this.context, "Auto Search", ExIconButton.BTN_SEARCH, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A new search clears the rows and the result array together so row tags stay
					// valid, then shows the spinner again.
					ll_device.removeAllViews();
					foundDeviceArr = new JSONArray();
					
					LinearLayout.LayoutParams p_pb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					p_pb.gravity = Gravity.CENTER_HORIZONTAL;
					ProgressBar pb = new ProgressBar(context);
					ll_device.addView(pb,p_pb);
					
					findGateway();
				}
			}, 0, null);
			addItem(et);
			
				ll_device = new LinearLayout(this.context);
				ll_device.setBackgroundColor(Theme.listItemBgColor);
				ll_device.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout.LayoutParams p_pb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				p_pb.gravity = Gravity.CENTER_HORIZONTAL;
				p_pb.topMargin = ResolutionHandler.getPaddingH();
				p_pb.bottomMargin = ResolutionHandler.getPaddingH();
				ProgressBar pb = new ProgressBar(this.context);
				ll_device.addView(pb,p_pb);
				
			addItem(ll_device);
			
			// The search starts as soon as the popup opens, with the spinner as placeholder.
			findGateway();
		}
	}
	
	/**
	 * The field is null only if building the form threw, in which case the call does nothing.
	 */
	public void setGwName(String str) {
		if (this.et_name != null) this.et_name.setText(str);
	}
	
	public void setGwId(String str) {
		if (this.et_id != null) this.et_id.setText(str);
	}
	
	public void setGwIP(String str) {
		if (this.et_addr != null) this.et_addr.setText(str);
	}
	
	public void addFoundDevice(JSONObject obj) {
		// Does nothing while editing or when the result list was never built.
		if (this.ll_device != null && !this.defaultData.has("id")) {
			// The first reply replaces the spinner; later replies get a 1-pixel grey divider above
			// them.
			if (this.foundDeviceArr.length()==0) this.ll_device.removeAllViews();
			
			if (this.foundDeviceArr.length()>0) {
				LinearLayout.LayoutParams p_v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
				View v = new View(context);
				v.setBackgroundColor(0xffaaaaaa);
				ll_device.addView(v,p_v);
			}
			
			try {
				// The index is taken before put, so it equals the new object's position in
				// foundDeviceArr.
				int index = this.foundDeviceArr.length();
				
				String[] msgArr = obj.getString("msg").substring(2).split("\\|");
				// "HIabc|Kitchen" gives ssid "abc" and name "Kitchen", while "HIabc" gives name
				// "". With three or more parts neither key is set, and tapping that row later
				// fails on getString and is only logged.
				if (msgArr.length==2) {
					obj.put("ssid", msgArr[0]);
					obj.put("name", msgArr[1]);
				} else if (msgArr.length==1) {
					obj.put("ssid", msgArr[0]);
					obj.put("name", "");
				}
				this.foundDeviceArr.put(obj);
				
				LinearLayout.LayoutParams p_el = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				// a reply without a name part still gets a label
				ExLabel el = new ExLabel(context, (msgArr.length>1 ? msgArr[1] : "")+"\n"+obj.getString("ip"));
				el.setTag(index);
				el.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							int index = (Integer) v.getTag();
							// The bounds check stops a tag from reading past the current result
							// array.
							if (index>=0 && index<foundDeviceArr.length()) {
								gw_id = foundDeviceArr.getJSONObject(index).getString("ssid");
								setGwName(foundDeviceArr.getJSONObject(index).getString("name"));
								setGwIP(foundDeviceArr.getJSONObject(index).getString("ip"));
								
								if (!foundDeviceArr.getJSONObject(index).getString("ip").contentEquals("127.0.0.1")) {
									String[] ipArr = NetworkPingHandler.getLocalIPs();
									
									for (int i=0; i<ipArr.length; i++) {
										if (ipArr[i].contentEquals(foundDeviceArr.getJSONObject(index).getString("ip"))) {
											setGwId(gw_id);
											break;
										}
									}
								} else {
									setGwId(gw_id);
								}
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				ll_device.addView(el,p_el);
				
				ExLine l = new ExLine(context);
				ll_device.addView(l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called once per search when it ends, and only replaces the spinner when nothing was found.
	 */
	public void endFoundDevice() {
		if (this.ll_device != null && !this.defaultData.has("id")) {
			if (this.foundDeviceArr.length()==0) {
				ll_device.removeAllViews();
				ExLabel el = new ExLabel(context, "Not Found");
				ll_device.addView(el);
			}
		}
	}
	
	/**
	 * Leaves the popup without saving and passes the current site_id so the list can reload that
	 * site.
	 */
	private void onBack() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("site_id", DatabaseManager.site_id);
			obj.put("is_back", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
	}
	
	/**
	 * Unlike the submit check, no ip key is given, so replies from any responder reach
	 * networkPingListener.
	 */
	public void findGateway() {
		stopFindGateway();
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("write_data", "HI");
			obj.put("port",60001);
			networkPingHandler = new NetworkPingHandler(this.context, obj, networkPingListener);
			networkPingHandler.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops and forgets the handler, so a second call does nothing.
	 */
	public void stopFindGateway() {
		if (networkPingHandler != null) {
			networkPingHandler.stop();
			networkPingHandler = null;
		}
	}
	
	/**
	 * Posts the Server ID and name with backslashes removed, showing the loading overlay until one
	 * of the callbacks ends it.
	 */
	private void saveData() {
		stopFindGateway();
		this.pageListener.onLoading("Saving...");
		
		try {
			JSONObject postObj = new JSONObject();
				postObj.put("gateway_id", this.et_id.getText().toString().replace("\\", ""));
				postObj.put("name", this.et_name.getText().toString().replace("\\", ""));
				
			HttpPostAsyncTask httpPost = new HttpPostAsyncTask(this.context, HttpPostAsyncTask.UPDATE_GATEWAY, postObj, new HttpPostAsyncTask.Listener () {

				@Override
				public void onSuccess(JSONObject obj) {
					pageListener.onLoaded();
					JSONObject o = new JSONObject();
					// An edited gateway returns to the list with is_back. A new one is looked up
					// locally by its Server ID and made the current gateway, and then the list
					// opens with an empty object.
					if (defaultData.has("id")) {
						try {
							o.put("is_back", true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						DatabaseManager dMgr = new DatabaseManager(context);
							try {
								dMgr.setGatewayId(dMgr.getGatewayId(et_id.getText().toString()));
							} catch (Exception e) {
								e.printStackTrace();
							}
						dMgr.close();
					}
					pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, o);
				}
				
				@Override
				public void onError(JSONObject obj) {
					pageListener.onLoaded();
					
					try {
						// A "no_gateway" error gets its own message, and every error still returns
						// to the list.
						if (obj.has("msg") && obj.getString("msg").contentEquals("no_gateway")) {
							Toast.makeText(context, "Server not yet connected to cloud", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, "Fail to update server", Toast.LENGTH_LONG).show();
						}
						
						JSONObject errObj = new JSONObject();
							errObj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, errObj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			httpPost.execute();
		} catch (Exception e) {
			// A failure while building or starting the request takes the same path back to the
			// list as a server error.
			e.printStackTrace();
			
			try {
				Toast.makeText(context, "Fail to update server", Toast.LENGTH_LONG).show();
				
				JSONObject errObj = new JSONObject();
					errObj.put("is_back", true);
				pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, errObj);
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

}
