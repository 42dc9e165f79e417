package com.brilarex.haclient.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * With a url: downloads it as the area's floorplan and rebuilds its thumbnail and blurred copy. With
 * "": only the blurred copy is rebuilt. onComplete comes from onPostExecute.
 */
public class BackgroundProcessor extends AsyncTask<Void, Void, Void> {
	private Context context;
	private String url;
	private int area_id;
	private float blurFactor;
	private Listener listener;

	public interface Listener {
		void onComplete();
	}

	public BackgroundProcessor(Context context, String url, int area_id, float blurFactor, Listener listener) {
		this.context = context;
		this.url = url;
		this.area_id = area_id;
		this.blurFactor = blurFactor;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (url != null && !url.contentEquals("")) {
				String dir = FileHandler.prepareFloorplanDirectory(context);
				if (FileHandler.downloadFileFromUrl(context, url, dir + "/" + area_id)) {
					FileHandler.genFloorplanThumbnail(context, area_id);
				}
			}
			FileHandler.genFloorplanBlur(context, area_id, blurFactor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		if (listener != null) listener.onComplete();
	}
}
