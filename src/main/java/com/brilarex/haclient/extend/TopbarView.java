/*
 * Builds a top bar whose height, topH, is measured from the title text, then stacks a shadow
 * drawable, a grey background that starts fully transparent, the centred title and a table row on
 * top of each other. The row holds a left arrow area that forwards taps to the Listener, a
 * stretching spacer, a ClockView, and a weather icon and text that stay hidden until updateWeather
 * fills them in. setBgAlpha and setArrowAlpha let the caller fade the background and the arrow,
 * and endStopWatch calls end on the clock.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brilarex.haclient.R;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;

public class TopbarView extends FrameLayout{
	private Context c;
	private View top_shadow, top_bg;
	private FrameLayout f_arrow;
	private ClockView clockView;
	private ImageView v_weather;
	private TextView tv_weather;
	private Listener listener;
	private int topH = 0;
	
	public TopbarView(Context context, String title, Listener l) {
		super(context);
		c = context;
		listener = l;

		try{
			FrameLayout.LayoutParams p_top_shadow = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			top_shadow = new View(c);
			top_shadow.setBackgroundResource(R.drawable.top_shadow);

			FrameLayout.LayoutParams p_bg = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			top_bg = new View(c);
			top_bg.setBackgroundColor(0xFF666666);
			// The background starts invisible; setBgAlpha is the only way shown to make it appear.
			top_bg.setAlpha(0);
			
			FrameLayout.LayoutParams p_tv = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView tv = new TextView(c);
			tv.setText(title);
			tv.setTypeface(ScreenHome.defaultFont);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xFFFFFFFF);
			tv.setTextSize(ResolutionHandler.fontsize_mid);
			tv.setPadding(ResolutionHandler.getPaddingW() / 2, 0, ResolutionHandler.getPaddingW() / 2, 0);
			// topH is measured from the title using its font size and padding, and the shadow,
			// background, title and table row are all sized to it.
			topH = Fun.getTextViewHeight(tv);
			p_top_shadow.height = topH;
		    p_tv.height = topH;
		    p_bg.height = topH;
			
			// The order of addView sets the drawing order: shadow, then background, then title,
			// then the table row added last, which sits above them all.
			addView(top_shadow, p_top_shadow);
			addView(top_bg, p_bg);
			addView(tv, p_tv);

			FrameLayout.LayoutParams p_ll_top = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, topH);
	        TableLayout ll_top = new TableLayout(c);
	        // Column 1 is the empty spacer view added below; stretching it pushes the clock and
	        // weather items to the right edge.
	        ll_top.setColumnStretchable(1, true);
	        ll_top.setBaselineAligned(false);
	        TableRow tr = new TableRow(c);
		        // The arrow area is 30% of the screen width in landscape and 40% in portrait, so a
		        // width of 1280 in landscape gives 384.
		        int arrowW = (ResolutionHandler.islandscape()) ?ResolutionHandler.getWByPercentage(0.30f) :ResolutionHandler.getWByPercentage(0.40f);
		        TableRow.LayoutParams p_f_arrow = new TableRow.LayoutParams(arrowW, topH);
		        p_f_arrow.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				f_arrow = new FrameLayout(c);
				// The arrow icon is 80% of the bar height, so topH 100 gives an 80 by 80 icon.
				FrameLayout.LayoutParams p_iv_arrow = new FrameLayout.LayoutParams((int)(topH * 0.80), (int)(topH * 0.80));
				p_iv_arrow.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				p_iv_arrow.leftMargin = ResolutionHandler.getPaddingW() / 2;
				ImageView iv_arrow = new ImageView(c);
				iv_arrow.setAdjustViewBounds(true);
				iv_arrow.setScaleType(ScaleType.CENTER_INSIDE);
				iv_arrow.setImageResource(R.drawable.floorplan_arrow);
				iv_arrow.setPadding(0, 0, 0, 0);
				f_arrow.addView(iv_arrow, p_iv_arrow);
				// The click listener is on the whole frame, so the tap target is arrowW wide
				// rather than only the size of the icon.
				f_arrow.setOnClickListener(onClick_topArrow);
				tr.addView(f_arrow, p_f_arrow);
				
				View v = new View(c);
				tr.addView(v);
		        TableRow.LayoutParams p_tv3 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, topH);
		        p_tv3.gravity = Gravity.RIGHT;
		        clockView = new ClockView(c);
			    clockView.setPadding(0, 0, ResolutionHandler.getPaddingW(), 0);
				tr.addView(clockView, p_tv3);
				
		        TableRow.LayoutParams p_tv4 = new TableRow.LayoutParams(topH, topH);
		        p_tv4.gravity = Gravity.CENTER;
				v_weather = new ImageView(c);
				v_weather.setScaleType(ScaleType.FIT_XY);
				v_weather.setImageResource(R.drawable.weather_sun);
				v_weather.setAdjustViewBounds(true);
				v_weather.setPadding(0, 0, 0, 0);
				// GONE, not INVISIBLE, so the weather icon takes no space in the row until
				// updateWeather shows it.
				v_weather.setVisibility(View.GONE);
				tr.addView(v_weather, p_tv4);
				
		        TableRow.LayoutParams p_tv2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, topH);
		        p_tv2.gravity = Gravity.CENTER;
		        tv_weather = new TextView(c);
		        tv_weather.setTypeface(ScreenHome.defaultFont);
		        tv_weather.setGravity(Gravity.CENTER);
		        tv_weather.setTextColor(0xFFFFFFFF);
		        tv_weather.setTextSize(ResolutionHandler.fontsize_mid);
		        tv_weather.setPadding(0, 0, ResolutionHandler.getPaddingW(), 0);
		        tv_weather.setVisibility(View.GONE);
				tr.addView(tv_weather, p_tv2);
	        ll_top.addView(tr);
	        addView(ll_top, p_ll_top);	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private OnClickListener onClick_topArrow = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Forwards the tap to the listener given to the constructor.
			listener.onClick_arrow();
		}
	};
	
	//0-1
	public void setBgAlpha(float alpha){
		// Expects a value from 0 (transparent) to 1 (opaque), as passed to View.setAlpha.
		top_bg.setAlpha(alpha);
	}

	//0-1
	public void setArrowAlpha(float alpha){
		f_arrow.setAlpha(alpha);
	}
	
    public int getTopbarHeight(){
		return topH;
	}
    
	public void updateWeather(String temp, int weatherIcon){
		try{
			// weatherIcon is a drawable resource id; both weather views become visible only after
			// the icon and text are set.
			v_weather.setImageResource(weatherIcon);
			tv_weather.setText(temp);
			v_weather.setVisibility(View.VISIBLE);
			tv_weather.setVisibility(View.VISIBLE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void endStopWatch(){
		clockView.end();
	}
	
	public static interface Listener{
		public void onClick_arrow();
	}
	
}
