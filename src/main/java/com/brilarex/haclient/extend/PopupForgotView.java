/*
 * Builds a popup that asks for an e-mail address and sends a password-reset request for it. The
 * field may be prefilled from the caller's "email". The Reset button is a label whose click
 * handler is stored in a field, so the handler can detach and reattach itself. While the request
 * runs, the button reads "Loading..." and ignores clicks. Success shows a notice dialog and goes
 * to the login page with the e-mail filled in; failure shows a toast and restores the button. The
 * cross and the shadow go to the login page without data.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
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

public class PopupForgotView extends PopupView {
    private Context context;
    private ScreenHome.PageListener pageListener;

    /**
     * Read when validating, when posting and again on success to prefill the login page.
     */
    private ExEditText et_email;

    /**
     * Kept as a field because the click handler changes its listener and its text.
     */
    private ExLabel btn;

    /**
     * Holds the most recent request task; each valid click replaces it.
     */
    private HttpPostAsyncTask httpPost;

    public PopupForgotView(Context context, ScreenHome.PageListener pageListener, JSONObject defaultData) {
        super(context, ResolutionHandler.contentW);

        this.context = context;
        this.pageListener = pageListener;

        try {
            ExTitle et =
                    new ExTitle(
                            context,
                            "Reset Password",
                            ExIconButton.BTN_CROSS,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onBack();
                                }
                            },
                            0, null
                    );
            this.addItem(et);

            // Width matches the popup's content width. The block is added to getContent() with
            // these params rather than through addItem.
            LinearLayout.LayoutParams p_ll =
                    new LinearLayout.LayoutParams(
                            ResolutionHandler.contentW, LinearLayout.LayoutParams.WRAP_CONTENT
                    );

            LinearLayout ll = new LinearLayout(context);
            {
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setBackgroundColor(Theme.contentBgColor);

                ExLabel el = new ExLabel(context, "E-mail");
                ll.addView(el);

                this.et_email = new ExEditText(context, "");
                // Only a present "email" is copied; otherwise the field starts empty.
                if (defaultData.has("email")) {
                    this.et_email.setText(defaultData.getString("email"));
                }
                ll.addView(this.et_email);

                LinearLayout.LayoutParams p_et_email = (LinearLayout.LayoutParams)this.et_email.getLayoutParams();
                p_et_email.leftMargin = this.getPaddingW();
                p_et_email.rightMargin = this.getPaddingW();
                p_et_email.bottomMargin = this.getPaddingH();

                btn = new ExLabel(context, "Reset");
                btn.setColor(Color.WHITE, Theme.btnBlueColor);
                btn.setGravity(Gravity.CENTER);
                // onClick is already non-null here because field initializers run after super and
                // before the constructor body.
                btn.setOnClickListener(onClick);

                ll.addView(btn);
            }
            this.getContent().addView(ll, p_ll);


            this.setListener(
                    new PopupView.Listener() {
                        @Override
                        public void onClick_shadow() {
                            onBack();
                        }
                    }
            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void onBack(){
        pageListener.onShowPage(ScreenHome.PAGE_LOGIN, null);
    }

    // Disables the button while the request runs and restores it on failure
    private View.OnClickListener onClick = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty field only shows a toast and leaves the button active.
            if(et_email.getText().toString().contentEquals("")){
                Toast.makeText(context, "Please enter your email", Toast.LENGTH_LONG).show();
            }
            else {
                // Removing the listener before the request is sent stops repeat taps from starting
                // a second request.
                btn.setOnClickListener(null);
                btn.setText("Loading...");

                HttpPostAsyncTask.Listener l = new HttpPostAsyncTask.Listener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        // The dialog is shown and the page change follows straight away; the
                        // dialog's OK button only dismisses it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Email submitted. Please check your mail box within 30 mins to verify.");
                        builder.setTitle("Reset Password");
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();

                        // The login page gets the typed e-mail, is_auto_login 0 and is_back true.
                        // If a put fails, the page opens with whatever keys were set so far.
                        JSONObject rObj = new JSONObject();
                        try{
                            rObj.put("email", et_email.getText().toString());
                            rObj.put("is_auto_login", 0);
                            rObj.put("is_back", true);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        pageListener.onShowPage(ScreenHome.PAGE_LOGIN, rObj);
                    }

                    @Override
                    public void onError(JSONObject obj) {
                        try{
                            // msg "invalid" gets its own toast; a null obj, any other msg or none
                            // gets the generic one.
                            if(obj == null || !obj.optString("msg").contentEquals("invalid")){
                                Toast.makeText(context, "Fail to reset password", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(context, "Invalid e-mail", Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // The listener and label are restored after every error, so the user can
                        // try again.
                        btn.setOnClickListener(onClick);
                        btn.setText("Reset");
                    }
                };

                try{
                    JSONObject dObj = new JSONObject();
                    dObj.put("email", et_email.getText().toString());

                    // The task is built and started in the same try. A failure here restores the
                    // button the same way onError does.
                    httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.FORGOT, dObj, l);
                    httpPost.execute();
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(context, "Fail to reset password", Toast.LENGTH_LONG).show();
                    btn.setOnClickListener(onClick);
                    btn.setText("Reset");
                }
            }
        }
    };
}
