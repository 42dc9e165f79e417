/*
 * Shows the current time as "hh:mm a" in English. It refreshes the label once a second by posting
 * itself back onto the view until end() is called.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.ResolutionHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClockView extends ExLabel {
	Context c;
	private boolean is_run = true;

	public ClockView(Context context) {
		super(context, "00:00 AM");
		this.setGravity(Gravity.CENTER);
		this.setTextSize(ResolutionHandler.fontsize_mid);
		this.setTextColor(Color.WHITE);
		onStopWatch();
	}

	/**
	 * Each call sets the text and schedules the next call 1000 ms later; after end() sets is_run
	 * to false, the pending call runs once more without rescheduling, and the loop stops.
	 */
	private void onStopWatch() {
		if (is_run) {
			try {
				DateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
				this.setText(sdf.format(new Date(System.currentTimeMillis())));
				this.postDelayed(new Runnable() {
					@Override
					public void run() {
						onStopWatch();
					}
				}, 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void end() {
		is_run = false;
	}
}
