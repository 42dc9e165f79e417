/*
 * Runs a line-based socket client for the server at ip:port. The constructor connects, then run()
 * starts a new DataLoader task every 100 ms, and each task polls the reader once without blocking.
 * Complete lines are decrypted once a key is set and passed to proccessData, which drives the key
 * and login exchange and turns the other messages into CommandListener.onUpdate calls. Outgoing
 * commands are joined with "|", encrypted with the same key and written with a "\n" ending. exit()
 * closes the socket and ends the loop.
 */
package com.brilarex.haclient;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brilarex.haclient.utils.AES;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Random;
import java.util.regex.Pattern;

public class CommandSender extends Thread {

	public final static String CRLF = "\n";
	public final static String SP = "|";
	/**
	 * Static, so every CommandSender writes the same value and the last change wins.
	 */
	public static State state = State.DISCONNECTED;

	private DataLoader dataLoader;
	private BufferedReader br;
	private BufferedWriter w;
	private CommandHandler.CommandListener commandListener;
	

	 
	public String ip = "";
	private String out; 
	public int port = 0; 
	public enum State {
		CONNECTED, CONNECTING, DISCONNECTED
	};

	/**
	 * isReady turns true on "NLOK" or on a first "ERNOGW"; exit clears both it and is_run.
	 */
	protected boolean is_run = false,
			threadStarted = false, 
			isReady = false;
	
	/**
	 * While key is empty, lines are read and written as plain text; it is filled from the "KE"
	 * message.
	 */
	private String  deviceID ="",
			key = "";

	String prevMsg = ""; 


	private Socket socket = null;
	private SocketAddress sAddr;
	private String logTag = "";
	private Context c;

	public CommandSender(Context c, String ip, int port, CommandHandler.CommandListener commandListener,
			String logTag) throws Exception { 
		this.c = c;
		this.ip = ip;
		this.port = port;
		this.commandListener = commandListener; 
		this.logTag = logTag; 
		random = new Random();
		sAddr = new InetSocketAddress(InetAddress.getByName(ip), port);
		createSocket();
	}

	
	private void createSocket() {
		try {
			state = State.CONNECTING;
			commandListener.onStateChanged(state);
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSoTimeout(0);
			socket.setReuseAddress(true);

			// Waits up to 10 000 ms; on failure the catch calls exit and reports
			// "connection_fail", leaving is_run false.
			socket.connect(sAddr, 10000);

			br = new BufferedReader(new InputStreamReader(
					socket.getInputStream())); // Input data stream
			w = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream())); // Out to socket data stream

