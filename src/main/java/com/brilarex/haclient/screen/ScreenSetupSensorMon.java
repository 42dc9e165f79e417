package com.brilarex.haclient.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.brilarex.haclient.R;
import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ScreenSetupSensorMon extends Activity {
	// instance variables 
	private String deviceName = "Sensor Mon";
	private String deviceIp = "192.168.30.103";
	private int devicePort = 988;
	private int wifiId = -1;
	// UI components 
	private RelativeLayout main_layout;
	private LinearLayout ll;
	private ExTitle titleView;
	// Module 
	private WifiManager wifi;
	private WifiModulePingManager pingHandler;
	private String pageId = "";
	private String search_txt = "Searching...";
	
	// wifi scan result broadcast receiver
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			showWifiScanResult();
		}
	};
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_layout);
        // The module's address is a setting; its default is the module's own access-point address.
        deviceIp = getSharedPreferences("settings", MODE_PRIVATE).getString("sensormon_address", getString(R.string.sensormon_address));
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
    	main_layout.setBackgroundColor(0xFF666666);
    	// wifi handler
        wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        
        // build the scrollable content container
    	RelativeLayout.LayoutParams p_sv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	ScrollView sv = new ScrollView(this);
    	FrameLayout.LayoutParams p_ll = new FrameLayout.LayoutParams(ResolutionHandler.contentW, ViewGroup.LayoutParams.WRAP_CONTENT);
    	p_ll.gravity = Gravity.CENTER_HORIZONTAL;
    	ll = new LinearLayout(this);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setPadding(0, ResolutionHandler.getHByPercentage(0.3f), 0, ResolutionHandler.getHByPercentage(0.3f));
    	sv.addView(ll, p_ll);
    	main_layout.addView(sv, p_sv);
    	// start 
    	genLayout("find_new");
    }
    
    // generate the layout by id
    private void genLayout(String id) {
    	ll.removeAllViews();
    	wifiId = -1;
    	// confirm adding new Sensor Mon, if YES start searching
    	if (id.contentEquals("find_new")) {        	
	    	ExTitle t = new ExTitle(this, "New " + deviceName, ExIconButton.BTN_SEARCH, new View.OnClickListener() {
				@Override public void onClick(View view) {
					genLayout("find_new");
				}
			}, ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override public void onClick(View view) {
					setResult(RESULT_CANCELED, null);
			    	finish();
				}
			});
	    	ll.addView(t);
	    	// show the searching handler here
	    	LinearLayout.LayoutParams p_ll_ssid = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	LinearLayout ll_ssid = new LinearLayout(this);
	    	ll_ssid.setOrientation(LinearLayout.VERTICAL);
	    	ll.addView(ll_ssid, p_ll_ssid);	   
	    	// searching page here, waiting for scan result
	    	ExLabel el = new ExLabel(this, search_txt);
	    	el.setColor(0xFF333333, Theme.listItemBgColor);
	    	ll_ssid.addView(el);
	    	// make sure wifi available
			if (!wifi.isWifiEnabled()) {
				Toast.makeText(ScreenSetupSensorMon.this, "Wifi not available", Toast.LENGTH_LONG).show();
				// exit the setup
				setResult(RESULT_CANCELED, null);
				finish();
				return;
			}
			// start scanning, and result will handle by broadcast receiver
	        wifi.startScan();       
        }
    	// encountered the Sensor Mon, start connecting
    	else if (id.contentEquals("connect")) {
	    	ExTitle t = new ExTitle(this, "Connect " + deviceName, ExIconButton.BTN_SEARCH, new View.OnClickListener() {
				@Override public void onClick(View view) {
			    	stopPing();
			    	startPing();
				}
			}, ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override public void onClick(View view) {
					genLayout("find_new");
				}
			});
	    	ll.addView(t);
	    	ExLabel el = new ExLabel(this, "Connecting...");
	    	el.setColor(0xFF333333, Theme.listItemBgColor);
	    	ll.addView(el);
	    	startPing();
    	}
    	// show the list of available wifi to join
    	else if (id.contentEquals("join_wifi")) {
	    	ExTitle t = new ExTitle(this, "Wifi for " + deviceName + "?", ExIconButton.BTN_SEARCH, new View.OnClickListener() {
				@Override public void onClick(View view) {
					genLayout("join_wifi");
				}
			}, ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override public void onClick(View view) {
					genLayout("find_new");
				}
			});
	    	ll.addView(t);
	    	// show the searching handler here
	    	LinearLayout.LayoutParams p_ll_ssid = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	LinearLayout ll_ssid = new LinearLayout(this);
	    	ll_ssid.setOrientation(LinearLayout.VERTICAL);
	    	ll.addView(ll_ssid, p_ll_ssid);	   
	    	// searching page here
	    	ExLabel el = new ExLabel(this, search_txt);
	    	el.setColor(0xFF333333, Theme.listItemBgColor);
	    	ll_ssid.addView(el);
	    	// get the wifi scan result and show in broadcast receiver
	        wifi.startScan();    
    	}
    	// show the password form once user selected the ssid
    	else if (id.contentEquals("password")) {
    		ExTitle t = new ExTitle(this, "Password?", ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override public void onClick(View view) {
					genLayout("join_wifi");
				}
			}, 0, null);
	    	ll.addView(t);    	
	    	// get last SSID from DB
	    	DatabaseManager dMgr = new DatabaseManager(this);
	    	String ssid = "";
	    	try {
		    	ssid = dMgr.getLastJoinWifi();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
	    	LinearLayout.LayoutParams p_ll_form = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	LinearLayout ll_form = new LinearLayout(this);
	    	ll_form.setOrientation(LinearLayout.VERTICAL);
	    	ll_form.setBackgroundColor(Theme.listItemBgColor);
	    	// ssid label 
	    	ExLabel el = new ExLabel(this, ssid);
	    	el.setColor(0xFF333333, Color.TRANSPARENT);
	    	ll_form.addView(el);
	    	// password editbox 
	    	ExEditText et_password = new ExEditText(this,"");
	    	et_password.setHint("Password");
	    	ll_form.addView(et_password);
	    	((LinearLayout.LayoutParams)et_password.getLayoutParams()).bottomMargin = ResolutionHandler.getPaddingH();
	    	ll.addView(ll_form, p_ll_form);
	    	// password form ok button
	    	ExLabel btn = new ExLabel(this, "OK");
			btn.setColor(Color.WHITE, Theme.btnBlueColor);
			btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			btn.setGravity(Gravity.CENTER);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					if (pageId.contentEquals("password") && ll.getChildCount() > 1 && ll.getChildAt(1) instanceof LinearLayout) {
						String password = "";
						// validate the password
						try    {
							ExEditText et = (ExEditText)((LinearLayout)ll.getChildAt(1)).getChildAt(1);
							password = et.getText().toString();
							if (password.contentEquals("")) {
								Toast.makeText(ScreenSetupSensorMon.this, "Please enter paswword", Toast.LENGTH_LONG).show();
								return;
							}
							// minimum password length
							if (password.length() < 8) {
								Toast.makeText(ScreenSetupSensorMon.this, "Password must be at least 8-digits", Toast.LENGTH_LONG).show();
								return;
							}
						}
						catch (Exception e) 
						{
							e.printStackTrace();
							return;
						}
						// save the password to DB
						DatabaseManager dMgr = new DatabaseManager(ScreenSetupSensorMon.this);
						try {
							dMgr.updateLastJoinWifiPassword(password);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						dMgr.close();
						// start configuring the module
						genLayout("config");
					}
				}
			});
			ll.addView(btn);
    	}
    	// start configuring wifi to the Sensor Mon
    	else if (id.contentEquals("config")) {
	    	ExTitle t = new ExTitle(this, "Config " + deviceName, ExIconButton.BTN_CROSS, new View.OnClickListener() {
				@Override public void onClick(View view) {
					genLayout("join_wifi");
				}
			}, 0, null);
	    	ll.addView(t);
	    	ExLabel el = new ExLabel(this, "Processing...");
	    	el.setColor(0xFF333333, Theme.listItemBgColor);
	    	ll.addView(el);
	    	// start configuring, get the ssid message from db
	    	DatabaseManager dMgr = new DatabaseManager(this);
	    	String ssid = "";
	    	String pwd = "";
	    	try {
		    	ssid = dMgr.getLastJoinWifi();
		    	pwd = dMgr.getLastJoinWifiPassword();
			}
			catch (Exception e) {
				e.printStackTrace();
			}	    
			dMgr.close();
			// start configuring the module 
			WifiModuleConfigManager mgr = new WifiModuleConfigManager(ssid, pwd);
			mgr.execute();
    	}
    	// store current layout id
    	pageId = id;
	}
    
    // handle show wifi scan result
    private void showWifiScanResult() {
    	if ((pageId.contentEquals("find_new") || pageId.contentEquals("join_wifi") ) && ll.getChildCount() > 1 && ll.getChildAt(1) instanceof LinearLayout) {
    		try {
    			LinearLayout ll_ssid = (LinearLayout)ll.getChildAt(1);
    			ll_ssid.removeAllViews();
    			List<ScanResult> results = wifi.getScanResults();
    			int count = 0;
    			String name = deviceName.toLowerCase(Locale.ENGLISH).replace(" ", "");
    			for (int i=0; i < results.size(); i++) {
    				// find a new module
    				boolean isValid = false;
    				// hidden device 
    				if (results.get(i).SSID.contentEquals("")) {
    					isValid = true;
    				}
    				// check the module
    				else if (pageId.contentEquals("find_new")) {
    					if (results.get(i).SSID.toLowerCase(Locale.ENGLISH).replace(" ", "").startsWith(name))
    						isValid = true;
    				}
    				// select the SSID from ones got
    				else if (pageId.contentEquals("join_wifi")) {
    					if (!results.get(i).SSID.toLowerCase(Locale.ENGLISH).replace(" ", "").startsWith(name))
    						isValid = true;
    				}     				
    				// show in the list 
    				if (isValid) {
	    				ExLabel el = new ExLabel(this, results.get(i).SSID);
	    				el.setColor(0xFF333333, Theme.listItemBgColor);	    				
	   					if (pageId.contentEquals("find_new")) {
			    			el.setOnClickListener(onClick_item);
	   					}
	   					else if (pageId.contentEquals("join_wifi")) {
			    			el.setOnClickListener(onClick_item_joinWifi);
	   					}
	   					ll_ssid.addView(el);
	    				if (i < results.size()-1) {
		    				ExLine l = new ExLine(this);
		    				ll_ssid.addView(l);
	    				}
	    				count++;
    				}
    			}
    			if (count == 0) {
    				ExLabel el = new ExLabel(this, "Not found...");
    				el.setColor(0xFF333333, Theme.listItemBgColor);
    				ll_ssid.addView(el);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    // once new one get, start to join wifi of the module
    private OnClickListener onClick_item = new OnClickListener() {
    	@Override public void onClick(View v) {
	       	try {		
	       		ExLabel el = (ExLabel)v;
	    		WifiConfiguration wificonfiguration = new WifiConfiguration();
	    		wificonfiguration.SSID = "\"" + el.getText().toString() + "\"";
	    		wificonfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    		wificonfiguration.status = WifiConfiguration.Status.ENABLED;
	    		wifiId = wifi.addNetwork(wificonfiguration);
	    		if (wifiId > -1) {
	    			// start connecting
	    			if (wifi.enableNetwork(wifiId, true)) {
	    				Log.e("enableNetwork", "Success");
	    				genLayout("connect");
	    			}
	    			else {
	    				Log.e("enableNetwork", "Fail");
	    				Toast.makeText(ScreenSetupSensorMon.this, "The " + deviceName + " is not ready", Toast.LENGTH_LONG).show();
	    			}
	    		}
			} 
	       	catch (Exception e) {
	       		e.printStackTrace();
			}
    	}
    };
    
    // once the SSID selected by user, stored the info to database first 
    private OnClickListener onClick_item_joinWifi = new OnClickListener() {
    	@Override public void onClick(View v) {
    		boolean hasPassword = false;
	    	// get SSID from DataBase
	    	DatabaseManager dMgr = new DatabaseManager(ScreenSetupSensorMon.this);
	       	try {		
	       		ExLabel el = (ExLabel)v;
	       		String newSsid = el.getText().toString();
	       		String lastWifiSsid = dMgr.getLastJoinWifi();
	       		Log.e("select Wifi", (hasPassword?"T":"F") + " , " + lastWifiSsid + " , " + newSsid);
	       		// reset password if we change the SSID
	       		if (lastWifiSsid.contentEquals("") || !lastWifiSsid.contentEquals(newSsid)) {
	       			Log.e("select Wifi", "new ssid");
	       			dMgr.updateLastJoinWifi(newSsid);
	       			dMgr.updateLastJoinWifiPassword("");
	       		}
	       		// check if password stored in database
	       		if (!dMgr.getLastJoinWifiPassword().contentEquals("")) {
	       			hasPassword = true; 
	       		}
			} 
	       	catch (Exception e) {
	       		e.printStackTrace();
			}
	       	dMgr.close();
	       	// transit to password page
	       	if (!hasPassword) {
	       	   	genLayout("password");
	       	}
	       	else {   
	       		// SSID w/ password 
	       		Log.e("select Wifi", "Has password");
	    		genLayout("config");
	       	}
	       	
    	}
    };
    
   // okay to start pinging the sensor mon
    private void startPing() {
    	JSONObject obj = new JSONObject();
    	try {
			obj.put("ip", deviceIp);
			obj.put("port", devicePort);
	    	pingHandler = new WifiModulePingManager();
	    	pingHandler.execute();
		} 
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    // stop ping sensor mon
    private void stopPing() {
    	try {
    		if (pingHandler != null) {
    			pingHandler.end();
    			pingHandler = null;
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	// called at the time the view is removed    
    @Override public void onDestroy() { 
    	// stop ping
    	stopPing();
		// remove wifi scan receiver
    	try {
    		unregisterReceiver(wifiReceiver);
    	}
    	catch (Exception e) {
    		 e.printStackTrace();
    	 }
    	 super.onDestroy(); 
    } 
    // Configure the Sensor Mon - AsyncTask handles UI loading while processing the messages
    class WifiModuleConfigManager extends AsyncTask<Void,Void,Boolean> 
    {   
    	// local variables 
    	private String ssid = "";
    	private String password = "";
    	//---------------------> Constructor   
    	public WifiModuleConfigManager(String sid, String pwd) 
    	{
    		ssid = sid; password = pwd;
    		Log.e("WifiModuleConfigManager", sid);
    	}  
    	//---------------------> executed on background thread   
    	@Override protected Boolean doInBackground(Void... params)
    	{
    		boolean is = false;
    		// set work mode and address mode
			if (send("hlkATat+WM=2\r")
				&& send("hlkATat+WA=0\r")
				// set ssid & its length
				&& send("hlkATat+Sssid=" + ssid + "\r")
				&& send("hlkATat+Sssidl=" + ssid.length() + "\r")
				// set authorization mode
				&& send("hlkATat+Sam=9\r")
				// set password & its length
				&& send("hlkATat+Spw=" + password + "\r")
				&& send("hlkATat+Spwl=" + password.length() + "\r")
				// set socket type and local port 8080
				&& send("hlkATat+UType=1\r")
				&& send("hlkATat+ULPort=8080\r")) {
				// reboot the module so the settings take effect
				send("hlkATat+Rb=1\r");	
				is = true;
			}
    		return is; 
    	} 
    	// write to the Sensor Mon 
    	private boolean send(String s) {
    		boolean is = false;
    		// keep the password out of the log
    		Log.e("WifiModuleConfigManager", "write -> " + (s.startsWith("hlkATat+Spw=") ? "hlkATat+Spw=***" : s));
    		try {
	    		byte[] wBuffer= s.getBytes();
	    		byte[] rBuffer = new byte[256];
	    		DatagramPacket rPacket = new DatagramPacket(rBuffer, rBuffer.length);
	    		DatagramSocket ds = new DatagramSocket();
	    		// a module that does not answer ends the wait instead of blocking the task
	    		ds.setSoTimeout(1000);
	    		DatagramPacket dp = new DatagramPacket(wBuffer, wBuffer.length, InetAddress.getByName(deviceIp), devicePort);
	    		ds.send(dp);
	    		int count = 0;
	    		// wait for module response 
	    		String msg = "";
	    		while (msg.length() == 0 && count < 3) {
					Thread.sleep(100);
					// read the message from module
					ds.receive(rPacket);
					msg = new String(rBuffer).trim();
					count++;
					Log.e("WifiModuleConfigManager", "read -> " + msg);
	    		}
	    		if (msg.length() > 0) 
	    			is = true;
	    		ds.close(); 
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return is;
    	}
    	//---------------------> executed on UI thread  
    	@Override public void onPostExecute(Boolean is)
    	{
    		try 
    		{    			
    			if (is) {
    				Log.e("WifiModuleConfigManager", "success");
    				Toast.makeText(ScreenSetupSensorMon.this, "Success", Toast.LENGTH_LONG).show();
    				// exit setup page
    	    		setResult(RESULT_OK, null);
    	    		finish();
    			}
    			else {
    				Log.e("WifiModuleConfigManager", "fail");
    				if (pageId.contentEquals("config") && ll.getChildCount() > 1 && ll.getChildAt(1) instanceof ExLabel) {
    					((ExLabel)ll.getChildAt(1)).setText("Fail to config");
    				}
    			}
    			// disable wifi network temporarily 
    			wifi.disableNetwork(wifiId);
    			wifiId = -1;
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    	} 
    } 
    
    // Ping the Sensor Mon - AsyncTask handles UI loading while waiting for the response
    class WifiModulePingManager extends AsyncTask<Void,Void,Boolean> 
    {   
    	// local variables 
    	private boolean is_run = true;
    	//---------------------> Constructor   
    	public WifiModulePingManager() 
    	{
    	}  
    	//---------------------> executed on background thread   
    	@Override protected Boolean doInBackground(Void... params)
    	{
    		boolean is = false;
    		try
    		{   
	    		byte[] wBuffer= "hlkATat+mac=?\r".getBytes();
	    		byte[] rBuffer = new byte[256];
	    		DatagramPacket rPacket = new DatagramPacket(rBuffer, rBuffer.length);
	    		DatagramSocket ds = new DatagramSocket();
	    		// a module that does not answer ends the wait instead of blocking the task
	    		ds.setSoTimeout(1000);
	    		DatagramPacket dp = new DatagramPacket(wBuffer, wBuffer.length, InetAddress.getByName(deviceIp), devicePort);
	    		// sending this command to the module
	    		ds.send(dp);
				Thread.sleep(100);
	    		// wait for module response 
	    		String msg = "";
	    		int count = 0;
	    		while (msg.length() == 0 && count < 3) {
	    			// read the message from module
	    			ds.receive(rPacket);
					msg = new String(rBuffer).trim();
					Log.e("WifiModulePingManager", "read -> " + msg);
					Thread.sleep(100);
					count++;
	    		}
	    		msg = new String(rBuffer).trim();
	    		if (msg.length() > 0 && msg.indexOf(",") >= 0) 
	    			is = true;
	    		ds.close(); 
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	
    		return is; 
    	} 

    	//---------------------> executed on UI thread  
    	@Override public void onPostExecute(Boolean is)
    	{
    		if (is_run) {
	    		try 
	    		{
	    			if (is) {
		    			if (pageId.contentEquals("connect")) {
		    				genLayout("join_wifi");
		    			}
	    			}
	    			else {
	    				if (pageId.contentEquals("connect") && ll.getChildCount() > 1 && ll.getChildAt(1) instanceof ExLabel) {
	    					((ExLabel)ll.getChildAt(1)).setText("Fail to connect");
	    				}
	    			}
	    		} 
	    		catch (Exception e) 
	    		{
	    			e.printStackTrace();
	    		}
    		}
    	} 
    	
    	// disable the handler
    	public void end() {
    		is_run = false;
    	}
    } 
}
