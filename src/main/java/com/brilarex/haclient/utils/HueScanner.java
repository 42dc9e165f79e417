/*
 * Finds Hue bridge lights in three chained steps and reports each one to a Listener. A
 * NetworkPingHandler probes port 80 across the network; each bridge it finds starts a
 * GET_ALL_LIGHTS HueAsynTask, and each light id in that reply starts its own GET_LIGHT task. Every
 * light found is passed to onFound as ip, sub_address, port and name, and failures map to the
 * ERROR constants. The thread starts itself in the constructor, and end() stops only the ping
 * handler.
 */
package com.brilarex.haclient.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueScanner extends Thread{
	/**
	 * Codes passed to Listener.onFail: no bridge reachable, generic failure, and bridge refused
	 * the username.
	 */
	public static int ERROR_NOT_AVAILABLE = 1;
	public static int ERROR = 2;
	public static int ERROR_UNAUTHORIZED = 3;
	
	private Context context;
	private Listener listener;
	private NetworkPingHandler networkPingHandler;
	
	public interface Listener {
		public void onFound(JSONObject deviceObj);
		public void onFail(int error);
		public void onComplete();
	}
	
	private NetworkPingHandler.NetworkPingListener networkPingListener = new NetworkPingHandler.NetworkPingListener(){
		@Override
		public void onFound(JSONObject deviceObj) {
			Log.e("NetworkPingListener onFound", deviceObj.toString());
			
			//scan all lights in this hue bridge
			
			try {
				JSONObject valueObj = new JSONObject();
				valueObj.put("address", deviceObj.getString("ip"));
				new HueAsynTask(context, HueAsynTask.Action.GET_ALL_LIGHTS, valueObj, listener_hueAllLights).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(int id) {
			// Every ping error maps to ERROR_NOT_AVAILABLE, whatever the id.
			listener.onFail(ERROR_NOT_AVAILABLE);
		}

		@Override
		public void onComplete() {
			// Forwarded straight from the ping handler, without waiting for light tasks still
			// running, so onFound may still arrive after it.
			listener.onComplete();
		}
	};
		
	private HueAsynTask.Listener listener_hueAllLights = new HueAsynTask.Listener(){
		@Override
		public void onComplete(JSONObject resultObj){
			try {
				if(resultObj==null){
					listener.onFail(ERROR);
				}else{
					if(resultObj.getBoolean("result")){
						// A successful reply with no "lights" key reports nothing at all.
						if(resultObj.has("lights")){
							JSONArray arr = resultObj.getJSONArray("lights");
							
							// One GET_LIGHT task per light id, so with five ids onFound or onFail
							// can fire up to five times for this bridge.
							for(int i=0; i<arr.length(); i++){
								JSONObject valueObj = new JSONObject();
								valueObj.put("id", arr.getString(i));
								valueObj.put("address", resultObj.getString("address"));
								
								new HueAsynTask(context, HueAsynTask.Action.GET_LIGHT, valueObj, listener_hue).execute();
							}
						}
					}else{
						if(resultObj.getString("msg").contentEquals("unauthorized")){
							listener.onFail(ERROR_UNAUTHORIZED);
						}else{
							listener.onFail(ERROR);
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private HueAsynTask.Listener listener_hue = new HueAsynTask.Listener(){
		@Override
		public void onComplete(JSONObject resultObj){
			try {
				if(resultObj==null){
					listener.onFail(ERROR);
				}else{
					if(resultObj.getBoolean("result")){
						JSONObject obj = new JSONObject();
						obj.put("ip", resultObj.getString("address"));
						obj.put("sub_address", resultObj.getString("sub_address"));
						obj.put("port", 80);
						obj.put("name", resultObj.getString("name"));
						
						listener.onFound(obj);
					}else{
						if(resultObj.getString("msg").contentEquals("unauthorized")){
							listener.onFail(ERROR_UNAUTHORIZED);
						}else{
							listener.onFail(ERROR);
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Starts itself, so callers must not call start() again; a second start() throws
	 * IllegalThreadStateException, and here it reaches onFail(ERROR).
	 */
	public HueScanner(Context context, Listener listener) {
		super("HueScanner");
		
		this.context = context;
		this.listener = listener;
		
		Log.e("HueScanner", "init");
		
		try {
			setPriority(Thread.MAX_PRIORITY);
			start();
		} catch (Exception e) {
			e.printStackTrace();
			
			listener.onFail(ERROR);
		}
	}
	
	@Override
	public void run(){
		Log.e("HueScanner", "run");
		if(!startScan()){
			listener.onFail(ERROR);
		}
	}
	
	private synchronized boolean startScan(){
		boolean started = false;
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("port", 80);
			// The probe sends a plain GET /api on port 80; read_data holds the start of the
			// bridge's unauthenticated error reply, passed on with the probe.
			obj.put("write_data", "GET /api HTTP/1.1\r\nHost: %ip\r\nConnection: close\r\n\r\n");
			obj.put("read_data", "[{\"error\":");
						
			networkPingHandler = new NetworkPingHandler(context, obj, networkPingListener);
			networkPingHandler.execute();
			
			
			started = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return started;
	}
	
	private synchronized void stopScan(){
		try {
			if(networkPingHandler!=null){
				networkPingHandler.stop();
				networkPingHandler = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops only the ping handler; HueAsynTasks already started still call the listener.
	 */
	public void end(){
		stopScan();
	}
}
