/*
 * Builds a registration popup with e-mail and password fields, an auto-login box, an agreement box
 * with a link to the policy text, and a Register button, all prefilled from the JSON passed in.
 * Register does nothing but show a toast until the agreement box is ticked. Once it is ticked,
 * Register locks the button and posts the form through HttpPostAsyncTask. On success the popup
 * shows a dialog and hands the e-mail and auto-login flag to the login page. On error it unlocks
 * the button again. The cross button and a tap on the shadow both go through onBack, which stops
 * the request held in httpPost, shared with the Register handler, and returns to the login page.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class PopupRegisterView extends PopupView {
    private Context c;
    private ScreenHome.PageListener pageListener;

    private ExEditText et_id, et_pwd;
    private CheckBox ck_autoLogin, ck_agree;
    private PopupView popup_agree;
    private ExLabel btn;

    /**
     * Holds the latest register request so onBack can stop it; it stays null until the first
     * submit that gets past the agreement check.
     */
    private HttpPostAsyncTask httpPost;

    /**
     * Read only for the keys email, password and is_auto_login; a null object throws at the first
     * has() call, which the catch below logs, leaving the popup with just its title.
     */
    private JSONObject defaultDataObj;

    public PopupRegisterView(Context context, ScreenHome.PageListener pl, JSONObject dataObj) {
        super(context, ResolutionHandler.contentW);

        this.c = context;
        this.pageListener = pl;

        this.defaultDataObj = dataObj;

        try {
            ExTitle et = new ExTitle(c, "Register", ExIconButton.BTN_CROSS,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBack();
                        }
                    }, 0, null);
            this.addItem(et);

            // Used only when the finished column is added to the content at the end of the
            // constructor, giving it the popup's full content width.
            LinearLayout.LayoutParams p_ll = new LinearLayout.LayoutParams(ResolutionHandler.contentW, LayoutParams.WRAP_CONTENT);
            LinearLayout ll = new LinearLayout(c);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundColor(Theme.contentBgColor);

                ExLabel el = new ExLabel(c, "E-mail");
                ll.addView(el);

                et_id = new ExEditText(c, "");
                if (defaultDataObj.has("email"))
                    et_id.setText(defaultDataObj.getString("email"));
                et_id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                ll.addView(et_id);
                // Read back after addView because the parent attaches layout params to the child
                // then; the margins are changed on that object in place.
                LinearLayout.LayoutParams p_et_id = (LinearLayout.LayoutParams) et_id.getLayoutParams();
                p_et_id.leftMargin = this.getPaddingW();
                p_et_id.rightMargin = this.getPaddingW();
                p_et_id.bottomMargin = this.getPaddingH();

                ExLabel el2 = new ExLabel(c, "Password");
                ll.addView(el2);

                et_pwd = new ExEditText(c, "");
                et_pwd.setHint("at least 8 digits");
                et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (defaultDataObj.has("password"))
                    et_pwd.setText(defaultDataObj.getString("password"));
                ll.addView(et_pwd);
                LinearLayout.LayoutParams p_et_pwd = (LinearLayout.LayoutParams) et_pwd.getLayoutParams();
                p_et_pwd.leftMargin = this.getPaddingW();
                p_et_pwd.rightMargin = this.getPaddingW();
                p_et_pwd.bottomMargin = this.getPaddingH();

                ck_autoLogin = new CheckBox(c);
                ck_autoLogin.setText(" Auto-Login");
                ck_autoLogin.setTypeface(ScreenHome.defaultFont);
                ck_autoLogin.setTextSize(ResolutionHandler.fontsize_default);
                ck_autoLogin.setTextColor(0xff454545);

                // If "is_auto_login" is absent, the box defaults to checked. If it is present,
                // only the value 1 checks it.
                if (defaultDataObj.has("is_auto_login")) {
                    if (defaultDataObj.getInt("is_auto_login") == 1)
                        ck_autoLogin.setChecked(true);
                } else {
                    ck_autoLogin.setChecked(true);
                }

                ll.addView(ck_autoLogin);
                LinearLayout.LayoutParams p_ck_autoLogin = (LinearLayout.LayoutParams) ck_autoLogin.getLayoutParams();
                p_ck_autoLogin.leftMargin = this.getPaddingW();
                p_ck_autoLogin.rightMargin = this.getPaddingW();

                // Horizontal row that puts the checkbox and the clickable agreement text side by
                // side; both share the same wrap-content params.
                LinearLayout ll_agree = new LinearLayout(c);
                ll_agree.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams p_ck_agree = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                ck_agree = new CheckBox(c);
                ck_agree.setText(" I accept ");
                ck_agree.setTextSize(ResolutionHandler.fontsize_default);
                ck_agree.setTypeface(ScreenHome.defaultFont);
                ck_agree.setTextColor(0xff454545);
                ll_agree.addView(ck_agree, p_ck_agree);

                // Tapping this text opens the policy overlay; it does not tick ck_agree, which the
                // user still must tick themselves.
                ExLabel tv_agree = new ExLabel(c, "this agreement");
                tv_agree.setTextColor(0xff4545ff);
                tv_agree.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAgreement();
                    }
                });
                ll_agree.addView(tv_agree, p_ck_agree);

                ll.addView(ll_agree);
                LinearLayout.LayoutParams p_ll_agree = (LinearLayout.LayoutParams) ll_agree.getLayoutParams();
                p_ll_agree.leftMargin = this.getPaddingW();
                p_ll_agree.rightMargin = this.getPaddingW();

                btn = new ExLabel(c, "Register");
                btn.setColor(Color.WHITE, Theme.btnBlueColor);
                btn.setGravity(Gravity.CENTER);
                // onClick_reg is a field initializer, and field initializers run before the
                // constructor body, so it is already set here.
                btn.setOnClickListener(onClick_reg);
                ll.addView(btn);

            this.getContent().addView(ll, p_ll);

            // A tap on the shadow outside the popup leaves it the same way the title's cross does.
            this.setListener(new Listener() {
                @Override
                public void onClick_shadow() {
                    onBack();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the pending register request, if one was started, before leaving, so its callbacks do
     * not act on this closed popup.
     */
    private void onBack(){
        if(httpPost != null)
            httpPost.stop();
        pageListener.onShowPage(ScreenHome.PAGE_LOGIN, null);
    }

    View.OnClickListener onClick_reg = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The agreement box is the only check made before sending; the fields themselves are
            // sent as typed.
            if (!ck_agree.isChecked()) {
                Toast.makeText(c, "Please accept the agreement", Toast.LENGTH_LONG).show();
            } else {
                // Clearing the listener blocks double submits while the request runs; the error
                // and exception paths put it back, the success path leaves the page instead.
                btn.setOnClickListener(null);
                btn.setText("Loading...");

                HttpPostAsyncTask.Listener l = new HttpPostAsyncTask.Listener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(c);
                        builder.setMessage("Email submitted. Please check your mail box within 30 mins to verify.");
                        builder.setTitle("Register");
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();

                        // Hands the typed e-mail and the current auto-login choice to the login
                        // page, plus is_back set to true, so that page receives the values just
                        // registered.
                        JSONObject rObj = new JSONObject();
                        try {
                            rObj.put("email", et_id.getText().toString());
                            rObj.put("is_auto_login", ck_autoLogin.isChecked() ? 1 : 0);
                            rObj.put("is_back", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pageListener.onShowPage(ScreenHome.PAGE_LOGIN, rObj);
                    }

                    @Override
                    public void onError(JSONObject obj) {
                        try {
                            // A null error object is treated as no server reply at all.
                            if(obj == null){
                                Toast.makeText(c, "Fail to connect server", Toast.LENGTH_LONG).show();
                            } else {
                                // Only the server message member_repeat gets a toast; any other
                                // message shows nothing, and a missing msg key throws and is
                                // logged below.
                                if(obj.getString("msg").contentEquals("member_repeat"))
                                    Toast.makeText(c, "This e-mail is already registered", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        // Runs after the try on every error path, so the button always becomes
                        // clickable again with its label restored.
                        btn.setOnClickListener(onClick_reg);
                        btn.setText("Register");
                    }
                };


                try {
                    // Request body: the e-mail, the plain password text, and the auto-login flag
                    // as 1 or 0, for example a ticked box sends is_auto_login 1.
                    JSONObject dObj = new JSONObject();
                    dObj.put("email", et_id.getText().toString());
                    dObj.put("password", et_pwd.getText().toString());
                    dObj.put("is_auto_login", ck_autoLogin.isChecked() ? 1 : 0);

                    httpPost = new HttpPostAsyncTask(c, HttpPostAsyncTask.REGISTER, dObj, l);
                    httpPost.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(c, "Fail to register", Toast.LENGTH_LONG).show();
                    btn.setOnClickListener(onClick_reg);
                    btn.setText("Register");
                }
            }
        }

    };

    /**
     * Dims the form to 30% opacity and lays the policy popup over it; the popup is built on first
     * use and reused afterwards.
     */
    private void showAgreement() {
        try {
            getContent().setAlpha(0.3f);

            if (popup_agree == null) {
                popup_agree = new PopupView(c, ResolutionHandler.getViewPortW());
                ExTitle et = new ExTitle(c, "Privacy Policy & Terms of Use");
                popup_agree.addItem(et);

                WebView wv = new WebView(c);
                // A text zoom of 200 draws the page text at twice its normal size.
                wv.getSettings().setTextZoom(200);
                wv.loadUrl("file:///android_asset/html/policy.html");
                popup_agree.addItem(wv);

                // This local btn hides the Register button field; closing the overlay never
                // touches the Register button.
                ExLabel btn = new ExLabel(c, "Close");
                btn.setColor(Color.WHITE, Theme.btnGrayColor);
                btn.setGravity(Gravity.CENTER);
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the overlay from this popup and restores full opacity, undoing
                        // both steps of showAgreement.
                        removeView(popup_agree);
                        getContent().setAlpha(1.0f);
                    }
                });
                popup_agree.addItem(btn);

            }
            // Set on every call, so a tap on the overlay's shadow closes it the same way the Close
            // button does.
            popup_agree.setListener(new Listener() {
                @Override
                public void onClick_shadow() {
                    removeView(popup_agree);
                    getContent().setAlpha(1.0f);
                }
            });
            this.addView(popup_agree);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
