/*
 * Builds the account settings popup: the stored login e-mail, old and new password fields, an
 * auto-login checkbox, Save and Logout buttons, the device ID, and a license panel that fills in
 * later. The constructor reads the account record and device ID from the local database, lays out
 * the views, then posts a license-state request. That reply replaces the panel's progress bar on
 * the UI thread and may add a key spinner, whose selection listener records the index the activate
 * handler later sends. Save writes the auto-login flag locally and posts a password change only
 * when an old password was typed. All navigation goes through the page listener passed in.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExSpinnerAdapter;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupSettingAccView extends PopupView {

	private Context context;
	private ScreenHome.PageListener pageListener;

	/**
	 * Account row from the database. Its "email" is reused by the password change, the shop link
	 * and key activation, and the whole object is the body of the license-state request.
	 */
	private JSONObject accObj;
	private LinearLayout ll, ll_license;
	private ExEditText et_old_pwd, et_new_pwd;
	private CheckBox ck_autoLogin;
	private ExLabel btn;

	/**
	 * Keys offered by the last license reply. It stays null unless that reply held a non-empty
	 * "available_key" list; spinner position i maps to keyArr index i - 1.
	 */
	private JSONArray keyArr = null;

	/**
	 * Only the password-change task is kept here, so onBack can stop it; the license and
	 * activation tasks are not stored.
	 */
	private HttpPostAsyncTask httpPost;

	public PopupSettingAccView(Context context, ScreenHome.PageListener screenHome) {
		super(context, ResolutionHandler.getWByPercentage(0.6f));
		this.context = context;
		this.pageListener = screenHome;

		// Starts as an empty object so later code still has an object if the database lookup
		// throws. In that case getString("email") below throws, and the rest of the layout is
		// skipped.
		accObj = new JSONObject();
		String ssid = "";
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			accObj = dMgr.getLoginInfoById(DatabaseManager.acc_id);
			ssid = dMgr.getSsid();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sits outside the try, so the database is closed whether or not the reads succeeded.
		dMgr.close();

		// An exception anywhere in this block, such as a missing "email" or "is_auto_login" key,
		// stops building the remaining views. The constructor still goes on to send the license
		// request.
		try {
			// ~~~~~ Title Bar ~~~~~
			ExTitle et = new ExTitle(context, "Account", ExIconButton.BTN_CROSS,
					new View.OnClickListener() {
						public void onClick(View v) {
							onBack();
						}
					}, 0, null);
			addItem(et);

			// <<<<< LinearLayout
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);

			ExLabel el = new ExLabel(context, accObj.getString("email"));
			ll.addView(el);

			et_old_pwd = new ExEditText(context, "");
			et_old_pwd.setHint("Old Password");
			et_old_pwd.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ll.addView(et_old_pwd);
			// The cast only works after addView, because the LinearLayout parent supplies
			// LinearLayout.LayoutParams.
			LinearLayout.LayoutParams p_et_old_pwd = (LinearLayout.LayoutParams) et_old_pwd
					.getLayoutParams();
			p_et_old_pwd.leftMargin = getPaddingW();
			p_et_old_pwd.rightMargin = getPaddingW();
			p_et_old_pwd.topMargin = getPaddingH();
			p_et_old_pwd.bottomMargin = getPaddingH();

			et_new_pwd = new ExEditText(context, "");
			et_new_pwd.setHint("New Password");
			et_new_pwd.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			ll.addView(et_new_pwd);
			LinearLayout.LayoutParams p_et_new_pwd = (LinearLayout.LayoutParams) et_new_pwd
					.getLayoutParams();
			p_et_new_pwd.leftMargin = getPaddingW();
			p_et_new_pwd.rightMargin = getPaddingW();
			// No top margin, because the old password field's bottom margin already separates the
			// two fields.
			p_et_new_pwd.bottomMargin = getPaddingH();

			ck_autoLogin = new CheckBox(context);
			ck_autoLogin.setText(" Auto-Login");
			ck_autoLogin.setTextColor(0xff454545);
			ck_autoLogin.setTypeface(ScreenHome.defaultFont);
			ck_autoLogin.setTextSize(ResolutionHandler.fontsize_default);
			// Checked only when the stored value is exactly 1; any other number leaves it
			// unchecked.
			ck_autoLogin.setChecked(1 == accObj.getInt("is_auto_login"));
			ll.addView(ck_autoLogin);
			LinearLayout.LayoutParams p_ck_autoLogin = (LinearLayout.LayoutParams) ck_autoLogin
					.getLayoutParams();
			p_ck_autoLogin.leftMargin = getPaddingW();
			p_ck_autoLogin.rightMargin = getPaddingW();
			p_ck_autoLogin.topMargin = getPaddingH();
			p_ck_autoLogin.bottomMargin = getPaddingH();

			btn = new ExLabel(context, "Save");
			btn.setGravity(Gravity.CENTER);
			btn.setOnClickListener(onClick_save);
			btn.setColor(Color.WHITE, Theme.btnBlueColor);
			ll.addView(btn);

			ExLabel tv_logout = new ExLabel(context, "Logout");
			tv_logout.setGravity(Gravity.CENTER);
			tv_logout.setColor(Color.WHITE, Theme.btnRedColor);
			tv_logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					// Asks for confirmation first. On yes, the account is logged out in the
					// database and the login page opens with "is_back" set to true. On no, the
					// dialog just closes.
					new AlertDialog.Builder(PopupSettingAccView.this.context)
							.setTitle("Logout")
							.setMessage("Are you sure?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												DatabaseManager dMgr = new DatabaseManager(
														PopupSettingAccView.this.context);
												dMgr.logout(DatabaseManager.acc_id);
												dMgr.close();

												JSONObject obj = new JSONObject();
												obj.put("is_back", true);
												pageListener.onShowPage(
														ScreenHome.PAGE_LOGIN,
														obj);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).setNegativeButton(android.R.string.no, null)
							.show();
				}
			});
			ll.addView(tv_logout);
			addItem(ll);
			// >>>>> LinearLayout

			ExTitle et_id = new ExTitle(context, "Device ID");
			addItem(et_id);
			ExLabel el_id = new ExLabel(context, ssid);
			el_id.setBackgroundColor(Theme.contentBgColor);
			addItem(el_id);

			// The cart button opens a browser on the server URL with the account e-mail as a query
			// parameter. The title is added with visibility GONE, so it does not show as built
			// here.
			ExTitle et_license = new ExTitle(context, "License",
					ExIconButton.BTN_SHOPPING_CART, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							try {
								PopupSettingAccView.this.context
										.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(Fun.server_url
														+ "test_ipn.php?email="
														+ accObj.getString("email"))));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 0, null);
			et_license.setVisibility(View.GONE);
			addItem(et_license);

			// Panel that starts hidden and holds only a centred ProgressBar. Both license-request
			// callbacks clear it and add their own result views.
			ll_license = new LinearLayout(context);
			ll_license.setOrientation(LinearLayout.VERTICAL);
			ll_license.setBackgroundColor(Theme.contentBgColor);

			LinearLayout.LayoutParams p_pb = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p_pb.gravity = Gravity.CENTER_HORIZONTAL;
			p_pb.topMargin = ResolutionHandler.getPaddingH();
			p_pb.bottomMargin = ResolutionHandler.getPaddingH();
			ProgressBar pb = new ProgressBar(context);
			ll_license.addView(pb, p_pb);

			ll_license.setVisibility(View.GONE);
			addItem(ll_license);

			// Tapping the shadow outside the popup does the same as the close button.
			setListener(new PopupView.Listener() {
				public void onClick_shadow() {
					onBack();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The callbacks change views, so they post their work with runOnUiThread. That needs the
		// constructor's context to be an Activity, because of the cast.
		try {
			HttpPostAsyncTask postRequest = new HttpPostAsyncTask(
					PopupSettingAccView.this.context,
					HttpPostAsyncTask.GET_LICENSE_STATE, accObj,
					new HttpPostAsyncTask.Listener() {

						@Override
						public void onSuccess(JSONObject obj) {

							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Removes the progress bar before the result is added, so the
									// spinner never stays next to a result.
									ll_license.removeAllViews();

									try {
										if (obj.has("license_state")) {
											// A non-numeric "license_state" makes parseInt throw.
											// The catch below then leaves the panel empty.
											DatabaseManager
													.setLicenseState(Integer
															.parseInt(obj.getString("license_state")));

											// "2" is the same state that a successful activation
											// stores through setLicenseState(2). In that case the
											// panel shows the key only when "license_key" is
											// present.
											if (obj.getString("license_state")
													.contentEquals("2")) {
												if (obj.has("license_key")) {
													ExLabel el = new ExLabel(
															context,
															"Activated by "
																	+ obj.getString("license_key"));
													ll_license.addView(el);
												}
											} else {
												if (obj.has("client_reg_date")) {
													// client_reg_date is read as epoch seconds, and
													// whole elapsed days are subtracted from 30.
													// Example: now = 1,000,000 s and reg = 740,800 s
													// give 259,200 s, which is 3 days, so days = 27.
													// Integer division drops part-days, so 23 hours
													// counts as 0 days. Exactly 30 elapsed days shows
													// "expire after 0 day(s)"; only 31 or more gives the
													// expired text.
													int days = 30
															- (int) ((System
																	.currentTimeMillis()
																	/ 1000 - Long
																	.parseLong(obj
																			.getString("client_reg_date"))) / (24 * 3600));

													if (days < 0) {
														ExLabel el = new ExLabel(
																context,
																"Free License expired");
														ll_license
																.addView(el);
													} else {
														ExLabel el = new ExLabel(
																context,
																"Free License expire after "
																		+ days
																		+ " day(s)");
														ll_license
																.addView(el);
													}

													// The spinner and activate button are added only for
													// a non-empty key list. With no list, keyArr stays
													// null and no activation control exists.
													if (obj.has("available_key")) {
														if (obj.getJSONArray(
																"available_key")
																.length() > 0) {
															keyArr = obj
																	.getJSONArray("available_key");

															// One extra slot holds the placeholder at position
															// 0. Example: 2 keys give 3 entries, namely the
															// placeholder, key 0's name and key 1's name.
															String[] strArr = new String[keyArr
																	.length() + 1];
															for (int i = 0; i < strArr.length; i++) {
																if (i == 0)
																	strArr[i] = "- Select License Key -";
																else
																	strArr[i] = keyArr
																			.getJSONObject(
																					i - 1)
																			.getString(
																					"name");
															}

															OptionSpinner op = new OptionSpinner(
																	context, 0);
															// The listener is attached before update, whose
															// setSelection(0) selects the placeholder; that
															// position maps to no key.
															op.setOnItemSelectedListener(onSelect_key);
															op.update(strArr);
															ll_license
																	.addView(op);
															// The cast works only after addView, because the
															// LinearLayout parent supplies these params.
															LinearLayout.LayoutParams p_op = (LinearLayout.LayoutParams) op
																	.getLayoutParams();
															p_op.bottomMargin = ResolutionHandler
																	.getPaddingH();

															ExLabel el = new ExLabel(
																	context,
																	"Activate License Key");
															el.setGravity(17);
															el.setColor(
																	-1,
																	Theme.btnRedColor);
															el.setOnClickListener(onClick_activate);
															ll_license
																	.addView(el);
														}
													}

												}
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});

						}

						@Override
						public void onError(JSONObject obj) {

							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ll_license.removeAllViews();

									ExLabel el = new ExLabel(context,
											"Fail to connect server");
									ll_license.addView(el);

								}
							});

						}
					});
			postRequest.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private View.OnClickListener onClick_save = new View.OnClickListener() {
		public void onClick(View v) {

			final String old_pwd = et_old_pwd.getText().toString();
			final String new_pwd = et_new_pwd.getText().toString();
			// Same 1/0 encoding as the stored is_auto_login read in the constructor.
			final int is_auto_login;
			if (ck_autoLogin.isChecked()) {
				is_auto_login = 1;
			} else {
				is_auto_login = 0;
			}

			// Both fields must hold at least 8 characters before the confirmation dialog is shown,
			// unless both are empty and only the auto-login flag is saved.
			if (!(old_pwd + new_pwd).contentEquals("") && (old_pwd.length() < 8 || new_pwd.length() < 8)) {
				Toast.makeText(PopupSettingAccView.this.context,
						"Password length at least 8-digits", Toast.LENGTH_SHORT)
						.show();
			} else {
				new AlertDialog.Builder(PopupSettingAccView.this.context)
						.setTitle("Save")
						.setMessage("Are you sure?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {

										// The auto-login flag is saved locally before any password
										// request. A later failed password change keeps the new
										// flag.
										DatabaseManager dMgr = new DatabaseManager(
												PopupSettingAccView.this.context);
										try {
											dMgr.updateAccountInfoById(
													DatabaseManager.acc_id,
													is_auto_login);
										} catch (Exception e) {
											e.printStackTrace();
										}
										dMgr.close();

										// The password is posted only when an old one was typed.
										// By the length rule above, both fields then hold at least
										// 8 characters.
										if (!old_pwd.contentEquals("")) {
											// Removing the listener and showing "Loading..."
											// blocks a second submit while the request runs. Every
											// failure path below puts the Save listener and text
											// back.
											btn.setOnClickListener(null);
											btn.setText("Loading...");

											// On success the popup leaves for the floor plan, so
											// the button is not restored here.
											HttpPostAsyncTask.Listener l = new HttpPostAsyncTask.Listener() {
												public void onSuccess(
														JSONObject obj) {

													Toast.makeText(
															PopupSettingAccView.this.context,
															"Saved",
															Toast.LENGTH_SHORT)
															.show();

													pageListener
															.onShowPage(
																	ScreenHome.PAGE_FLOORPLAN,
																	null);

												}

												public void onError(
														JSONObject obj) {

													try {
														// A null reply is treated as a connection failure. A
														// reply whose "msg" does not match gets no toast,
														// and one with no "msg" throws into the catch; the
														// button is restored in both cases.
														if (obj == null) {
															Toast.makeText(
																	PopupSettingAccView.this.context,
																	"Fail to connect server",
																	Toast.LENGTH_LONG)
																	.show();
														} else {
															if (obj.getString(
																	"msg")
																	.contentEquals(
																			"invalid_passord"))
																Toast.makeText(
																		PopupSettingAccView.this.context,
																		"Wrong old password",
																		Toast.LENGTH_LONG)
																		.show();
														}
													} catch (Exception e) {
														e.printStackTrace();
													}

													btn.setOnClickListener(onClick_save);
													btn.setText("Save");

												}
											};

											try {
												JSONObject dObj = new JSONObject();
												dObj.put("email",
														accObj.getString("email"));
												dObj.put("old_password",
														old_pwd);
												dObj.put("new_password",
														new_pwd);

												// Kept in the field so onBack can stop it if the
												// user closes the popup mid-request.
												httpPost = new HttpPostAsyncTask(
														PopupSettingAccView.this.context,
														HttpPostAsyncTask.CHANGE_PASSWORD,
														dObj, l);
												httpPost.execute();
											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(
														PopupSettingAccView.this.context,
														"Fail to change password",
														Toast.LENGTH_LONG)
														.show();
												btn.setOnClickListener(onClick_save);
												btn.setText("Save");
											}

										} else {
											// Without an old password, only the auto-login flag
											// was changed, so the popup reports success and leaves
											// right away.
											Toast.makeText(
													PopupSettingAccView.this.context,
													"Saved", Toast.LENGTH_SHORT)
													.show();

											pageListener.onShowPage(
													ScreenHome.PAGE_FLOORPLAN,
													null);
										}
									}
								})
						.setNegativeButton(android.R.string.no, null).show();
			}
		}
	};

	/**
	 * Requires both a key list and a real selection. It posts the selected key's "id" with the
	 * account e-mail behind a loading overlay. Either outcome reopens this same settings page,
	 * which rebuilds the popup and fetches the license state again.
	 */
	private View.OnClickListener onClick_activate = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				if (keyArr == null || selectedKeyIndex == -1)
					Toast.makeText(PopupSettingAccView.this.context,
							"No License Key is selected", Toast.LENGTH_SHORT)
							.show();
				else {
					pageListener.onLoading("Processing...");
					JSONObject postObj = new JSONObject();
					postObj.put("id", keyArr.getJSONObject(selectedKeyIndex)
							.getString("id"));
					postObj.put("email", accObj.getString("email"));

					HttpPostAsyncTask post = new HttpPostAsyncTask(
							PopupSettingAccView.this.context,
							HttpPostAsyncTask.ACTIVATE_LICENSE, postObj,
							new HttpPostAsyncTask.Listener() {

								@Override
								public void onSuccess(JSONObject obj) {

									pageListener.onLoaded();

									// The activated state is stored locally before the page is
									// rebuilt.
									DatabaseManager.setLicenseState(2);

									pageListener.onShowPage(
											ScreenHome.PAGE_SETTING_ACC, null);
								}

								@Override
								public void onError(JSONObject obj) {

									pageListener.onLoaded();

									Toast.makeText(
											PopupSettingAccView.this.context,
											"Fail to activate",
											Toast.LENGTH_LONG).show();

									pageListener.onShowPage(
											ScreenHome.PAGE_SETTING_ACC, null);
								}
							});
					post.execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * -1 means no key is chosen; any other value is a valid index into keyArr.
	 */
	private int selectedKeyIndex = -1;
	private AdapterView.OnItemSelectedListener onSelect_key = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			try {
				// Before keyArr is set, a selection leaves the index unchanged.
				if (keyArr != null) {
					if (position == 0)
						selectedKeyIndex = -1;
					else {
						int index = position - 1;
						// The range check keeps the index usable by keyArr.getJSONObject in
						// onClick_activate.
						if (index >= 0 && index < keyArr.length()) {
							selectedKeyIndex = index;
						} else
							selectedKeyIndex = -1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			// Clearing the selection disables activation until a key is picked again.
			selectedKeyIndex = -1;
		}
	};

	/**
	 * Stops a pending password-change task, if one was started, before returning to the floor
	 * plan.
	 */
	private void onBack() {
		if (httpPost != null)
			httpPost.stop();
		pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
	}

	/**
	 * Spinner over a list of strings with the themed adapter, full-width layout params and side
	 * margins.
	 */
	class OptionSpinner extends Spinner {
		private Context ctx;

		private ArrayList<String> dataList;

		public OptionSpinner(Context context, int index) {
			super(context);
			ctx = context;

			dataList = new ArrayList<String>();
			// Placeholder shown until update supplies real items.
			dataList.add("Nothing available");

			ExSpinnerAdapter adapter = new ExSpinnerAdapter(ctx, dataList);

			setAdapter(adapter);
			LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
			p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
			setLayoutParams(p_catSpinner);

			setBackgroundColor(Theme.spinnerBgColor);

			// Stores the constructor's index as the view tag; the license panel passes 0.
			setTag(index);
		}

		public void update(String[] items) {
			// Builds a new list and a new adapter each time instead of changing the old ones. An
			// empty input shows the placeholder, so the spinner never has zero entries.
			dataList = new ArrayList<String>();
			for (int i = 0; i < items.length; i++)
				dataList.add(items[i]);
			if (items.length == 0)
				dataList.add("Nothing available");

			ExSpinnerAdapter adapter = new ExSpinnerAdapter(ctx, dataList);

			setAdapter(adapter);
			adapter.notifyDataSetChanged();
			setPadding(ResolutionHandler.getPaddingW() / 2, 0,
					ResolutionHandler.getPaddingW() / 2, 0);
			// Resets to the first entry, which in the license panel is the "- Select License Key
			// -" placeholder.
			setSelection(0);
		}
	}
}
