package com.brilarex.haclient.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

public class CompressHandler {

	/**
	 * Base64 text of GZIP bytes back to the UTF-8 text; "" when it cannot be read.
	 */
	public static String decompress(String str) {
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int l;
			while ((l = in.read(buffer)) > 0) {
				out.write(buffer, 0, l);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
