/*
 * Runs one UPnP device search on its own thread, which the constructor starts. run() enables
 * IPv4-only UPnP and starts a ControlPoint whose event listener only logs and whose notify
 * listener does nothing. It then sleeps 6 seconds and turns the control point's device list into a
 * JSONArray of name and ip objects for onComplete, or calls onFail with ERROR_NOT_AVAILABLE or
 * ERROR. end() clears is_run and stops the control point, and run() calls it when done.
 */
package com.brilarex.haclient.utils;

import android.util.Log;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.json.JSONArray;
import org.json.JSONObject;

public class UPnPScanner extends Thread {
	private static String TAG = "UPnPScanner";

	private boolean is_run = false;
	private Listener listener;
	
	private ControlPoint controlPoint;
	
	public static int ERROR_NOT_AVAILABLE = 1;
	public static int ERROR = 2;

	public interface Listener {
        public void onFail( int nErrorCode);
        public void onComplete( JSONArray jsonArr);
	}
	
	private EventListener onEvent = new EventListener(){

		@Override
		public void eventNotifyReceived(String sid, long seq, String name,
				String value) {
			Log.e(TAG, "eventNotifyReceived sid: "+sid+", name: "+name+", state: "+value);
			
		}
		
	};
	
	private NotifyListener onNotify = new NotifyListener(){

		@Override
		public void deviceNotifyReceived(SSDPPacket packet) {
		}
		
	};
	
	/**
	 * The listener is assigned before start(), because the thread begins running before the
	 * constructor returns.
	 */
	public UPnPScanner(Listener listener) {
		this.listener = listener;
		
		start();
	}
	
	@Override
	public void run() {
		is_run = true;
		JSONArray arr = new JSONArray();
		
		UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
		
		try {
			controlPoint = new ControlPoint();
			controlPoint.addEventListener(onEvent);
			controlPoint.addNotifyListener(onNotify);
			controlPoint.start();
		} catch (Exception ex) {
			// After a failure here the method still waits and goes on, and the device list is read
			// only if the ControlPoint object was created.
			ex.printStackTrace();
			listener.onFail(ERROR_NOT_AVAILABLE);
		}
		
		// Give devices time to answer the search
		try {
			Thread.sleep(6000);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		Log.e(TAG, "is_run: "+(is_run ? "T":"F")+" : "+(controlPoint == null ? "null":"OK"));
		// If end() is called from another thread during the wait, is_run is cleared and no result
		// is delivered.
		if(is_run && controlPoint != null) {
			try {
				DeviceList devices = controlPoint.getDeviceList();
				
				if(devices != null) {
					Log.e(TAG, "size: "+devices.size());
					
					for(int i = 0; i < devices.size(); i++) {
						Log.e(TAG, "device: "+devices.getDevice(i).getFriendlyName()+" : "+devices.getDevice(i).getUDN());
						JSONObject deviceObj = new JSONObject();
						deviceObj.put("name", devices.getDevice(i).getFriendlyName());
						// The "ip" field holds the device's UDN, not a network address.
						deviceObj.put("ip", devices.getDevice(i).getUDN());
						arr.put(deviceObj);
					}
				}
				
				if(listener != null) listener.onComplete(arr);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onFail(ERROR);
			}
		}
		
		// Stops the control point once results are delivered or a failure is reported.
		this.end();
	}
	
	public void end() {
		is_run = false;
		if(controlPoint != null) {
			controlPoint.stop();
		}
	}
}
