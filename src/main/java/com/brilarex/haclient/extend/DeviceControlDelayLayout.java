/*
 * Panel for editing the delay, in seconds, of one control entry. A close cross in the title calls
 * onClose, and every edit of the text field is parsed, raised to minTime if lower, truncated to
 * one decimal and reported through onUpdate with the entry's "index". A red label under the field
 * explains any value it had to change or could not parse, and each size change calls
 * onLayoutLoaded.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class DeviceControlDelayLayout extends LinearLayout {
	private Context c;
	private JSONObject dataObj;
	/**
	 * Holds the text field under "time" so the watcher can read it back.
	 */
	private JSONObject inputObj;
	private Listener listener;
	private ExLabel el_delay_warning;
	/**
	 * Lowest delay allowed, set through setMinTime; it stays 0 until then.
	 */
	private double minTime=0;
	public DeviceControlDelayLayout(Context context, final JSONObject dObj, final Listener l) {
		super(context);
		c = context;
		dataObj = dObj;
		listener = l;
		this.setOrientation(LinearLayout.VERTICAL);
		inputObj = new JSONObject();
		try {
			ExTitle el = new ExTitle(c, "Set Delay", ExTitle.BTN_CROSS, new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClose();
				}
			}, 0, null);
			this.addView(el);

			LinearLayout ll = new LinearLayout(c);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(Theme.contentBgColor);
			ll.setPadding(0, 0, 0, ResolutionHandler.getPaddingH() / 2);

			ExLabel el2 = new ExLabel(c, "Time in Second");
			el2.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH() / 2);
			ll.addView(el2);

			// The preset text is placed before the watcher is attached, so building the panel
			// reports no update.
			ExEditText et = new ExEditText(c, dataObj.has("time") ? dataObj.getString("time") : "");
			et.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					try {
						ExEditText et = (ExEditText) inputObj.get("time");
						String delayStr = et.getText().toString();
						// An empty field counts as 0, so clearing it reports 0, or minTime if that
						// is higher.
						if (delayStr.contentEquals("")) {
							delayStr = "0";
						}
						double delay = Double.parseDouble(delayStr);
						el_delay_warning.setVisibility(View.INVISIBLE);
						// With minTime 2 and an input of 0.5, the panel reports 2.0 and shows
						// "Min. 2.0s for this Action".
						if(delay<minTime){
							delay = minTime;
							el_delay_warning.setVisibility(View.VISIBLE);
							el_delay_warning.setText("Min. "+minTime+"s for this Action");
						}else{
							el_delay_warning.setVisibility(View.INVISIBLE);
						}
						// Truncation, not rounding: 2.57 gives floor(25.7) / 10 = 2.5.
						if (delay >= 0 && listener != null) {
							// keep one decimal place
							delay = Math.floor(delay * 10) / 10;
							listener.onUpdate(dataObj.getInt("index"), delay);
						}
					} catch (NumberFormatException e) {
						el_delay_warning.setVisibility(View.VISIBLE);
						el_delay_warning.setText("Not a Number");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			ll.addView(et);
			inputObj.put("time", et);
			
			// INVISIBLE keeps the warning's space in the layout, so showing it doesn't shift the
			// panel.
			el_delay_warning=new ExLabel(c, "Not a Number");
			el_delay_warning.setTextColor(Color.RED);
			el_delay_warning.setVisibility(View.INVISIBLE);
			ll.addView(el_delay_warning);
			this.addView(ll);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs on every size change, not only the first layout.
		listener.onLayoutLoaded();
	}
	public void setMinTime(double t){
		// A negative minimum is stored as 0.
		minTime = t<0?0:t;
	}

	public interface Listener {
		public void onLayoutLoaded();

		public void onUpdate(int index, double delay);

		public void onClose();
	}
}
