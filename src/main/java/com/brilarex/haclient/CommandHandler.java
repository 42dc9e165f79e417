/*
 * Builds and owns one CommandSender connection and keeps the latest device status table it
 * reports. initCommandSender drops any old sender and runs CommandSenderLoader, which constructs
 * the sender off the main thread and then starts its thread from onPostExecute. Outgoing commands
 * go through sendCommand, scene and sendControl. Incoming events reach the CommandListener given
 * to the constructor, which is handed on to the sender. setNetworkDeviceList parses pipe-separated
 * status text into networkDeviceList, which getNetworkDeviceStatus returns as the live object.
 */
package com.brilarex.haclient;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;

import org.json.JSONObject;

public class CommandHandler {
	public static int SERVERERROR = -1;
	public static int ERROR = -2;

	public static int INFO_NETWORK_DEVICE_LIST = 1;
	public static int INFO_NETWORK_DEVICE_STATUS = 2;
	public static int SENDER_READY = 5;
	public static int UPDATE_DEVICE_LOCATION = 6;
	public static int UPDATE_LABEL_LOCATION = 7;
	public static int SCENE = 8;
	public static int CONTROL_INTERFACE = 9;
	

	public CommandSender commandSender;

	JSONObject networkDeviceList = new JSONObject();
	CommandListener commandListener;
	public CommandHandler(CommandListener commandListener){
		this.commandListener = commandListener;
	}
	public void initCommandSender(Context c) {
		
		networkDeviceList = new JSONObject(); 
		try {
			if (commandSender != null) {
				commandSender.exit();
				commandSender = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			commandSender = null;
		}
		// Start
		CommandSenderLoader commandSenderLoader = new CommandSenderLoader(c);
		// Returns at once, and commandSender stays null until the background step assigns it, so a
		// sendCommand right after this call returns false.
		commandSenderLoader.execute();

	}

	public boolean sendCommand(final Context c, String code, String[] strArr) {
		boolean is = false;
		try {
			if (isCommandSenderRunning() == 1) {
				if (commandSender.sendCommand(code, strArr)) {
					is = true; 
				}  	
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return is;
	}

	public void destroyCommandSender() {
		if (commandSender != null) {
			commandSender.exit();
			commandSender = null;
		}
	}

	/**
	 * 0 means no sender, 1 means running, and 2 means the sender was built but has stopped after
	 * exit or a failed connect.
	 */
	public int isCommandSenderRunning() {
		return commandSender == null ? 0
				: (commandSender.isRunning() ? 1 : 2);
	}

	public boolean scene(final Context c, int scene_id) {
		
		String strArr[] = {""+scene_id}; 
		return sendCommand(c, "SC", strArr);
	}
	

	public void sendControl(final Context c, JSONObject control_info) {
		DatabaseManager dMgr = new DatabaseManager(c);

		try {
			// A missing value is sent as "-1". Decimals past eight digits are cut: "21.1234567890"
			// has its dot at 2 and length 13 > 11, so it becomes "21.12345678". A leading dot (pos
			// 0) is never cut.
			String value = control_info.has("value") ? "" + control_info.getString("value") : "-1";
	 
			int pos = value.lastIndexOf(".");
			if (pos > 0 && value.length() > pos + 9) {
				value = value.substring(0, pos + 9);
			} 
			// gp and delay come from the stored row for this device and control pair, and after
			// joining the line reads CTdevice|id|gp|control_id|value|delay.
			JSONObject control_row = dMgr.getDeviceControlInfo(control_info
					.getInt("device_id"), control_info.getInt("control_id"));
			String strArr[] = { "device", control_info.getInt("device_id")+"", control_row.getString("gp"),
			control_info.getInt("control_id")+"", 
						value,
						control_row.getString("delay") }; 
			
			commandSender.sendCommand("CT", strArr); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
	}

	/**
	 * Reads groups of four fields, device|key|control_id|value. With is_new the table is rebuilt
	 * and the live table is returned; otherwise entries are merged and only the touched devices
	 * come back. For example, "3|1|7|on|3|2|8|50" yields {"3":{"1":{control_id 7, value
	 * on},"2":{control_id 8, value 50}}}. Text without "|" returns an empty object, after the
	 * table has been cleared if is_new is set.
	 */
	public JSONObject setNetworkDeviceList(String result, boolean is_new) {
		JSONObject updated_region = new JSONObject();
		if(is_new){
			networkDeviceList = new JSONObject();
		}
		if (result.indexOf("|") != -1) {

			String field[] = result.split("\\|");
			try {
				// Trailing fields short of a full group are skipped: with six fields only c=0
				// runs, because 7 < 6 fails.
				for (int c = 0; (c + 3) < field.length; c = c + 4) {
					if (!networkDeviceList.has(field[c])) {
						networkDeviceList.put(field[c], new JSONObject());
					}

					if (!networkDeviceList.getJSONObject(field[c]).has(field[c + 1])) {
						networkDeviceList.getJSONObject(field[c]).put(
								field[c + 1], new JSONObject());
					}

					networkDeviceList.getJSONObject(field[c]).getJSONObject(
							field[c + 1]).put("control_id", field[c + 2]);
					networkDeviceList.getJSONObject(field[c]).getJSONObject(
							field[c + 1]).put("value", field[c + 3]);

					if(!is_new){
						// a copy: the UI thread reads it after later lines have changed the list
						updated_region.put(field[c], new JSONObject(networkDeviceList.getJSONObject(field[c]).toString()));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if(is_new){
				updated_region = networkDeviceList;
			}
		}
		
		return updated_region;
	}

	public JSONObject getNetworkDeviceStatus() {
		return networkDeviceList;
	}
	
	/**
	 * Callbacks raised by CommandSender; most come from its background read task, so a receiver
	 * can be called off the main thread. onUpdateBeforeSend gets the joined parameters, without
	 * the command prefix, before each write.
	 */
	public interface CommandListener {

		public void onConnected();
		public void onExit(); 
		public void onStateChanged(CommandSender.State state); 
		public void onUpdate(int info_type, String data);
		public void onUpdateBeforeSend(String result);
	}

	class CommandSenderLoader extends AsyncTask<Void, Void, Void> {

		Context c;

		public CommandSenderLoader(Context c) {
			this.c = c;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Runs on the main thread after doInBackground. The sender is null only if its
			// construction threw, and it is started only once. If the connect failed inside the
			// sender, it exists with its run flag off, so its loop ends at once.
			if (commandSender != null && !commandSender.isThreadStarted()) {
				commandSender.start();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("initCommandSender", Fun.server_address + " : "
					+ Fun.server_port);
			try {
				CommandSender commandSender = new CommandSender(c,
						Fun.server_address, Fun.server_port, commandListener, "CommandSender");
				CommandHandler.this.commandSender = commandSender;
			} catch (Exception e1) { 
				CommandHandler.this.commandSender = null;
				Log.e("initCommandSender", "fail"); 
				// Only construction errors land here, such as a host name that cannot be resolved;
				// a failed connect is reported by the sender itself as "connection_fail".
				commandListener.onExit();
			}
			
			return null;
		}

	};
}
