/*
 * Builds a vertical form with a title, two text fields prefilled with oldStr and newStr, and a
 * Confirm label that passes both fields' current text to Listener.onReplaceString. The fields are
 * kept in inputObj by key, so the confirm handler and setReplaceString can still reach them after
 * construction. Any failure while building is only logged.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.ResolutionHandler;

import org.json.JSONObject;

public class ReplaceStringLayout extends LinearLayout {
	public interface Listener {
		void onReplaceString(String oldStr, String newStr);
	}
	private Context c;
//ex obj
	private Listener listener;
//data
	private JSONObject inputObj;									//obj			: input object
	
	public ReplaceStringLayout(Context c, int w, Listener l, String oldStr, String newStr) {
		super(c);
		this.c = c;
		listener = l;
		
		setOrientation(VERTICAL);
		setBackgroundColor(0xffdddddd);
		inputObj = new JSONObject();
		
		try {
			ExLabel el_title = new ExLabel(c, "Replace Code & Feedback");
			el_title.setBackgroundColor(0xff666666);
			el_title.setTextColor(0xffffffff);
			addView(el_title);
			
			ExLabel el1 = new ExLabel(c, "Replace character(s)");
			addView(el1);
			ExEditText et_from = new ExEditText(c, oldStr);
			addView(et_from);
			// The edit field itself is stored in the JSON object, not its text; the same keys are
			// read back in the confirm handler and in setReplaceString.
			inputObj.put("from", et_from);
			
			ExLabel el2 = new ExLabel(c, "");
			addView(el2);
			ExEditText et_to = new ExEditText(c, newStr);
			addView(et_to);
			inputObj.put("", et_to);
			
			ExLabel el_confirm = new ExLabel(c, "Confirm");
			el_confirm.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						if(listener != null) {
							// Reads the text at tap time, so edits made after construction are
							// passed on; without a listener nothing happens.
							listener.onReplaceString(((ExEditText)inputObj.get("from")).getText().toString(), ((ExEditText)inputObj.get("")).getText().toString());
						}
					} catch (Exception e) {e.printStackTrace();}
				}
			});
			el_confirm.setBackgroundColor(0xff4594da);
			el_confirm.setTextColor(0xffffffff);
			addView(el_confirm);
			
			// The params are only available after addView; the margin separates Confirm from the
			// fields above it.
			LayoutParams p_el_confirm = (LayoutParams)el_confirm.getLayoutParams();
			p_el_confirm.topMargin = ResolutionHandler.getPaddingH();
			
		} catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Overwrites the text of both fields; a failure is only logged.
	 */
	public void setReplaceString(String oldStr, String newStr) {
		try {
			((ExEditText)inputObj.get("from")).setText(oldStr);
			((ExEditText)inputObj.get("")).setText(newStr);
		} catch(Exception e) {e.printStackTrace();}
	}
}
