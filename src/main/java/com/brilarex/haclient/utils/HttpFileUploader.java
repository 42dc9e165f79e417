/*
 * Uploads one image file as a multipart POST on a background thread and passes the server's
 * response text to a Listener on the UI thread. doInBackground turns the JSON fields into a URL
 * query string. It then downsizes the image to at most 3840 pixels wide, with a height cap derived
 * from the viewport ratio, re-encodes it by file extension and writes it as the only form part.
 * Any failure yields an empty string, which onPostExecute still delivers to the listener.
 */
package com.brilarex.haclient.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpFileUploader extends AsyncTask<Void, Void, String> {
    private String url = "";
    private JSONObject json;
    private String fileField;
    private String filePath;
    
    private Listener listener;
    
    /**
     * Receives the response body, or "" when the upload failed.
     */
    public interface Listener {
    	public void onComplete(String result);
    }
    
    public HttpFileUploader(String url, JSONObject json, String fileField, String filePath, Listener listener) {
    	this.url = url;
    	this.json = json;
    	this.fileField = fileField;
    	this.filePath = filePath;
    	
    	this.listener = listener;
    }
    
    @Override
    protected void onPostExecute(String result) 
    {
        Log.e("HttpFileUploader", "result: " + result);
        this.listener.onComplete(result);
    }

	@Override
	protected String doInBackground(Void... params) {
		String lineEnd = "\r\n";
	    String twoHyphens = "--";
	    String boundary =  "*****";
	    
	    try {
	    	String urlParameters = "";
	    	// names() gives null for an empty object, leaving no parameters, and the URL then ends
	    	// with a bare "?". Values are URL-encoded but names are not: {"a":"x y"} becomes
	    	// "a=x+y".
	    	JSONArray jsonArr = this.json.names();
	    	if (jsonArr != null) {
	    		for (int i = 0; i < jsonArr.length(); i++) {
	    			if (!urlParameters.contentEquals("")) {
	    				urlParameters += "&";
	    			}
	    			urlParameters += (jsonArr.getString(i) + "=" + URLEncoder.encode(this.json.getString(jsonArr.getString(i)), "utf-8"));
	    		}
	    	}
	    	this.url += ("?" + urlParameters);
	    	
	    	URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename sent in the part header is the whole local path.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + this.fileField + "\";filename=\"" + this.filePath + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.filePath, options);

            // With a 1920×1080 viewport, resizeH is 2160. A 6000×4000 photo first goes to
            // 3840×2560; being wider than tall and over 2160 high, it then becomes 3240×2160.
            // Results that are portrait or square keep only the width cap.
            float screenRatio = (float) ResolutionHandler.getViewPortH() / (float) ResolutionHandler.getViewPortW();
            int resizeW = 3840;
            int resizeH = (int) ((float) resizeW * screenRatio);
            Log.e("resize1", options.outWidth + ":" + options.outHeight + " / " + resizeW + ":" + resizeH);
            int scaleW = Math.min(resizeW, options.outWidth);
            int scaleH = scaleW * options.outHeight / options.outWidth;
            if (scaleW > scaleH) {
            	if (scaleH > resizeH) {
            		scaleH = resizeH;
            		scaleW = scaleH * options.outWidth / options.outHeight;
            	}
            }
            
            options.inPreferQualityOverSpeed = false;
            options.inDither = false;
            options.inSampleSize = FileHandler.calculateInSampleSize(options, scaleW);
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(this.filePath, options);
            // Resizes exactly only when shrinking; otherwise the subsampled decode is sent as is.
            if (scaleW < options.outWidth) {
            	bmp = Bitmap.createScaledBitmap(bmp, scaleW, scaleH, true);
            }
            
            Log.e("resize2", options.outWidth + ":" + options.outHeight + " / " + scaleW + ":" + scaleH);
            
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Only .jpg and .jpeg (JPEG quality 80) and .png (lossless) are encoded; any other
            // extension leaves bytes empty, so the part carries no image data.
            if (this.filePath.toLowerCase(Locale.ENGLISH).endsWith(".jpg") || this.filePath.toLowerCase(Locale.ENGLISH).endsWith(".jpeg")) {
            	bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
			} else if (this.filePath.toLowerCase(Locale.ENGLISH).endsWith(".png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			}
            outputStream.write(bytes.toByteArray());
            
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Reading the response completes the request, so the whole multipart body, including
            // the closing boundary, has to be written before this line.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            
            outputStream.flush();
            outputStream.close();
		    
		    return response.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return "";
	}
}
