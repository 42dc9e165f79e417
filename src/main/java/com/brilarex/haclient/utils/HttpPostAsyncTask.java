/*
 * Builds one JSON request for the server API at Fun.server_api, posts it in the background and,
 * when the reply reports success, copies its data into the local database. The constructor turns
 * the caller's input object, the static selections in DatabaseManager and values read from the
 * database into a request body whose "action" depends on the request id, then locks the screen
 * orientation. doInBackground posts that body with Fun.post and parses the reply. onPostExecute
 * runs the per-id database updates, calls the Listener, unlocks the orientation and drops its
 * references. A static access token, set by a successful login, is shared by all tasks.
 */
package com.brilarex.haclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpPostAsyncTask  extends AsyncTask<Void, Void, JSONObject>{
	/**
	 * Request ids passed to the constructor; each one picks a single branch in the constructor and
	 * in onPostExecute. They are compared with ==, so the ids in use must stay distinct. An id
	 * that matches no branch still sends a body holding only the token and, when set, acc_id.
	 */
	public static int REGISTER=1;
	public static int LOGIN=2;
	public static int CHANGE_PASSWORD=4;
	
	
	public static int UPDATE_DEVICE = 5;
	public static int DELETE_DEVICE = 6;
	public static int CHECK_DEVICE_LIST = 7;
	public static int UPDATE_SITE = 8;
	public static int UPDATE_GATEWAY = 9;
	public static int UPDATE_AREA = 10;
	public static int UPDATE_SCENE = 11;
	public static int CHECK_SITE_LIST = 12;
	public static int CHECK_GATEWAY_LIST = 13;
	public static int CHECK_AREA_LIST = 14;
	public static int UPDATE_AREA_PROMPT = 15;
	public static int DELETE_GATEWAY = 16;
	public static int DELETE_AREA = 17;
	public static int CHECK_DRIVER_LIST = 18;
	public static int UPDATE_DEVICE_LOCATION = 19;
	public static int CHECK_DEVICE_LOCATION = 20;
	public static int CHECK_SCENE_LIST = 21;
	public static int DELETE_SCENE = 22;
	public static int DELETE_SITE = 23;
	public static int FORGOT = 24;
	public static int UPDATE_LABEL = 25;
	public static int CHECK_LABEL_LIST = 26;
	public static int DELETE_LABEL = 27;
	public static int UPDATE_LABEL_LOCATION = 28;
	public static int CHECK_LABEL_LOCATION = 29;
	public static int UPDATE_TRIGGER = 30;
	public static int CHECK_TRIGGER_LIST = 31;
	public static int DELETE_TRIGGER = 32;
	public static int GET_DRIVER_CAT = 33;
	public static int GET_DRIVER_BRAND = 34;
	public static int GET_DRIVER_MODEL = 35;
	public static int GET_DRIVER_INTERFACE = 36;
	public static int GET_DRIVER_VERSION = 37;
	public static int GET_DRIVER = 38;
	public static int GET_LICENSE_STATE = 39;
	public static int ACTIVATE_LICENSE = 40;
	public static int GET_WEATHER = 41;
	public static int GET_SCENE_NAME = 42;
	public static int GET_GATEWAY_IP = 43;
	
	/**
	 * Shared by every task in the process. It is written only by a successful login reply that has
	 * no "cid", and it is sent as "token" with every request except REGISTER and FORGOT.
	 */
	public static String access_token ="";
	
	/**
	 * When false, doInBackground returns without posting and onPostExecute skips all database
	 * writes and listener calls; stop() is the only thing that sets it false.
	 */
	private boolean isOutput = true;
	/**
	 * Selects which request is built and how the reply is applied; it is fixed for the life of the
	 * task.
	 */
	private int post_id= 0;
	/**
	 * Read once when the task is created, so a later change to Fun.server_api does not affect a
	 * task that already exists.
	 */
	private String url = Fun.server_api;	
	/**
	 * preObj is the caller's input and is read again in onPostExecute. postObj is the body that
	 * gets sent. Several branches make postObj the same object as preObj, so fields the
	 * constructor writes or removes are also seen by the caller and by onPostExecute.
	 */
	private JSONObject preObj, postObj;
	private Listener listener;
	/**
	 * Must be an Activity, because both the constructor and onPostExecute cast it to Activity to
	 * change the requested orientation.
	 */
	private Context c;
	
	/**
	 * Builds the whole request up front, so JSON or database failures surface here as exceptions
	 * before execute(). For example, a missing "email" key in a REGISTER input makes getString
	 * throw, and the caller receives that exception. A LOGIN with a null input and no stored
	 * account is the only case that reports through the listener from inside the constructor.
	 */
	public HttpPostAsyncTask(Context context, int id, JSONObject obj, Listener l) throws Exception {
		this.c = context;
		this.post_id = id;
		
		this.listener = l;
		this.isOutput = true;
		
		this.preObj = obj;
		this.postObj = new JSONObject();

		// Opened for lookups while the body is built, and closed after the body is complete.
		DatabaseManager dMgr = new DatabaseManager(c);
		if (post_id == REGISTER) { // register
			postObj.put("action", "register");
			postObj.put("email", preObj.getString("email"));
			postObj.put("password", preObj.getString("password"));
			
		} else if (post_id==LOGIN) { // login
			postObj.put("action", "login");
			// A null input means log in again with the last stored account. The email, password
			// and optional cid are then read from the database instead of from the caller.
			if (preObj==null) {
				int last_id = dMgr.getPrevLoginAccountId();
				// With no previous account, onError receives {"result":0,"msg":"no_info"} right
				// away. stop() then makes the task silent, and the early return also skips the
				// orientation lock.
				if (last_id == 0) {
					if (this.isOutput) {
						preObj = new JSONObject();
						preObj.put("result", 0);
						preObj.put("msg", "no_info");
						this.listener.onError(preObj);
					}
					stop();
					return;
				}
				preObj = dMgr.getLoginInfoById(last_id);
			}
			postObj.put("email", preObj.getString("email"));
			postObj.put("password", preObj.getString("password"));
			postObj.put("app_version", Fun.version);
			postObj.put("client_id", dMgr.getSsid());
			// cid is optional in the input and is sent as an empty string when absent. A reply
			// carrying "cid" takes a separate path in onPostExecute.
			postObj.put("cid", preObj.has("cid")?preObj.getString("cid"):"");
		} else if (post_id==CHANGE_PASSWORD) { // change_password
			postObj.put("action", "change_password");
			postObj.put("email", preObj.getString("email"));
			postObj.put("old_password", preObj.getString("old_password"));
			postObj.put("new_password", preObj.getString("new_password"));
		} else if (post_id==FORGOT) { // forgot
			postObj.put("action", "forgot");
			postObj.put("email", preObj.getString("email"));
			
		} else if (post_id==DELETE_SITE) { // delete_site
			postObj.put("action", "delete_site");
			postObj.put("acc_id", DatabaseManager.acc_id);
			postObj.put("site_id", preObj.getInt("site_id"));
		} else if (post_id==DELETE_GATEWAY) {
			postObj.put("action", "delete_gateway");
			
			// The caller gives the local gateway row id; the server expects the gateway's "g_id",
			// so the row is looked up to translate it.
			JSONObject gObj = dMgr.getGatewayById(preObj.getInt("gateway_id"));
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("acc_id", DatabaseManager.acc_id);
			postObj.put("site_id", DatabaseManager.site_id);
		} else if (post_id==DELETE_AREA) {
			postObj.put("action", "delete_area");
			// Branches that read DatabaseManager.gateway_id or area_id act on the gateway or area
			// currently selected in static state, so that state must be set before the task is
			// built.
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", preObj.getInt("area_id"));
		} else if (post_id==DELETE_DEVICE) {
			postObj.put("action", "delete_device");
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("device_id", preObj.getString("device_id"));
		} else if (post_id==DELETE_SCENE) {
			postObj.put("action", "delete_scene");
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("scene_id", preObj.getInt("scene_id"));
		} else if (post_id==DELETE_LABEL) {
			postObj.put("action", "delete_label");

			postObj.put("area_id", DatabaseManager.area_id);
			postObj.put("label_id", preObj.getInt("label_id"));
		} else if (post_id==DELETE_TRIGGER) {
			postObj.put("action", "delete_trigger");
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("trigger_id", preObj.getInt("trigger_id"));
		} else if (post_id==CHECK_SITE_LIST) {
			postObj.put("action", "ck_site_list");
			postObj.put("acc_id", DatabaseManager.acc_id);
			// The local site timestamp is sent so the reply can be compared against it in
			// onPostExecute.
			postObj.put("last_update_date", dMgr.getSiteLastUpdateDate());

		} else if (post_id==CHECK_GATEWAY_LIST) {
			postObj.put("action", "ck_gateway_list");
			postObj.put("acc_id", DatabaseManager.acc_id);
			postObj.put("site_id", preObj.getInt("site_id"));
		} else if (post_id==CHECK_AREA_LIST) {
			// The body starts from what the database returns for this gateway's areas. action and
			// gateway_id are then added on top, so keys with those names from the database would
			// be overwritten.
			postObj = dMgr.getAreaListForUpdate(preObj.getInt("gateway_id"));
			postObj.put("action", "ck_area_list");
			
			JSONObject gObj = dMgr.getGatewayById(preObj.getInt("gateway_id"));
			postObj.put("gateway_id", gObj.getString("g_id"));
		}
		else if (post_id == CHECK_DRIVER_LIST) {
			postObj.put("action","ck_driver_list");
			postObj.put("driver_id_list",preObj.getString("driver_id_list"));
		}
		else if (post_id==CHECK_DEVICE_LIST) {
			// The same pattern as the area list: the database supplies the base body and the
			// current gateway, area and account ids are added to it.
			postObj = dMgr.getDeviceListForUpdate();
			postObj.put("action", "ck_device_list");
			
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", DatabaseManager.area_id);
			postObj.put("acc_id", DatabaseManager.acc_id);
		} else if (post_id==CHECK_DEVICE_LOCATION) {
			postObj.put("action", "ck_device_location");

			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", preObj.getString("area_id"));
		} else if (post_id==CHECK_SCENE_LIST) {
			postObj = dMgr.getSceneListForUpdate();
			postObj.put("action", "ck_scene_list");
			
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("member_id", DatabaseManager.acc_id);
		} else if (post_id==CHECK_LABEL_LIST) {
			postObj = dMgr.getLabelListForUpdate();
			postObj.put("action", "ck_label_list");
			
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
		} else if (post_id==CHECK_LABEL_LOCATION) {
			postObj.put("action", "ck_label_location");
			
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", preObj.getString("area_id"));
		} else if (post_id==CHECK_TRIGGER_LIST) {
			postObj = dMgr.getTriggerListForUpdate(preObj.getInt("gateway_id"));
			postObj.put("action", "ck_trigger_list");
			
			JSONObject gObj = dMgr.getGatewayById(preObj.getInt("gateway_id"));
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("member_id", DatabaseManager.acc_id);			
		} else if (post_id==UPDATE_SITE) {
			postObj.put("action", "update_site");
			postObj.put("acc_id", DatabaseManager.acc_id);
			postObj.put("site_id", preObj.getInt("site_id"));
			postObj.put("name", preObj.getString("name"));
		} else if (post_id==UPDATE_GATEWAY) {
			postObj.put("action", "update_gateway");
			postObj.put("client_id", dMgr.getSsid());
			postObj.put("acc_id", DatabaseManager.acc_id);
			postObj.put("site_id", DatabaseManager.site_id);
			postObj.put("gateway_id", preObj.getString("gateway_id"));
			postObj.put("name", preObj.getString("name"));
		} else if (post_id==UPDATE_AREA) {
			postObj.put("action", "update_area");
			postObj.put("client_id", dMgr.getSsid());
			postObj.put("acc_id", DatabaseManager.acc_id);
			JSONObject gObj = dMgr.getGatewayById(preObj.getInt("gateway_id"));
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", preObj.getString("area_id"));
			postObj.put("name", preObj.getString("name"));
			postObj.put("has_prompt_img", preObj.getString("has_prompt_img"));
			postObj.put("ordering", preObj.getString("ordering"));
		} else if (post_id==UPDATE_AREA_PROMPT) {
			postObj.put("action", "update_area_prompt");
			JSONObject gObj = dMgr.getGatewayById(preObj.getInt("gateway_id"));
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", preObj.getInt("area_id"));
		} else if (post_id==UPDATE_DEVICE) {
			// The caller's object is sent as the body itself, so every field the caller supplied
			// goes to the server together with the ones added below.
			postObj = preObj;
			postObj.put("action", "update_device");
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", DatabaseManager.area_id);
			// The "control" array is replaced by its JSON text. Because the body and preObj are
			// the same object, onPostExecute later reads "control" back as this string through
			// getString.
			postObj.put("control", preObj.getJSONArray("control").toString());
			// Removes "param_pairs" from the body, and so also from the caller's object.
			postObj.remove("param_pairs");
			postObj.put("acc_id", DatabaseManager.acc_id);

		} else if (post_id==UPDATE_DEVICE_LOCATION) {
			postObj = preObj;
			postObj.put("action", "update_device_location");
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", DatabaseManager.area_id);
		} else if (post_id==UPDATE_SCENE) {
			postObj = preObj;
			postObj.put("action", "update_scene");
			postObj.put("client_id", dMgr.getSsid());
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("member_id", DatabaseManager.acc_id);
		
		} else if (post_id==UPDATE_LABEL) {
			postObj.put("action", "update_label");
			
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", DatabaseManager.area_id);
			postObj.put("label_id", preObj.getInt("label_id"));
			postObj.put("name", preObj.getString("name"));
			postObj.put("x", preObj.getString("x"));
			postObj.put("y", preObj.getString("y"));
		}else if (post_id==UPDATE_LABEL_LOCATION) {
			postObj = preObj;
			postObj.put("action", "update_label_location");
			
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("area_id", DatabaseManager.area_id);
		} else if (post_id==UPDATE_TRIGGER) {
			postObj = preObj;
			postObj.put("action", "update_trigger");
			postObj.put("client_id", dMgr.getSsid());
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
			postObj.put("member_id", DatabaseManager.acc_id);
		} else if (post_id==GET_DRIVER_CAT) {
			// Every driver lookup sends the "get_g_" form of its action when is_use_global_cache
			// is true, and the plain form otherwise. Each deeper level adds one key to the
			// previous one: brand needs cat_code and category, model adds brand, interface adds
			// model, and version adds interface.
			if (preObj.getBoolean("is_use_global_cache"))
				postObj.put("action", "get_g_driver_cat");
			else
				postObj.put("action", "get_driver_cat");
		} else if (post_id==GET_DRIVER_BRAND) {
			if (preObj.getBoolean("is_use_global_cache"))
				postObj.put("action", "get_g_driver_brand");
			else
				postObj.put("action", "get_driver_brand");

			postObj.put("cat_code", preObj.getString("cat_code"));
			postObj.put("category",preObj.getString("category"));
		
		
		} else if (post_id==GET_DRIVER_MODEL) {
			if (preObj.getBoolean("is_use_global_cache"))
				postObj.put("action", "get_g_driver_model");
			else
				postObj.put("action", "get_driver_model");

			postObj.put("cat_code", preObj.getString("cat_code"));
			postObj.put("category",preObj.getString("category"));
			postObj.put("brand",preObj.getString("brand"));
		
		
		} else if (post_id==GET_DRIVER_INTERFACE) {
			if (preObj.getBoolean("is_use_global_cache"))
				postObj.put("action", "get_g_driver_interface");
			else
				postObj.put("action", "get_driver_interface");

			postObj.put("cat_code", preObj.getString("cat_code"));
			postObj.put("category",preObj.getString("category"));
			postObj.put("brand",preObj.getString("brand"));
			postObj.put("model",preObj.getString("model"));
		
		
		} else if (post_id==GET_DRIVER_VERSION) {
			if (preObj.getBoolean("is_use_global_cache"))
				postObj.put("action", "get_g_driver_version");
			else
				postObj.put("action", "get_driver_version");

			postObj.put("cat_code", preObj.getString("cat_code"));
			postObj.put("category",preObj.getString("category"));
			postObj.put("brand",preObj.getString("brand"));
			postObj.put("model",preObj.getString("model"));
			postObj.put("interface",preObj.getString("interface"));
			
		} else if (post_id==GET_DRIVER) {
			if (preObj.getBoolean("is_use_global_cache"))
				postObj.put("action", "get_g_driver");
			else
				postObj.put("action", "get_driver");

			// The full driver request sends the driver "id" together with every selection key from
			// the levels above.
			postObj.put("id", preObj.getString("id"));
			postObj.put("cat_code", preObj.getString("cat_code"));
			postObj.put("category",preObj.getString("category"));
			postObj.put("brand",preObj.getString("brand"));
			postObj.put("model",preObj.getString("model"));
			postObj.put("interface",preObj.getString("interface"));		} 
		else if (post_id==GET_LICENSE_STATE) { // check license state
			postObj.put("action", "get_license_state");
			postObj.put("client_id", dMgr.getSsid());
			postObj.put("email", preObj.getString("email"));
		} else if (post_id==ACTIVATE_LICENSE) { // activate license
			postObj.put("action", "activate_license");
			postObj.put("client_id", dMgr.getSsid());
			postObj.put("email", preObj.getString("email"));
			// The caller's "id" field is sent under the name key_id.
			postObj.put("key_id", preObj.getString("id"));
		} else if (post_id==GET_WEATHER) { // get weather
			// The weather request forwards the caller's fields unchanged and only adds the action.
			postObj = preObj;
			postObj.put("action", "get_weather");
		
		}else if (post_id == GET_SCENE_NAME) {
			postObj = preObj;
			postObj.put("action", "get_scene_name");
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
		
		} else if (post_id==GET_GATEWAY_IP) { // get gateway ip
			postObj = preObj;
			postObj.put("action", "get_gateway_ip");
			postObj.put("acc_id", DatabaseManager.acc_id);
			JSONObject gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			postObj.put("gateway_id", gObj.getString("g_id"));
		}
		
		// Added after the branch-specific fields, so an input that already holds "token" is
		// overwritten with the shared token.
		if (post_id!=REGISTER && post_id!=FORGOT)
			postObj.put("token", access_token);
		// When an account id is set, every request carries it as acc_id, even the ones whose
		// branch did not add it; a value the branch wrote is replaced by the static one.
		if (DatabaseManager.acc_id > 0) {
			postObj.put("acc_id", DatabaseManager.acc_id);
		}

		dMgr.close();
		// Locks the current orientation while the request runs. Rotation can then only flip
		// between the two sides of that orientation instead of switching between portrait and
		// landscape. onPostExecute lifts the lock on both the success path and the error path.
		if (c.getResources().getConfiguration().orientation ==
			    Configuration.ORIENTATION_LANDSCAPE)
			((Activity)c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
			((Activity)c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
    /**
     * Runs off the UI thread. An empty reply, a network error or text that is not JSON all return
     * null, which onPostExecute treats as failure.
     */
    protected JSONObject doInBackground(Void... params) {
		if (isOutput) {
			try {
				String result = Fun.post(url, postObj);
				if (result.contentEquals(""))
					return null;
				else
					return new JSONObject(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
    }
    
    /**
     * Runs on the UI thread. Only a reply whose "result" reads as "1" counts as success. Any
     * exception thrown while applying it, including a missing key, is caught, and the same reply
     * object then goes to onError instead.
     */
    protected void onPostExecute(JSONObject resultObj) {
		if (isOutput) {
			try {
				// getString turns a numeric result into text, so both {"result":1} and
				// {"result":"1"} pass this test. A null reply or any other value falls through to
				// onError.
				if (resultObj != null && resultObj.getString("result").contentEquals("1")) {
					DatabaseManager dMgr = new DatabaseManager(c);
					
					if (post_id==REGISTER) { // register
						dMgr.addAccount(preObj.getString("email"), preObj.getString("password"));
						dMgr.setAccountToken(preObj.getString("email"), resultObj.getInt("id"),
								resultObj.getString("token"), preObj.getInt("is_auto_login"), "");
						
					} else if (post_id==LOGIN) { // login
						// When the reply has a cid, nothing is stored and the token is not taken.
						// Instead the login inputs are copied into the reply handed to onSuccess.
						if (resultObj.has("cid")) {
							resultObj.put("email", preObj.getString("email"));
							resultObj.put("password", preObj.getString("password"));
							resultObj.put("is_auto_login", preObj.getInt("is_auto_login"));
						} else {
							// The value returned by setAccountToken decides what happens next. 0
							// aborts with msg "unexpected" through onError. -1 adds the account
							// and then stores the token again. Any other value continues.
							int insert_id = dMgr.setAccountToken(preObj.getString("email"), resultObj.getInt("id"),
								resultObj.getString("token"), preObj.getInt("is_auto_login"), preObj.getString("password"));
							
							if (insert_id==0) {
								dMgr.close();
								resultObj.put("msg", "unexpected");
								this.listener.onError(resultObj);
								return;
							} else if (insert_id==-1) {
								dMgr.addAccount(preObj.getString("email"), preObj.getString("password"));
								dMgr.setAccountToken(preObj.getString("email"), resultObj.getInt("id"),
										resultObj.getString("token"), preObj.getInt("is_auto_login"),preObj.getString("password") );
							}
							
							// An empty role string maps to role 0; otherwise the role is parsed as
							// an integer, and a non-numeric value throws, which sends the reply to
							// onError.
							if (resultObj.getString("role").contentEquals("")) {
								DatabaseManager.role_id = 0;
							} else {
								DatabaseManager.role_id = resultObj.getInt("role");
							}
							
							// set licensed num
							setLicenseState(resultObj);
							// The shared token is replaced only after the account and license data
							// have been handled without an exception.
							access_token= resultObj.getString("token");
						}
					} else if (post_id==CHANGE_PASSWORD) { // change password
						dMgr.updateAccountPasswordById(DatabaseManager.acc_id, preObj.getString("new_password"));
					} else if (post_id==FORGOT) { // forgot password
						
					} else if (post_id==DELETE_SITE) { // delete site
						dMgr.deleteSite(preObj.getInt("site_id"));
					} else if (post_id==DELETE_GATEWAY) { // delete gateway
						dMgr.deleteGateway(c, preObj.getInt("gateway_id"));
					} else if (post_id==DELETE_AREA) { // delete area
						dMgr.deleteArea(c, preObj.getInt("area_id"));
					} else if (post_id==DELETE_DEVICE) { // delete device
						dMgr.deleteDevice(preObj.getInt("device_id"));
					} else if (post_id==DELETE_SCENE) { // delete scene
						dMgr.deleteScene(preObj.getInt("scene_id"));
					} else if (post_id==DELETE_LABEL) { // delete label
						// The local label delete records the server's last_update_date, so this
						// reply must carry that field.
						dMgr.deleteLabel(preObj.getInt("label_id"), resultObj.getLong("last_update_date"));
					} else if (post_id==DELETE_TRIGGER) { // delete trigger
						dMgr.deleteTrigger(preObj.getInt("trigger_id"));
					} else if (post_id==CHECK_SITE_LIST) { // sync site status
						// Sites are replaced only when the server's date is strictly newer than
						// the local one. For example, a server date of 200 against a local date of
						// 150 replaces the sites, while 150 against 150 changes nothing.
						if (resultObj.getLong("last_update_date")>dMgr.getSiteLastUpdateDate()) {
							JSONArray arr = new JSONArray(resultObj.getString("site_list"));
							dMgr.updateAllSite(arr, resultObj.getLong("last_update_date"));
						}
					} else if (post_id==CHECK_GATEWAY_LIST) { // sync gateway list
						// Each returned gateway is written locally. The gw_id values are collected
						// in reply order and stored as the current site's "g_list", but only if
						// that site row exists, which is shown by it having an "id".
						JSONArray arr = resultObj.getJSONArray("data");
						JSONArray gwIdArr = new JSONArray();
						for (int i=0; i<arr.length(); ++i) {
							dMgr.updateGateway(arr.getJSONObject(i));
							if (arr.getJSONObject(i).has("gw_id"))
								gwIdArr.put(arr.getJSONObject(i).getString("gw_id"));
						}
						
						JSONObject sObj = dMgr.getSiteById(DatabaseManager.site_id);
						if (sObj.has("id")) {
							sObj.put("g_list", gwIdArr);
							dMgr.updateSiteById(DatabaseManager.site_id, sObj);
						}
					} else if (post_id==CHECK_AREA_LIST) { // sync area list
						// Here "data" arrives as a JSON string and is parsed, whereas the gateway
						// list reads "data" as an array.
						JSONArray arr = new JSONArray(resultObj.getString("data"));
						dMgr.syncArea(preObj.getInt("gateway_id"), arr);
					}else if (post_id==CHECK_DRIVER_LIST) {
						JSONArray arr = resultObj.getJSONArray("data");
						for (int i=0;i< arr.length();++i){
							JSONObject obj = arr.getJSONObject(i);
							
							dMgr.syncDriver(obj);
							
						}
					}
					else if (post_id==CHECK_DEVICE_LIST) { // sync device list
						
						int gid = preObj.getInt("gateway_id");
						
						JSONArray arr = resultObj.getJSONArray("data");
						for (int i=0; i<arr.length(); ++i) {
							JSONObject obj = arr.getJSONObject(i);
							obj.put("gateway_id", gid);
							dMgr.syncDevice(gid, obj);
						}
						
						// The missing driver ids are stored under the same key that the
						// CHECK_DRIVER_LIST request reads. A result of "0" is turned into an empty
						// string.
						resultObj.put("driver_id_list", dMgr.getMissingDriver(arr));
						if (resultObj.getString("driver_id_list").contentEquals("0"))
							resultObj.put("driver_id_list", "");
						
						// A limit value that is not numeric leaves the previous device limit in
						// place instead of failing the whole reply.
						if (resultObj.has("limit_device_num")) {
							try {
								Fun.device_num_licensed = Integer.parseInt(resultObj.getString("limit_device_num"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					} else if (post_id==CHECK_DEVICE_LOCATION) { // sync device location
						JSONArray arr = resultObj.getJSONArray("data");
						
						for (int i=0; i<arr.length(); ++i) {
							dMgr.syncDeviceLocation(arr.getJSONObject(i));
						}
					} else if (post_id==CHECK_SCENE_LIST) { // sync scene list
						JSONArray arr = resultObj.getJSONArray("data");
									
						for (int i=0; i<arr.length(); ++i) {
							JSONObject obj = arr.getJSONObject(i);
							dMgr.syncScene(obj);
						}
					} else if (post_id==CHECK_LABEL_LIST) { // sync label list
						JSONArray arr = new JSONArray(resultObj.getString("data"));
									
						for (int i=0; i<arr.length(); ++i) {
							JSONObject obj = arr.getJSONObject(i);
							dMgr.syncLabel(obj);
						}
					} else if (post_id==CHECK_LABEL_LOCATION) { // sync label location
						dMgr.syncLabelLocation(resultObj.getJSONArray("data"));
						
						
					}else if (post_id==CHECK_TRIGGER_LIST) { // sync trigger list
						JSONArray arr = new JSONArray(resultObj.getString("data"));
						dMgr.syncTrigger(preObj.getInt("gateway_id"), arr);
					} else if (post_id==UPDATE_SITE) {
						
					} else if (post_id==UPDATE_GATEWAY) { // update gateway
						dMgr.updateGateway(resultObj.getJSONObject("data"));
					} else if (post_id==UPDATE_AREA) { // update area
						
						
						// The area is stored under the id returned by the server rather than the
						// one sent, and its update date is then set from the same reply.
						dMgr.updateArea(resultObj.getInt("id"), preObj.getInt("gateway_id"),
										preObj.getString("name"));
						dMgr.updateAreaUpdateDate(preObj.getInt("gateway_id"), 
								resultObj.getInt("id"), 
				  resultObj.getLong("last_update_date"));
					} else if (post_id==UPDATE_AREA_PROMPT) { // update area prompt
						dMgr.updateAreaHasPrompt(preObj.getInt("gateway_id"), preObj.getInt("area_id"));
					} else if (post_id==UPDATE_DEVICE) { // update device
						// Apart from the server-assigned device_id and date, every value comes
						// from the caller's input. All of these keys must be present, or the reply
						// goes to onError. "control" is the string written during construction.
						dMgr.updateDevice(resultObj.getInt("device_id"),
										  preObj.getString("cat_code"),
										  preObj.getString("model"),
										  preObj.getInt("driver_id"),
										  preObj.getString("address"),
										  preObj.getString("sub_address"),
										  preObj.getDouble("x"),
										  preObj.getDouble("y"),
										  preObj.getString("name"),
										  preObj.getString("control"),
										  preObj.getString("protocol"),
										  preObj.getString("format"),
										  preObj.getString("brand"),
										  preObj.getString("category"),
										  preObj.getString("interface"),
										  preObj.getString("version"),
										  preObj.getString("layout_code"));
						
						dMgr.setDeviceUpdateDate(resultObj.getInt("device_id"), 
								  resultObj.getLong("last_update_date"));
						
					} else if (post_id==UPDATE_DEVICE_LOCATION) { // update device location
						// device_id_list is taken from the caller's input and passed through as it
						// is; all listed devices get the server's date.
						dMgr.setDeviceUpdateDateByIdList(preObj.getString("device_id_list"),
														 resultObj.getLong("last_update_date"));					
					} else if (post_id==UPDATE_SCENE) { // update scene
						dMgr.updateScene(resultObj.getInt("scene_id"),
									     preObj.getInt("mode"),
									     preObj.getString("name"),
									     preObj.getString("control"),
									     resultObj.getLong("last_update_date"));
					} else if (post_id==UPDATE_LABEL) { // update label
						// The name is stored with escaped line breaks doubled. The Java literal
						// "\\n" is the two characters backslash and n, so a name holding
						// backslash-n is saved with two backslashes before the n, and the same
						// holds for backslash-r.
						dMgr.updateLabel(resultObj.getInt("label_id"),
										 preObj.getString("name").replace("\\n", "\\\\n").replace("\\r", "\\\\r"),
										 preObj.getDouble("x"),
										 preObj.getDouble("y"),
										 resultObj.getLong("last_update_date"));
					} else if (post_id==UPDATE_TRIGGER) { // update trigger
						// is_disable is joined with an empty string, so it is stored as text
						// whatever its JSON type; for example, true becomes "true" and 1 becomes
						// "1".
						dMgr.updateTrigger(resultObj.getInt("trigger_id"),
										 DatabaseManager.gateway_id, 
										 preObj.getString("type"),
										 preObj.getString("parameter"),
										 preObj.getInt("scene_id"),
										 preObj.getInt("ordering"),
										 resultObj.getLong("last_update_date"),
										 preObj.get("is_disable")+"");
					} else if (post_id==GET_DRIVER) { // cache drivers locally
						// Drivers are cached locally only when they were fetched without the
						// global cache. Replies from the global cache are handed to the listener
						// but not stored.
						if (!preObj.getBoolean("is_use_global_cache")) {
							if (resultObj.getJSONArray("data").length()>0) {
								for (int i=0; i<resultObj.getJSONArray("data").length(); ++i) {
									JSONObject obj = resultObj.getJSONArray("data").getJSONObject(i);
									dMgr.syncDriver(obj);
								}
							}
						}
					} else if (post_id==GET_LICENSE_STATE) { // store license state
						// A license_state that is not numeric throws here, so the whole reply goes
						// to onError.
						if (resultObj.has("license_state"))
							DatabaseManager.setLicenseState(Integer.parseInt(resultObj.getString("license_state")));
						
						// Only the number of available keys is kept, not the keys themselves.
						if (resultObj.has("available_key"))
							DatabaseManager.setLicenseKeyNum(resultObj.getJSONArray("available_key").length());
					}
					// The database is closed before the listener runs, and clear() runs after it,
					// so the listener must not expect this task to still hold its input.
					dMgr.close();
					this.listener.onSuccess(resultObj);
					
					((Activity)c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					clear();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Reached when the reply is null, its result is not "1", or an exception was caught.
			// resultObj may be null here, and after an exception it may already have been partly
			// changed.
			this.listener.onError(resultObj);
			
			((Activity)c).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			clear();
		}
		
    } 
    
    /**
     * Takes effect at the next isOutput check. Called before the post starts, it skips the
     * request. Called while the post is running, the request still completes, but its reply is
     * neither stored nor reported.
     */
    public void stop() {
		Log.d("HttpPostAsyncTask", "stop");
		this.isOutput = false;
    }
    
    /**
     * After this the task keeps no input, body or listener, so it can no longer report any result.
     */
    public void clear() {
		preObj = null;
        postObj = null;
        listener = null;
    }
    
	/**
	 * Applies the license data from a successful login. Each value is parsed on its own, so a bad
	 * field only keeps that one setting unchanged.
	 */
	private void setLicenseState(JSONObject resultObj) {
        // The license state starts at 1 and is only changed when the reply carries a numeric
        // license_state.
        DatabaseManager.setLicenseState(1);
				
		if (resultObj.has("license_state")) {
			try {
				DatabaseManager.setLicenseState(Integer.parseInt(resultObj.getString("license_state")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
		// The limits on sites, devices, gateways, areas, scenes and triggers each follow the same
		// rule: read as text, parsed as an integer, and left at the previous value if the key is
		// missing or not numeric.
		if (resultObj.has("limit_site_num")) { try {
			int n = Integer.parseInt(resultObj.getString("limit_site_num"));
			Fun.site_num_licensed = n;
		} catch (Exception e) { e.printStackTrace(); } }
		
		if (resultObj.has("limit_device_num")) { try {
			int n = Integer.parseInt(resultObj.getString("limit_device_num"));
			Fun.device_num_licensed = n;
		} catch (Exception e) { e.printStackTrace(); } }
		
		if (resultObj.has("limit_gateway_num"))   { try {
			int n = Integer.parseInt(resultObj.getString("limit_gateway_num"));
			Fun.gateway_num_licensed = n;
		} catch (Exception e) { e.printStackTrace(); } }
		
		if (resultObj.has("limit_area_num")) {  try {
			int n= Integer.parseInt(resultObj.getString("limit_area_num"));
			Fun.area_num_licensed = n;
		} catch (Exception e) { e.printStackTrace();	} 	}
				
		if (resultObj.has("limit_scene_num")) {  try {
			int n=Integer.parseInt(resultObj.getString("limit_scene_num"));
			Fun.scene_num_licensed = n;
		} catch (Exception e) { 	e.printStackTrace(); } }

		if (resultObj.has("limit_trigger_num")) {  try {
			int n = Integer.parseInt(resultObj.getString("limit_trigger_num"));
			Fun.trigger_num_licensed = n;
		} catch (Exception e) {	e.printStackTrace(); } }
			
	    //---- check storage
		DatabaseManager dMgr = new DatabaseManager(this.c);
		// The path is a dot-prefixed directory at the root of external storage, named after the
		// client id from the database. For a client id of abc it would be the storage root
		// followed by "/.abc".
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/." + dMgr.getSsid());
		dMgr.close();
		f.delete();
				
		// The directory and the license state are checked against each other here. State 0 is
		// raised to 1 when the directory exists, and state 1 creates the directory when it is
		// missing; any other state leaves both unchanged.
		if (DatabaseManager.getLicenseState()==0) {
			if (f.exists()) {
				 DatabaseManager.setLicenseState(1);
			}
		} else if (DatabaseManager.getLicenseState()==1) {
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		
		Log.e("Login", "license state: " + DatabaseManager.getLicenseState());
	}
	
	/**
	 * onSuccess receives the parsed reply, sometimes with added fields such as driver_id_list or
	 * the login inputs. onError receives the reply as it is, null when there was no usable reply,
	 * or the no_info object built in the constructor.
	 */
	public static interface Listener {
		void onSuccess(JSONObject resultObj);
		void onError(JSONObject resultObj);
	}
}
