/*
 * Wraps a SeekBar, 0 to 1000 by default, and a value label in one table row, and keeps a committed
 * value, `progress`, apart from the bar's own position. A 50 ms loop, started by the constructor
 * and ended only by stop(), reports the bar's value while dragged at most every 500 ms, and
 * onStopTrackingTouch reports the final value. After 40 ticks, about 2 s, without a drag, the loop
 * pulls the bar toward `progress`, so setProgress animates the bar.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.utils.ResolutionHandler;

public class ExIntSeekBar extends FrameLayout {
	private String unit = "";
	
	public static interface Listener{
		public void onChange(int value);
	}
	
	private SeekBar sb;
	private ExLabel lb;
	
	private Context c;
	private boolean is_run;
	 
	private int maxProgress = 1000;
	private long time = 0;
	
	private int progress = 0;
	
	private Listener listener;
	
	private boolean isPressed = false;
	/**
	 * Starts at the limit so the constructor's setProgress(0) is shown at once; a touch resets it
	 * to 0.
	 */
	private int afterPressDelay = 40;
	
	private SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			isPressed = false;
			progress = sb.getProgress();
			listener.onChange(progress);
		}		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			time = System.currentTimeMillis();
			isPressed = true;
			afterPressDelay = 0;
		}		
		@Override
		public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
		}
	};
		
	public ExIntSeekBar(Context context, Listener l) {
		super(context);
		this.c = context;
		this.listener = l;
		this.setPadding(0, ResolutionHandler.getPaddingH()/2, 0, ResolutionHandler.getPaddingH()/2);	
		
		TableLayout tbl = new TableLayout(c);
		tbl.setColumnStretchable(0, true);
		TableRow tr = new TableRow(c);
		
		sb = new SeekBar(c);
		sb.setMax(maxProgress);
		sb.setOnSeekBarChangeListener(onChange);
		tr.addView(sb);
		
		TableRow.LayoutParams p_lb = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		p_lb.gravity = Gravity.CENTER;
		lb = new ExLabel(context, "");		
		lb.setGravity(Gravity.CENTER);
		lb.setPadding(ResolutionHandler.getPaddingW()/2, 0, ResolutionHandler.getPaddingW()/2, 0);
		Rect bounds = new Rect();
		// The label width is sized once for the widest text, maxProgress plus unit, so later
		// setMax or setParameter calls do not resize it.
		lb.getPaint().getTextBounds(maxProgress + unit + " ", 0, (maxProgress + unit + " ").length(), bounds);
		int width = bounds.width();	
		p_lb.width = ResolutionHandler.getPaddingW() + width;
		
		tr.addView(lb, p_lb);
		
		
		tbl.addView(tr);
		this.addView(tbl);
		
		setProgress(0);
		is_run = true;
		
		loop();
	}
	
	private void loop() {
		if (is_run) {
			int sbProgress = sb.getProgress();
			
			if (isPressed) {
				if (System.currentTimeMillis() - time > 500) {
					if (progress != sbProgress) {
						time = System.currentTimeMillis();
						progress = sbProgress;
						listener.onChange(progress);
					}			
				}
			}
			else {
				if (afterPressDelay < 40) {
					afterPressDelay ++;
				}
				else {
					// Halves the gap each tick until it is within 0.5% of the max, then snaps;
					// e.g. max 1000, progress 300, bar 100 gives 200, 250, 275 and so on, snapping
					// once the gap is 5 or less.
					if (Math.abs(progress - sbProgress) > 0.005 * maxProgress) {
						int p = (int) ( sbProgress + (progress - sbProgress*1f)*0.5);
						
						sb.setProgress(p);
					}
					else {
						sb.setProgress(progress);
					}
				}
			}
			
			updateInfo();
			
			
			postDelayed(new Runnable() {				
				@Override
				public void run() {
					loop();
				}
			}, 50);
		}
	}
	
	
	
	private void updateInfo() {
		// Shows the bar's position, not `progress`, so the label follows both the drag and the
		// easing.
		String ve = "" + sb.getProgress();
		
		int index = ve.lastIndexOf(".");
		if (index >= 0) {
			if (index < ve.length() - 2) {
				ve = ve.substring(0, index + 2);
			}
		}
		if (ve.endsWith(".0")) {
			ve = ve.substring(0, ve.length()-2);
		}
		lb.setText(ve + " " + unit);
	}
	
	public void stop() {
		is_run = false;
	}
	
	public void setParameter(String unit) {	
		this.unit = unit;
	}
	
	/**
	 * Clamps into 0 to maxProgress, e.g. 1200 becomes 1000 and -5 becomes 0; nothing is reported
	 * to the listener.
	 */
	public void setProgress(int p) {
		if (p > maxProgress) p = maxProgress;
		progress = p < 0 ? 0 : p;			
	}
	
	public int getProgress() {
		return progress;
	}
	
	public void setMax(int max) {
		sb.setMax(max);
		this.maxProgress = max;
	}
}
