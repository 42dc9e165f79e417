/*
 * Talks to a Hue bridge over its HTTP API on a background thread and hands one JSON summary to a
 * listener on the UI thread. The constructor resolves the bridge address from valueObj and loads
 * the stored ssid and username from DatabaseManager. doInBackground then pairs to get a username
 * if none is stored, saving it per address, and runs the single requested Action as GET or PUT
 * calls through Fun. setOn is shared by the ON and OFF actions and by every attribute action.
 * onPostExecute passes the summary, or null when no address was known, to the listener.
 */
package com.brilarex.haclient.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueAsynTask extends AsyncTask<Void, Void, JSONObject>{
	private Action action;
	private Context context;
	private Listener listener;
	private JSONObject valueObj;
	/**
	 * All four start empty; url_api staying empty makes doInBackground return null, and username
	 * staying empty makes it pair with the bridge first.
	 */
	private String address = "", url_api = "", ssid = "", username = "";
	
	public enum Action{
		NONE, LOGIN, GET_ALL_LIGHTS, GET_LIGHT, SET_LIGHT_ON, SET_LIGHT_OFF, SET_LIGHT_BRI, SET_LIGHT_HUE, SET_LIGHT_SAT, SET_LIGHT_CT,
		SET_LIGHT_TRANSITION_TIME, SET_LIGHT_COLOR_LOOP_ON, SET_LIGHT_COLOR_LOOP_OFF
	}
	
	public interface Listener {
	    public void onComplete(JSONObject resultObj);
	}
	
	public HueAsynTask(Context context, Action action, JSONObject valueObj, Listener listener){
		this.context = context;
		this.action = action;
		this.valueObj = valueObj;
		this.listener = listener;
		
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			address = valueObj.getString("address");
			url_api = "http://"+address+"/api";
			ssid = dMgr.getSsid();
			username = dMgr.getHueUsername(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
	}
	
	@Override
	protected JSONObject doInBackground(Void... arg0) {
		// Stays null only when url_api is empty; otherwise it starts with address, result false
		// and an empty msg, and later steps only overwrite those keys.
		JSONObject returnObj = null;
		
		Log.e("HueLoader", "username set: "+!username.contentEquals(""));
		
		if(url_api.contentEquals("")){
			//no bridge address, nothing to do
		}else{
			returnObj = new JSONObject();
			try {
				returnObj.put("address", address);
				returnObj.put("result", false);
				returnObj.put("msg", "");
				
				// NONE makes no network call: it only confirms that a bridge address was supplied.
				if(action==Action.NONE){
					returnObj.put("result", true);
					return returnObj;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//check username
			if(username.contentEquals("")){
				//get user name
				Log.e("HueLoader", "get username");
				
				try {
					JSONObject loginObj = new JSONObject();
					// The pairing request names the device with the stored ssid appended to a
					// fixed prefix.
					loginObj.put("devicetype", "CFServer#"+ssid);
					
					String result = Fun.postJson(url_api, loginObj);
					
					/*
					 * username return:
					 *	[{"success":{"username":"<username>"}}]
					 *	or 
					 *	[{"error":{"type":101,"address":"","description":"link button not pressed"}}]
					 */
					
					JSONArray resultArr = new JSONArray(result);
					
					if(resultArr.length()>0){
						JSONObject resultObj = resultArr.getJSONObject(0);
						
						if(resultObj.has("success")){
							// Saved under the bridge address so later tasks for the same bridge
							// skip pairing.
							username = resultObj.getJSONObject("success").getString("username");
							
							DatabaseManager dMgr = new DatabaseManager(context);
							dMgr.setHueUsername(address, username);
							dMgr.close();
							
							Log.e("username", "received");
							// Pairing is the whole of LOGIN; any other action still has to succeed.
							returnObj.put("result", action==Action.LOGIN);
							returnObj.put("username", username);
						}else{
							// A first element without "success" must carry "error": "link button
							// not pressed" maps to msg "unauthorized", any other description to
							// "hue_error".
							if(resultObj.getJSONObject("error").getString("description").contentEquals("link button not pressed")){
								returnObj.put("msg", "unauthorized");
							}else{
								returnObj.put("msg", "hue_error");
							}
						}
					}else{
						returnObj.put("msg", "hue_error");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				// When pairing failed, username is still empty and the else below sets msg to
				// "unauthorized", replacing any "hue_error" set above.
				if(!username.contentEquals("")){
					if(action==Action.GET_ALL_LIGHTS){
						/*
						 * get all lights on the group 0:
						 *	http://[ip_address]/api/[user_name]/groups/0
						 *	
						 *	response:
						 *	{"lights":["1","2","3","4","5"]}
						 */
						Log.e("HueLoader", "GET_ALL_LIGHTS");
						
						String result = Fun.get(url_api+"/"+username+"/groups/0");
						Log.e("result", result);
						
						// Checked as a substring before parsing, because the bridge's error reply
						// is an array (as shown above) and new JSONObject would throw on it.
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject resultObj = new JSONObject(result);
							
							// A reply without "lights" throws here, is caught below, and leaves
							// result false.
							JSONArray arr = resultObj.getJSONArray("lights");
							
							for(int i=0; i<arr.length(); i++){
								Log.e("light id", arr.getString(i));
							}
							
							returnObj.put("lights", arr);
							returnObj.put("result", true);
						}
						
					}else if(action==Action.GET_LIGHT){
						/*
						 * get light info:
						 * 	http://[ip_address]/api/[user_name]/lights/[light_id]
						 * 
						 * 	response:
						 * {"state":{"on":true,"bri":254,"hue":34818,"sat":144,"effect":"none","ct":369,"alert":"none","colormode":"ct","reachable":true},"type":"Color temperature light","name":"Table 1","modelid":"LTW001","swversion":"6609412","pointsymbol":{"1":"none","2":"none","3":"none","4":"none","5":"none","6":"none","7":"none","8":"none"}}
						 */
						String result = Fun.get(url_api+"/"+username+"/lights/"+valueObj.getString("id"));
						Log.e("result", result);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject resultObj = new JSONObject(result);
							
							returnObj.put("name", resultObj.getString("name"));
							returnObj.put("sub_address", valueObj.getString("id"));
							// Port 80 matches url_api, which names no port and so uses the HTTP
							// default.
							returnObj.put("port", 80);
							returnObj.put("result", true);
						}
						
					}else if(action==Action.SET_LIGHT_ON){
						// For ON and OFF, success requires the literal "success" key, so the empty
						// string setOn returns on an exception is a failure.
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else if(result.contains("\"success\"")){
							returnObj.put("result", true);
						}
					}else if(action==Action.SET_LIGHT_OFF){
						String result = setOn(false);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else if(result.contains("\"success\"")){
							returnObj.put("result", true);
						}
					}else if(action==Action.SET_LIGHT_BRI){
						// Each attribute action first switches the light on, then sends the
						// attribute in a second PUT; only the second reply decides result, and it
						// is still sent if setOn returned "".
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							// A missing "bri" or "id" throws, is caught below, and leaves result
							// false; the same holds for hue, sat, ct and transitiontime.
							obj.put("bri", valueObj.getInt("bri"));
							Log.e("HueLoader", "SET_LIGHT_BRIGHTNESS : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}else if(action==Action.SET_LIGHT_HUE){
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							obj.put("hue", valueObj.getInt("hue"));
							Log.e("HueLoader", "SET_LIGHT_HUE : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}else if(action==Action.SET_LIGHT_SAT){
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							obj.put("sat", valueObj.getInt("sat"));
							Log.e("HueLoader", "SET_LIGHT_SAT : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}else if(action==Action.SET_LIGHT_CT){
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							obj.put("ct", valueObj.getInt("ct"));
							Log.e("HueLoader", "SET_LIGHT_CT : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}else if(action==Action.SET_LIGHT_TRANSITION_TIME){
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							obj.put("transitiontime", valueObj.getInt("transitiontime"));
							Log.e("HueLoader", "SET_LIGHT_TRANSITION_TIME : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}else if(action==Action.SET_LIGHT_COLOR_LOOP_ON){
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							// The "colorloop" effect starts the loop; the OFF action below sends
							// "none" instead.
							obj.put("effect", "colorloop");
							Log.e("HueLoader", "SET_LIGHT_COLOR_LOOP_ON : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}else if(action==Action.SET_LIGHT_COLOR_LOOP_OFF){
						String result = setOn(true);
						
						if(result.contains("\"description\":\"unauthorized user\"")){
							returnObj.put("msg", "unauthorized");
						}else{
							JSONObject obj = new JSONObject();
							obj.put("effect", "none");
							Log.e("HueLoader", "SET_LIGHT_COLOR_LOOP_OFF : "+obj.toString());
							
							result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
							Log.e("result", result);
							
							if(result.contains("\"success\"")){
								returnObj.put("result", true);
							}
						}
					}
				}else{
					returnObj.put("msg", "unauthorized");		
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		return returnObj;
	}
	
	@Override
	protected void onPostExecute(JSONObject resultObj) {
		// Runs on the UI thread; resultObj is null when no address was given.
		if(listener!=null){
			listener.onComplete(resultObj);
		}
	}
	
	/**
	 * Sends a PUT of {"on":on} to /lights/<id>/state; any exception, including a missing "id",
	 * returns "", which contains neither the "unauthorized" nor the "success" marker.
	 */
	private String setOn(boolean on){
		String result = "";
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("on", on);
			
			result = Fun.putJson(url_api+"/"+username+"/lights/"+valueObj.getString("id")+"/state", obj);
			Log.e("result", result);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		
		return result;
	}
}
