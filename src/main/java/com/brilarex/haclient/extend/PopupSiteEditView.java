/*
 * Builds a popup for naming a site: a title bar whose cross button, like a tap on the shadow,
 * returns to the site list; a name field; and, only when the passed JSON has "submit_btn", a save
 * button. Saving takes the site id from the JSON "id" or, if that key is absent, from
 * DatabaseManager.getNewSiteId(). It then asks for confirmation and posts the id and name as an
 * UPDATE_SITE request. Success moves to the site list with "is_back" set, and failure clears the
 * loading state and shows a toast.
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

public class PopupSiteEditView extends PopupView{
	private Context context;
	ScreenHome.PageListener pageListener;
	JSONObject defaultData;
	ExEditText et_id;
	/**
	 * The keys read from _data are "title", "name", "submit_btn" and "id", and each missing key
	 * has a fallback. The whole body sits in one try, so a JSON error stops building the rest of
	 * the popup with nothing shown.
	 */
	public PopupSiteEditView(Context context, ScreenHome.PageListener pageListener, JSONObject _data) {
		super(context, ResolutionHandler.contentW);
		this.context = context;
		this.pageListener = pageListener;
		this.defaultData = _data;
		try {
			ExTitle et = new ExTitle(context,
					defaultData.has("title") ? defaultData.getString("title") : "", 
					ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBack();
				}
			}, 0, null);
			addItem(et);
			
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);
			
			//--- name
			ExLabel el = new ExLabel(context, "Name");
			ll.addView(el);
			et_id = new ExEditText(context, "");
			if(defaultData.has("name"))
				et_id.setText(defaultData.getString("name"));
			else
				et_id.setText("My Site");
			ll.addView(et_id);
			// The margins are set on the params object the view already holds, after the view has
			// been added, so they change in place.
			LinearLayout.LayoutParams p_et_name = (LinearLayout.LayoutParams)et_id.getLayoutParams();
			p_et_name.leftMargin = getPaddingW();
			p_et_name.rightMargin = getPaddingW();
			p_et_name.bottomMargin = getPaddingH();
			
			if(defaultData.has("submit_btn")){
				ExLabel btn = new ExLabel(context, defaultData.getString("submit_btn"));
				btn.setColor(Color.WHITE, Theme.btnBlueColor);
				btn.setGravity(Gravity.CENTER);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only an exactly empty name is rejected here; a name of only spaces
						// passes.
						if(et_id.getText().toString().contentEquals("")){
							Toast.makeText(context, "Please enter Name", Toast.LENGTH_LONG).show();;
						}
						else{
							DatabaseManager dMgr = new DatabaseManager(context);
							// sid stays 0 if reading "id" or getting a new id throws, and a zero
							// id from either source ends the click with no dialog and no message.
							int sid = 0;
							try {
								if(defaultData.has("id")){
									sid = defaultData.getInt("id");
								}
								else{
									sid = dMgr.getNewSiteId();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							// The manager is closed before the dialog, since only the id is needed
							// from it.
							dMgr.close();
							
							// The id is copied into a final local so the dialog listener can
							// capture it.
							final int site_id = sid; 
							if(site_id != 0){
								try {
									String btn_name = "";
									try {btn_name = defaultData.getString("submit_btn");} 
									catch (Exception e) {e.printStackTrace();}
									
									new AlertDialog.Builder(context)
							        .setTitle(btn_name) 
							        .setMessage("Are you sure?")
							        .setIcon(android.R.drawable.ic_dialog_alert)
							        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							                // onLoaded is called only on the failure paths below;
							                // on success the listener goes straight to the site
							                // list page.
							                pageListener.onLoading("Saving...");
							                try{
										        JSONObject postObj = new JSONObject();
										        postObj.put("site_id", site_id);
										        // Backslashes are stripped before sending, so a name
										        // typed as a\b is posted as ab.
										        postObj.put("name", et_id.getText().toString().replace("\\", ""));
										        
										        HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, 
										        		HttpPostAsyncTask.UPDATE_SITE,
										        		postObj, 
										        		new HttpPostAsyncTask.Listener() {
										        	@Override
										        	public void onSuccess(JSONObject obj) {
										        		try{
											        		JSONObject o = new JSONObject();
											        		o.put("is_back", true);
											        		pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, o);
										        		}
										        		catch(Exception e){
										        			e.printStackTrace();
										        		}
										        	}
										        	@Override
										        	public void onError(JSONObject obj) {
										        		try{
														pageListener.onLoaded();
														Toast.makeText(context, "Fail to update site", Toast.LENGTH_LONG).show();
										        		}
										        		catch(Exception e){
										        			e.printStackTrace();
										        		}
										        	}
										        });
										        // The request runs asynchronously, and its outcome
										        // arrives only through the listener above.
										        httpPost.execute();
							                }
							                catch(Exception e){
							                	// This reports a JSON or setup failure the same way
							                	// as a server error: it clears the loading state and
							                	// shows the same toast.
							                	e.printStackTrace();
							                	pageListener.onLoaded();
							    				Toast.makeText(context, "Fail to update site", Toast.LENGTH_LONG).show();
							                }
							            }
							        })
							        .setNegativeButton(android.R.string.no, null).show();
								} catch (Exception e) {
									e.printStackTrace();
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shared by the cross button and the shadow tap. If putting "is_back" throws, the site list is
	 * still shown, with an empty object.
	 */
	private void onBack(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("is_back", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, obj);
	}
}
