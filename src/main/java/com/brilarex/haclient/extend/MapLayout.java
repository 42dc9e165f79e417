/*
 * Shows mv inside a pannable content frame, with a transparent touch overlay and an info layer
 * (top bar, voice button, connection label) stacked above it, and turns gestures on the overlay
 * into actions. A drag moves the content within the layout, while a 50 ms self-rescheduling timer
 * turns a press into a tap or, after about a second with little movement, a long press; both are
 * passed to mv at the touch point minus the content offset. Taps toggle the scene and area grids
 * or open a device control popup, and long presses open device, label or floorplan editors.
 * Control popups can hand off to web or stream views whose host is chosen after a gateway IP
 * lookup and an address check. newPt, the content position and the single reused popup are shared
 * by these paths, and addMapView must supply mv before the first touch, since the touch listener
 * reads it directly.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.brilarex.haclient.CommandHandler;
import com.brilarex.haclient.CommandSender;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLeftMenu;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.abstracts.GridMenu;
import com.brilarex.haclient.screen.ScreenFileList;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.DynamicIpPingHandler;
import com.brilarex.haclient.utils.FileHandler;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.SpeechApi;
import com.brilarex.haclient.utils.Theme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Children are drawn in the order they are added, so content (holding mv) is at the bottom. The
 * full-size area overlay above it takes touches meant for the map. info, and any grid, menu, popup
 * or editor added later, sit above the overlay and get touches first where they cover it.
 */
public class MapLayout extends FrameLayout {
	private MapView mv;
	private Context context;
	private CommandHandler commandHandler;
	/**
	 * Set once from the constructor's layoutW and layoutH. They bound panning, turn label
	 * positions into fractions and give the centre used when the floorplan menu is opened from a
	 * menu.
	 */
	private int W = 0;
	private int H = 0;
	private ScreenHome.PageListener pageListener;
	/**
	 * Computed in the constructor: paddingH comes from getHByPercentage(0.03f) and paddingW is 1.5
	 * times that, e.g. 30 and 45.
	 */
	private int paddingW = 0;
	private int paddingH = 0;
	/**
	 * Margin that the panned content edges may leave uncovered. At 0, a pan step is accepted on an
	 * axis only while the content still spans the whole layout on that axis.
	 */
	private float boundarySpace = 0;

	/**
	 * initPt is the ACTION_DOWN point, used for the long-press movement test. prevPt is the last
	 * handled MOVE point, used for pan deltas. newPt is the latest point, which the menus also
	 * read to place new devices and labels.
	 */
	private PointF initPt = new PointF(0,0);
	private PointF prevPt = new PointF(0,0);
	private PointF newPt = new PointF(0,0);
	/**
	 * Holds whichever device or label editor was added last; updateInterface forwards to it only
	 * when it is a DeviceEditorView.
	 */
	PopupView deviceEditorView;
	JSONArray areaArr;
	JSONArray sceneArr;
	JSONArray controlArr;
	SpeechApi speechApi;
	/**
	 * Built only on the first setInfo call and re-added to info on each later rebuild.
	 */
	private Device tv_voice;
	/**
	 * Set on the area overlay. Every branch returns false, so the overlay's own long-clickable
	 * handling still runs and keeps delivering the rest of the gesture here.
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		private PointF newContentPt = new PointF();
		public boolean onTouch(View v, MotionEvent me) {
			// In locating mode the event is first offered to mv in content coordinates. A true
			// result ends handling, so neither panning nor press tracking sees the event.
			if (mv.isDeviceLocating()) {
				if (mv.onTouch(new PointF(me.getX() - content.getX(), me.getY() - content.getY()), me)) return false;
			}

			// A new press resets all three points to the same spot, so the first MOVE measures
			// from here and the long-press distance starts at zero.
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				pressState = 1;
				newPt = new PointF(me.getX(), me.getY());
				prevPt = newPt;
				initPt = newPt;

				// No tap or long press is tracked while locating, so dragging items never opens
				// menus.
				if (!mv.isDeviceLocating()) {
					pressTimer();
				}
			} else if (me.getAction() == MotionEvent.ACTION_MOVE) {
				pressState = 2;
				newPt = new PointF(me.getX(), me.getY());
				// The proposed origin is the current origin plus the finger's step since prevPt.
				// E.g. content at x = -200 and a 30 px step right gives -170; with W 1080 and
				// width 1500 it is accepted, because -170 <= 0 and -170 + 1500 = 1330 >= 1080.
				newContentPt = new PointF(content.getX() + newPt.x - prevPt.x, content.getY() + newPt.y - prevPt.y);

				// Check boundary
				if (newContentPt.x <= boundarySpace && newContentPt.x + content.getWidth() >= W - boundarySpace) {
					content.setX(newContentPt.x);
				}
				if (newContentPt.y < boundarySpace && newContentPt.y + content.getHeight() >= H - boundarySpace) {
					content.setY(newContentPt.y);
				}
				// prevPt advances even when a step was rejected, so blocked movement is dropped
				// rather than saved up.
				prevPt = newPt;
			} else {
				// UP, CANCEL and any other action mark the press as released. A running pressTimer
				// reads that on its next tick as a tap, including after a short drag, at the last
				// point.
				pressState = 0;
			}

			return false;
		}
	};
	
	/**
	 * Milliseconds since the press, advanced by 50 on each pressTimer tick; isPressTimerRunning
	 * stays true while a tick is scheduled.
	 */
	int pressTime = 0;
	boolean isPressTimerRunning = false;
	int pressState = 0; // 0: Idle, 1: Press, 2: Move
	private FrameLayout info;
	private FrameLayout content;
	private ExLabel el_state;

	/**
	 * gm holds the scene grid and gm_area the area grid. Both are built lazily by showSceneMenu,
	 * and gm is set back to null whenever it closes.
	 */
	private GridMenu gm = null;
	private GridMenu gm_area = null;

