/*
 * Builds a popup page with a top bar, a voice button, a connection status label and a right-hand
 * grid of up to ten scene buttons for the current gateway, with scene names read from the local
 * database. Tapping a grid item re-reads the scene list and runs that scene through the command
 * handler. Tapping the shadow goes back to the gateway list. The voice button asks the page
 * listener to start recording; startRecording captures 2.5 seconds of microphone audio on a worker
 * thread, peak-normalizes it and posts it to the speech API, and the reply is shown as a toast.
 * The top-bar arrow toggles a lazily created left menu whose items reset stored site or gateway
 * selections and switch pages.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.brilarex.haclient.CommandHandler;
import com.brilarex.haclient.CommandSender;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLeftMenu;
import com.brilarex.haclient.abstracts.GridMenu;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.SpeechApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerticalMapLayout extends PopupView {
	JSONArray sceneArr;
	private Context context;
	private TopbarView topbar;
	private ExLabel el_state;
	private FrameLayout info;
	
	private GridMenu gm;
	ExLeftMenu leftmenu = null;
	private ScreenHome.PageListener pageListener;
	private CommandHandler commandHandler;
	private Device tv_voice;
	SpeechApi speechApi;
	
	
	public VerticalMapLayout(Context context, ScreenHome.PageListener pl, CommandHandler ch) {
		super(context, 0);
		this.context = context;
		
		pageListener = pl;
		commandHandler = ch;
		
		// A message is shown only when the reply parses as JSON with result "1" and a non-empty
		// data field; a parse failure or any other reply falls back to "No result". The toast goes
		// through runOnUiThread so it runs on the UI thread whatever thread onPost is called on,
		// and the cast requires the context to be an Activity.
		speechApi = new SpeechApi(new SpeechApi.Listener() {
			@Override
			public void onPost(String result) {
				Log.e("SpeechApi", "onPost: "+result);
				String msg = "";
				try {
					JSONObject obj = new JSONObject(result);
					if(obj.has("result")) {
						String r = obj.getString("result");
						if(r.contentEquals("1") && obj.has("data") && obj.getString("data").contentEquals("")==false) msg = obj.getString("data");
					}
				}catch(Exception e) {
					
				}
				final String text = msg.contentEquals("") ? "No result" : msg;
				
				((Activity)VerticalMapLayout.this.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(VerticalMapLayout.this.context, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

		
		
		
		DatabaseManager dMgr = new DatabaseManager(this.context);
		
		// There is one color and one null bitmap per grid slot, matching the ten slots passed to
		// GridMenu.
		int[] colorArr = new int[]{0xcc27AAE1, 0xcc6EBBD7, 0xcc6CD0FA, 0xcc3BA0C9, 0xcc6EBBD7, 0xcc6CD0FA, 0xcc27AAE1, 0xcc3BA0C9, 0xcc27AAE1, 0xcc6EBBD7};
		Bitmap[] bmpArr = new Bitmap[]{null, null, null, null, null, null, null, null, null, null};
		String[] rightArr = new String[0];
		try {
			JSONArray arr = dMgr.getSceneListByGatewayId();
			// The grid always gets exactly ten labels: the names of the first ten scenes, empty
			// strings for unused slots, and any further scenes dropped. If the database call
			// throws, rightArr stays the empty array. If a later name lookup throws, the remaining
			// entries stay null.
			rightArr = new String[10];
			for (int i = 0; i < rightArr.length; i++) {
				if(i<arr.length()) rightArr[i] = arr.getJSONObject(i).getString("name");
				else rightArr[i] = "";
			}
			int cnt_scene = arr.length();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dMgr.close();
		
		FrameLayout.LayoutParams p_info = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		info = new FrameLayout(this.context);
		// setInfo creates topbar, so it must run before the sizing below reads
		// topbar.getTopbarHeight().
		setInfo();
		
		FrameLayout.LayoutParams p_el_state = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p_el_state.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		el_state = new ExLabel(this.context, "");
		el_state.setGravity(Gravity.CENTER);
		el_state.setTextSize(ResolutionHandler.fontsize_small);
		el_state.setColor(0xFFffffff, 0xdd666666);
		int w = ResolutionHandler.getPaddingW()/2;
		el_state.setPadding(w, w/3, w, w/3);
		
		// el_state was assigned just above, so this call sets the initial label;
		// updateConnectionStatus does nothing while el_state is null.
		updateConnectionStatus(CommandSender.state);
		
		info.addView(el_state, p_el_state);
		addView(info, p_info);

		// The grid is 90% of the height below the top bar and two fifths as wide, centered in the
		// leftover height. For example, a viewport height of 1000 and a top bar of 100 give h=810,
		// width 324, spacing 45 and a top margin of 145.
		int h = (int)((ResolutionHandler.getViewPortH()-topbar.getTopbarHeight())*0.9f);
		int tbl_w_size = h*2/5;
		int tbl_space = (ResolutionHandler.getViewPortH()-topbar.getTopbarHeight()-h)/2;

		FrameLayout.LayoutParams p_tbl = new FrameLayout.LayoutParams(tbl_w_size, h);
		p_tbl.topMargin = topbar.getTopbarHeight()+tbl_space;
		p_tbl.rightMargin = tbl_space;
		p_tbl.gravity = Gravity.RIGHT;
		gm = new GridMenu(this.context, tbl_w_size, h, 0, 0, rightArr, 0, colorArr, bmpArr, false, 10, new GridMenu.Listener() {
			
			@Override
			public void onOpened() {
				
			}
			
			@Override
			public void onLoop(float alpah) {
				// The top bar background uses whichever alpha is larger, the grid's or the open
				// left menu's.
				float alphaToUse = (leftmenu!=null)&&(leftmenu.getAlpha()>alpah) ? leftmenu.getAlpha() : alpah;
				topbar.setBgAlpha(alphaToUse);
			}
			
			@Override
			public void onClosed() {
				
			}
			
			@Override
			public void onClick_item(int index) {
				// The scene list is re-read on every click so the index maps to the current
				// database rows. Clicks on padded empty slots, whose index is past the end of the
				// list, do nothing.
				DatabaseManager dMgr = new DatabaseManager(VerticalMapLayout.this.context);
				JSONArray arr = null;
				try {
					arr = dMgr.getSceneListByGatewayId();
				} catch (Exception e) {
					e.printStackTrace();
				}
				dMgr.close();
				
				if(arr!=null) {
					try {
						if(index<arr.length()) {
							setScene(arr.getJSONObject(index).getInt("id"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
				
			}
		});
		addView(gm, p_tbl);
		
		setListener(new PopupView.Listener() {
			@Override
			public void onClick_shadow() {
				onBack();
			}
		});
		
	}
	
	
	
	
	private void setInfo() {
		info.removeAllViews();
		try {
			// topbar_listener is a field initializer, which Java runs before the constructor body,
			// so it is already set when the constructor calls this method.
			topbar = new TopbarView(context, "", topbar_listener);
			info.addView(topbar);

			// The top bar is rebuilt on every call, but the voice Device is created only once and
			// re-added on later calls.
			if(tv_voice==null) {
				FrameLayout.LayoutParams p_tv_voice = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				JSONObject vObj = new JSONObject();
				vObj.put("is_label", false);
				vObj.put("name", "Voice");
				vObj.put("cat_code", "voice");
								
				tv_voice = new Device(context, vObj, null);
				tv_voice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click goes through the page listener rather than calling
						// startRecording directly.
						pageListener.startRecording();
					}
				});
				tv_voice.setLayoutParams(p_tv_voice);
				tv_voice.setLocation(new Point(0,5));
			}
			info.addView(tv_voice);

			
		}catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// The weather object must carry temp and icon_id keys; a null result leaves the top
			// bar without weather.
			JSONObject obj = pageListener.onGetWeather();
			if(obj!=null) updateWeather(obj.getString("temp"), obj.getInt("icon_id"));
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * This depends on topbar, so it is only valid after setInfo has run.
	 */
	public void updateWeather(String temp, int weatherIcon) {
		topbar.updateWeather(temp, weatherIcon);
	}
	
	public void updateConnectionStatus(final CommandSender.State state) {
		if(el_state!=null) {
			String msg="";
			int color=0;
			// Any state other than CONNECTED or CONNECTING, including null, is shown as
			// Disconnected.
			if(state==CommandSender.State.CONNECTED) {
				msg = "Connected";
				color=0xCC00DD00;
			}else if(state==CommandSender.State.CONNECTING) {
				msg = "Connecting";
				color=0xCCDDDD00;
			}else {
				msg = "Disconnected";
				color=0xCCDD0000;
			}
			el_state.setText(msg);
			el_state.setBackgroundColor(color);
		}
	}
	

	//*****************************************************************************************
	// Control Handlers 
	//*****************************************************************************************
	public void startRecording() {
		// The loading message shown here is cleared with onLoaded on both the success and the
		// failure path of the worker thread.
		pageListener.onLoading("Please speak...");
		Thread recordingThread = new Thread(new Runnable() {
			public void run() {
				int frequency = 16000;
				int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
				int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
				ArrayList doubleBufferArr = new ArrayList();
				
				DatabaseManager dMgr = new DatabaseManager(VerticalMapLayout.this.context);
				String gw_id = "";
				try {
					// The gateway's g_id is read before recording. If the lookup fails it stays
					// empty and is still sent with the audio.
					gw_id = dMgr.getGatewayById(DatabaseManager.gateway_id).getString("g_id");
				}catch(Exception e) {
					e.printStackTrace();
				}
				dMgr.close();
				
				AudioRecord audioRecord = null;
				try {
					// The short buffer gets as many elements as the minimum buffer size in bytes,
					// so each read requests up to that many samples.
					int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
					short[] buffer = new short[bufferSize];
					audioRecord.startRecording();
					
					// Record for 2.5 seconds, keeping at most the last 48 chunks
					long t = System.currentTimeMillis();
					while(System.currentTimeMillis()-t<2500) {
						int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

						// Each chunk is sized by what the read returned, and each sample is
						// divided by 32767 into roughly -1..1. A negative read result makes the
						// allocation throw, which lands in the catch below.
						double[] doubleBuffer = new double[bufferReadResult];
						for (int i = 0; i < bufferReadResult; i++) {
							doubleBuffer[i] = buffer[i];
							doubleBuffer[i] = doubleBuffer[i]/Short.MAX_VALUE;
						}
						
						doubleBufferArr.add(doubleBuffer);
						// Only the newest 48 chunks are kept; older chunks are dropped from the
						// front of the list.
						if(doubleBufferArr.size()>48) doubleBufferArr.remove(0);
						
					}
					audioRecord.stop();
					audioRecord.release();

					// onLoaded is called before post-processing and upload, so the loading message
					// ends as soon as capture stops.
					pageListener.onLoaded();
					// Convert
					byte[] resultBuffer = soundPostProcessing(doubleBufferArr);
					speechApi.postAudioDataBrilaRex(resultBuffer, gw_id);
				} catch (Exception e) {
					e.printStackTrace();
					if (audioRecord != null) audioRecord.release();
					pageListener.onLoaded();
				}
			}
		});
		recordingThread.start();
	}	
	// Normalizes the samples to the peak level and packs them as 16-bit little-endian PCM
	private byte[] soundPostProcessing(ArrayList doubleBufferArr) {
		// The first pass finds the peak absolute sample and the total sample count; the second
		// pass scales each sample and writes two bytes per sample, low byte first.
		int r_l = 0;
		double maxV = 0;
		for(int i=0; i<doubleBufferArr.size(); i++) {
			double[] doubleBuffer = (double[])doubleBufferArr.get(i);
			for (int j = 0; j < doubleBuffer.length; j++) {
				double tV = Math.abs(doubleBuffer[j]);
				if(tV>maxV) maxV = tV;
			}
			r_l += doubleBuffer.length;
		}

		
		byte[] resultBuffer = new byte[r_l*2];
		int index = 0;
		for(int i=0; i<doubleBufferArr.size(); i++) {
			double[] doubleBuffer = (double[])doubleBufferArr.get(i);
			for (int j = 0; j < doubleBuffer.length; j++) {
				// Scaling applies only when the peak is below 1. For example, peak 0.5 and sample
				// 0.25 give 0.5, then 16383, written as bytes 0xFF then 0x3F. When the whole
				// recording is silent the peak is 0, 0/0 is NaN, and the cast yields 0.
				double r_v = maxV<1 ? doubleBuffer[j]/maxV : doubleBuffer[j]; 
				short sValue = (short)(r_v*Short.MAX_VALUE);
				resultBuffer[index] = (byte)(sValue&0x00FF);
				index++;
				resultBuffer[index] = (byte)((sValue>>8)&0x00FF);
				index++;
			}
		}
		
		return resultBuffer;
	}
	
	
	public void setScene(int id) {
		try {
			// Any exception from the command handler is only logged.
			commandHandler.scene(context, id);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	

	//*****************************************************************************************
	// Handlers 
	//*****************************************************************************************
	private void onBack() {
		// The top bar stopwatch is stopped before leaving the page.
		endLoop();
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("is_back", true);
			pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
	
	//*****************************************************************************************
	// Top Bar Click Listener 
	//*****************************************************************************************

	private TopbarView.Listener topbar_listener = new TopbarView.Listener(){
		@Override
		public void onClick_arrow() {
			Log.e("onClick", "leftmenu");
			// The menu is created lazily. Role 3 gets a leading Site item, and onClick_leftItem
			// shifts indexes for roles below 3, which lack that item.
			if(leftmenu==null) {
				String[] strArr;
				if(DatabaseManager.role_id==3) strArr = new String[]{"Site", "Server", "Account", "About"};
				else strArr = new String[]{"Server", "Account", "About"};
				leftmenu = new ExLeftMenu(context, strArr, topbar.getTopbarHeight(), leftmenu_listener);
			}

			// The menu is attached only when it is not already in info, so repeated taps do not
			// add it twice.
			if(leftmenu.getParent()==null) {
				FrameLayout.LayoutParams p_leftmenu = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				info.addView(leftmenu, p_leftmenu);
			}
			
			// The arrow is hidden while the menu is open and restored when it closes.
			if(leftmenu.isOpened()) {
				topbar.setArrowAlpha(1f);
				leftmenu.close();
			}else {
				topbar.setArrowAlpha(0f);
				leftmenu.open();
			}
			
		}
		
	};

	private ExLeftMenu.Listener leftmenu_listener = new ExLeftMenu.Listener() {
		@Override
		public void onOpened() {}
		
		@Override
		public void onLoop(float alpah) {
			topbar.setBgAlpha(alpah);
		}
		
		@Override
		public void onClosed() {
			// Detaching the menu and clearing leftmenu makes the next arrow tap build a fresh menu
			// with the current role's items.
			if(leftmenu.getParent()!=null) info.removeView(leftmenu);
			topbar.setArrowAlpha(1f);
			leftmenu = null;
		}
		
		@Override
		public void onClick_leftItem(int index) {
			DatabaseManager dMgr = new DatabaseManager(context);
			// Without the "Site" item the indexes are shifted by one
			if(DatabaseManager.role_id<3) index+=1;
			
			try {
				// Index 0 (Site) clears the site, gateway and area selections, and index 1 clears
				// gateway and area. For example, a role 2 user tapping the first item, Server,
				// arrives here as index 1.
				if(index==0) {
					dMgr.setSiteId(0);
					dMgr.setGatewayId(0);
					dMgr.setAreaId(0);
				}else if(index==1) {
					dMgr.setGatewayId(0);
					dMgr.setAreaId(0);
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			dMgr.close();
			
			if(index>=0) {
				try {
					if(index==0) {
						JSONObject obj = new JSONObject();
						obj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_SITE_LIST, obj);
					}else if(index==1) {
						JSONObject obj = new JSONObject();
						// The gateway list is opened for the currently stored site_id.
						obj.put("site_id", DatabaseManager.site_id);
						obj.put("is_back", true);
						pageListener.onShowPage(ScreenHome.PAGE_GATEWAY_LIST, obj);
					}else if(index==2) pageListener.onShowPage(ScreenHome.PAGE_SETTING_ACC, null);
					else if(index==3) pageListener.onShowPage(ScreenHome.PAGE_SETTING_ABOUT, null);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// The menu is closed after every item tap, whatever the index.
			leftmenu.close();
		}
		
		@Override
		public void onClick_bg() {
			topbar.setArrowAlpha(1f);
			leftmenu.close();
		}
		
	};
	
	

	
	public void endLoop() {
		// This is safe to call before setInfo has built the top bar, since a null topbar is
		// skipped.
		if(topbar!=null) topbar.endStopWatch();
	}
	
	
}
