/*
 * Lists the sites held in the given JSON array and routes every action to ScreenHome through the
 * page listener. A row tap opens that site's gateway list, the row's config button opens the site
 * edit page, and a delete posts DELETE_SITE and reopens the site list on success. The title bar
 * depends on DatabaseManager.role_id: role 3 also gets an add button. In both variants logout asks
 * for confirmation, calls DatabaseManager.logout for acc_id, then opens the login page. Rows are
 * looked up by index into dataArr, so the array must keep its order while the view is shown.
 */
package com.brilarex.haclient.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExListItem;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupSiteListView extends PopupView{
	/**
	 * A single listener serves every row; num is the index that genLayout passed to ExListItem,
	 * and it is used to read that row's "id" from dataArr.
	 */
	ExListItem.Listener listener = new ExListItem.Listener() {
		@Override
		public void onClick(int num, String _data) {
			JSONObject obj = new JSONObject();
			DatabaseManager dMgr = new DatabaseManager(context);
			try {
				// If the row has no "id", the gateway list still opens, with an empty object.
				obj.put("site_id", dataArr.getJSONObject(num).getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
			pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
		}
		@Override
		public void onClick_btn(int num) {
			JSONObject obj = new JSONObject();
			try {
				// "id" is the key PopupSiteEditView reads to edit this existing site rather than
				// take a new id.
				obj.put("id", dataArr.getJSONObject(num).getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			pageListener.onShowPage(ScreenHome.PAGE_SITE_EDIT, obj);
		}
		@Override
		public void onDelete(int num) {
			// The loading state is cleared on success, on server error and on setup failure alike.
			pageListener.onLoading("Delete Site");
			try {
				final int id = dataArr.getJSONObject(num).getInt("id");
				
		        JSONObject postObj = new JSONObject();
		        postObj.put("site_id", id);
		        HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, 
				        HttpPostAsyncTask.DELETE_SITE,
		        		postObj, 
		        		new HttpPostAsyncTask.Listener() {
		        	@Override
		        	public void onSuccess(JSONObject obj) {
		        		pageListener.onLoaded();
		        		// The site list is reopened with null data, not with the "is_back" object
		        		// used by the back moves.
		        		pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, null);
		        	}
		        	@Override
		        	public void onError(JSONObject obj) {
		        		pageListener.onLoaded();
						Toast.makeText(context, "Fail to delete site", Toast.LENGTH_LONG).show();
		        	}
		        });
		        httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				pageListener.onLoaded();
				Toast.makeText(context, "Fail to delete Site", Toast.LENGTH_LONG).show();
			}
		}
	};
	private Context context;
	ScreenHome.PageListener pageListener;
	EditText et_id, et_pwd; CheckBox ck_autoLogin;
	JSONArray dataArr;
	/**
	 * arr must hold objects with "id" and "name". The title is built first, so genLayout adds the
	 * rows beneath it.
	 */
	public PopupSiteListView(Context context, ScreenHome.PageListener pageListener, JSONArray arr) {
		super(context, ResolutionHandler.contentW);
		this.context = context;
		this.pageListener = pageListener;
		this.dataArr = arr;
		
		try{
			// Role 3 titles carry both an add button and a logout button. Other roles pass 0 and
			// null for the second slot, so they show logout alone.
			if(DatabaseManager.role_id == 3){
				ExTitle et = new ExTitle(context,
						"Site List", ExIconButton.BTN_ADD, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pageListener.onShowPage(ScreenHome.PAGE_SITE_ADD, null);
					}
				}, ExIconButton.BTN_SIGN_OUT, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context)
				        .setTitle("Logout") 
				        .setMessage("Are you sure?")
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
								// If logout throws, the manager is still closed and the login page
								// still opens.
								DatabaseManager dMgr = new DatabaseManager(context);
								try {
									dMgr.logout(DatabaseManager.acc_id);
								} catch (Exception e) {
									e.printStackTrace();
								}
								dMgr.close();
								
								try{
									JSONObject obj = new JSONObject();
									obj.put("is_back", true);
									pageListener.onShowPage(ScreenHome.PAGE_LOGIN, obj);
								}
								catch(Exception e){
									e.printStackTrace();
								}
				            }
				        })
				        .setNegativeButton(android.R.string.no, null).show();
					}
				});
			
	        	addItem(et);
			}
			else{
				// This logout handler is the same as the one in the role 3 branch, so a change to
				// one must be made to the other.
				ExTitle et = new ExTitle(context,
						"Site List", 
						ExIconButton.BTN_SIGN_OUT, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context)
				        .setTitle("Logout") 
				        .setMessage("Are you sure?")
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
								DatabaseManager dMgr = new DatabaseManager(context);
								try {
									dMgr.logout(DatabaseManager.acc_id);
								} catch (Exception e) {
									e.printStackTrace();
								}
								dMgr.close();
								
								try{
									JSONObject obj = new JSONObject();
									obj.put("is_back", true);
									pageListener.onShowPage(ScreenHome.PAGE_LOGIN, obj);
								}
								catch(Exception e){
									e.printStackTrace();
								}
				            }
				        })
				        .setNegativeButton(android.R.string.no, null).show();
					}
				}, 0, null);
				addItem(et);
			}
			genLayout();
				
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void genLayout(){
		try{
			// An empty array shows a single "Nothing" label and keeps the default content padding;
			// otherwise the content padding is zeroed before the rows are added.
			if(dataArr.length() == 0){
				ExLabel el = new ExLabel(context, "Nothing");
				el.setBackgroundColor(Theme.contentBgColor);
				addItem(el);
			}
			else{
				getContent().setPadding(0, 0, 0, 0);
				for(int i = 0; i < dataArr.length(); i++){
					// Index i is what the listener callbacks later receive as num.
					ExListItem eli = new ExListItem(context, i, 
							dataArr.getJSONObject(i).getString("name"), 
							ExIconButton.BTN_CONFIG, listener);
					// Each row's width is capped at the value ResolutionHandler returns for 0.50F.
					eli.setMaxWidth(ResolutionHandler.getWByPercentage(0.50F));
					addItem(eli);
					// A separator line follows every row, including the last.
					addLine();
				}
			}
			
		}
		catch(Exception e){
			// A row without "name" ends the loop at that row; the rows added before it stay.
			e.printStackTrace();
		}
	}
}
