/*
 * Builds a popup that lists the current site's servers, with a title showing the stored server
 * count against a limit that depends on the license state. The constructor reads the count from
 * DatabaseManager and builds the title bar, whose right button depends on role_id. It then either
 * shows an empty label or calls ckLicense, which posts a license request and adds the rows once
 * the reply arrives. Rows, title buttons and the delete action all navigate through
 * pageListener.onShowPage with a small JSONObject of arguments.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExListItem;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupGatewayListView extends PopupView {
	private Context context;
	private ScreenHome.PageListener pageListener;
	private JSONArray dataArr;
	private LinearLayout contentLayout;
	
	public PopupGatewayListView(Context context, ScreenHome.PageListener pageListener, JSONArray dataArr){
		super(context,ResolutionHandler.contentW);
		this.context = context;
		this.pageListener = pageListener;
		this.dataArr = dataArr;
		
		// If the count query throws, count stays 0 and the title reads, for example, "Server List
		// (0/5)" when the limit is 5.
		int count = 0;
		DatabaseManager dMgr = new DatabaseManager(this.context);
        try {
			count = dMgr.getNumOfGateway(DatabaseManager.site_id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		dMgr.close();
		
		try {
			Log.e("GatewayList", "getLicenseState: "+DatabaseManager.getLicenseState());
			// The limit starts at gateway_num_limited and switches to gateway_num_licensed only
			// when getLicenseState() returns 0 or 2.
			int limit = Fun.gateway_num_limited;
			if(DatabaseManager.getLicenseState()==0||DatabaseManager.getLicenseState()==2){
				limit = Fun.gateway_num_licensed;
			}
			// Role 3 gets a cross button that returns to the site list through onBack; every other
			// role gets a sign-out button that asks for confirmation first.
			if(DatabaseManager.role_id==3){
				ExTitle et = new ExTitle(context, "Server List ("+count+"/"+limit+")",ExIconButton.BTN_ADD,onCLick_addBtn, ExIconButton.BTN_CROSS, new View.OnClickListener() {
						
						public void onClick(View v) {
							onBack();
						}
					});
					addItem(et);
			}else{
				ExTitle et = new ExTitle(context, "Server List ("+count+"/"+limit+")",ExIconButton.BTN_ADD,onCLick_addBtn, ExIconButton.BTN_SIGN_OUT, new View.OnClickListener() {
						
						public void onClick(View v) {
							new AlertDialog.Builder(context)
							.setTitle("Logout")
							.setMessage("Are you sure?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									// After logout for acc_id, the login page is shown with
									// is_back set, even if the logout call threw.
									DatabaseManager dMgr = new DatabaseManager(context);
									try {
										dMgr.logout(DatabaseManager.acc_id);
									} catch (Exception e) {
										e.printStackTrace();
									}
									dMgr.close();
									
									try {
										JSONObject obj = new JSONObject();
										obj.put("is_back", true);
										pageListener.onShowPage(ScreenHome.PAGE_LOGIN, obj);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
	
							})
							.setNegativeButton(android.R.string.no, null).show();
						}
					});
					addItem(et);
			}
		// With an empty array no license request is sent, so the loading indicator is never shown.
		if(dataArr.length()==0){
			ExLabel el = new ExLabel(context, "Nothing");
			el.setBackgroundColor(Theme.contentBgColor);
			addItem(el);
		}else{		
			getContent().setPadding(0, 0, 0, 0);
			contentLayout = new LinearLayout(this.context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			addItem(contentLayout);
			ckLicense();
		}		
		// Tapping outside the popup closes it only for role 3; other roles must use the sign-out
		// button.
		setListener(new Listener() {

			public void onClick_shadow() {
				if(DatabaseManager.role_id==3)onBack();
			}
		});
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
	}
	
	/**
	 * Shows the loading indicator, posts the stored login info with GET_LICENSE_STATE, and builds
	 * the rows on the UI thread; the cast requires context to be an Activity.
	 */
	private void ckLicense(){
		pageListener.onLoading("Loading...");
		JSONObject   accObj = new JSONObject();
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			// If the lookup fails, an empty JSONObject is posted.
			accObj  =  dMgr.getLoginInfoById(DatabaseManager.acc_id); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
		try {	
			final HttpPostAsyncTask postRequest = new HttpPostAsyncTask(context, HttpPostAsyncTask.GET_LICENSE_STATE, accObj, new HttpPostAsyncTask.Listener(){

				@Override
				public void onSuccess(final JSONObject obj) {
					((Activity) context).runOnUiThread(new Runnable() {
				 		 @Override
				 		 public void run() {
				 			pageListener.onLoaded(); 	
				 					try{
				 					// The reply body is not read; the state comes from
				 					// DatabaseManager. With state 0 or 2 every server gets a
				 					// clickable row; otherwise, with three servers, only index 0
				 					// is clickable, indexes 1 and 2 become grey labels, and a
				 					// license button follows.
				 					if(DatabaseManager.getLicenseState()==0||DatabaseManager.getLicenseState()==2){
					 						for (int i=0;i<dataArr.length();i++){
						        	             final int j = i;
						        	            	// The row index is passed so the shared listener can
						        	            	// look the entry up in dataArr.
						        	            	ExListItem eli = new ExListItem(context,j, dataArr.getJSONObject(i).getString("name"), ExIconButton.BTN_CONFIG, listener);
							        				eli.setMaxWidth(ResolutionHandler.getWByPercentage(0.5f));
							        				addItem(eli);
							        				addLine();
						        	         }
					 					}else{
					 						
					        				for (int i=0;i<dataArr.length();i++){			        	             
					        	            		if(i==0){
							        	            		final int j = i;
							        	            		ExListItem eli = new ExListItem(context,j, dataArr.getJSONObject(i).getString("name"), ExIconButton.BTN_CONFIG, listener);
											        		eli.setMaxWidth(ResolutionHandler.getWByPercentage(0.5f));
											        		addItem(eli);
											        		addLine();
						        	         			}else{
							        	            		ExLabel eli = new ExLabel(context, dataArr.getJSONObject(i).getString("name"));
												        	eli.setColor(0xffaaaaaa, 0xdddddddd);	
											        		addItem(eli);
											        		addLine();
						        	         			}
					        				}
					        				addLicenseButton(pageListener);
					 					}
					         		
					         	}catch(Exception e){
					         		e.printStackTrace();
					         	} 				 				
				 		 	}
					});
				}
				@Override
				public void onError(final JSONObject obj) {
					((Activity) context).runOnUiThread(new Runnable() {
				 		 @Override
				 		 public void run() {
					 		// On error only the indicator is hidden, so the list stays without
					 		// rows.
					 		pageListener.onLoaded();
				 		 }
					});
				}
			});
			postRequest.execute();
		} catch (Exception e) {
			e.printStackTrace();
			// Hides the indicator if building or starting the request throws.
			pageListener.onLoaded();
		}
	}
	
	/**
	 * Sets the gateway id to 0 before showing the site list with is_back set.
	 */
	private void onBack(){
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			dMgr.setGatewayId(0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		dMgr.close();
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("is_back", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, obj);
	}
	
	/**
	 * Each callback maps the row index back to the "id" of that entry in dataArr.
	 */
	ExListItem.Listener listener = new ExListItem.Listener() {
		
		public void onClick(int index, String bla) {
			JSONObject obj = new JSONObject();
			DatabaseManager dMgr = new DatabaseManager(context);
			try {
				obj.put("gateway_id",dataArr.getJSONObject(index).getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
			
			// If reading the id fails, the floor plan page still opens with an empty object.
			pageListener.onShowPage(ScreenHome.PAGE_PRE_FLOORPLAN, obj);
		}
		
		public void onClick_btn(int index) {
			
			JSONObject obj = new JSONObject();
			try {
				obj.put("id",dataArr.getJSONObject(index).getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_EDIT, obj);
		
		}

		// Posts DELETE_GATEWAY with gateway_id; success reopens the server list with the server's
		// reply, while failure shows a toast and reopens it with is_back set.
		public void onDelete(int index) {
			pageListener.onLoading("Delete Server");
			try {
				int id = dataArr.getJSONObject(index).getInt("id");
				JSONObject postObj = new JSONObject();
				postObj.put("gateway_id", id);
				HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.DELETE_GATEWAY, postObj, new HttpPostAsyncTask.Listener() {
					
					public void onSuccess(JSONObject obj) {
						pageListener.onLoaded();		
						pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
					}
					
					public void onError(JSONObject obj) {
						pageListener.onLoaded();
						try {
							Toast.makeText(context, "Fail to delete server", Toast.LENGTH_LONG).show();
							JSONObject errObj = new JSONObject();
							errObj.put("is_back", true);
							pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, errObj);  // reload list
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
				httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				pageListener.onLoaded();
				Toast.makeText(context, "Fail to delete server", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Opens the add page with null data, whatever the count or limit.
	 */
	private View.OnClickListener onCLick_addBtn = new View.OnClickListener() {
		
		public void onClick(View v) {		
			pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_ADD, null);
		}
	};

}
