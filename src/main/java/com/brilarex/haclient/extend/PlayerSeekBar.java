/*
 * Shows a media player row: a play/pause button beside a time label drawn over a progress fill,
 * with a spinner of the play queue underneath. The constructor builds the views, asks the listener
 * for the queue through onReady with "getqueue" and starts loop(). Until stop() is called, loop()
 * redraws an estimated position every 1.5 s and asks the listener for "position" or "state" in
 * turn. Replies come back through setStatus, which updates the timing fields, the play flag and
 * the queue. Both button clicks and replies go through setPlay, which allows at most one
 * play-state change per second.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PlayerSeekBar extends TableLayout {
	private Context context;
	
	private Listener listener;
	private JSONObject dataObj;
	private String gp = "";
	
	private ExIconButton btn;
	private ExLabel el_len;
	private QueueSpinner queueSpinner;
	
	private ProgressBg bg;
	
	/**
	 * Each instance has its own flags and runs its own loop.
	 */
	private boolean is_run = false;
	private boolean is_play = false;
	
	/**
	 * All three are milliseconds: current_second is the last reported position, system_second the
	 * wall-clock time it was reported at, and max_second the track length; loop() extrapolates the
	 * shown position from them.
	 */
	private long current_second = 0;
	private long system_second = 0;
	private long max_second = 0;
	private int playState = 0;
	/**
	 * 1-based track number from the last "position" reply; the queue spinner index is trackNum -
	 * 1.
	 */
	private int trackNum = 0;
	
	private SimpleDateFormat sdf;
	
	private AdapterView.OnItemSelectedListener onSelect_queueSpinner = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The tag holds the last position passed to the listener or selected in code
				// (starting at -1), so repeated selection events for the same position send nothing.
				if ((Integer)queueSpinner.getTag() != queueSpinner.getSelectedItemPosition()) {
					queueSpinner.setTag(queueSpinner.getSelectedItemPosition());
					listener.onSelect(gp, dataObj, queueSpinner.getSelectedValue());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * Toggles between 0 and 1 so loop() alternates its two queries.
	 */
	private int loopCount = 0;
	/**
	 * Time of the last accepted play-state change; setPlay ignores further changes for 1000 ms
	 * after it.
	 */
	private long playStateChangeTime = 0;
	
	/**
	 * Handler used while paused; after a successful setPlay(true) the button shows the pause icon
	 * and onClick_pauseBtn takes over.
	 */
	private OnClickListener onClick_playBtn = new OnClickListener() {
		public void onClick(View v) {
			if (setPlay(true)) {
				listener.onPause(gp, dataObj, "play");
			}
		}
	};

	private OnClickListener onClick_pauseBtn = new OnClickListener() {
		public void onClick(View v) {
			if (setPlay(false)) {
				listener.onPlay(gp, dataObj, "pause");
			}
		}
	};
	
	public PlayerSeekBar(Context _context, JSONObject _dataObj, Listener _listener, String _gp) {
		super(_context);
		context = _context;
		
		// Column 1, the frame holding the progress fill and time label, takes all spare width;
		// column 0 holds the button, whose width is set from its text height.
		setColumnStretchable(1, true);
		setBackgroundColor(Theme.contentBgColor);
		
		dataObj = _dataObj;
		listener = _listener;
		gp = _gp;
		
		// Formatting a duration as a date in UTC turns milliseconds into HH:mm:ss with no
		// time-zone offset, e.g. 3725000 ms prints 01:02:05; lengths of 24 h or more wrap around.
		sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			TableRow tr = new TableRow(_context);
			TableRow.LayoutParams p_btn = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			p_btn.gravity = Gravity.CENTER_VERTICAL;
			btn = new ExIconButton(_context, ExIconButton.BTN_PLAY, onClick_playBtn);
			btn.setColor(Color.WHITE, Theme.btnGrayColor);
			p_btn.width = Fun.getTextViewHeight(btn);
			tr.addView(btn, p_btn);
		
			FrameLayout f = new FrameLayout(_context);
			FrameLayout.LayoutParams p_bg = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			bg = new ProgressBg(_context);
			// The fill stays empty until the first position arrives.
			bg.setSize(0, 0);
			f.addView(bg, p_bg);
			
			FrameLayout.LayoutParams p_el_len = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			el_len = new ExLabel(_context, sdf.format(new Date(current_second)) + " / " + sdf.format(new Date(max_second)));
			f.addView(el_len, p_el_len);
			
			tr.addView(f);
			addView(tr);
			
			queueSpinner = new QueueSpinner(_context);
			queueSpinner.setOnItemSelectedListener(onSelect_queueSpinner);
			addView(queueSpinner);

			// Requests the queue; the reply is expected in setStatus as a "getqueue" value.
			listener.onReady(gp, dataObj, "getqueue");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The loop runs until stop().
		if (!is_run) {
			is_run = true;
			loop();
		}

	}

	public String getGp() {
		return gp;
	}
	
	private void loop() {
		if (is_run) {
			if (is_play) {
				// Reported position plus the time elapsed since its timestamp, capped at the
				// length. E.g. position 30 s reported 4.5 s ago with length 200 s gives 34.5 s,
				// shown as 00:00:34, and a fill 34.5/200 of the bar width.
				long position = current_second + (System.currentTimeMillis() - system_second);
				if (position > max_second) {
					position = max_second;
				}
				el_len.setText(sdf.format(new Date(position)) + " / " + sdf.format(new Date(max_second)));
				// Skips the fill while no length is known, avoiding division by zero.
				if (max_second > 0) {
					bg.setSize((float) bg.getWidth() * position / max_second, bg.getHeight());
				}
			}
			
			// Alternate between polling the position and the play state
			if (loopCount % 2== 0) {
				listener.onLoop(gp, dataObj, "position");
			} else {
				listener.onLoop(gp, dataObj, "state");
			}
			
			loopCount = (loopCount + 1) % 2;

			// Re-posts itself on this view's handler; once stop() clears is_run, the next call
			// does nothing and the chain ends.
			postDelayed(new Runnable() {
				public void run() {
					loop();
				}
			}, 1500);
		}

	}
	/**
	 * The value is fields split on "&#124;": "position", track, position, length and timestamp,
	 * all in seconds; "play"; "pause"; "stop"; or "getqueue" followed by entries from index 2. Bad
	 * numbers are caught and printed.
	 */
	public void setStatus(JSONObject _status) {
		try {
			String val = _status.getString("value");
			String sArr[];
			if (val.indexOf("&#124;") >= 0) {
				sArr = val.split("&#124;");
			} else {
				sArr = new String[]{val};
			}
			
			if (sArr[0].contentEquals("position")) {
				// Only a value with exactly five fields is applied. Seconds are scaled to
				// milliseconds, and loop() compares the timestamp with System.currentTimeMillis,
				// so it must be in epoch seconds.
				if (sArr.length == 5) {
					trackNum = Integer.parseInt(sArr[1]);
					current_second = Long.parseLong(sArr[2]) * 1000;
					max_second = Long.parseLong(sArr[3]) * 1000;
					system_second = Long.parseLong(sArr[4]) * 1000;
					if (queueSpinner != null) {
						// selectItem sets the spinner's tag first, so the selection listener does
						// not send onSelect back for a change that came from the player.
						queueSpinner.selectItem(trackNum - 1);
					}
				}
			} else if (sArr[0].contentEquals("play")) {
				// This goes through the same one-second throttle as the button, so a reply
				// arriving within 1 s of a click is dropped.
				setPlay(true);
			} else if (sArr[0].contentEquals("pause") || val.contentEquals("stop")) {
				setPlay(false);
			} else if (sArr[0].contentEquals("getqueue")) {
				ArrayList<String> d = new ArrayList<String>();
				ArrayList<String> v = new ArrayList<String>();
				// Fields 0 and 1 are skipped. Each entry's display text is the URI-decoded part
				// after the last "/", or the whole entry if it has none; e.g.
				// "music/My%20Song.mp3" shows "My Song.mp3", while the full entry is kept as the
				// value.
				for (int i=2; i<sArr.length; i++) {
					int index = sArr[i].lastIndexOf("/");
					d.add(Uri.decode(sArr[i].substring(index+1)));
					v.add(sArr[i]);
				}
				if (queueSpinner != null) {
					queueSpinner.update(d, v);
					// Shows the current track again after the list has been replaced.
					queueSpinner.selectItem(trackNum - 1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes the flag only if it differs and more than 1000 ms have passed since the last change.
	 * It then swaps the button icon and click handler and returns true; only a true result makes
	 * the click handlers notify the listener.
	 */
	private boolean setPlay(boolean play) {
		boolean result = false;
		if (is_play != play && System.currentTimeMillis() - playStateChangeTime > 1000) {
			is_play = play;
			if (is_play) {
				btn.setIcon(ExIconButton.BTN_PAUSE);
				btn.setOnClickListener(onClick_pauseBtn);
			} else {
				btn.setIcon(ExIconButton.BTN_PLAY);
				btn.setOnClickListener(onClick_playBtn);
			}
			playStateChangeTime = System.currentTimeMillis();
			result = true;
		}

		return result;
	}
	public void stop() {
		is_run = false;
	}
	
	/**
	 * Fill drawn as a rectangle from the top-left corner to (W, H) in a translucent color; loop()
	 * grows W in proportion to the position.
	 */
	class ProgressBg extends View {
		private float W = 0;
		private float H = 0;
		private Paint p;
		public ProgressBg(Context context) {
			super(context);
			p = new Paint();
			p.setColor(0xaa27aae1);
		}

		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, W, H, p);
		}
		
		public void setSize(float w, float h) {
			W = w;
			H = h;
			invalidate();
		}
	}
	
	class QueueSpinner extends Spinner {
		private Context context;
		private ArrayList<String> dataList;
		private ArrayList<String> valueList;
		
		public QueueSpinner(Context _context) {
			super(_context);
			context = _context;
			dataList = new ArrayList<String>();
			valueList = new ArrayList<String>();
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_dropdown_item, dataList);
			setAdapter(adapter);
			
			setPadding(ResolutionHandler.getPaddingW() / 2, 0, ResolutionHandler.getPaddingW() / 2, 0);
			setBackgroundColor(0xffeeeeee);
			// Tag -1 differs from every valid position, so the first selection event passes the
			// check in onSelect_queueSpinner.
			setTag(-1);
			setSelection(0);
			
		}
		
		public void update(ArrayList<String> d, ArrayList<String> v) {
			dataList = d;
			valueList = v;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, dataList);
			setAdapter(adapter);
			// Setting the tag to the current position keeps the selection event caused by swapping
			// adapters from being reported as a user choice.
			setTag(getSelectedItemPosition());
		}
		
		public String getSelectedValue() {
			// Returns the 1-based track number as text, the form sent to onSelect.
			return "" + (getSelectedItemPosition() + 1);
		}
		
		public void selectItem(int index) {
			// Out-of-range indexes are ignored: trackNum 0 gives -1 and changes nothing, and so
			// does any track before the queue has loaded.
			if (index >= 0 && index < dataList.size()) {
				setTag(index);
				setSelection(index);
			}
		}
	}
	/**
	 * Callbacks the host implements; each one receives this bar's gp and dataObj, and the value
	 * string names the request.
	 */
	public interface Listener {
		public void onReady(String gp, JSONObject dataObj, String value);
		public void onLoop(String gp, JSONObject dataObj, String value);
		public void onPlay(String gp, JSONObject dataObj, String value);
		public void onPause(String gp, JSONObject dataObj, String value);
		public void onSelect(String gp, JSONObject dataObj, String value);
		public void onComplete(String gp, JSONObject dataObj);
	}
}
