/*
 * Keeps an area's background image in step with the server and reports progress to a Listener.
 * doInBackground loads the stored image record, the gateway and the blur factor, asks the server
 * for the area image, and compares its file date with the stored one. A newer image, or a missing
 * local floorplan, starts a BackgroundProcessor on the UI thread that saves the new date when
 * done. Otherwise it either requests a blur or reports the existing image as loaded.
 */
package com.brilarex.haclient.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

public class ImageDownloader extends AsyncTask<Void, Void, Boolean>{
	private Context context;
	private Listener listener;
	private int area_id = 0;
	/**
	 * The server base URL; the image path from the reply is appended once, so each instance serves
	 * one execution.
	 */
	private String url = Fun.server_url;
	private float blurFactor = 1.0f;
	
	public interface Listener {
	    public void onLoading(String message);
	    public void onLoaded();
	    public void onEnd(boolean backgroundLoaded);
	    public void setBackgroundBlur(float blurFactor);
	}
	
	public ImageDownloader(Context context, int area_id, Listener listener){
		
		Log.e("ImageDownloader", "init");
		
		this.context = context;
		this.area_id = area_id;
		this.listener = listener;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		// When a new image is being processed, success is false here, so onEnd(false) arrives
		// first and onEnd(true) follows from the processor's callback.
		listener.onEnd(success);
	}
	
	@Override
	protected Boolean doInBackground(Void... arg0) {
		boolean success = false;
		JSONObject imgObj = null, gObj = null;
		
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			imgObj = dMgr.getAreaImg(area_id);
			gObj = dMgr.getGatewayById(DatabaseManager.gateway_id);
			blurFactor = dMgr.getBlurFactor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
		
		if(imgObj!=null){
			// Called from the background thread, like the other listener calls in doInBackground.
			listener.onLoading("Downloading image...");
			
			try {
				JSONObject postObj = new JSONObject();
				postObj.put("action", "ck_area_img");
				postObj.put("gateway_id", gObj.getString("g_id"));
				postObj.put("area_id", area_id);
								
				String result = Fun.post(Fun.server_api, postObj);
				JSONObject resultObj = new JSONObject(result);
				
				if(resultObj.getString("result").contentEquals("1")){
					
					long old_date = 0;
					// An empty stored date counts as 0, so any server date above 0, e.g. 1700,
					// triggers a fresh download.
					if(!imgObj.getString("file_last_update_date").contentEquals("")){
						old_date = Long.parseLong(imgObj.getString("file_last_update_date"));
					}
					
					url += resultObj.getString("img"); 
					
					if(resultObj.getLong("file_last_update_date") > old_date || (resultObj.has("img") && !FileHandler.isFloorplanExists(context, area_id))){
						listener.onLoading("Processing image...");
						
						final String img = resultObj.getString("img");
						final long date = resultObj.getLong("file_last_update_date");
						
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new BackgroundProcessor(context, url, area_id, blurFactor, new BackgroundProcessor.Listener(){

									@Override
									public void onComplete() {
										listener.onLoaded();
										
										DatabaseManager dMgr = new DatabaseManager(context);
										try {
											dMgr.updateAreaImg(area_id, img, date);
										} catch (Exception e) {
											e.printStackTrace();
										}
										dMgr.close();
										
										((Activity) context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												listener.onEnd(true);
											}
										});
									}
									
								}).execute();
							}
						});
					}else{
						
						// A factor above 1.0 needs a blurred copy; if it is missing,
						// setBackgroundBlur is requested and success stays false.
						if(blurFactor>1.0f){
							if(!FileHandler.isBlurredFloorplanExists(context, area_id)){
								listener.setBackgroundBlur(blurFactor);
							}else{
								listener.onLoaded();
								success = true;
							}
						}else{
							listener.onLoaded();
							success = true;
						}
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// On any failure, including a non-JSON reply, the listener still gets onLoaded,
				// but onEnd receives false.
				listener.onLoaded();
			}			
		}
		
		return success;
	}
}
