package com.brilarex.haclient.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brilarex.haclient.R;

/**
 * Shared values and helpers: the app version, the service addresses (from the settings in
 * res/values), the licence caps, and the HTTP calls of the app.
 */
public class Fun {

	public static String version = "";

	public static String server_url = "", server_api = "", server_address = "";
	public static int server_port = 0;

	// Caps given by the login reply.
	public static int site_num_licensed = 1, device_num_licensed = 20, gateway_num_licensed = 1, area_num_licensed = 3, scene_num_licensed = 5, trigger_num_licensed = 5;

	// Fixed caps while the app is not licensed.
	public static int device_num_limited = 20, gateway_num_limited = 1, area_num_limited = 3, scene_num_limited = 5, trigger_num_limited = 5;

	public static void init(Context c, int w, int h, float density) {
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		server_url = c.getString(R.string.server_url);
		server_api = server_url + c.getString(R.string.server_api_path);
		server_address = c.getString(R.string.relay_address);
		server_port = Integer.parseInt(c.getString(R.string.relay_port));
	}

	public static String post(String url, JSONObject obj) {
		try {
			StringBuilder sb = new StringBuilder();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (sb.length() > 0)
					sb.append("&");
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(obj.get(key).toString(), "UTF-8"));
			}
			return request("POST", url, "application/x-www-form-urlencoded", sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String get(String url) {
		return request("GET", url, null, null);
	}

	public static String postJson(String url, JSONObject obj) {
		return request("POST", url, "application/json", obj.toString());
	}

	public static String putJson(String url, JSONObject obj) {
		return request("PUT", url, "application/json", obj.toString());
	}

	// Body of the reply, or "" on any failure.
	private static String request(String method, String url, String type, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type + "; charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return "";
	}

	// "h=7,m=0" gives {"h":"7","m":"0"}.
	public static JSONObject parseParameter(String param) {
		JSONObject obj = new JSONObject();
		try {
			for (String pair : param.split(",")) {
				String[] kv = pair.split("=");
				if (kv.length == 2)
					obj.put(kv[0], kv[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static int getTextViewWidth(TextView tv) {
		tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return tv.getMeasuredWidth();
	}

	public static int getTextViewHeight(TextView tv) {
		tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return tv.getMeasuredHeight();
	}
}
