/*
 * Shows a dimmed full-screen overlay holding a panel half the screen wide: a title bar with a
 * close button, a fixed number of label and spinner pairs, and an OK button. The constructor
 * creates all n pairs hidden, and update(index, ...) fills and shows one pair. A selection change
 * goes to listener.onSelect with the pair's index taken from the spinner's tag. OK sends every
 * spinner's position to onOK, and both the cross and a tap on the shadow call onClose. setData and
 * getData only hold a JSONArray for the caller.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.util.ArrayList;

import org.json.JSONArray;

public class OptionSelectView extends ScrollView {
	private Context c;
	private OptionSelectView.Listener listener;
	private LinearLayout ll;
	private ExLabel[] labelArr;
	private OptionSpinner[] optionArr;
	private int numOfOption = 0;
	private JSONArray dataArr;

	public OptionSelectView(Context context, String title, int n,
			OptionSelectView.Listener l) {
		super(context);
		c = context;
		numOfOption = n;
		listener = l;

		// 0x99000000 is ARGB black at alpha 0x99, so the screen behind shows through dimmed.
		this.setBackgroundColor(0x99000000);
		this.setOnTouchListener(onTouch_shadow);

		// Any exception while building is printed and leaves the panel partly built.
		try {
			labelArr = new ExLabel[numOfOption];
			optionArr = new OptionSpinner[numOfOption];

			LayoutParams p_ll = new LayoutParams(
					ResolutionHandler.getWByPercentage(0.5f),
					LayoutParams.WRAP_CONTENT);
			p_ll.gravity = Gravity.CENTER_HORIZONTAL;

			ll = new LinearLayout(c);
			ll.setOrientation(LinearLayout.VERTICAL);
			// the panel takes its own taps, so only a tap on the shadow closes the view
			ll.setClickable(true);
			ll.setPadding(0, ResolutionHandler.getPaddingH() * 4, 0,
					ResolutionHandler.getPaddingH() * 4);

			// The cross reports onClose the same way a tap on the shadow does; the second button
			// slot is left empty.
			ExTitle et = new ExTitle(c, title, ExTitle.BTN_CROSS,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							listener.onClose();
						}

					}, 0, null);
			ll.addView(et);

			LinearLayout ll_content = new LinearLayout(c);
			ll_content.setOrientation(LinearLayout.VERTICAL);
			ll_content.setBackgroundColor(Theme.contentBgColor);
			ll_content.setPadding(0, 0, 0, ResolutionHandler.getPaddingH() / 2);

			LinearLayout.LayoutParams p_os = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p_os.leftMargin = ResolutionHandler.getPaddingW();
			p_os.rightMargin = ResolutionHandler.getPaddingW();
			p_os.bottomMargin = ResolutionHandler.getPaddingH();

			for (int i = 0; i < numOfOption; i++) {

				ExLabel label = new ExLabel(c, "");
				label.setVisibility(View.GONE);
				ll_content.addView(label);
				labelArr[i] = label;

				OptionSpinner os = new OptionSpinner(c, i);
				os.setVisibility(View.GONE);
				os.setOnItemSelectedListener(onSelect_optionSpinner);
				ll_content.addView(os, p_os);
				optionArr[i] = os;

			}

			ll.addView(ll_content);

			ExLabel el = new ExLabel(c, "OK");
			el.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			el.setColor(Color.WHITE, Theme.btnBlueColor);
			el.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						JSONArray arr = new JSONArray();
						// Positions go in option order and include hidden pairs, which report 0
						// for their placeholder. With three options set to 2, 0 and 1, the array
						// is [2,0,1].
						for (int i = 0; i < numOfOption; i++) {
							arr.put(optionArr[i].getSelectedItemPosition());
						}
						listener.onOK(arr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			ll.addView(el);

			this.addView(ll, p_ll);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setData(JSONArray a) {
		dataArr = a;
	}

	public JSONArray getData() {
		return dataArr;
	}

	public void update(int index, String name, String[] arr) {
		try {
			// An index outside 0 to n-1 throws; the exception is caught and printed, and nothing
			// changes.
			labelArr[index].setText(name);
			labelArr[index].setVisibility(View.VISIBLE);

			optionArr[index].update(arr);
			optionArr[index].setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike update, this is not guarded: a bad index throws to the caller.
	 */
	public int getSelectedIndex(int itemIndex) {
		return optionArr[itemIndex].getSelectedItemPosition();
	}

	public interface Listener {
		public void onSelect(int optionIndex, int itemIndex, String item);

		public void onOK(JSONArray arr);

		public void onClose();
	}

	class OptionSpinner extends Spinner {
		private Context c;
		private ArrayList<String> dataList;

		public OptionSpinner(Context context, int index) {
			super(context);

			c = context;

			dataList = new ArrayList<String>();
			// The placeholder entry keeps the spinner's adapter from ever being empty.
			dataList.add("Nothing available");

			ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);

			this.setAdapter(adapter);

			this.setPadding(ResolutionHandler.getPaddingW() / 2, 0,
					ResolutionHandler.getPaddingW() / 2, 0);

			LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
			p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
			this.setLayoutParams(p_catSpinner);
			this.setBackgroundColor(Theme.spinnerBgColor);
			// The tag carries the pair index that onSelect reports as optionIndex.
			this.setTag(index);
		}

		/**
		 * Builds a fresh list and adapter on each call, falls back to the placeholder when strArr
		 * is empty and resets the selection to the first item.
		 */
		public void update(String[] strArr) {
			dataList = new ArrayList<String>();
			for (int i = 0; i < strArr.length; i++) {
				dataList.add(strArr[i]);
			}

			if(strArr.length==0){
				dataList.add("Nothing available");
			}
			
			ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);

			this.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			this.setPadding(ResolutionHandler.getPaddingW() / 2, 0,
					ResolutionHandler.getPaddingW() / 2, 0);

			this.setSelection(0);
		}
	}

	private View.OnTouchListener onTouch_shadow = new View.OnTouchListener() {
		PointF prev_pt;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (listener != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					prev_pt = new PointF(event.getX(), event.getY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (prev_pt != null) {
						// a tap (not a drag) on the shadow closes the view
						if (Math.abs(event.getX() - prev_pt.x) < 5
								&& Math.abs(event.getY() - prev_pt.y) < 5) {
							listener.onClose();
						}
					}
				}
			}

			// Returning false leaves the event to the ScrollView, so scrolling still works.
			return false;
		}
	};

	private AdapterView.OnItemSelectedListener onSelect_optionSpinner = new Spinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// The selected item is cast to String; a failed cast or a missing listener is
				// caught and printed.
				listener.onSelect((Integer) parent.getTag(), position,
						(String) parent.getSelectedItem());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};
}