			is_run = true; 
		} catch (Exception e) {
			exit(); 
			commandListener.onUpdate(CommandHandler.ERROR, "connection_fail"); 
		}
	}

	public boolean isThreadStarted() {
		return threadStarted;
	}
 
	
	public void run() {
		threadStarted = true;
		while (is_run) { 
			dataLoader = new DataLoader(br);
			dataLoader.execute();

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	

	/**
	 * A "KE" line other than "KEOK" or "KEER" carries the key. After it, "CR" is sent with the hex
	 * of the stored SSID and gateway g_id plus Fun.version. A "CR" reply raises onConnected and
	 * sends "NL", and "NLOK" marks the sender ready and CONNECTED.
	 */
	protected void proccessData(String msg) {
		// Key messages carry the session key, so only their prefix is logged
		Log.e("proccessData", msg.startsWith("KE") ? "KE" : msg);
		 
		if(msg.startsWith("KE")){
			if(msg.contentEquals("KEOK")){
				
			}
			else if(msg.contentEquals("KEER")){
				exit();
				commandListener.onUpdate(CommandHandler.ERROR, "invalid_gw"); 
			}
			else{
				// Set before the CR reply is built, so that reply and every later line are
				// encrypted.
				setKey(msg.substring(2));
				

				DatabaseManager dMgr = new DatabaseManager(c);
				String gid = "", ssid = "";
				try {  
					gid = dMgr.getGatewayById(DatabaseManager.gateway_id).getString("g_id"); 
					ssid =  dMgr.getSsid();
				} catch (Exception e1) {
					e1.printStackTrace();
				}  
				dMgr.close();
				
				try {
					// With no stored SSID nothing is sent, and the exchange goes no further from
					// this side.
					if(!ssid.contentEquals("")){ 
						String strArr[] = { Fun.bytesToHex(ssid.getBytes()), Fun.bytesToHex(gid.getBytes()), Fun.version };
						sendCommand("CR", strArr);		
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				 
			}
		}
		else{
			try {
				if (msg.startsWith("CR")) {
					commandListener.onConnected();
					sendCommand("NL"); 		
				}
				else if (msg.startsWith("NL")) {
					if(msg.contentEquals("NLOK")){
						isReady = true;
						state = State.CONNECTED; 
						commandListener.onStateChanged(state);
						commandListener.onUpdate(CommandHandler.SENDER_READY, "");
				 
					} 
					else{ 
						commandListener.onUpdate(CommandHandler.INFO_NETWORK_DEVICE_LIST, msg.substring(2)); 
					} 
				}
				else if (msg.startsWith("SC")) { 
					commandListener.onUpdate(CommandHandler.SCENE, msg.substring(2)); 
					
					sendCommand("SCOK");
				} 
				else if (msg.startsWith("UD")) {  
					if (msg.startsWith("UDd_location")) {   
						commandListener.onUpdate(CommandHandler.UPDATE_DEVICE_LOCATION, msg.substring(("UDd_location"+SP).length())); 
					}
					else if (msg.startsWith("UDl_location")) { 
						commandListener.onUpdate(CommandHandler.UPDATE_LABEL_LOCATION, msg.substring(("UDl_location"+SP).length())); 
					}
				}  
				else if (msg.startsWith("CT")) { // Result of the device control command
					// Every "device|" in the payload is removed, so "CTdevice|3|1|7|on" passes
					// "3|1|7|on", the four-field shape that setNetworkDeviceList parses.
					commandListener.onUpdate(CommandHandler.INFO_NETWORK_DEVICE_STATUS, msg.substring(2).replace("device"+SP, ""));
				} 
				else if (msg.startsWith("FB")) {
					commandListener.onUpdate(CommandHandler.INFO_NETWORK_DEVICE_STATUS, msg.substring(2).replace("device"+SP, "")); 
				}
				else if(msg.startsWith("ER")){  
					// The full line, prefix included, is passed on. An "ERNOGW" that arrives
					// before readiness still makes the sender connected and ready.
					commandListener.onUpdate(CommandHandler.SERVERERROR, msg);
					if(msg.contentEquals("ERNOGW")){
						if(!isReady){
							commandListener.onConnected();
							isReady = true;
							commandListener.onUpdate(CommandHandler.SENDER_READY, "");
						}  
					}
				}
				else if (msg.startsWith("HB")) {
					
				} 
				else if (msg.startsWith("IF")) {
					
					commandListener.onUpdate(CommandHandler.CONTROL_INTERFACE, msg);
				}

			} catch (Exception e) {
					e.printStackTrace();
			}

		}
		
		prevMsg = msg;

	}
	
	public boolean sendCommand(String code_prefix){ 
		return sendCommand(code_prefix, new String[]{});
	}
	/**
	 * Joins params with "|" after the prefix, so ("CT", {"device","3"}) becomes "CTdevice|3". A
	 * failed write closes the connection, reports "connection_broken" and returns false.
	 */
	public boolean sendCommand(String code_prefix, String[] params){
		boolean is = false;
		try { 
				String comm = "";
				for (int i = 0; i < params.length; i++) {
					if (i > 0) {
						comm += SP;
					}
					comm += params[i];  
				}
				
				commandListener.onUpdateBeforeSend(comm);
				writeLine(code_prefix + comm);
				 
				is = true;

		} catch (Exception e) {
			e.printStackTrace();
			exit(); 
			commandListener.onUpdate(CommandHandler.ERROR, "connection_broken"); 
		}
		return is;
	}
 
	private void writeLine(String ori_out) throws Exception {
		
		out = ori_out;
		// Empty lines, and lines written before a key is set, go out as plain text.
		if ( !ori_out.contentEquals("") && !key.contentEquals("")) {
			 
			out = AES.encrypt(ori_out, key);
		}  
    	w.write(out+CRLF, 0, (out+CRLF).length());
    	Log.i(logTag, "Write encrypt -> "+out);
    	if(!out.contentEquals("")){
    		Log.i(logTag, "Write -> "+ori_out);
    	} 
    	w.flush(); 
	}
	
	/**
	 * Each task is one non-blocking poll. It reads only when ready() says data is waiting, splits
	 * off complete lines and keeps a trailing partial line in pending. It also counts polls, both
	 * to detect silence and to send periodic "HB" lines.
	 */
	class DataLoader extends AsyncTask<Void, Void, Void> {

		BufferedReader bufferR = null;
		public DataLoader(BufferedReader bufferR) {
			this.bufferR = bufferR;
		}

		@Override
		protected void onPostExecute(Void param) {

		}

		@Override
		protected Void doInBackground(Void... params) {

			if (socket != null) {
				try {

					if (bufferR.ready()) {
						int l = bufferR.read(buffer);
						if (l != -1) {
							// For example, pending "" and a read of "CTa\nNLb" give feedback
							// "CTa\n" and pending "NLb". A read with no "\n" goes wholly into
							// pending, since lastIndexOf gives -1.
							feedback = pending + new String(buffer).substring(
									0, l);
							// a line not ended yet waits for the rest of it in the next read
							pending = feedback.substring(feedback.lastIndexOf(CRLF) + 1);
							feedback = feedback.substring(0, feedback.lastIndexOf(CRLF) + 1);

							// Consecutive newlines count as one separator; a leading newline still
							// yields an empty first entry, which the check below skips.
							String[] pool = Pattern.compile("[" + CRLF + "]+")
									.split(feedback, 0);
							for (int c = 0; c < pool.length; c++) {
								if (!pool[c].contentEquals("")) {
									try {
										pool[c] = pool[c].trim();
										if (key.contentEquals("")) {
											plainResult = pool[c];
										}
										else { 
											plainResult = AES.decrypt(pool[c], key);
										} 
										
										int pos = plainResult.indexOf(0);
										if(pos != -1){
											plainResult = plainResult.substring(0, pos);
										}
										
										if (!plainResult.endsWith("OK")) {
											Log.i(logTag, "read -> " + (plainResult.startsWith("KE") ? "KE" : plainResult));
										} 
										// Lines under two characters have no full prefix and are
										// ignored.
										if(plainResult.length() >= 2){
											proccessData(plainResult);
										} 
									} catch (Exception e) {
										// one failed line leaves the other lines of the read
										e.printStackTrace();
									}
								}

							}
						}

						ckConnCount = 0;
						state = State.CONNECTED;
						commandListener.onStateChanged(state);
					}
				} catch (Exception e1) {
				 
					e1.printStackTrace();
				}
			
				// Counts polls since the last data. Above 300 the state shows CONNECTING, and
				// above 700 the connection is closed as broken; at the run loop's 100 ms spacing
				// that is roughly 30 s and 70 s.
				ckConnCount++;
				if (ckConnCount > 700) {
					exit(); 
					commandListener.onUpdate(CommandHandler.ERROR, "connection_broken"); 
				} else if (ckConnCount > 300) { 
					state = State.CONNECTING;
					commandListener.onStateChanged(state);
				} 

				ckCount++;
				// Every 300 polls an "HB" line with a random number from 0 to 999998 is sent,
				// whether or not data arrived.
				if (ckCount >= 300) {
					sendCommand("HB"+random.nextInt(999999)); 
					ckCount = 0;
				}
			} 
			
			return null;
		}

	};

	
	/**
	 * Reports DISCONNECTED even when there is no socket, and ignores close errors. Clearing is_run
	 * ends run() after its current sleep.
	 */
	public void exit() { 
		state = State.DISCONNECTED;  
		commandListener.onStateChanged(state);
		try {
			if(socket != null){
				socket.setKeepAlive(false);
				socket.getInputStream().close();
				br.close();
				socket.close();
				
			}
		} catch (Exception e1) {
		 
		}
		is_run = false;
		isReady = false;
		socket = null;
	}

	public boolean isRunning() {
		return is_run;
	}

	public String getDeviceId() {
		return deviceID;
	}

	public void setDeviceId(String id) {
		deviceID = id;
	}

	

	public boolean isSocketValid() {
		return socket != null && isRunning();
	}
 
	

	private int ckCount = 0, ckConnCount = 0;
	private Random random;
	
	private String plainResult = "", feedback = "", pending = "";
	private char[] buffer = new char[4096];


	protected void setKey(String k){
		key = k;
	}
	 
}
