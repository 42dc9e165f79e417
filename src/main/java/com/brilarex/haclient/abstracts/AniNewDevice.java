/*
 * Plays a two-phase circle animation and reports each phase to its listener. The constructor
 * starts a loop that moves `step` every 20 ms and redraws: in state 0 a ring closes from radius R
 * to the center over a brightening disc, and in state 1 `step` eases back to zero so disc and ring
 * spread out toward R and fade. onMiddle fires on the switch to state 1 and onComplete on reaching
 * state 2, after which nothing more is posted.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import org.json.JSONObject;

public class AniNewDevice extends View {	
	public static interface Listener{
		public void onMiddle(AniNewDevice a);
		public void onComplete(AniNewDevice a);
	}
	
	private Context c;
	private Paint p, p_arc;
	private float R, initRadius; 
	private float step = 0;
	private int state = 0;
	
	private JSONObject dataObj;
	
	private Listener listener;
	
	public AniNewDevice(Context context, float r, float ir, Listener l) {
		super(context);
		this.c = context;
		this.R = r;
		this.initRadius = ir;
		this.listener = l;
		
		p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xFFdddddd);
		p.setAlpha(0);
		
		p_arc = new Paint();
		p_arc.setAntiAlias(true);
		p_arc.setColor(0xFFFFFFF6);
		p_arc.setStrokeWidth(r*0.12f);
		p_arc.setAlpha(200);
		p_arc.setStyle(Paint.Style.STROKE);
		
		loop();
	}
	
	public void setData(JSONObject obj) {
		this.dataObj = obj;
	}	
	public JSONObject getData() {
		return dataObj;
	}
	
	@Override
	  protected void onDraw(Canvas canvas) {
		if (state == 0) {
			canvas.drawCircle(R, R, initRadius, p);
			canvas.drawCircle(R, R, (1f - step)*R, p_arc);
			p.setAlpha((int)(128 + step*128));
		}
		else {
			canvas.drawCircle(R, R, initRadius + (1f - (step*0.8f))*(R - initRadius), p);
			canvas.drawCircle(R, R, initRadius + (1f - (step))*(R - initRadius), p_arc);
			p.setAlpha((int)(220*step));
			p_arc.setAlpha((int)(240*step));
		}
	    super.onDraw(canvas);
	  }
	
	private void loop() {
		if (state == 0) {
			// At 0.08 per tick, step first passes 0.99 on the 13th tick, at 1.04, about 260 ms in.
			step += 0.08f;
			if (step > 0.99f) {
				state ++;
				listener.onMiddle(this);
			}
		}
		else if (state == 1) {
			// Removes a twelfth of step each tick, so from 1.04 it drops under 0.001 after about
			// 80 ticks.
			step += (0f - step)/12f;
			if (step < 0.001f) {
				state ++;
			}
		}
		if (state == 2) {			
			listener.onComplete(this);
		}
		else {
			invalidate();
			postDelayed(new Runnable() {				
				@Override
				public void run() {
					loop();
				}
			}, 20);
		}
	}
	
	public void setLocation(PointF pt) {
		this.setX(pt.x - R);
		this.setY(pt.y - R);
	}
}
