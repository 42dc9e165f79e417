package com.brilarex.haclient.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Probes local_ip, then ext_ip (skipped when ""), on one port: writes write_data ("%ip" replaced by
 * the address) and expects read_data in the reply. Runs on its own thread, started by the
 * constructor; the Listener is called from that thread with the answering address as given.
 */
public class DynamicIpPingHandler extends Thread {
	private static final int TIMEOUT = 3000;
	private JSONObject dataObj;
	private Listener listener;

	public interface Listener {
		void onError();
		void onComplete(String ip);
	}

	public DynamicIpPingHandler(Context context, JSONObject dataObj, Listener listener) {
		this.dataObj = dataObj;
		this.listener = listener;
		start();
	}

	/**
	 * The port of the first "scheme://host[:port]" in the text (which may be page markup), else 554
	 * for rtsp and 80 otherwise.
	 */
	public static int getPortFromUrl(String url) {
		Matcher m = Pattern.compile("([a-zA-Z]+)://[^/:\\s\"'<>?#]+(?::(\\d+))?").matcher(url);
		if (m.find()) {
			if (m.group(2) != null) return Integer.parseInt(m.group(2));
			if (m.group(1).equalsIgnoreCase("rtsp")) return 554;
		}
		return 80;
	}

	@Override
	public void run() {
		try {
			String[] ips = {dataObj.getString("local_ip"), dataObj.optString("ext_ip", "")};
			for (String ip : ips) {
				if (!ip.contentEquals("") && probe(ip, dataObj.getInt("port"))) {
					listener.onComplete(ip);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.onError();
	}

	private boolean probe(String ip, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(dataObj.getString("write_data").replace("%ip", ip).getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			String reply = "";
			int l;
			while (reply.length() < 4096 && (l = in.read(buffer)) > 0) {
				reply += new String(buffer, 0, l, "UTF-8");
				if (reply.contains(dataObj.getString("read_data"))) return true;
			}
		} catch (Exception e) {
			Log.e("DynamicIpPingHandler", ip + ":" + port + " " + e);
		} finally {
			try { socket.close(); } catch (Exception e) { e.printStackTrace(); }
		}
		return false;
	}
}
