/*
 * Builds a popup for editing one label's text: a title bar with a close button, a text field
 * filled from the given JSON, and submit and delete buttons that appear only when the JSON carries
 * their captions. Submit and delete each post to the server through HttpPostAsyncTask. Each
 * request is wrapped in the page listener's onLoading and onLoaded calls, and the result goes to
 * the caller's Listener with one of the CLICK_ codes. The text field is kept in inputObj under
 * "name" so the submit handler can read its current text later. A failed request only shows a
 * toast, and the Listener is not called.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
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

public class LabelEditorView extends PopupView {
    /**
     * These are the click codes passed as the first argument of Listener.onClick. Close and delete
     * pass null data, while submit passes the label as stored locally after saving.
     */
    public static int CLICK_CLOSE = 1;
    public static int CLICK_SUBMIT = 2;
    public static int CLICK_DELETE = 3;
    public static int CLICK_ADVANCE = 4;

    private Context context;
    private ScreenHome.PageListener pageListener;
    /**
     * Maps field keys to their input views, so a click handler reads the live text of the field
     * instead of a copy taken at build time.
     */
    private JSONObject inputObj;
    /**
     * Holds the label's own values (name, id, x, y) and the popup settings: view_title,
     * view_submit_btn and view_delete_btn set the title and decide which buttons appear.
     */
    private JSONObject dataObj;
    private LabelEditorView.Listener listener;

    public LabelEditorView(Context context, ScreenHome.PageListener pageListener, JSONObject jsonObj, LabelEditorView.Listener listener){
        super(context, ResolutionHandler.contentW);
        this.context = context;
        this.pageListener = pageListener;
        this.dataObj = jsonObj;
        this.listener = listener;

        inputObj = new JSONObject();

        // Any exception here stops the build, for example a key that is present but holds a value
        // of the wrong type. Items after the failing step are not added, and the error is only
        // printed.
        try {
            // The title falls back to an empty string when view_title is absent. The cross button
            // reports CLICK_CLOSE with null data.
            ExTitle titleBar = new ExTitle(this.context, dataObj.has("view_title")? dataObj.getString("view_title") : "", ExIconButton.BTN_CROSS, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(CLICK_CLOSE, null);
                }
            }, 0, null);
            addItem(titleBar);

            LinearLayout.LayoutParams layoutParamH = new LinearLayout.LayoutParams(ResolutionHandler.contentW, LinearLayout.LayoutParams.WRAP_CONTENT);

            //////////////////////////////////////////////// text part

            LinearLayout txtLL = new LinearLayout(this.context);
            txtLL.setOrientation(LinearLayout.VERTICAL);
            txtLL.setBackgroundColor(Theme.contentBgColor);
            ExLabel txtLabel = new ExLabel(this.context, "Text");
            txtLL.addView(txtLabel);
            ExEditText txtInput = new ExEditText(this.context, "");
            // Decodes the HTML, then turns the escape sequences back into line breaks (a backslash
            // as sent, or two as the local copy keeps them). This reverses, in the opposite order,
            // the escaping done on submit.
            if(dataObj.has("name"))txtInput.setText(Html.fromHtml(dataObj.getString("name")).toString().replace("\\\\n", "\n").replace("\\\\r", "\r").replace("\\n", "\n").replace("\\r", "\r"));
            InputFilter[] filterArray = new InputFilter[1];
            // Caps typed characters at 100, not the length that is sent. Escaping can make the
            // sent text longer, e.g. 100 '<' become 400 characters of '&lt;'.
            filterArray[0] = new InputFilter.LengthFilter(100);
            txtInput.setFilters(filterArray);
            txtLL.addView(txtInput);
            ((LinearLayout.LayoutParams)txtInput.getLayoutParams()).leftMargin = ResolutionHandler.getPaddingW();
            ((LinearLayout.LayoutParams)txtInput.getLayoutParams()).rightMargin = ResolutionHandler.getPaddingW();
            ((LinearLayout.LayoutParams)txtInput.getLayoutParams()).bottomMargin = ResolutionHandler.getPaddingH();
            // Submit looks the field up again by this key, so it must match the key used there.
            inputObj.put("name", txtInput);
            addItem(txtLL);


            //////////////////////////////////////////////// submit
            if(dataObj.has("view_submit_btn")){
                ExLabel submitBtn = new ExLabel(this.context, dataObj.getString("view_submit_btn"));
                submitBtn.setColor(Color.WHITE, Theme.btnBlueColor);
                submitBtn.setGravity(Gravity.CENTER);
                submitBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String txt = "";
                        try {
                            // If this lookup fails, txt stays empty and the user sees the
                            // empty-text toast instead of a save.
                            ExEditText txtInput = (ExEditText) inputObj.get("name");
                            txt = txtInput.getText().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only a completely empty string is refused. Text made of spaces or line
                        // breaks is still sent.
                        if(txt.contentEquals("")){
                            Toast.makeText(context, "Text empty", Toast.LENGTH_SHORT).show();
                        }else{
                            // The loading state is set before the request. Every path below,
                            // whether success, error or a thrown exception, ends with onLoaded.
                            pageListener.onLoading("Saving...");
                            try {
                                JSONObject postInfo = new JSONObject();
                                // A missing id is sent as label_id 0, and missing x or y are
                                // likewise sent as 0. The coordinates are passed through unchanged
                                // from dataObj.
                                postInfo.put("label_id", dataObj.has("id")? dataObj.getInt("id") : 0);
                                // Line breaks become a backslash plus n, then the text is
                                // HTML-escaped. For example, 'a<b', a line break, then 'c' is sent
                                // as 'a&lt;b\nc'.
                                postInfo.put("name", TextUtils.htmlEncode(txt.replace("\n", "\\n").replace("\r", "\\r")));
                                postInfo.put("x", dataObj.has("x")? dataObj.getDouble("x") : 0);
                                postInfo.put("y", dataObj.has("y")? dataObj.getDouble("y") : 0);

                                HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.UPDATE_LABEL, postInfo, new HttpPostAsyncTask.Listener() {
                                    @Override
                                    public void onSuccess(JSONObject jsonObject) {
                                        pageListener.onLoaded();
                                        DatabaseManager dMgr = new DatabaseManager(context);
                                        try {
                                            // The response's label_id selects the local row, not
                                            // dataObj's id, so the caller gets the label as the
                                            // device now stores it. If the lookup throws, the
                                            // listener is not called, but the database is still
                                            // closed below.
                                            listener.onClick(CLICK_SUBMIT, dMgr.getLabelById(jsonObject.getInt("label_id")));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dMgr.close();
                                    }

                                    @Override
                                    public void onError(JSONObject jsonObject) {
                                        pageListener.onLoaded();
                                        Toast.makeText(context, "Fail to update label", Toast.LENGTH_LONG).show();
                                    }
                                });
                                httpPost.execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                                pageListener.onLoaded();
                                Toast.makeText(context, "Fail to update label", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                addItem(submitBtn);
            }

            //////////////////////////////////////////////// Delete
            if(dataObj.has("view_delete_btn")){
                ExLabel deleteBtn = new ExLabel(this.context, dataObj.getString("view_delete_btn"));
                deleteBtn.setColor(Color.WHITE, Theme.btnRedColor);
                deleteBtn.setGravity(Gravity.CENTER);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request is posted at once with no confirmation step. Only label_id
                        // is sent, with 0 when id is missing.
                        pageListener.onLoading("Delete...");
                        try {
                            JSONObject postInfo = new JSONObject();
                            postInfo.put("label_id", dataObj.has("id")? dataObj.getInt("id") : 0);

                            HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.DELETE_LABEL, postInfo, new HttpPostAsyncTask.Listener() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    pageListener.onLoaded();
                                    // A successful delete reports CLICK_DELETE with null data.
                                    // Clearing the loading state comes first, so the caller acts
                                    // on a page that is no longer busy.
                                    listener.onClick(CLICK_DELETE, null);
                                }

                                @Override
                                public void onError(JSONObject jsonObject) {
                                    pageListener.onLoaded();
                                    Toast.makeText(context, "Fail to delete label", Toast.LENGTH_LONG).show();
                                }
                            });
                            httpPost.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            pageListener.onLoaded();
                            Toast.makeText(context, "Fail to delete label", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                addItem(deleteBtn);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller implements this to get the popup's outcome. clickType is one of the CLICK_ codes,
     * and data is non-null only for a submit whose local lookup succeeded.
     */
    public interface Listener{
        void onClick(int clickType, JSONObject data);
    }
}