	/**
	 * Builds the layer stack once: content (sized later by addMapView), then the touch overlay,
	 * then info. setInfo runs before el_state exists, so the label is attached here by hand. popup
	 * is created once and reused by every popup method.
	 */
	public MapLayout(Context context, ScreenHome.PageListener pl, CommandHandler ch, int layoutW, int layoutH) {
		super(context);
		this.context = context;
		pageListener = pl;
		commandHandler = ch;
		
		W = layoutW;
		H = layoutH;

		this.setBackgroundColor(0xffdddddd);
		
		// onPost toasts the returned text; context must be an Activity, because the toast is
		// posted through runOnUiThread.
		speechApi = new SpeechApi(new SpeechApi.Listener() {
			@Override
			public void onPost(String result) {
				Log.e("SpeechApi", "onPost: " + result);
				String msg = "";
				try {
					JSONObject obj = new JSONObject(result);
					// Only a "result" of "1" with a non-empty "data" string is shown. E.g.
					// {"result":"0","data":"x"}, or text that fails to parse, leaves msg empty,
					// which then becomes "No result".
					if (obj.has("result") && obj.getString("result").contentEquals("1") && obj.has("data") && !obj.getString("data").contentEquals("")) {
						msg = obj.getString("data");
					}
				} catch(Exception e) {
					
				}
				final String str = msg.contentEquals("") ? "No result" : msg;
				((Activity) MapLayout.this.context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MapLayout.this.context, str, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		try {
			// Wrap-content until addMapView replaces these params with mv's total size.
			LayoutParams p_content = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			content = new FrameLayout(context);
			addView(content, p_content);

			LayoutParams p_area = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			View area = new View(context);
			// Long-clickable so that the view's default touch handling claims the gesture after
			// onTouch returns false.
			area.setLongClickable(true);
			area.setOnTouchListener(onTouch);

			addView(area, p_area);

			paddingH = ResolutionHandler.getHByPercentage(0.03f);
			paddingW = (int) (paddingH * 1.5f);
			LayoutParams p_info = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			info = new FrameLayout(context);
			setInfo();
			LayoutParams p_el_state = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p_el_state.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			el_state = new ExLabel(context, "");
			el_state.setGravity(Gravity.CENTER);
			el_state.setTextSize(ResolutionHandler.fontsize_small);
			el_state.setColor(0xffffffff, 0xdd666666);
			int statePadding = ResolutionHandler.getPaddingW() / 2;
			el_state.setPadding(statePadding, statePadding / 3, statePadding, statePadding / 3);
			// Seeds the label from CommandSender.state; later changes arrive through
			// updateConnectionStatus.
			updateConnectionStatus(CommandSender.state);
			// Added after setInfo's children, so it sits above the top bar and voice button.
			info.addView(el_state, p_el_state);
			addView(info, p_info);

			LayoutParams p_popup = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			popup = new PopupView(context, 800);
			popup.setLayoutParams(p_popup);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a loading message, then on a new thread records about 2.5 s from the microphone,
	 * normalizes it and posts it with the gateway's g_id. The reply arrives in the speechApi
	 * listener set up in the constructor.
	 */
	public void startRecording(){		
		pageListener.onLoading("Please speak...");
		
		new Thread(new Runnable() {
			public void run() {
				// Untyped list of double[] chunks, one per read call, in recording order.
				ArrayList doubleBufferArr = new ArrayList();
				int frequency = 16000;
				int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
				int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
				
				DatabaseManager dMgr = new DatabaseManager(context);
				// Stays empty if the gateway lookup fails; recording and posting still go ahead.
				String gw_id = "";
				try {
					gw_id = dMgr.getGatewayById(DatabaseManager.gateway_id).getString("g_id");
				} catch(Exception e) {
					e.printStackTrace();
				}
				dMgr.close();
				AudioRecord audioRecord = null;
				try {
					// 16000 Hz, mono, 16-bit PCM. The short buffer has as many elements as the
					// minimum size returned for this format, and each read asks for up to that
					// many samples.
					int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
					short[] buffer = new short[bufferSize];

					audioRecord.startRecording();
					long t = System.currentTimeMillis();
					// Reads until 2500 ms have passed by the wall clock, however many samples that
					// yields.
					while (System.currentTimeMillis() - t < 2500) {
						int count = audioRecord.read(buffer, 0, bufferSize);
						
						// count is the number of samples actually read. A negative error code
						// makes this allocation throw, which sends control to the catch below.
						double[] dArr = new double[count];
						for(int i=0;i<count;i++){
							// Scales each sample to about -1..1. E.g. 16384 becomes about 0.5, and
							// -32768 becomes slightly below -1.
							dArr[i] = buffer[i] / 32767.0;
						}
						doubleBufferArr.add(dArr);
						// When a 49th chunk arrives the oldest is dropped, so at most the last 48
						// chunks are kept.
						if(doubleBufferArr.size()>48) doubleBufferArr.remove(0);
					}
					audioRecord.stop();
					audioRecord.release();
					
					// The loading message is dismissed as soon as the microphone is released,
					// before post-processing and upload.
					pageListener.onLoaded();

					byte[] resultBuffer = soundPostProcessing(doubleBufferArr);
					
					// Sends the little-endian 16-bit PCM bytes from soundPostProcessing together
					// with gw_id.
					speechApi.postAudioDataBrilaRex(resultBuffer, gw_id);
				} catch(Exception e) {
					e.printStackTrace();
					// On any failure the recorder is released if it was created and the loading
					// message is dismissed; nothing is posted.
					if (audioRecord != null) audioRecord.release();
					pageListener.onLoaded();
				}
			}
		}).start();
	}
	
	/**
	 * Makes two passes over the chunks. The first finds the peak magnitude and the total sample
	 * count. The second scales every sample so the peak reaches full scale and writes it as two
	 * bytes, low byte first.
	 */
	private byte[] soundPostProcessing(ArrayList doubleBufferArr) {
		// Find maximum value---------
		int totalCount = 0;
		double maxLevel = 0;
		for (int i = 0; i < doubleBufferArr.size(); i++) {
			double[] dArr = (double[]) doubleBufferArr.get(i);
			for (int j = 0; j < dArr.length; j++) {
				double d = Math.abs(dArr[j]);
				if (d > maxLevel) maxLevel = d;
			}
			totalCount += dArr.length;
		}
		
		// apply Normalization------------
		byte[] resultBuffer = new byte[totalCount * 2];
		// Two bytes per sample, so resultBuffer, sized totalCount * 2, is filled exactly.
		int resultBufferIndex = 0;
		for (int i = 0; i < doubleBufferArr.size(); i++) {
			double[] dArr = (double[]) doubleBufferArr.get(i);
			for (int j = 0; j < dArr.length; j++) {
				double d;
				// Peaks below 1.0 are stretched to full scale: with a peak of 0.25, a sample of
				// 0.1 becomes 0.4 and then the short 13106. A peak of 0 gives 0/0 = NaN, which the
				// short cast turns into 0, so silence stays silent. A peak of 1.0 or more is left
				// unscaled.
				if(maxLevel<1.0d) {
					d = dArr[j] / maxLevel;
				} else {
					d = dArr[j];
				}
				short s = (short) (d * 32767.0);
				// 13106 is 0x3332, stored as 0x32 then 0x33.
				resultBuffer[resultBufferIndex] = (byte) (s & 0xFF);
				resultBufferIndex++;
				resultBuffer[resultBufferIndex] = (byte) ((s >> 8) & 0xFF);
				resultBufferIndex++;
			}
		}
		return resultBuffer;
	}

	/**
	 * The call from ACTION_DOWN only arms the timer and resets pressTime. Each later tick, 50 ms
	 * apart, picks a tap (finger already up), a long press (still down after more than 1000 ms,
	 * i.e. from the 21st tick at 1050 ms) or another wait.
	 */
	private void pressTimer() {
		if (!isPressTimerRunning) {
			isPressTimerRunning = true;
			pressTime = 0;
		} else {
			// Release is checked before the elapsed time, so lifting the finger at any moment
			// before the long-press check counts as a tap.
			if (pressState == 0) {
				// onClick
				if (mv != null) {
					try {
						// Overlay coordinates become content coordinates by subtracting the
						// content origin. E.g. a tap at (500, 400) with content at (-200, -100) is
						// passed as (700, 500).
						JSONObject obj = mv.oneClick(new PointF(newPt.x - content.getX(), newPt.y - content.getY()));

						// A tap on nothing toggles the scene and area grids. A tap on a non-label
						// item opens its controls and closes the grids and the left menu, while a
						// tap on a label does nothing.
						if (obj == null) {
							showSceneMenu();
						} else {
							if (!obj.getBoolean("is_label")) {
								showDevicePopup(obj);
								if (gm_area != null) gm_area.close();
								if (gm != null) gm.close();
								if (leftmenu != null && leftmenu.isOpened()) {
									topbar.setArrowAlpha(1);
									leftmenu.close();
								}								
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// Each tap ends the tick chain; the next ACTION_DOWN starts a new one.
				isPressTimerRunning = false;
			} else if (pressTime > 1000) {
				// onLongClick
				float diffX = newPt.x - initPt.x;
				// Compared as a squared distance against 1000, about 31.6 px: offsets of 20 and 20
				// give 800 and pass, while 30 and 20 give 1300 and are ignored.
				float diffY = newPt.y - initPt.y;

				// allow in buffer
				if (diffX * diffX + diffY * diffY < 1000) {
					if (mv != null) {
						try {
							JSONObject obj = mv.longClick(new PointF(newPt.x - content.getX(), newPt.y - content.getY()));
	
							// Empty space opens the floorplan popup, a label opens its text
							// editor, and anything else opens the device editor.
							if (obj == null) {
								showFloorplanPopup();
							} else {
								if (obj.getBoolean("is_label")) {
									showLabelLongClickPopup(obj);
								} else {
									showDeviceLongClickPopup(obj);
								}
							}
							if (gm_area != null) gm_area.close();
							if (gm != null) gm.close();
							if (leftmenu != null && leftmenu.isOpened()) {
								topbar.setArrowAlpha(1);
								leftmenu.close();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The chain stops after the long-press check whether or not the finger stayed in
				// range, so a press that moved too far yields neither a long press nor a tap.
				isPressTimerRunning = false;
			}
		}
		// The next tick is posted on this view's handler, so ticks run on the UI thread alongside
		// onTouch and see its pressState and newPt.
		if (isPressTimerRunning) {
			postDelayed(new Runnable() {
				public void run() {
					pressTime += 50;
					pressTimer();
				}
			}, 50);
		}
	}

	/**
	 * Swaps in a new mv, sizes content to its total size and centres it in the viewport. E.g. a
	 * 1500 x 1200 map in a 1080 x 1920 viewport is placed at (-210, 360).
	 */
	public void addMapView(MapView v) {
		// Only the previous mv is removed; v is added as given, so it must not already have a
		// parent.
		if (mv != null && mv.getParent() != null) {
			content.removeView(mv);
		}
		LayoutParams p_v = new LayoutParams(v.getTotalSize().x, v.getTotalSize().y);
		content.addView(v, p_v);
		LayoutParams p_content = new LayoutParams(v.getTotalSize().x, v.getTotalSize().y);
		content.setLayoutParams(p_content);
		content.setX((ResolutionHandler.getViewPortW() - v.getTotalSize().x) / 2.0f);
		content.setY((ResolutionHandler.getViewPortH() - v.getTotalSize().y) / 2.0f);
		mv = v;
	}

	/**
	 * Toggles the two side grids. When gm is null, both are opened: gm is built fresh each time,
	 * while gm_area is built once and reused. Otherwise both are closed, and gm's onClosed clears
	 * it so the next call rebuilds it with the current scene list.
	 */
	private void showSceneMenu() {
		String[] rightArr;
		int[] colorArr;
		Bitmap[] bmpArr = null;
		// Both grids are as tall as the area under the top bar and two fifths of that wide. E.g. a
		// 1920 px viewport and a 120 px bar give 1800 by 720.
		int rightW = (ResolutionHandler.getViewPortH() - topbar.getTopbarHeight()) * 2 / 5;
		int rightH = ResolutionHandler.getViewPortH() - topbar.getTopbarHeight();
		
		if (gm_area == null) {
			DatabaseManager dMgr = new DatabaseManager(context);

			rightArr = new String[10];
			colorArr = new int[10];
			bmpArr = new Bitmap[10];
			
			// With a zero-height top bar the method returns before building anything, so no grid
			// opens.
			if (topbar.getTopbarHeight() == 0) return;

			int areaCount = 0;
			try {
				JSONArray areaArr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);

				// The area grid always has 10 slots. The first areaArr.length() slots show a name
				// and thumbnail, with a colour overlay only where no thumbnail exists; the rest
				// are blank, and areas past the tenth are not shown.
				for (int i = 0; i < rightArr.length; i++) {
					if (i < areaArr.length()) {
						rightArr[i] = areaArr.getJSONObject(i).getString("name");
						bmpArr[i] = FileHandler.getFloorplanThu(context, areaArr.getJSONObject(i).getInt("id"));
						colorArr[i] = bmpArr[i] == null ? 0xcc000000 : 0;
					} else {
						rightArr[i] = "";
						bmpArr[i] = null;
						colorArr[i] = 0x66000000;
					}
				}
				areaCount = areaArr.length();
			} catch(Exception e) {
				e.printStackTrace();
			}
			dMgr.close();

			LayoutParams p_tbl = new LayoutParams(rightW, rightH);
			p_tbl.topMargin = topbar.getTopbarHeight();
			p_tbl.gravity = Gravity.BOTTOM;

			gm_area = new GridMenu(context, rightW, rightH, 0 - rightW, 0, rightArr, 0xaa000000, colorArr, bmpArr, true, areaCount, new GridMenu.Listener() {
				public void onOpened() {

				}
				public void onClosed() {

				}
				// Stores the tapped area as the current area and opens the floorplan page. The
				// list is re-read at click time, so an index past its end throws, is logged and
				// opens nothing.
				public void onClick_item(int index) {
					DatabaseManager dMgr = new DatabaseManager(MapLayout.this.context);
					JSONArray arr = null;
					try {
						arr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);
						dMgr.setAreaId(arr.getJSONObject(index).getInt("id"));
					} catch(Exception e) {
						e.printStackTrace();
					}
					dMgr.close();

					if (arr != null) {
						try {
							if(index < arr.length()) {
								pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				public void onLoop(float alpha) {
				}
			});
			addView(gm_area, p_tbl);
		}
		// gm is null again after every close, so this branch runs on each opening.
		if (gm == null) {
			DatabaseManager dMgr = new DatabaseManager(context);

			rightArr = new String[0];
			// Ten fixed colours and ten empty bitmaps; only the names array grows with the scene
			// count.
			colorArr = new int[]{ 0xcc27AAE1, 0xcc6EBBD7, 0xcc6CD0FA, 0xcc3BA0C9, 0xcc6EBBD7, 0xcc6CD0FA, 0xcc27AAE1, 0xcc3BA0C9, 0xcc27AAE1, 0xcc6EBBD7 };
			bmpArr = new Bitmap[]{ null, null, null, null, null, null, null, null, null, null };
			
			if (topbar.getTopbarHeight() == 0) return;

			int sceneCount = 0;
			try {
				JSONArray arr = dMgr.getSceneListByGatewayId();

				rightArr = new String[arr.length()];
				for (int i = 0; i < arr.length(); i++) {
					rightArr[i] = arr.getJSONObject(i).getString("name");
				}
				sceneCount = arr.length();
			} catch(Exception e) {
				e.printStackTrace();
			}
			dMgr.close();

			LayoutParams p_tbl = new LayoutParams(rightW, rightH);
			p_tbl.topMargin = topbar.getTopbarHeight();
			p_tbl.gravity = Gravity.BOTTOM;

			// The last position argument depends on the scene count: more than 5 scenes use
			// rightW, otherwise rightW / 2. E.g. 3 scenes on a 1080 px viewport with rightW 720
			// give 1080 - 360 = 720.
			gm = new GridMenu(context, rightW, rightH, ResolutionHandler.getViewPortW(), ResolutionHandler.getViewPortW() - (sceneCount > 5 ? rightW : rightW / 2), rightArr, 0, colorArr, bmpArr, true, sceneCount, new GridMenu.Listener() {
				public void onOpened() {

				}
				// Detaches and forgets the grid so showSceneMenu rebuilds it next time.
				public void onClosed() {
					if (gm.getParent() != null) removeView(gm);
					gm = null;
				}
				public void onClick_item(int index) {
					DatabaseManager dMgr = new DatabaseManager(MapLayout.this.context);
					JSONArray arr = null;
					try {
						arr = dMgr.getSceneListByGatewayId();
					} catch(Exception e) {
						e.printStackTrace();
					}
					dMgr.close();

					// An index inside the re-read list runs that scene. An index at or past its
					// end, e.g. 4 with four scenes, opens the add-scene page.
					if (arr != null) {
						try {
							if (index < arr.length()) {
								setScene(arr.getJSONObject(index).getInt("id"));
							} else {
								pageListener.onShowPage(ScreenHome.PAGE_SCENE_ADD, null);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				// The top bar's background alpha follows whichever of this grid and the left menu
				// is more opaque; leftmenu_listener does the same from its side.
				public void onLoop(float alpha) {
					float bgAlpha = leftmenu != null && leftmenu.getAlpha() > alpha ? leftmenu.getAlpha() : alpha;
					topbar.setBgAlpha(bgAlpha);
				}
			});
			addView(gm, p_tbl);
			// gm is only built after gm_area exists, so gm_area is non-null whenever either branch
			// here runs, and in this method the two grids open and close together.
			gm.open();
			gm_area.open();
		} else {
			gm.close();
			gm_area.close();
		}
	}

	/**
	 * Reads the current top bar, so setInfo must have run first.
	 */
	public int getInfoBarHeight() {
		return topbar.getTopbarHeight();
	}

	private TopbarView topbar;
	ExLeftMenu leftmenu = null;
	/**
	 * Rebuilds info from scratch: a new top bar titled with the current area's name, the voice
	 * button, weather from pageListener and, once it exists, the connection label. removeAllViews
	 * also detaches an attached left menu.
	 */
	private void setInfo() {
		info.removeAllViews();

		JSONArray areaArr = new JSONArray();
		
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			areaArr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);
		} catch(Exception e) {
			e.printStackTrace();
		}
		dMgr.close();

		// Stays empty when no area matches DatabaseManager.area_id or the area list fails to load.
		String title = "";
		try {
			for (int i = 0; i < areaArr.length(); i++) {
				if (areaArr.getJSONObject(i).getInt("id") == DatabaseManager.area_id) {
					// Upper-cased with Locale.ENGLISH so the title does not change with the device
					// locale.
					title = areaArr.getJSONObject(i).getString("name").toUpperCase(Locale.ENGLISH);
					break;
				}
			}

			// A new TopbarView replaces the old one on each call, so weather and arrow state must
			// be applied to the new instance.
			topbar = new TopbarView(context, title, topbar_listener);
			info.addView(topbar);
			
			if(tv_voice==null) {
				LayoutParams p_tv_voice = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
				
				// The button is a Device built from a synthetic record with is_label false and
				// cat_code "voice" and no further data.
				JSONObject vObj = new JSONObject();
				vObj.put("is_label", false);
				vObj.put("name", "Voice");
				vObj.put("cat_code", "voice");
				tv_voice = new Device(context, vObj, null);
				tv_voice.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							// Recording is started through pageListener, not by calling this class
							// directly.
							pageListener.startRecording();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				tv_voice.setLayoutParams(p_tv_voice);
				tv_voice.setLocation(new Point(0, 5));
			}
			// removeAllViews above detached it, so it can be added again.
			info.addView(tv_voice);
		} catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// A weather object missing temp or icon_id throws and is only logged.
			JSONObject obj = pageListener.onGetWeather();
			if (obj != null) {
				updateWeather(obj.getString("temp"), obj.getInt("icon_id"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Null during the constructor's call; the constructor attaches the label itself
		// afterwards.
		if (el_state != null) info.addView(el_state);
	}
	/**
	 * Delegates to the current top bar, so it must follow setInfo.
	 */
	public void updateWeather(String temp, int weatherIcon) {
		topbar.updateWeather(temp, weatherIcon);
	}

	/**
	 * CONNECTED and CONNECTING map to their own text and colour; every other value, including
	 * null, shows Disconnected.
	 */
	public void updateConnectionStatus(CommandSender.State state) {
		if (el_state != null) {
			String str;
			int color;
			if (state == CommandSender.State.CONNECTED) {
				str = "Connected";
				color = 0xcc00dd00;
			} else if (state == CommandSender.State.CONNECTING) {
				str = "Connecting";
				color = 0xccdddd00;
			} else {
				str = "Disconnected";
				color = 0xccdd0000;
			}
			el_state.setText(str);
			el_state.setBackgroundColor(color);
		}
	}

	/**
	 * Replaces the normal info layer with a single Drag & Drop title bar. Its tick saves device
	 * positions first and label positions second, and a failure in either step ends locating mode
	 * with a toast.
	 */
	private void setDeviceLocatorInfo() {
		info.removeAllViews();
		try {
			LayoutParams p_et = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ExTitle et = new ExTitle(context, "Drag & Drop", ExIconButton.BTN_TICK, new View.OnClickListener() {
				public void onClick(View arg0) {
					pageListener.onLoading("Saving...");
					
					DatabaseManager dMgr = new DatabaseManager(context);
					try {
						JSONObject postObj = dMgr.getDeviceLocationList();
						// An empty object or an empty device_id_list skips the request and moves
						// straight to the label step.
						if (postObj.length() == 0 || postObj.getString("device_id_list").contentEquals("")) {
							// Nothing to update
							afterUpdateDeviceLocation();
						} else {
							// Success continues with labels; an error ends here, so label
							// positions are not sent.
							HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.UPDATE_DEVICE_LOCATION, postObj, new HttpPostAsyncTask.Listener() {
								public void onSuccess(JSONObject o) {
									afterUpdateDeviceLocation();
								}
								public void onError(JSONObject obj) {
									pageListener.onLoaded();
									endDeviceLocatorMode();
									Toast.makeText(context, "Fail to update device location", Toast.LENGTH_LONG).show();
								}
							});
							httpPost.execute();
						}
					} catch(Exception e) {
						e.printStackTrace();
						pageListener.onLoaded();
						endDeviceLocatorMode();
						Toast.makeText(context, "Fail to update device location", Toast.LENGTH_LONG).show();
					}
					// The database is closed once the request has been built and executed.
					dMgr.close();
				}
			}, 0, null);
			info.addView(et, p_et);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Second save step, reached only after device positions were saved or there were none. Every
	 * outcome dismisses loading and calls endDeviceLocatorMode, which restores the normal info
	 * layer.
	 */
	private void afterUpdateDeviceLocation() {
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			JSONObject postObj = dMgr.getLabelLocationList();
			// Same emptiness rule as the device step, keyed on label_id_list.
			if (postObj.length() == 0 || postObj.getString("label_id_list").contentEquals("")) {
				// Nothing to update
				pageListener.onLoaded();
				endDeviceLocatorMode();
			} else {
				HttpPostAsyncTask httpPost = new HttpPostAsyncTask(context, HttpPostAsyncTask.UPDATE_LABEL_LOCATION, postObj, new HttpPostAsyncTask.Listener() {
					public void onSuccess(JSONObject o) {
						pageListener.onLoaded();
						endDeviceLocatorMode();
					}
					public void onError(JSONObject obj) {
						pageListener.onLoaded();
						endDeviceLocatorMode();
						Toast.makeText(context, "Fail to update label location", Toast.LENGTH_LONG).show();
					}
				});
				httpPost.execute();
			}
		} catch(Exception e) {
			e.printStackTrace();
			pageListener.onLoaded();
			endDeviceLocatorMode();
			Toast.makeText(context, "Fail to update label location", Toast.LENGTH_LONG).show();
		}
		dMgr.close();
	}

	private PopupView popup;
	/**
	 * Refills the shared popup with five floorplan actions, a blur slider and a size switch,
	 * reading the stored blur and size first; both default to 0 when reading fails. popup must be
	 * detached when this runs, because addView throws for a view that already has a parent.
	 */
	private void showFloorplanPopup() {
		popup.removeAllItem();
		int floorplanBlur = 0;
		int floorplanSize = 0;
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			floorplanBlur = (int) dMgr.getBlurFactor();
			floorplanSize = dMgr.getFloorplanSizeSetting();
		} catch(Exception e) {
			e.printStackTrace();
		}
		dMgr.close();

		ExTitle et = new ExTitle(context, "I want to...", ExIconButton.BTN_CROSS, new View.OnClickListener() {
			public void onClick(View arg0) {
				// The cross closes the popup and reopens the floorplan page, whereas a shadow tap
				// only closes it.
				removeView(popup);

				pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
			}
		}, 0, null);
		popup.addItem(et);
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Theme.contentBgColor);
		String menuArr[] = new String[] {
			"Add Area",
			"Add Device",
			"Add Label",
			"Move Icon",
			"Change Floorplan Image",
		};
		for (int i = 0; i < menuArr.length; i++) {
			ExLabel el0 = new ExLabel(context, menuArr[i]);
			// The tag is the action's index, which onClick_floorplanListItem reads back.
			el0.setTag(i);
			el0.setOnClickListener(onClick_floorplanListItem);
			ll.addView(el0);
			ExLine l = new ExLine(context);
			ll.addView(l);
		}
		popup.addItem(ll);
		ExTitle et2 = new ExTitle(context, "Floorplan Setting");
		popup.addItem(et2);
		// Slider range 0 to 100, starting at the stored blur.
		SeekBar sb = new SeekBar(context);
		sb.setMax(100);
		sb.setProgress(floorplanBlur);
		sb.setPadding(
			   (int) (ResolutionHandler.getPaddingW() * 1.5), 
			   ResolutionHandler.getPaddingH(), 
			   (int) (ResolutionHandler.getPaddingW() * 1.5), 
			   ResolutionHandler.getPaddingH()
	   	);
		sb.setBackgroundColor(Theme.listItemBgColor);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

			}
			public void onStartTrackingTouch(SeekBar sb) {

			}
			// Saved and applied only when the finger leaves the slider. A position of 0 is raised
			// to 1, and the same value goes to the database and to mv.
			public void onStopTrackingTouch(SeekBar sb) {
				float blur = sb.getProgress();
				if (blur < 1) blur = 1;

				DatabaseManager dMgr = new DatabaseManager(context);
				try {
					dMgr.setBlurFactor(blur);
				} catch(Exception e) {
					e.printStackTrace();
				}
				dMgr.close();

				mv.setBackgroundBlur(blur);
			}
		});
		popup.addItem(sb);
		
		String[] strSizeArr = new String[]{
				"Fullscreen",
				"Real Size"
		};
		
		TextSwitchView tsv = new TextSwitchView(context, strSizeArr, floorplanSize, new TextSwitchView.Listener() {
			public void onSelect(int index){
				DatabaseManager dMgr = new DatabaseManager(context);
				try {
					dMgr.setFloorplanSizeSetting(index);
				} catch(Exception e) {
					e.printStackTrace();
				}
				dMgr.close();
				// Index 0 is Fullscreen and 1 is Real Size; the choice is stored before mv.setBg
				// runs.
				mv.setBg();
			}
		});
		popup.addItem(tsv);

		popup.setListener(new PopupView.Listener() {
			public void onClick_shadow() {
				removeView(popup);
			}
		});
		addView(popup);

		// The width is changed after addView, through the existing params object of the popup's
		// outer content.
		popup.getOuterContent().getLayoutParams().width = ResolutionHandler.contentW;
	}

	/**
	 * Closes the floorplan popup and runs the action whose index is in the tapped view's tag. Add
	 * Device and Add Label place the new item at newPt.
	 */
	View.OnClickListener onClick_floorplanListItem = new View.OnClickListener() {
		public void onClick(View v) {
			if (popup.getParent() != null) removeView(popup);

			try {
				int index = (Integer) v.getTag();
				if (index == 0) {
					// Add Area
					pageListener.onShowPage(ScreenHome.PAGE_AREA_ADD, null);
				} else if (index == 1) {
					// Add Device
					DatabaseManager dMgr = new DatabaseManager(context);
					int count = 0;
					try {
						count = dMgr.getNumOfDevice();
					} catch(Exception e) {
						e.printStackTrace();
					}
					dMgr.close();
					String msg = "";
					int limit = 0;
					// License states 0 and 2 use the licensed device limit. Any other state uses
					// the limited one and adds a hint, choosing the activate or purchase wording
					// by whether license keys exist.
					if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2) {
						limit = Fun.device_num_limited;
						if(DatabaseManager.getLicenseKeyNum()>0){
							msg = "\nActivate License to use more!";
						} else {
							msg = "\nPurchase License to use more!";
						}
					} else {
						limit = Fun.device_num_licensed;
					}
					// Reaching the limit shows a dialog and stops; e.g. 10 devices against a limit
					// of 10 is refused. showEditDevice then applies its own fixed cap of 35.
					if (count >= limit) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    builder.setMessage("You have " + count + " Devices already(max. " + limit + ")" + msg);
			    	    builder.setTitle("Sorry");
			    	    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int which) {
			    	            dialog.dismiss();
			    	        }
			    	    });
			    	    AlertDialog dialog = builder.create();
			    	    dialog.show();
						return;
					}

					JSONObject defaultData = new JSONObject();
					defaultData.put("view_title", "Add Device");
					defaultData.put("view_submit_btn", "Add");
					int btnW;
					
					if(ResolutionHandler.getViewPortW()>ResolutionHandler.getViewPortH()) {
						btnW = ResolutionHandler.getHByPercentage(0.1f);
					} else {
						btnW = ResolutionHandler.getWByPercentage(0.1f);
					}
					
					// The slot is taken from the touch point in map coordinates: newPt minus the
					// content offset.
					Point pt = MapView.getNearestLocationIndex(new PointF(newPt.x - content.getX(), newPt.y - content.getY()));
					defaultData.put("x", pt.x);
					defaultData.put("y", pt.y);

					showEditDevice(defaultData);
				} else if (index == 2) {
					// Add Label
					JSONObject defaultData = new JSONObject();
					defaultData.put("view_title", "Please input text");
					defaultData.put("view_submit_btn", "Add");
					// Label positions are fractions of the layout size. E.g. a touch at (540,
					// 960), with content at the origin, in a 1080 x 1920 layout stores 0.5 and
					// 0.5.
					defaultData.put("x", (newPt.x - content.getX()) / W);
					defaultData.put("y", (newPt.y - content.getY()) / H);
					showEditLabel(defaultData);
				} else if (index == 3) {
					// Move Icons
					startDeviceLocatorMode();
				} else if (index == 4) {
					// Change floorplan
					Intent intent = new Intent();
					// Request code 1; the chosen file comes back through the hosting Activity's
					// onActivityResult.
					intent.setClass(context, ScreenFileList.class);
					((Activity) context).startActivityForResult(intent, 1);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Delegates to mv, which must already be set.
	 */
	public void polling() {
		mv.polling();
	}

	/**
	 * Same kind of actions as the left menu, keyed directly by tag with no role shift. 0 and 1
	 * clear stored selections before their list pages, 3 opens the floorplan popup at the layout
	 * centre, and 7 and 9 open Account and About.
	 */
	View.OnClickListener onClick_settingListItem = new View.OnClickListener() {
		public void onClick(View v) {
			if (popup.getParent() != null) removeView(popup);

			// Stays -1 if the tag cannot be read, which skips the navigation below.
			int index = -1;
			DatabaseManager dMgr = new DatabaseManager(context);
			try {
				index = (Integer) v.getTag();
				if (index == 0) {
					// Switch Site
					dMgr.setSiteId(0);
					dMgr.setGatewayId(0);
					dMgr.setAreaId(0);
				} else if (index == 1) {
					// Switch Server
					dMgr.setGatewayId(0);
					dMgr.setAreaId(0);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			dMgr.close();

			if (index >= 0) {
				try {
					if (index == 0) {
						// Site List
						JSONObject obj = new JSONObject();
						obj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, obj);
					} else if (index == 1) {
						// Server List
						JSONObject obj = new JSONObject();
						obj.put("site_id", DatabaseManager.site_id);
						obj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
					} else if (index == 2) {
						// Area List
						pageListener.onShowPage(ScreenHome.PAGE_AREA_LIST, null);
					} else if (index == 3) {
						// Floorplan menu, centred on the screen
						newPt = new PointF(W * 0.5f, H * 0.5f);
						showFloorplanPopup();
					} else if (index == 4) {
						// Scene List
						pageListener.onShowPage(ScreenHome.PAGE_SCENE_LIST, null);
					} else if (index == 5) {
						// Trigger List
						pageListener.onShowPage(ScreenHome.PAGE_TRIGGER_LIST, null);
					} else if (index == 7) {
						// Account
						pageListener.onShowPage(ScreenHome.PAGE_SETTING_ACC, null);
					} else if (index == 9) {
						// About
						pageListener.onShowPage(ScreenHome.PAGE_SETTING_ABOUT, null);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Filters the device's controls, then either opens a web or stream view directly or shows one
	 * control popup chosen by layout_code. Nothing happens while a control popup is already
	 * showing.
	 */
	private void showDevicePopup(JSONObject obj) {
		try {
			JSONArray controlArr = obj.getJSONArray("control");
			JSONArray cArr = new JSONArray();
			String type = "";
			for (int i = 0; i < controlArr.length(); i++) {
				JSONObject cObj = controlArr.getJSONObject(i);
				// type ends up holding the last control's type, which the single-web-control
				// shortcut below relies on. A control without a type is a button, as the popups read it.
				type = cObj.optString("type");
				
				// The first two controls are always kept without reading their keys. Later ones
				// need a non-empty code or type hzip, st or stb, and must not be marked for
				// polling or trigger in param_pairs. A later control lacking code always throws;
				// one lacking param_pairs or gp throws once it passes the code/type test, and
				// either way the outer catch abandons the popup.
				if (i <= 1 || 
					(
						(
							!cObj.getString("code").contentEquals("") ||
							type.contentEquals("hzip") ||
							type.contentEquals("st") ||
							type.contentEquals("stb")
						) &&
						(!cObj.getJSONObject("param_pairs").has("for") || !cObj.getJSONObject("param_pairs").getString("for").contentEquals("polling")) &&
						!cObj.getJSONObject("param_pairs").getString("gp").contentEquals("polling") &&
						!cObj.getJSONObject("param_pairs").getString("gp").contentEquals("trigger")
					)
				) cArr.put(cObj);
			}

			// popup_control is cleared only by the listener below, so a second tap while a control
			// popup is open has no effect.
			if (popup_control == null) {
				PopupControlView.Listener li = new PopupControlView.Listener() {
					public void onUpdateServer(String gp, JSONObject obj, String status) {
						
					}
					// Inside this listener, obj is the device passed to showDevicePopup and sObj
					// is the control that changed.
					public void onSetState(JSONObject sObj, String state, String gwID) {
						Log.e("MapLayout", "onSetState: " + sObj.toString());
						try {
							String type = sObj.getString("type");
							// Buttons, including controls with an empty type, may carry an action.
							// url or stream replaces the control popup with a web or stream view,
							// app launches another app, and any other case falls through to
							// mv.setDeviceStatus.
							if (type.contentEquals("btn") || type.contentEquals("")) {
								JSONObject pObj = sObj.getJSONObject("param_pairs");
								if (pObj.has("action")) {
									if (pObj.getString("action").contentEquals("url") || pObj.getString("action").contentEquals("stream")) {
										String code = sObj.getString("code");
										JSONObject dataObj = popup_control.getData();
										try {
											removeView(popup_control);
											popup_control = null;
											if (pObj.getString("action").contentEquals("stream") || code.startsWith("rtsp://")) {
												showRtspPopup(dataObj, sObj);
											} else {
												showHTMLPopup(dataObj, sObj);
											}
										} catch(Exception e) {
											e.printStackTrace();
										}
										return;
									} else if (pObj.getString("action").contentEquals("app")) {
										try {
											removeView(popup_control);
											popup_control = null;

											// The package name is the part after the first '|'
											// when there is one; e.g. "label|pkg" gives "pkg", and
											// a code without '|' is used whole.
											String[] urlArr = sObj.getString("code").split("\\|");
											String finalUrl = sObj.getString("code");
											if(urlArr.length>1) {
												finalUrl = urlArr[1];
											}
											// If no launch intent exists for the package, a view
											// intent for its market details page is used instead.
											Intent intent = context.getPackageManager().getLaunchIntentForPackage(finalUrl);
                                            if (intent == null) {
                                                intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("market://details?id=" + finalUrl));
                                            }
                                            // NEW_TASK lets startActivity run from a context that
                                            // is not an Activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
										} catch(Exception e) {
											e.printStackTrace();
										}
										return;
									}
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
						// Reached for every control not handled above, and also after an exception
						// in those checks.
						mv.setDeviceStatus(obj, sObj, state, gwID);
					}
					public void onHTML(JSONObject dataObj, JSONObject obj) {
						try {
							String code = obj.getString("code");
							removeView(popup_control);
							popup_control = null;
							if (code.startsWith("rtsp://")) {
								showRtspPopup(dataObj, obj);
							} else {
								showHTMLPopup(dataObj, obj);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Clearing popup_control lets the next tap open a new control popup.
					public void onClose() {
						try {
							removeView(popup_control);
							popup_control = null;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					public void onSendCmd(String cmd) {
					}
				};
				// type is the last control's type from the unfiltered list, so this shortcut needs
				// exactly one kept control and a final control of type html or url. E.g. a device
				// with one url control opens its page straight away, and popup_control stays null.
				boolean isShowControl = true;
				if (cArr.length() == 1 && (type.contentEquals("html") || type.contentEquals("url"))) {
					li.onHTML(obj, cArr.getJSONObject(0));
					isShowControl = false;
				}
				if (isShowControl) {
					// simple_ac and simple_tv choose dedicated popups and any other value the
					// generic one; a missing layout_code throws, and no popup appears.
					if (obj.getString("layout_code").contentEquals("simple_ac")) {
						popup_control = new PopupAcControlView(context, pageListener, mv, obj, cArr, li);
						addView(popup_control);
					} else if (obj.getString("layout_code").contentEquals("simple_tv")) {
						popup_control = new PopupTvControlView(context, pageListener, mv, obj, cArr, li);
						addView(popup_control);
					} else {
						popup_control = new PopupControlView(context, ResolutionHandler.contentW, pageListener, mv, obj, cArr, li);
						addView(popup_control);
					}
					// The new popup starts from the status commandHandler already holds; later
					// changes come through updateStatus.
					if (popup_control != null) popup_control.updateStatus(commandHandler.getNetworkDeviceStatus());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void showDeviceLongClickPopup(JSONObject obj) {
		// defaultData is the same object as obj, so the view_* keys are written into the caller's
		// device record.
		JSONObject defaultData = obj;

		try {
			defaultData.put("view_title", "Edit Device");
			defaultData.put("view_submit_btn", "Save");
			defaultData.put("view_delete_btn", "Delete");

			showEditDevice(defaultData);			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Items with an id always open. New ones open only while the device count is below 35;
	 * otherwise a dialog is shown.
	 */
	private void showEditDevice(final JSONObject defaultData){
		boolean is = false;
		int limit = 35;
		if (defaultData.has("id")) {
			is = true;
		} else {
			int count = 0;
			DatabaseManager dMgr = new DatabaseManager(context);
			try {
				count = dMgr.getNumOfDevice();
			} catch(Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
			if (count >= limit) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setMessage("You have " + limit + " Devices already");
	    	    builder.setTitle("Sorry");
	    	    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int which) {
	    	            dialog.dismiss();
	    	        }
	    	    });
	    	    AlertDialog dialog = builder.create();
	    	    dialog.show();
			} else {
				is = true;
			}
		}

		if (is) {
			// Every editor outcome except a declined close calls end(), detaches the editor and
			// clears deviceEditorView.
			deviceEditorView = new DeviceEditorView(context, pageListener, defaultData, new DeviceEditorView.Listener() {
				public void onClick(int id, final JSONObject obj) {
					// The keyboard is hidden before any button is handled.
					pageListener.hideKeyboard();

					try {
						// Closing asks for confirmation; No keeps the editor open and unchanged.
						if (id == DeviceEditorView.CLICK_CLOSE) {
							AlertDialog.Builder b = new AlertDialog.Builder(context);
							b.setMessage("Quit without saving change(s) ?");
							b.setTitle("Cancel edit device");
							b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((DeviceEditorView) deviceEditorView).end();
									removeView(deviceEditorView);
									deviceEditorView = null;
									dialog.dismiss();
								}
							});
							b.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							b.create().show();
						} else if (id == DeviceEditorView.CLICK_SUBMIT) {
							// A null result still closes the editor without saving. Otherwise an
							// id in the original data means update, and no id means add.
							if (obj != null) {
								if (defaultData.has("id")) {
									mv.updateDevice(obj);
								} else {
									mv.addDevice(obj, true);
								}
							}
							((DeviceEditorView) deviceEditorView).end();
							removeView(deviceEditorView);
							deviceEditorView = null;
						} else if (id == DeviceEditorView.CLICK_DELETE) {
							// Delete uses the id from the original data, not from obj.
							mv.removeDevice(defaultData.getInt("id"));
							((DeviceEditorView) deviceEditorView).end();
							removeView(deviceEditorView);
							deviceEditorView = null;
						} else if (id == DeviceEditorView.CLICK_ADVANCE) {
							((DeviceEditorView) deviceEditorView).end();
							removeView(deviceEditorView);
							deviceEditorView = null;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			addView(deviceEditorView);
		}
	}

	private void showEditLabel(final JSONObject defaultData) {
		deviceEditorView = new LabelEditorView(context, pageListener, defaultData, new LabelEditorView.Listener() {
			public void onClick(int id, JSONObject obj) {
				try {
					if (id == LabelEditorView.CLICK_CLOSE) {
						removeView(deviceEditorView);
					} else if (id == LabelEditorView.CLICK_SUBMIT) {
						// Same add-or-update rule as the device editor, keyed on id in
						// defaultData.
						if (obj != null) {
							if (defaultData.has("id")) {
								mv.updateLabel(obj);
							} else {
								mv.addLabel(obj);
							}
						}
						removeView(deviceEditorView);
					} else if (id == LabelEditorView.CLICK_DELETE) {
						mv.removeLabel(defaultData.getInt("id"));
						removeView(deviceEditorView);
					} else if (id == LabelEditorView.CLICK_ADVANCE) {
						removeView(deviceEditorView);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		addView(deviceEditorView);
	}

	private void showLabelLongClickPopup(JSONObject obj) {
		// defaultData is the same object as obj, so the view_* keys and the new x and y are
		// written into the caller's label record.
		JSONObject defaultData = obj;

		try {
			defaultData.put("view_title", "Please input text");
			defaultData.put("view_submit_btn", "Save");
			defaultData.put("view_delete_btn", "Delete");
			// x and y are the touch position as a fraction of the layout size, as Add Label stores them.
			defaultData.put("x", (newPt.x - content.getX()) / W);
			defaultData.put("y", (newPt.y - content.getY()) / H);

			showEditLabel(defaultData);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The most recently created stream player; closing the stream popup ends it.
	 */
	private VlcPlayerView vlcView = null;
	/**
	 * Fills the shared popup with a title and substitutes the device address into the stream URL.
	 * It then asks for the gateway's external IP and hands both addresses to startVlcPlayer; the
	 * player itself is added later.
	 */
	private void showRtspPopup(JSONObject dataObj, JSONObject obj) {
		int w = ResolutionHandler.getWByPercentage(0.9f);
		popup.removeAllItem();

		try {
			ExTitle et = new ExTitle(context, obj.getString("name"), ExIconButton.BTN_CROSS, new View.OnClickListener() {
				public void onClick(View v) {
					Log.e("ContentValues", "BTN_CROSS");
					try {
						if (vlcView != null) vlcView.end();
					} catch(Exception e) {
						e.printStackTrace();
					}
					removeView(popup);
				}
			}, 0, null);
			popup.addItem(et);
			String code = obj.getString("code");
			// [address] takes the full address. [ip] takes the part before the colon, but only
			// when the address has at most one colon; e.g. "h:554" gives "h".
			code = code.replace("[address]", dataObj.getString("address"));
			String addrArr[] = dataObj.getString("address").split("\\:");
			if (addrArr.length == 2 || addrArr.length == 1) {
				code = code.replace("[ip]", addrArr[0]);
			}
			// local_ip is the first colon-separated part even when [ip] was left in place.
			final String local_ip = addrArr[0];
			final String code_url = code;

			// Send HTTP request to get wan IP
			HttpPostAsyncTask t = new HttpPostAsyncTask(context, HttpPostAsyncTask.GET_GATEWAY_IP, new JSONObject(), new HttpPostAsyncTask.Listener() {
				public void onSuccess(JSONObject resObj) {
					String ext_ip = "";
					Log.e("GET_GATEWAY_IP", "resObj: " + resObj.toString());
					try {
						if (resObj.has("ext_ip")) ext_ip = resObj.getString("ext_ip");
					} catch(Exception e) {
						e.printStackTrace();
					}
					startVlcPlayer(code_url, local_ip, ext_ip);
				}
				public void onError(JSONObject obj) {
					startVlcPlayer(code_url, local_ip, "");
				}
			});
			t.execute();

			popup.setListener(new PopupView.Listener() {
				public void onClick_shadow() {
					Log.e("ContentValues", "onClick_shadow");
					try {
						if (vlcView != null) vlcView.end();
					} catch(Exception e) {
						e.printStackTrace();
					}
					removeView(popup);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The popup is shown at once with only its title, and the player is appended when the
		// address check completes. As with the floorplan popup, popup must not already be
		// attached.
		addView(popup);

		popup.getOuterContent().getLayoutParams().width = w;
	}

	/**
	 * Describes the address check for DynamicIpPingHandler, then reacts to its result on the UI
	 * thread. onError closes the popup with a toast, and onComplete builds the player with the
	 * chosen URL.
	 */
	private void startVlcPlayer(final String code_url, final String local_ip, final String ext_ip) {
		Log.e("startVlcPlayer", code_url + " : " + local_ip + " : " + ext_ip);
		JSONObject pData = new JSONObject();
		try {
			pData.put("local_ip", local_ip);
			pData.put("ext_ip", ext_ip);
			pData.put("port", DynamicIpPingHandler.getPortFromUrl(code_url));
			if (code_url.startsWith("rtsp://")) {
				pData.put("write_data", "GET_PARAMETER rtsp://%ip RTSP/1.0\r\nCSeq: 1\r\nContent-Type: text/parameters\r\nSession: 12345678\r\nContent-Length: 0\r\n\r\n");
				pData.put("read_data", "RTSP");
			} else {
				pData.put("write_data", "GET / HTTP/1.1\r\nHost: %ip\r\n\r\n");
				pData.put("read_data", "HTTP");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		DynamicIpPingHandler dh = new DynamicIpPingHandler(context, pData, new DynamicIpPingHandler.Listener() {
			public void onError() {
				Log.e("DynamicIpPingHandler", "Network error");
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (vlcView != null) vlcView.end();
						} catch(Exception e) {
							e.printStackTrace();
						}
						removeView(popup);
						try {
							Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			public void onComplete(final String ip) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						String url = code_url;
						// The URL switches to the external IP only when the reported ip is not
						// local_ip but equals ext_ip. Every occurrence of local_ip is replaced;
						// e.g. local "a", external "b" and reported "b" turn host "a" into "b".
						if (!local_ip.contentEquals(ip) && ext_ip.contentEquals(ip)) { // Outside
							url = code_url.replace(local_ip, ext_ip);
						}
						int w = ResolutionHandler.getWByPercentage(0.9f);
						int h = ResolutionHandler.getHByPercentage(0.7f);
						// onComplete restarts playback through vlcView; known error ids become
						// toasts, while unknown ones are only logged. Both callbacks do nothing
						// until vlcView is set.
						VlcPlayerView vv = new VlcPlayerView(context, w, h, new VlcPlayerView.Listener() {
							public void onComplete(String url) {
								Log.e("VlcPlayerView", "Listener onComplete");
								if (vlcView != null) vlcView.replay();
							}

							public void onError(int id, String url) {
								if (vlcView != null) {
									String msg = "";
									if (id == VlcPlayerView.ERROR_PLAYER) {
										msg = "Fail to create player";
									} else if (id == VlcPlayerView.ERROR_URL) {
										msg = "Fail to play the URL";
									} else if (id == VlcPlayerView.ERROR_ACCELERATE) {
										msg = "Fail to enable acceleration";
									} else {
										Log.e("VlcPlayerView", "Listener error: " + id);
									}
									if (!msg.contentEquals("")) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							}
						});
						vv.playUrl(url);
						popup.addItem(vv);
						// Recorded only after the item is added, so the close handlers can end it.
						vlcView = vv;

						// The cast relies on the popup content giving LinearLayout params; the
						// player is sized by getWByPercentage(0.9f) and getHByPercentage(0.7f).
						LinearLayout.LayoutParams p_wv = (LinearLayout.LayoutParams) vv.getLayoutParams();
						p_wv.width = w;
						p_wv.height = h;
					}
				});
			}
		});
	}

	/**
	 * Builds the page for a web control by type: html markup, an unpacked hzip index file, or a
	 * URL. It applies parameter and address substitutions, then asks for the gateway's external IP
	 * and passes everything to startWebView.
	 */
	private void showHTMLPopup(JSONObject dataObj, JSONObject obj) {
		final int w = ResolutionHandler.getWByPercentage(0.9f);
		final int h = ResolutionHandler.getHByPercentage(0.7f);
		
		popup.removeAllItem();
		
		try {
			ExTitle et = new ExTitle(context, obj.getString("name"), ExIconButton.BTN_CROSS, new View.OnClickListener() {
				public void onClick(View v) {
					// Each WebView in the popup is stopped and blanked before the popup is
					// removed; the shadow tap does the same.
					for (int i = 0; i < popup.getContent().getChildCount(); i++) {
						if (popup.getContent().getChildAt(i) instanceof WebView) {
							WebView wv = (WebView) popup.getContent().getChildAt(i);
							wv.stopLoading();
							wv.loadData("<html><body></body></html>", "text/html", "utf-8");
						}
					}
					removeView(popup);
				}
			}, 0, null);
			popup.addItem(et);
			String code = "";
			String base = "";
			if (obj.getString("type").contentEquals("html")) {
				// html code goes through Html.fromHtml and the plain-text result is used, so
				// entities such as &lt; become markup characters.
				code = Html.fromHtml(obj.getString("code")).toString();
			} else if (obj.getString("type").contentEquals("hzip")) {
				ContextWrapper cw = new ContextWrapper(context);
				// hzip content comes from hzip/<id>/ under the app's files directory, at the index
				// file that searchIndexInInternalDir finds there. Without one, code and base stay
				// empty.
				String path = cw.getFilesDir() + "/hzip/" + obj.getString("id") + "/";
				File targetPath = FileHandler.searchIndexInInternalDir(new File(path));
				if (targetPath != null) {
					StringBuilder text = new StringBuilder();
					try {
					    BufferedReader br = new BufferedReader(new FileReader(targetPath));
					    String line;
					    // readLine drops line breaks, so the lines are joined with nothing between
					    // them.
					    while((line=br.readLine()) != null) {
					        text.append(line);
					    }
					    br.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
					code = text.toString();
					// The index file's path becomes the base URL, so relative links in the page
					// resolve beside it.
					base = "file://" + targetPath.getAbsolutePath();
					Log.e("load", "file://" + targetPath.getAbsolutePath());
				}
			} else {
				code = obj.getString("code");
			}
			
			// Viewport sizes default to "100" and are passed to startWebView through configObj.
			String viewport_width = "100";
			String viewport_height = "100";			
			String p = obj.getString("parameter");
			String pArr[] = p.split(",");
			// Only entries at even positions are read. E.g. "viewport_width=320,x,title=Hi" sets
			// viewport_width to 320 and replaces [title] with Hi, while x is skipped. Entries
			// without exactly one '=' are ignored.
			for (int i = 0; i < pArr.length; i += 2) {
				String v[] = pArr[i].split("=");
				if (v.length == 2) {
					if (v[0].contentEquals("viewport_width")) {
						viewport_width = v[1];
					} else if (v[0].contentEquals("viewport_height")) {
						viewport_height = v[1];
					} else {
						code = code.replace("[" + v[0] + "]", v[1]);
					}
				}
			}
			// Same address rules as the stream popup: [address] gets the whole address and [ip]
			// the part before the colon.
			code = code.replace("[address]", dataObj.getString("address"));
			String addrArr[] = dataObj.getString("address").split("\\:");
			if (addrArr.length == 2 || addrArr.length == 1) {
				code = code.replace("[ip]", addrArr[0]);
			}
			final String local_ip = addrArr[0];
			final String code_url = code;
			// configObj carries the type, base URL and viewport sizes to the WebView setup.
			JSONObject configObj = new JSONObject();
			configObj.put("type", obj.getString("type"));
			configObj.put("base", base);
			configObj.put("viewport_width", viewport_width);
			configObj.put("viewport_height", viewport_height);
			final JSONObject final_configObj = configObj;
			
			// Send HTTP request to get wan IP
			HttpPostAsyncTask t = new HttpPostAsyncTask(context, HttpPostAsyncTask.GET_GATEWAY_IP, new JSONObject(), new HttpPostAsyncTask.Listener() {
				public void onSuccess(JSONObject resObj) {
					String ext_ip = "";
					try {
						if (resObj.has("ext_ip")) ext_ip = resObj.getString("ext_ip");
					} catch(Exception e) {
						e.printStackTrace();
					}
					startWebView(code_url, local_ip, ext_ip, final_configObj);
				}
				public void onError(JSONObject obj) {
					startWebView(code_url, local_ip, "", final_configObj);
				}
			});
			t.execute();
			
			Log.e("MapLayout", "showHTMLPopup code: " + code);

			popup.setListener(new PopupView.Listener() {
				public void onClick_shadow() {
					for (int i = 0; i < popup.getContent().getChildCount(); i++) {
						if (popup.getContent().getChildAt(i) instanceof WebView) {
							WebView wv = (WebView) popup.getContent().getChildAt(i);
							wv.stopLoading();
							wv.loadData("<html><body></body></html>", "text/html", "utf-8");
						}
					}
					removeView(popup);
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
		// popup must not already be attached; the WebView is appended when the address check
		// completes.
		addView(popup);

		popup.getOuterContent().getLayoutParams().width = w;
	}
	
	/**
	 * Like startVlcPlayer, but always checks with an HTTP GET. On completion it picks the local or
	 * external host, builds a WebView and adds it to the popup.
	 */
	private void startWebView(final String code_url, final String local_ip, final String ext_ip, final JSONObject configObj) {
		Log.e("startWebView", code_url + " : " + local_ip + " : " + ext_ip);
		JSONObject pData = new JSONObject();
		try {
			pData.put("local_ip", local_ip);
			pData.put("ext_ip", ext_ip);
			pData.put("port", DynamicIpPingHandler.getPortFromUrl(code_url));			
			pData.put("write_data", "GET / HTTP/1.1\r\nHost: %ip\r\n\r\n");
			pData.put("read_data", "HTTP");
		} catch(Exception e) {
			e.printStackTrace();
		}

		DynamicIpPingHandler dh = new DynamicIpPingHandler(context, pData, new DynamicIpPingHandler.Listener() {
			public void onError() {
				Log.e("DynamicIpPingHandler", "Network error");
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < popup.getContent().getChildCount(); i++) {
							if (popup.getContent().getChildAt(i) instanceof WebView) {
								WebView wv = (WebView) popup.getContent().getChildAt(i);
								wv.stopLoading();
								wv.loadData("<html><body></body></html>", "text/html", "utf-8");
							}
						}
						removeView(popup);
						try {
							Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			public void onComplete(final String ip) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						String url = code_url;
						// Same local/external choice as the stream player. For html and hzip
						// types, url holds the page markup, so the replacement applies to the
						// markup text.
						if (!local_ip.contentEquals(ip) && ext_ip.contentEquals(ip)) { // Outside
							url = code_url.replace(local_ip, ext_ip);
						}
						int h = ResolutionHandler.getHByPercentage(0.7f);
						try {							
							WebView wv = new WebView(context);
							// JavaScript on, pinch zoom without on-screen buttons, and pages laid
							// out on a wide viewport and zoomed out to fit.
							wv.getSettings().setJavaScriptEnabled(true);
							wv.getSettings().setBuiltInZoomControls(true);
							wv.getSettings().setDisplayZoomControls(false);
							wv.getSettings().setLoadWithOverviewMode(true);
						    wv.getSettings().setUseWideViewPort(true);
						    wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
							// Without a base, html and hzip markup is loaded as data and anything
							// else as a URL. With a base (hzip with an index file), the markup
							// loads against that file path.
							if(configObj.getString("base").contentEquals("")) {
								if (configObj.getString("type").contentEquals("html") || configObj.getString("type").contentEquals("hzip")) {
									wv.loadData(url, "text/html", "utf-8");
								} else {
									wv.loadUrl(url);
								}
							} else {
								wv.loadDataWithBaseURL(configObj.getString("base"), url, "text/html", "utf-8", null);
							}
							
							String viewport_width = configObj.getString("viewport_width");
							String viewport_height = configObj.getString("viewport_height");
							
							// Any HTTP or loading error replaces the page with an empty document.
							wv.setWebViewClient(new WebViewClient() {
								@Override
								public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
									view.loadData("<html><body></body></html>", "text/html", "utf-8");
								}
								
								@Override
								public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
									view.loadData("<html><body></body></html>", "text/html", "utf-8");
								}

								@Override
								public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
									Log.e("webview", "" + errorCode + " : " + description);
									view.loadData("<html><body></body></html>", "text/html", "utf-8");
								}

								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
								}						
							});
							
							// Only the height is set, from getHByPercentage(0.7f); the width comes
							// from the popup.
							popup.addItem(wv);							
							LinearLayout.LayoutParams p_wv = (LinearLayout.LayoutParams) wv.getLayoutParams();
							p_wv.height = h;
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the Drag & Drop bar and switches mv into locating mode, in which the touch listener
	 * offers events to mv and stops tracking taps.
	 */
	private void startDeviceLocatorMode() {
		setDeviceLocatorInfo();
		mv.startDeviceLocator();
		info.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the normal info layer before leaving locating mode in mv.
	 */
	private void endDeviceLocatorMode() {
		setInfo();
		mv.endDeviceLocator();
	}
	
	public void updateDeviceLocation() {
		mv.updateDeviceLocation();
	}
	
	public void updateLabelLocation() {
		mv.updateLabelLocation();
	}

	/**
	 * Forwards status only to popups of the three named control classes.
	 */
	public void updateStatus(JSONObject obj) {
		if(popup_control != null) {
			if (popup_control instanceof PopupAcControlView) {
				popup_control.updateStatus(obj);
			} else if (popup_control instanceof PopupTvControlView) {
				popup_control.updateStatus(obj);
			} else if (popup_control instanceof PopupControlView) {
				popup_control.updateStatus(obj);
			}
		}			
	}
	
	/**
	 * msg is '|'-separated: fields 0 and 2 are integer ids for the control lookup, and field 1 is
	 * not read; e.g. "12|x|3" looks up (12, 3). Fewer than three fields, or non-numeric ids, throw
	 * and are logged.
	 */
	public void newStatus(String msg) {
		String strArr[] = msg.split("\\|");
		try {
			DatabaseManager dMgr = new DatabaseManager(context);
			JSONObject obj = dMgr.getDeviceControl(Integer.parseInt(strArr[0]), Integer.parseInt(strArr[2]));
			dMgr.close();
			if(obj!=null) {
				Log.e("MapLayout newStatus2", obj.toString());
				// An alert control shows its name as an alert; any other control hides a showing
				// alert.
				if(obj.getString("type").contentEquals("alert")){
					showAlert(obj.getString("name"));
				} else {
					hideAlert();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private ExLabel tv_alert = null;
	/**
	 * Each call restarts the 7 s window and replaces the text. The label is attached and the check
	 * loop started only when it is not already showing, so one loop runs at a time.
	 */
	public void showAlert(String msg) {		
		showTime = System.currentTimeMillis();
		
		if(tv_alert==null) {
			tv_alert = new ExLabel(context, "");
			tv_alert.setColor(0xffffffff, 0xddff0000);
			tv_alert.setGravity(Gravity.CENTER);
		}
		// The message is rendered through Html.fromHtml, so markup in the name is interpreted.
		tv_alert.setText(Html.fromHtml(msg));
		if(tv_alert.getParent()==null) {
			LayoutParams p_tv_alert = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			p_tv_alert.leftMargin = p_tv_alert.rightMargin = ResolutionHandler.getPaddingW();
			addView(tv_alert, p_tv_alert);
			alertLoop();
		}
	}
	
	private long showTime = 0;
	/**
	 * Checks every 100 ms. It hides the alert once more than 7000 ms have passed since the last
	 * showAlert, and stops as soon as the label is detached.
	 */
	private void alertLoop() {
		if(tv_alert!=null && tv_alert.getParent()!=null) {
			if((System.currentTimeMillis()-showTime)>7000) {
				hideAlert();
			} else {
				postDelayed(new Runnable() {
					public void run() {
						alertLoop();
					}
				}, 100);
			}
		}
	}
	
	/**
	 * Detaching the label also ends alertLoop at its next check.
	 */
	public void hideAlert() {
		if(tv_alert!=null && tv_alert.getParent()!=null) {
			removeView(tv_alert);
		}
	}	

	/**
	 * Scene run failures are only logged.
	 */
	public void setScene(int id) {
		try {
			commandHandler.scene(context, id);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards only to an open device editor; a label editor held in the field is ignored.
	 */
	public void updateInterface(String str) {
		if(deviceEditorView!=null && deviceEditorView instanceof DeviceEditorView) {
			((DeviceEditorView) deviceEditorView).updateInterface(str);
		}
	}

	/**
	 * Does nothing when no top bar exists yet.
	 */
	public void endLoop(){
		if(topbar!=null){
			topbar.endStopWatch();
		}
    }
	
	/**
	 * Non-null while a control popup is showing; showDevicePopup opens a new one only when it is
	 * null.
	 */
	PopupControlView popup_control;
    
    /**
     * The arrow builds the left menu on first use, adding a Site entry only for role_id 3. It then
     * attaches the menu to info if needed, closes both grids and toggles the menu.
     */
    private TopbarView.Listener topbar_listener = new TopbarView.Listener(){
		public void onClick_arrow() {
			Log.e("onClick", "leftmenu");
			if (leftmenu == null) {
				String[] strArr;
				if (DatabaseManager.role_id == 3) {
					strArr = new String[]{ "Site", "Server", "Area", "Floorplan", "Scene", "Trigger", "Report", "Account", "About" };
				} else {
					strArr = new String[]{ "Server", "Area", "Floorplan", "Scene", "Trigger", "Report", "Account", "About" };
				}
				leftmenu = new ExLeftMenu(context, strArr, topbar.getTopbarHeight(), leftmenu_listener);
			}
			// setInfo's removeAllViews may have detached it, so it is re-attached here.
			if (leftmenu.getParent() == null) {
				LayoutParams p_leftmenu = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				info.addView(leftmenu, p_leftmenu);
			}

			if (gm_area != null) gm_area.close();
			if (gm != null) gm.close();
			
			if (leftmenu.isOpened()) {
				topbar.setArrowAlpha(1);
				leftmenu.close();
			} else {
				topbar.setArrowAlpha(0);
				leftmenu.open();				
			}
		}
	};
    
    /**
     * Closing detaches the menu and clears leftmenu, so the next arrow tap builds it again with
     * the current role's entries.
     */
    private ExLeftMenu.Listener leftmenu_listener = new ExLeftMenu.Listener() {
		public void onOpened() {
			
		}

		public void onClosed() {
			if (leftmenu.getParent() != null) info.removeView(leftmenu);
			leftmenu = null;
			topbar.setArrowAlpha(1);
		}

		// Items act by their position in the nine-entry role 3 list. 0 and 1 clear stored
		// selections and open the site or gateway list, 3 opens the floorplan popup at the layout
		// centre, and the rest open their pages.
		public void onClick_leftItem(int index) {
			DatabaseManager dMgr = new DatabaseManager(context);
			
			// Without the "Site" entry the indexes are shifted by one
			if (DatabaseManager.role_id < 3) index ++;

			try {
				if(index==0) {
					// Switch Site
					dMgr.setSiteId(0);
					dMgr.setGatewayId(0);
					dMgr.setAreaId(0);
				} else if(index==1) {
					// Switch Server
					dMgr.setGatewayId(0);
					dMgr.setAreaId(0);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			dMgr.close();

			if(index>=0) {
				try {
					if (index == 0) {
						// Site List
						JSONObject obj = new JSONObject();
						obj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, obj);
					} else if (index == 1) {
						// Server List
						JSONObject obj = new JSONObject();
						obj.put("site_id", DatabaseManager.site_id);
						obj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
					} else if(index==2) {
						// Area List
						pageListener.onShowPage(ScreenHome.PAGE_AREA_LIST, null);
					} else if(index==3) {
						// Floorplan menu, centred on the screen
						newPt = new PointF(W * 0.5f, H * 0.5f);
						showFloorplanPopup();
					} else if(index==4) {
						// Scene List
						pageListener.onShowPage(ScreenHome.PAGE_SCENE_LIST, null);
					} else if (index == 5) {
						// Trigger List
						pageListener.onShowPage(ScreenHome.PAGE_TRIGGER_LIST, null);
					} else if (index == 6) {
						// Report
						pageListener.onShowPage(ScreenHome.PAGE_REPORT, null);
					} else if(index==7) {
						// Account
						pageListener.onShowPage(ScreenHome.PAGE_SETTING_ACC, null);
					} else if(index==8) {
						// About
						pageListener.onShowPage(ScreenHome.PAGE_SETTING_ABOUT, null);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// The menu closes after every item; its onClosed then detaches and forgets it.
			leftmenu.close();
		}

		// A tap outside the items restores the arrow and closes the menu.
		public void onClick_bg() {
			topbar.setArrowAlpha(1);
			leftmenu.close();
		}
		
		// Mirror of the scene grid's onLoop: the more opaque of the two sets the top bar's alpha.
		public void onLoop(float alpha) {
			float bgAlpha = gm != null && gm.getAlpha() > alpha ? gm.getAlpha() : alpha;
			topbar.setBgAlpha(bgAlpha);
		}
	};
}
