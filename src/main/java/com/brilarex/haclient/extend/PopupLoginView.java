/*
 * Builds a login popup with e-mail, password, an auto-login box, Register and Forgot links and a
 * Login button, prefilled from the most recently stored account or from data passed in, and runs
 * the login exchange with the server. Pressing Login packs the fields into a JSON object and calls
 * login, which starts an HttpPostAsyncTask whose replies come back to postListener. A reply
 * carrying "cid" leads to a second request, sent at once for associated accounts or after a
 * device-limit confirmation otherwise, while a reply without "cid" reports success. Errors become
 * toasts or a full-screen outdated-version overlay, and the httpPost field holds the request in
 * flight so stopPost and the page links can stop it.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class PopupLoginView extends PopupView {
	/**
	 * Told true only when a reply without "cid" arrives; told false on errors, failed resends and
	 * whenever a device-limit dialog is shown.
	 */
	public interface Listener {
		public void onLogin(boolean success);
	}

	private Context context;
	private Listener listener;
	private ScreenHome.PageListener pageListener;
	/**
	 * Set when a reply marks the account associated, which makes every later "cid" reply resend
	 * without asking; cleared only by a reply without "cid".
	 */
	private boolean is_relogin = false;
	private ExEditText et_id;
	private ExEditText et_pwd;
	/**
	 * The request currently in flight, replaced on each send and set to null on final success or
	 * on error.
	 */
	private HttpPostAsyncTask httpPost;
	private CheckBox ck_autoLogin;

	public PopupLoginView(Context context, ScreenHome.PageListener pl, JSONObject defaultData, Listener loginListener) {
		super(context, ResolutionHandler.contentW);
		this.context = context;
		this.pageListener = pl;
		this.listener = loginListener;

		// Starts empty so the has() checks below leave the fields blank when nothing is stored or
		// passed in.
		JSONObject loginObj = new JSONObject();
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			int last_id = dMgr.getPrevLoginAccountId();
			// An id of 0 is taken as no previous account, so no stored lookup is made.
			if (last_id != 0) {
				loginObj = dMgr.getLoginInfoById(last_id);
			}
			// Register and Forgot hand back the e-mail they used; it fills the form instead.
			if (defaultData != null && defaultData.has("email")) {
				loginObj = defaultData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closed outside the try so the database is released even when a lookup throws.
		dMgr.close();

		try {
			ExTitle et = new ExTitle(context, "Login");
			addItem(et);

			LinearLayout.LayoutParams p_ll = new LinearLayout.LayoutParams(ResolutionHandler.contentW,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);

			ExLabel el = new ExLabel(context, "E-mail");
			ll.addView(el);
			et_id = new ExEditText(context, "");
			if (loginObj.has("email")) {
				et_id.setText(loginObj.getString("email"));
			}
			et_id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			ll.addView(et_id);
			// The cast works because addView into a LinearLayout gave the field LinearLayout
			// params; margins set after adding take effect at the next layout.
			LinearLayout.LayoutParams p_et_id = (LinearLayout.LayoutParams) et_id.getLayoutParams();
			p_et_id.leftMargin = getPaddingW();
			p_et_id.rightMargin = getPaddingW();
			p_et_id.bottomMargin = getPaddingH();
			
			ExLabel el2 = new ExLabel(context, "Password");
			ll.addView(el2);
			et_pwd = new ExEditText(context, "");
			if (loginObj.has("password")) {
				et_pwd.setText(loginObj.getString("password"));
			}
			et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et_pwd.setHint("");
			ll.addView(et_pwd);
			LinearLayout.LayoutParams p_et_pwd = (LinearLayout.LayoutParams) et_pwd.getLayoutParams();
			p_et_pwd.leftMargin = getPaddingW();
			p_et_pwd.rightMargin = getPaddingW();
			p_et_pwd.bottomMargin = getPaddingH();

			ck_autoLogin = new CheckBox(context);
			ck_autoLogin.setText(" Auto-Login");
			ck_autoLogin.setTypeface(ScreenHome.defaultFont);
			ck_autoLogin.setTextSize(ResolutionHandler.fontsize_default);
			ck_autoLogin.setTextColor(0xff454545);
			// Example: with no stored flag the box starts checked, a stored is_auto_login of 1
			// checks it and 0 unchecks it.
			ck_autoLogin.setChecked(!loginObj.has("is_auto_login") || loginObj.getInt("is_auto_login") == 1);
			ll.addView(ck_autoLogin);
			LinearLayout.LayoutParams p_ck_autoLogin = (LinearLayout.LayoutParams) ck_autoLogin.getLayoutParams();
			p_ck_autoLogin.leftMargin = getPaddingW();
			p_ck_autoLogin.rightMargin = getPaddingW();

			LinearLayout.LayoutParams p_tbl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			p_tbl.gravity = Gravity.RIGHT;
			LinearLayout tbl = new LinearLayout(context);
			tbl.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams p_tv1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ExLabel tv1 = new ExLabel(context, "Register");
			tv1.setGravity(Gravity.CENTER);
			tv1.setTextColor(0xff3a65db);
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops any pending login request before switching to the register page.
					if (httpPost != null) {
						httpPost.stop();
					}
					pageListener.onShowPage(ScreenHome.PAGE_REGISTER, null);
				}
			});
			tbl.addView(tv1, p_tv1);
			// A divider 1 pixel wide and as tall as the label text, placed between Register and
			// Forgot.
			LinearLayout.LayoutParams p_line = new LinearLayout.LayoutParams(1, (int) tv1.getTextSize());
			p_line.gravity = Gravity.CENTER;
			ExLine line = new ExLine(context, 0xff3a65db);
			tbl.addView(line, p_line);
			// Final copy for the click handler; the Forgot page gets the prefill data, not what
			// the user has since typed.
			final JSONObject forgotObj = loginObj;
			ExLabel tv2 = new ExLabel(context, "Forgot?");
			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(0xff3a65db);
			tv2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (httpPost != null) {
						httpPost.stop();
					}
					pageListener.onShowPage(ScreenHome.PAGE_FORGOT, forgotObj);
				}
			});
			tbl.addView(tv2, p_tv1);
			ll.addView(tbl, p_tbl);

			ExLabel btn = new ExLabel(context, "Login");
			btn.setColor(0xffffffff, Theme.btnBlueColor);
			btn.setGravity(Gravity.CENTER);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Both fields must be non-empty; otherwise only a toast is shown and no
						// request is made. The checkbox is sent as 1 or 0.
						if (!et_id.getText().toString().contentEquals("")
								&& !et_pwd.getText().toString().contentEquals("")) {
							JSONObject dObj = new JSONObject();
							dObj.put("email", et_id.getText().toString());
							dObj.put("password", et_pwd.getText().toString());
							dObj.put("is_auto_login", ck_autoLogin.isChecked() ? 1 : 0);
							login(dObj);
						} else {
							Toast.makeText(context, "Please enter E-mail and Password", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			ll.addView(btn);

			getContent().addView(ll, p_ll);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void login(JSONObject dObj) {
		// The loading indicator is shown first; if creating or starting the task throws, it is
		// hidden here, otherwise postListener hides it.
		pageListener.onLoading("Login...");
		try {
			httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.LOGIN, dObj, postListener);
			httpPost.execute();
		} catch (Exception e) {
			e.printStackTrace();
			pageListener.onLoaded();
			Toast.makeText(context, "Fail to login", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives every login reply, including those from resends, which reuse this same listener.
	 */
	HttpPostAsyncTask.Listener postListener = new HttpPostAsyncTask.Listener() {
		@Override
		public void onSuccess(final JSONObject obj) {
			// A reply with "cid" is not yet a completed login: a follow-up LOGIN request sends
			// this reply object back to the server.
			if (obj.has("cid")) {
				DatabaseManager dMgr = new DatabaseManager(context);
				String count = "";
				String limit = "";
				try {
					// An associated value of "1" stores the cid for the reply's e-mail and
					// triggers a resend without asking the user.
					if (obj.getString("associated").contentEquals("1")) {
						is_relogin = true;
						dMgr.setAccountCid(obj.getString("email"), obj.getString("cid"));
					}
					count = obj.getString("count");
					limit = obj.getString("limit");
				} catch (Exception e) {
					e.printStackTrace();
				}
				dMgr.close();
				
				if (is_relogin) {
					pageListener.onLoading("Login...");
					try {
						httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.LOGIN, obj, postListener);
						httpPost.execute();
					} catch (Exception e) {
						e.printStackTrace();
						pageListener.onLoaded();
						Toast.makeText(context, "Fail to login", Toast.LENGTH_LONG).show();
						listener.onLogin(false);
					}
				} else {
					pageListener.onLoaded();
					boolean is_over = false;
					boolean is_expire = false;
					try {
						// Example: count "3" with limit "3" sets is_over; limit "0" sets
						// is_expire, which is checked first and wins; count "1" with limit "3"
						// leads to the confirmation dialog, as does unparsable input.
						int countValue = Integer.parseInt(count);
						int limitValue = Integer.parseInt(limit);
						if (countValue >= limitValue) {
							is_over = true;
						}
						
						if (limitValue == 0) {
							is_expire = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (is_expire) {
						new AlertDialog.Builder(context).setTitle("Fail to login")
								.setMessage("Your 30 days trial expired, please contact us\nhttps://www.vendor.example/")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setNeutralButton("OK", null)
								.show();
					} else if (is_over) {
						new AlertDialog.Builder(context).setTitle("Fail to login")
								.setMessage("Max. " + limit + " devices per account. \nYou have already login from "
										+ count + " device(s)")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setNeutralButton("OK", null)
								.show();
					} else {
						new AlertDialog.Builder(context).setTitle("Login from new device")
								.setMessage("Max. " + limit
										+ " devices per account. Cannot be changed once login\nYou have already login from "
										+ count + " device(s)")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									// Confirming resends the reply object through this same
									// listener; declining only closes the dialog.
									public void onClick(DialogInterface dialog, int whichButton) {
										pageListener.onLoading("Login...");
										try {
											httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.LOGIN, obj,
													postListener);
											httpPost.execute();
										} catch (Exception e) {
											e.printStackTrace();
											pageListener.onLoaded();
											Toast.makeText(context, "Fail to login", Toast.LENGTH_LONG).show();
										}
									}
								})
								.setNegativeButton(android.R.string.no, null).show();
					}
					// Reported false for all three dialogs, before any confirmation; a confirmed
					// resend later reports again through postListener.
					listener.onLogin(false);
				}
			} else {
				// No "cid" means the login is complete, so the resend state and request are reset
				// before reporting success.
				is_relogin = false;
				httpPost = null;
				listener.onLogin(true);
			}
		}

		@Override
		public void onError(JSONObject obj) {
			// Every error hides the loading indicator, reports failure and drops the request
			// before a message is chosen.
			pageListener.onLoaded();
			listener.onLogin(false);
			httpPost = null;
			try {
				// A null reply or one without "msg" is shown as a connection failure; a "msg"
				// value not listed below shows nothing.
				if (obj != null && obj.has("msg")) {
					if (obj.getString("msg").contentEquals("invalid")) {
						Toast.makeText(context, "Invalid account or password", Toast.LENGTH_LONG).show();
					} else if (obj.getString("msg").contentEquals("not_latest_version")) {
						String url = "";
						// Example: expire_url "u" yields "<br>&nbsp;<br><a
						// href='u'>u</a><br>&nbsp;", which is shown as a clickable link below the
						// message.
						if (obj.has("expire_url") && !obj.getString("expire_url").contentEquals("")) {
							url = "<br>&nbsp;<br><a href='" + obj.getString("expire_url") + "'>"
									+ obj.getString("expire_url") + "</a><br>&nbsp;";
						}
						showVersionExpireAlert(url);
					} else if (obj.getString("msg").contentEquals("no_version")) {
						Toast.makeText(context, "Service not available, please try later", Toast.LENGTH_LONG).show();
					} else if (obj.getString("msg").contentEquals("unexpected")) {
						Toast.makeText(context, "Unexpected error", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, "Fail to connect server", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Built on first use and reused, so it is only attached or detached after that.
	 */
	private FrameLayout f_expire;

	private void showVersionExpireAlert(String url) {
		if (f_expire == null) {
			FrameLayout.LayoutParams p_f_expire = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			f_expire = new FrameLayout(context);
			f_expire.setLayoutParams(p_f_expire);
			// Returning true consumes every touch, so the form beneath cannot be used while the
			// overlay is shown.
			f_expire.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			f_expire.setBackgroundColor(0xcc000000);

			FrameLayout.LayoutParams p_ll_expire = new FrameLayout.LayoutParams(ResolutionHandler.contentW,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			p_ll_expire.gravity = Gravity.CENTER;
			LinearLayout ll_expire = new LinearLayout(context);
			ll_expire.setOrientation(LinearLayout.VERTICAL);
			ll_expire.setBackgroundColor(Theme.contentBgColor);
			ExTitle et = new ExTitle(context, "Outdated version");
			ll_expire.addView(et);
			ExLabel el2 = new ExLabel(context, "");
			// Because the overlay is built only once, the link text from the first call is the one
			// shown on later calls too.
			el2.setText(Html
					.fromHtml("Please update your app to the latest version" + url));
			// LinkMovementMethod makes the anchor in the HTML text respond to taps.
			el2.setMovementMethod(LinkMovementMethod.getInstance());
			ll_expire.addView(el2);

			ExLabel btn = new ExLabel(context, "OK");
			btn.setColor(0xffffffff, Theme.btnBlueColor);
			btn.setGravity(Gravity.CENTER);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Detaches the overlay only if it is attached, so repeated taps do nothing
					// extra.
					if (f_expire.getParent() != null) {
						removeView(f_expire);
					}
				}
			});
			ll_expire.addView(btn);

			f_expire.addView(ll_expire, p_ll_expire);
		}
		// Android throws if a view that already has a parent is added again, so the overlay is
		// attached only when detached.
		if (f_expire.getParent() == null) {
			addView(f_expire);
		}
	}
	
	/**
	 * Hides the loading indicator even when nothing is pending, then stops the request if one
	 * exists; httpPost itself is left set.
	 */
	public void stopPost() {
		pageListener.onLoaded();
		if (httpPost != null) {
			httpPost.stop();
		}
	}
}
