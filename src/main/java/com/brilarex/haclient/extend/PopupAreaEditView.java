/*
 * Builds a popup for naming an area and saving that name to the server. The constructor reads the
 * caller's JSON for the title, the starting name, the optional area id and the submit button
 * label. It lays out a title bar, a name field and, only when a label is given, a submit button.
 * Pressing the button checks the name, asks for confirmation and then posts an update request.
 * Success and an error callback both return to the area list page, the error with a toast. The
 * cross and the surrounding shadow also return there without sending anything.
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
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class PopupAreaEditView extends PopupView {
    /**
     * Kept so the nested listeners can create toasts and dialogs and can build the HTTP task.
     */
    private Context context;
    /**
     * Receives the loading, loaded and page-change calls; every way out of this popup goes through
     * it.
     */
    private ScreenHome.PageListener pageListener;

    /**
     * Name input. It is read both when the press is validated and when the request is built, so
     * the posted name is whatever the field holds when the user confirms.
     */
    private ExEditText et_id;

    /**
     * Caller's settings, with optional "title", "name", "submit_btn" and "id" keys; each read is
     * guarded only by a presence check.
     */
    private JSONObject defaultData;

    public PopupAreaEditView(Context context, ScreenHome.PageListener pageListener, JSONObject data) {
        // The popup width is the shared content width from ResolutionHandler.
        super(context, ResolutionHandler.contentW);

        this.context = context;
        this.pageListener = pageListener;
        this.defaultData = data;

        // One try wraps the whole layout. If a JSON read throws, building stops there, leaving
        // only the items added so far and no shadow listener.
        try {
            // A missing "title" gives an empty title. The cross icon closes the popup through
            // onBack.
            ExTitle et =
                    new ExTitle(
                            context, this.defaultData.has("title") ? this.defaultData.getString("title") : "",
                            ExIconButton.BTN_CROSS, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onBack();
                                }
                            }, 0, null
                    );
            this.addItem(et);
            // The name label, the field and the optional button are stacked vertically on the
            // content background and added as a single item.
            LinearLayout ll = new LinearLayout(context);
            {
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setBackgroundColor(Theme.contentBgColor);

                ExLabel el = new ExLabel(context, "Name");
                ll.addView(el);

                this.et_id = new ExEditText(context, "");
                // Prefills an existing area's name. Without "name" the field starts as "My Area",
                // so it never opens empty.
                if (this.defaultData.has("name")) {
                    this.et_id.setText(this.defaultData.getString("name"));
                }
                else {
                    this.et_id.setText("My Area");
                }
                ll.addView(this.et_id);

                // The cast comes after ll.addView, when the field holds layout params from ll. The
                // margins inset the field by the popup's padding.
                LinearLayout.LayoutParams p_et_id = (LinearLayout.LayoutParams)this.et_id.getLayoutParams();
                p_et_id.leftMargin = this.getPaddingW();
                p_et_id.rightMargin = this.getPaddingW();
                p_et_id.bottomMargin = this.getPaddingH();

                // Without "submit_btn" no button is created, so the popup can only be closed and
                // never saves.
                if (this.defaultData.has("submit_btn")) {
                    ExLabel btn = new ExLabel(context, this.defaultData.getString("submit_btn"));
                    btn.setColor(Color.WHITE, Theme.btnBlueColor);
                    btn.setGravity(Gravity.CENTER);
                    btn.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only a completely empty field is rejected; a field of spaces
                                    // passes. This check runs before backslashes are removed at
                                    // save time.
                                    if (PopupAreaEditView.this.et_id.getText().toString().contentEquals("")) {
                                        Toast.makeText(PopupAreaEditView.this.context,  "Please enter Name", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The label is read again here for the dialog title. If that
                                    // read fails, the title stays an empty string.
                                    String btn_name = "";
                                    try {
                                        btn_name = PopupAreaEditView.this.defaultData.getString("submit_btn");
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Nothing is sent until the user confirms. The negative button
                                    // has no listener, so "no" only closes the dialog and leaves
                                    // the popup as it is.
                                    new AlertDialog.Builder(PopupAreaEditView.this.context)
                                            .setTitle(btn_name)
                                            .setMessage("Are you sure?")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(
                                                    android.R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Loading starts first, so each path below has to
                                                            // end it: both HTTP callbacks and the catch call
                                                            // onLoaded.
                                                            PopupAreaEditView.this.pageListener.onLoading("Saving...");
                                                            try {
                                                                // 0 when the area is new
                                                                int area_id = 0;
                                                                if (PopupAreaEditView.this.defaultData.has("id")) {
                                                                    area_id = PopupAreaEditView.this.defaultData.getInt("id");
                                                                }
                                                                // Example: with "id" 7 and the field holding
                                                                // Kit\chen, the body is gateway_id from
                                                                // DatabaseManager, area_id 7, name "Kitchen",
                                                                // has_prompt_img 0 and ordering 0.
                                                                JSONObject postObj = new JSONObject();
                                                                postObj.put("gateway_id", DatabaseManager.gateway_id);
                                                                postObj.put("area_id", area_id);
                                                                postObj.put("name", PopupAreaEditView.this.et_id.getText().toString().replace("\\", ""));
                                                                postObj.put("has_prompt_img", 0);
                                                                postObj.put("ordering", 0);

                                                                // The result arrives later through the listener, and
                                                                // the loading state stays up until one of its
                                                                // callbacks runs.
                                                                HttpPostAsyncTask httpPost = new HttpPostAsyncTask(PopupAreaEditView.this.context, HttpPostAsyncTask.UPDATE_AREA, postObj, new HttpPostAsyncTask.Listener() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject obj) {
                                                                        // On success, loading ends and the user is returned
                                                                        // to the area list page.
                                                                        PopupAreaEditView.this.pageListener.onLoaded();
                                                                        PopupAreaEditView.this.pageListener.onShowPage(ScreenHome.PAGE_AREA_LIST, null);
                                                                    }

                                                                    @Override
                                                                    public void onError(JSONObject obj) {
                                                                        // Loading is cleared before the toast, and the user
                                                                        // is still sent back to the list even though the
                                                                        // save failed.
                                                                        PopupAreaEditView.this.pageListener.onLoaded();

                                                                        try {
                                                                            Toast.makeText(PopupAreaEditView.this.context, "Fail to update area", Toast.LENGTH_LONG).show();
                                                                            PopupAreaEditView.this.pageListener.onShowPage(ScreenHome.PAGE_AREA_LIST, null);
                                                                        }
                                                                        catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                                httpPost.execute();
                                                            }
                                                            catch (Exception e) {
                                                                // A failure while building the body or starting the
                                                                // task clears loading and shows a toast but keeps
                                                                // this popup open, so the user can press the button
                                                                // again.
                                                                e.printStackTrace();
                                                                PopupAreaEditView.this.pageListener.onLoaded();

                                                                Toast.makeText(PopupAreaEditView.this.context, "Fail to update area", Toast.LENGTH_LONG).show();
                                                            }

                                                        }
                                                    }
                                            )
                                            .setNegativeButton(android.R.string.no, null).show();
                                }
                            }
                    );

                    ll.addView(btn);
                }
            }
            this.addItem(ll);

            // Tapping outside the popup acts like the cross.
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
    /**
     * Leaves without saving by showing the area list page with no data.
     */
    private void onBack(){
        pageListener.onShowPage(ScreenHome.PAGE_AREA_LIST, null);
    }
}
