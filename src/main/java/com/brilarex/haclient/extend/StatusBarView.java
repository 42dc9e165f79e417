/*
 * Shows one progress row: the entry's name at the left, a value label at the right and a thin bar
 * along the bottom whose filled width follows a value from 0 to 1. setStatus reads "value" as that
 * fraction, scales it to the param_pairs range for the text and sets targetW. loop is started by
 * the constructor and reposts itself every 50 ms until end is called, moving the blue bar's width
 * halfway toward targetW on each tick.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class StatusBarView extends FrameLayout{
	private Context c;
	private String gp;
	private JSONObject dataObj;
	private ExLabel label;
	private View bar;
	private int barW = 0, targetW = 0;
	/**
	 * Cleared by end; the next loop tick then returns without reposting, which stops the
	 * animation.
	 */
	private boolean is_run = true;
	
	public StatusBarView(Context context,int w,JSONObject dObj, String gpName) {
		super(context);
		c = context;
		gp = gpName;
		setBackgroundColor(Theme.listItemBgColor);
		dataObj = dObj;
		
		try{
			FrameLayout.LayoutParams p_title = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
			ExLabel title = new ExLabel(c, "");
			// &quot; is turned into a literal quote before the name is parsed as HTML.
			title.setText(Html.fromHtml(dataObj.getString("name").replace("&quot;", "\"")));
			title.setTextColor(0xFF666666);
			title.setTextSize(ResolutionHandler.fontsize_small);
			int paddingW = (int) (ResolutionHandler.getPaddingW() * 0.5);
			int paddingH = (int) (ResolutionHandler.getPaddingH() * 0.5);
			title.setPadding(paddingW, paddingH, paddingW, paddingH);
			addView(title, p_title);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		FrameLayout.LayoutParams p_label = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
		p_label.gravity = Gravity.RIGHT;
		label = new ExLabel(c, " ");
		label.setGravity(Gravity.CENTER);
		addView(label, p_label);
		
		// The grey track and the blue bar share this width, which is the given width minus one
		// padding on each side.
		barW = w - ResolutionHandler.getPaddingW() * 2;
		FrameLayout.LayoutParams p_barbg = new FrameLayout.LayoutParams(barW, 5);
		p_barbg.leftMargin = ResolutionHandler.getPaddingW();
		p_barbg.rightMargin = ResolutionHandler.getPaddingW();
		p_barbg.bottomMargin = (int) (ResolutionHandler.getPaddingH() * 0.5);
		p_barbg.gravity = Gravity.BOTTOM;
		View barbg = new View(c);
		barbg.setBackgroundColor(0xFFCCCCCC);
		addView(barbg, p_barbg);
		
		// The bar starts at width 0, so the first setStatus animates it up from empty.
		FrameLayout.LayoutParams p_bar = new FrameLayout.LayoutParams(0, 5);
		p_bar.leftMargin = ResolutionHandler.getPaddingW();
		p_bar.rightMargin = ResolutionHandler.getPaddingW();
		p_bar.bottomMargin = (int) (ResolutionHandler.getPaddingH() * 0.5);
		p_bar.gravity = Gravity.BOTTOM;
		bar = new View(c);
		bar.setBackgroundColor(0xFF0091FF);
		addView(bar, p_bar);
		
		loop();
	}
	
	@Override
	public boolean performClick() {
		super.performClick();
		return false;
	}

	public void setStatus(JSONObject obj){
		try{
			// "value" is read as a fraction from 0 to 1; a non-numeric string throws, and the
			// catch leaves the label and bar unchanged.
			float value_normalized = Float.parseFloat(obj.getString("value"));
			
			double max = 100;
			double min = 0;
			
			if(dataObj.getJSONObject("param_pairs").has("max")){
				max = dataObj.getJSONObject("param_pairs").getDouble("max");
			}
			if(dataObj.getJSONObject("param_pairs").has("min")){
				min = dataObj.getJSONObject("param_pairs").getDouble("min");
			}
			
			//"to_max" / "to_min" override "max" / "min" when set
			if(dataObj.getJSONObject("param_pairs").has("to_max")){
				max = dataObj.getJSONObject("param_pairs").getDouble("to_max");
			}
			if(dataObj.getJSONObject("param_pairs").has("to_min")){
				min = dataObj.getJSONObject("param_pairs").getDouble("to_min");
			}
			
			// Maps the fraction onto the min to max range and floors it to two decimals: 0.4567
			// with min 0 and max 50 gives 22.835, which floors to 22.83.
			float value = (float) (Math.floor((value_normalized * (max - min) + min) * 100) / 100);
			
			String unit = "%";
			if(dataObj.getJSONObject("param_pairs").has("unit")){
				unit = dataObj.getJSONObject("param_pairs").getString("unit");
			}

			label.setText(Html.fromHtml(value + " " + unit));
			// The bar width uses the raw fraction, not the scaled value: barW 400 at 0.25 gives
			// 100, and anything over 1 is capped at barW.
			targetW = (int) (barW * value_normalized);
			if(targetW > barW){
				targetW = barW;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public JSONObject getData() {
		return dataObj;
	}
	
	public String getGp() {
		return gp;
	}

	private void loop(){
		if(is_run){
			try{
				LayoutParams p_bar = (LayoutParams) bar.getLayoutParams();
				// Each tick halves the gap with integer division, so going from 0 toward 100 gives
				// 50, 75, 87, 93 and so on.
				int newW = p_bar.width + (targetW - p_bar.width) / 2;
				p_bar.width = newW;
				bar.setLayoutParams(p_bar);
				
				// Reposts only while is_run is set, so calling end stops the loop after at most
				// one more tick.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loop();
					}
				}, 50);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void end(){
		is_run = false;
	}
}
