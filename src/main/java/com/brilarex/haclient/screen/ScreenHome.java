/*
 * ScreenHome is the only screen of the app: every page is built in code and placed in one
 * FrameLayout, chosen by an integer page id. pageListener.onShowPage drives all navigation. It
 * stops the work of the page being left, updates the static selection held in DatabaseManager,
 * clears the container, and then calls a show method. That method either builds the page view at
 * once or starts an HttpPostAsyncTask whose callback builds it or redirects. commandListener turns
 * CommandHandler events into floorplan updates, and a worker thread records microphone audio for
 * voice commands.
 */
package com.brilarex.haclient.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarex.haclient.CommandHandler;
import com.brilarex.haclient.CommandSender;
import com.brilarex.haclient.R;
import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.extend.MapLayout;
import com.brilarex.haclient.extend.MapView;
import com.brilarex.haclient.extend.PopupAreaEditView;
import com.brilarex.haclient.extend.PopupAreaListView;
import com.brilarex.haclient.extend.PopupForgotView;
import com.brilarex.haclient.extend.PopupGatewayEditView;
import com.brilarex.haclient.extend.PopupGatewayListView;
import com.brilarex.haclient.extend.PopupLoginView;
import com.brilarex.haclient.extend.PopupRegisterView;
import com.brilarex.haclient.extend.PopupReportView;
import com.brilarex.haclient.extend.PopupSceneListView;
import com.brilarex.haclient.extend.PopupSettingAboutView;
import com.brilarex.haclient.extend.PopupSettingAccView;
import com.brilarex.haclient.extend.PopupSiteEditView;
import com.brilarex.haclient.extend.PopupSiteListView;
import com.brilarex.haclient.extend.PopupTriggerEditView;
import com.brilarex.haclient.extend.PopupTriggerListView;
import com.brilarex.haclient.extend.PopupView;
import com.brilarex.haclient.extend.SceneEditView;
import com.brilarex.haclient.extend.VerticalMapLayout;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.FileHandler;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpFileUploader;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.SpeakRecognizer;
import com.brilarex.haclient.utils.SpeechApi;
import com.brilarex.haclient.utils.Theme;
import com.brilarex.haclient.utils.TriggerRecognizer;
import com.brilarex.haclient.utils.WeatherHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenHome extends Activity {    
	/**
	 * Page ids passed to onShowPage and kept in page_id. They are plain public static ints
	 * compared with ==, so each must stay distinct. An id that matches no branch in onShowPage is
	 * treated as a request for the login page.
	 */
	static public int PAGE_LOGIN = 1;
	static public int PAGE_REGISTER = 2;
	static public int PAGE_FORGOT = 3;
	static public int PAGE_LOGOUT = 4;
	static public int PAGE_SITE_LIST = 5;
	static public int PAGE_SITE_ADD = 6;
	static public int PAGE_SITE_EDIT = 7;
	static public int PAGE_GATEWAY_LIST = 8;
	static public int PAGE_GATEWAY_ADD = 9;
	static public int PAGE_GATEWAY_EDIT = 10;
	static public int PAGE_PRE_FLOORPLAN = 11;
	static public int PAGE_FLOORPLAN = 12;
    static public int PAGE_SETTING_ACC = 13;
	static public int PAGE_AREA_LIST = 14;
	static public int PAGE_AREA_ADD = 15;
	static public int PAGE_AREA_EDIT = 16;
    static public int PAGE_SCENE_LIST = 17;
    static public int PAGE_SCENE_ADD = 18;
    static public int PAGE_SCENE_EDIT = 19;
    static public int PAGE_SETTING_ABOUT = 20;
    static public int PAGE_TRIGGER_LIST = 21;
    static public int PAGE_TRIGGER_ADD = 22;
    static public int PAGE_TRIGGER_EDIT = 23;
    static public int PAGE_REPORT = 24;
    
    static public int CMD_SEND = 1001;
    
    //for voice activation
	private boolean isVoiceControl = false;
    /**
     * Samples per AudioRecord.read, and the chunk size handed to SpeakRecognizer. It is also
     * passed to both recognizer constructors, so all three agree on it. At 16000 Hz, 512 samples
     * cover 32 ms of audio.
     */
    private int recordingBufferSize = 512;
    /**
     * Takes the collected speech from the recording thread and reports the server's reply through
     * the listener set up in init, which shows it as a toast.
     */
    private SpeechApi speechApi;
    private SpeakRecognizer speakRecognizer;
    /**
     * Only its trigger time is used here: startRecording stamps it, and the recording loop
     * measures its 2500 ms listening window from that time.
     */
    private TriggerRecognizer triggerRecognizer;
    /**
     * Created once in init and set to null in onDestroy. onGetWeather and onGetLocation return
     * null whenever it is null.
     */
    private WeatherHandler weatherHandler;
    
    /**
     * Root view from default_layout, found in onCreate. init adds the background image and then
     * the content frame to it, so pages draw above the background. It also times the delayed
     * progress dialog in onLoading.
     */
    private RelativeLayout main_layout;
    private ImageView bg;
    
    private String currentViewId = "";
	/**
	 * Single container for the current page. onShowPage empties it before each page, so every view
	 * a page needs, including the version label and the scene banner, has to be added again after
	 * that.
	 */
	private FrameLayout content;
	/**
	 * Wi-Fi state receiver. It is registered in init only while null, and unregistered and cleared
	 * in onDestroy.
	 */
	private BroadcastReceiver receiver;
	
	/**
	 * Padding around the version label. paddingH is 3% of the screen height from
	 * ResolutionHandler, and paddingW is 1.5 times that, truncated: a paddingH of 24 px gives a
	 * paddingW of 36.
	 */
	int paddingW = 0;
	int paddingH = 0;
    /**
     * Id of the page now shown. onShowPage reads the old value to clean up before replacing it.
     * The command listener, Wi-Fi receiver, weather callback, onBackPressed, onStop and
     * onActivityResult all branch on it.
     */
    int page_id = 0;
    
    /**
     * Set to true by startRecording, and back to false when the recording thread finishes a
     * recognition attempt.
     */
    private boolean isRecording = false;

    /**
     * View of the latest page built by a show method. onShowPage, onBackPressed, onActivityResult,
     * onStop and onDestroy cast it to a concrete popup type after checking page_id or instanceof.
     * The floorplan page does not replace it.
     */
    private View popup_content;    
    private TextView tv_version;
    /**
     * Progress dialog shared by onLoading and onLoaded; it is created in init before any page can
     * ask for it.
     */
    private ProgressDialog pd;
    
    /**
     * The fonts are static, so they are loaded from assets only once per process and kept when the
     * activity is created again.
     */
    public static Typeface defaultFont;
    public static Typeface iconFont;
    
    /**
     * Callback handed to every page view. Through it a page can switch pages, show or hide the
     * loading dialog, send commands, read the cached weather and location, hide the keyboard, or
     * start voice recording.
     */
    public interface PageListener {
        void onShowPage(int id, JSONObject obj);
        void onLoading(String title);
        void onLoaded();
        void onSendControl(JSONObject obj);
        boolean onSendCmd(String code, String[] sendArgs);
        JSONObject onGetWeather();
        JSONObject onGetLocation();
        void hideKeyboard();
        void startRecording();
    }

	/**
	 * Built in init with commandListener. init must create it before any page is shown, because
	 * onShowPage calls destroyCommandSender on the login, site list and gateway list pages.
	 */
	private CommandHandler commandHandler;
    /**
     * Receives events from CommandHandler. Every callback that touches views wraps that work in
     * runOnUiThread, so it can be called from a thread other than the main one. Most events end at
     * the floorplan through mapLayout.
     */
    private CommandHandler.CommandListener commandListener = new CommandHandler.CommandListener() {

		@Override
		public void onUpdate(int mode, String code) {
			// Replies "4F4B" and "OK" are dropped before the mode is examined, so whatever the
			// mode, no branch below ever sees them.
			if (!code.contentEquals("4F4B") && !code.contentEquals("OK")){
				// Server-side errors: each known code closes the progress dialog and tells the
				// user what happened. An unknown code still closes it and shows a generic toast,
				// so a load that ends in a server error never leaves the dialog up.
				if (mode == CommandHandler.SERVERERROR){
					if (code.contentEquals("ERGWDN")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pageListener.onLoaded();
                                Toast.makeText(ScreenHome.this, "Hearthlink Server Disconnected", Toast.LENGTH_SHORT).show();
							}
						});
					} else if (code.contentEquals("ERNOGW")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pageListener.onLoaded();
								
								// ERNOGW gets a dialog that stays until OK is tapped, instead of a
								// toast that disappears on its own.
								AlertDialog.Builder builder = new AlertDialog.Builder(ScreenHome.this);
								builder.setMessage("Please open your Hearthlink Server app to check connectivity");
								builder.setTitle("Hearthlink Server not connected");
								builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								        dialog.dismiss();
								    }
								});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
					} else if (code.contentEquals("ERGWER")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pageListener.onLoaded();
                                Toast.makeText(ScreenHome.this, "Server Error", Toast.LENGTH_SHORT).show();
								
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pageListener.onLoaded();
                                Toast.makeText(ScreenHome.this, "Unexpected Error", Toast.LENGTH_SHORT).show();
								
							}
						});
					}
				} else if (mode == CommandHandler.ERROR){
					// A failed connection sends the user back to the gateway list, but only while
					// the command sender is not reported as running.
					if (code.contentEquals("connection_fail")){
						Log.e("connection_fail", "Wan: " + commandHandler.isCommandSenderRunning());

						// isCommandSenderRunning returns an int, and only a value other than 1
						// leads away. disconnectGateway(-1) keeps disconnectCount as it is, so the
						// first failure after onConnected navigates forward and later failures
						// navigate back.
						if (commandHandler.isCommandSenderRunning() != 1){
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									disconnectGateway(-1);
								}
							}); 
						}
					} else if (code.contentEquals("connection_broken")){
						// A broken connection is retried at once by building a new command sender.
						// The page stays as it is.
						commandHandler.initCommandSender(ScreenHome.this);
					} else if (code.contentEquals("invalid_gw")){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ScreenHome.this, "Invalid Gateway Info.", Toast.LENGTH_SHORT).show();

								// Passing 1 forces is_back, so the gateway list is shown as a list
								// instead of auto-selecting the same gateway again.
								disconnectGateway(1);
							}
						});
					}
				} else if (mode == CommandHandler.INFO_NETWORK_DEVICE_LIST){
					// setNetworkDeviceList runs on the listener's thread and returns the region to
					// refresh. The result is kept in a final local so the Runnable can use it on
					// the UI thread.
					final JSONObject updated_region = commandHandler.setNetworkDeviceList(code, false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mapLayout != null){
								mapLayout.updateStatus(updated_region);
							}
						}
					});
					
				} else if (mode == CommandHandler.INFO_NETWORK_DEVICE_STATUS){
					final JSONObject updated_region = commandHandler.setNetworkDeviceList(code, false);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mapLayout != null){
								mapLayout.updateStatus(updated_region);
								// A status message also hands the raw code to newStatus, which the
								// full device list update above does not do.
								mapLayout.newStatus(code);
							}
						}
						
					});
				} else if (mode == CommandHandler.UPDATE_DEVICE_LOCATION){
					try {
						// Location changes matter only for the area on screen. The code is
						// compared as text with DatabaseManager.area_id, so area 7 matches only
						// the code "7". The CHECK_DEVICE_LOCATION request then fetches positions,
						// and the map redraws them on success.
						if (code.contentEquals(DatabaseManager.area_id+"")){
							JSONObject postObj = new JSONObject();
							postObj.put("area_id", code);
							HttpPostAsyncTask httpPost = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.CHECK_DEVICE_LOCATION, postObj, new HttpPostAsyncTask.Listener() {
								@Override
								public void onSuccess(JSONObject obj) {
									// Dismissing the progress dialog here has no effect when it is
									// not showing.
									pd.dismiss();
									if (mapLayout != null){
										mapLayout.updateDeviceLocation();
									}
								}

								@Override
								public void onError(JSONObject obj) {
									
								}
							});
							httpPost.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if (mode == CommandHandler.UPDATE_LABEL_LOCATION){
					try {
						if (code.contentEquals(DatabaseManager.area_id+"")){
							JSONObject postObj = new JSONObject();
							postObj.put("area_id", code);
							// Same flow as the device branch above, but for label positions,
							// through CHECK_LABEL_LOCATION and updateLabelLocation.
							HttpPostAsyncTask httpPost = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.CHECK_LABEL_LOCATION, postObj, new HttpPostAsyncTask.Listener() {
								@Override
								public void onSuccess(JSONObject obj) {
									pd.dismiss();
									if (mapLayout != null){
										mapLayout.updateLabelLocation();
									}

								}

								@Override
								public void onError(JSONObject obj) {
									
								}
							});
							httpPost.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if (mode == CommandHandler.SENDER_READY){
					
				} else if (mode == CommandHandler.SCENE){
					// Scene codes come in two forms. "end|12" gives scene_id 12 and type 1 (the
					// scene finished). "SC5" has its SC removed and gives scene_id 5 and type 0
					// (the scene started).
					int scene_type = -1;
					int scene_id = 0;
					try {
						String[] strArr = code.split("\\|");
						if (strArr[0].contentEquals("end")){
							scene_id = Integer.parseInt(strArr[1]);
							scene_type = 1;
						} else {
							scene_id = Integer.parseInt(code.replace("SC", ""));
							scene_type = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// scene_id stays 0 when parsing fails, and that skips the whole branch.
					if (scene_id != 0){
						final int type = scene_type;
						DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
						try {

							// A scene known locally is named from the database: a finished scene
							// (type 1) shows the sliding banner, a started one (type 0) only a
							// toast. An unknown scene is looked up on the server through
							// GET_SCENE_NAME, and only when it has finished.
							JSONObject obj = dMgr.getSceneById(scene_id);
							if (obj.has("name")){
								final String n = obj.getString("name");

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										if (type == 1){
											showAfterSceneMsg(n);
										} else {
											Toast.makeText(ScreenHome.this, "Loading Scene...", Toast.LENGTH_SHORT).show();
										}
			
									}
								});
								
							} else {
								
								if (scene_type == 1){
									JSONObject postObj = new JSONObject();
									postObj.put("scene_id", scene_id+"");
									HttpPostAsyncTask httpPostScene = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.GET_SCENE_NAME, postObj, new HttpPostAsyncTask.Listener() {
										@Override
										public void onSuccess(JSONObject obj) {
											
											try {
												final String n = obj.getString("name");
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														showAfterSceneMsg(n);
													}
												});
												
											} catch (Exception e) {
												e.printStackTrace();
											}
											
										}

										@Override
										public void onError(JSONObject obj) {
										}
									});
									httpPostScene.execute();
								}
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The database is closed here on every path. The GET_SCENE_NAME request
						// does not use it.
						dMgr.close();
					}
					
				} else if (mode == CommandHandler.CONTROL_INTERFACE){
					// Interface control codes go only to the landscape floorplan layout. Nothing
					// happens before that layout exists.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mapLayout != null){
								mapLayout.updateInterface(code);
							}
						}
						
					});
					
				}
			} 
		}

		@Override
		public void onUpdateBeforeSend(String code) {
			// Applies an outgoing device change to the local device list before it is sent, after
			// removing the "device|" prefix. For example, "device|abc" is stored as "abc".
			commandHandler.setNetworkDeviceList(code.replace("device|", ""), false);
		}

		@Override
		public void onConnected() {
			// Resetting disconnectCount means the next connection failure first tries a forward
			// trip through the gateway list. Reaching here while on PAGE_PRE_FLOORPLAN ends the
			// sync chain of prepareFloorplan by opening the floorplan.
			disconnectCount = 0;
			Log.e("CommandListener", "onConnected");
			if (page_id == PAGE_PRE_FLOORPLAN){
				runOnUiThread(new Runnable() {
				    public void run() {
				    	pageListener.onShowPage(PAGE_FLOORPLAN, null);
				    }
				});
			} 
		}

		@Override
		public void onExit() {
			// While a gateway is still selected, the sender is restarted after a 5 second pause on
			// the thread that called onExit. The login, site list and gateway list pages set
			// gateway_id to 0 when entered forward, which stops this restart.
			Log.e("CommandListener", "onExit");
			if (DatabaseManager.gateway_id > 0){
				try {
					Thread.sleep(5000L);
				} catch (Exception e) {
				}
				commandHandler.initCommandSender(ScreenHome.this);	
			}
			
		}

		@Override
		public void onStateChanged(final CommandSender.State state) {
			// Forwards the connection state to whichever floorplan layout exists; both checks run
			// because either orientation may have been built.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mapLayout != null){
						mapLayout.updateConnectionStatus(state);
					}
					if (mapLayoutVertical != null){
						mapLayoutVertical.updateConnectionStatus(state);
					}
				}
			});
		}
		
	};

	/**
	 * Request of the page being loaded. Each success or error callback sets it back to null, and
	 * every step of the prepareFloorplan chain replaces it with the next request.
	 */
	private HttpPostAsyncTask normalHttpPost;
	/**
	 * Landscape floorplan layout. Only showFloorplan assigns it and nothing sets it back to null,
	 * so the null checks in callbacks matter only before the first floorplan of a session.
	 */
	private MapLayout mapLayout;
	/**
	 * Portrait floorplan layout, built by showFloorplan when the screen is not landscape. It gets
	 * only connection state and weather updates.
	 */
	private VerticalMapLayout mapLayoutVertical;
	
	private PageListener pageListener = new PageListener() {
        // 1 after onLoading and 0 after onLoaded. The delayed task in onLoading reads it to skip
        // showing the dialog when loading already ended.
        private int onLoadState = 0;
        
        @Override
        public void onShowPage(final int id, JSONObject obj) {
            
            pageListener.hideKeyboard();
        	content.removeAllViews();
        	
        	// A null argument becomes an empty object, so the has and get calls below and in the
        	// show methods never see null.
        	if (obj == null) obj = new JSONObject();
        	
            // page_id still holds the page being left. Work that page started is stopped here
            // (gateway search, trigger editing, floorplan loops) before the id is replaced.
            if (page_id == PAGE_GATEWAY_ADD || page_id == PAGE_GATEWAY_EDIT){
            	if (popup_content != null){
                	if (popup_content instanceof PopupGatewayEditView){
                		((PopupGatewayEditView) popup_content).stopFindGateway();
                	}
            	}
        	} else if (page_id == PAGE_TRIGGER_ADD || page_id == PAGE_TRIGGER_EDIT){
        		if (popup_content instanceof PopupTriggerEditView){
                	((PopupTriggerEditView) popup_content).end();
            	}
        	} else if (page_id == PAGE_FLOORPLAN){
        		if (mapLayout != null){
        			mapLayout.endLoop();
        		}
        		if (mapLayoutVertical != null){
        			mapLayoutVertical.endLoop();
        		}
        	}
        	
            // Set before the show method runs, so callbacks that check page_id already see the new
            // page.
            page_id = id;
            
            DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
            try {
                
                if (id == PAGE_LOGIN){
                    // Going back to login also clears the account and stores site and gateway 0
                    // through the manager. Entering forward only clears the static site and
                    // gateway ids.
                    if (obj.has("is_back") && obj.getBoolean("is_back")){
                        DatabaseManager.acc_id = 0;
                        dMgr.setSiteId(0);
                        dMgr.setGatewayId(0);
                    } else {
                        DatabaseManager.site_id = 0;
                        DatabaseManager.gateway_id = 0;
                    }
                    DatabaseManager.area_id = 0;
                    
                    stopRecording();
                    commandHandler.destroyCommandSender();                    
                } else if (id == PAGE_SITE_LIST){
                    
                    // Going back to the site list stores site and gateway 0 through the manager.
                    // Forward entry only clears the static ids.
                    if (obj.has("is_back") && obj.getBoolean("is_back")){
                        dMgr.setSiteId(0);
                        dMgr.setGatewayId(0);
                    } else {
                        DatabaseManager.site_id = 0;
                        DatabaseManager.gateway_id = 0;
                    }
                    DatabaseManager.area_id = 0;
                    
                    stopRecording();
                    commandHandler.destroyCommandSender();                    
                } else if (id == PAGE_GATEWAY_LIST){
                    // An incoming site_id is stored first. Then back navigation stores gateway 0
                    // through the manager, and forward entry clears only the static gateway id.
                    if (obj.has("site_id")){
                        dMgr.setSiteId(obj.getInt("site_id"));
                    }
                    
                    if (obj.has("is_back") && obj.getBoolean("is_back")){
                        dMgr.setGatewayId(0);
                    } else {
                    	DatabaseManager.gateway_id = 0;
                    }
                    DatabaseManager.area_id = 0;
                    
                    // The login, site list and gateway list pages all drop the area, stop voice
                    // recording and close the command connection.
                    stopRecording();
                    commandHandler.destroyCommandSender();                    
                } else if (id == PAGE_PRE_FLOORPLAN){
                    // The chosen gateway is stored here, and again in prepareFloorplan.
                    if (obj.has("gateway_id")){
                        dMgr.setGatewayId(obj.getInt("gateway_id"));
                    }
                }
                
            } catch (Exception e){
                e.printStackTrace();
            }
            dMgr.close();
            
            try {
            	
	            // Pages that need no network call onLoaded first, to close a dialog left by the
	            // previous page. List pages call onLoading themselves and close it in their
	            // request callbacks, and showFloorplan closes it on its own.
	            if (id == PAGE_LOGIN){

                    pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_LOGIN");
	                showLoginPage(obj);
	                
				} else if (id == PAGE_REGISTER){

                    pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_REGISTER");
	            	showRegisterPage();
	            	
				} else if (id == PAGE_FORGOT){

                    pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_FORGOT");
	            	showForgotPage(obj);
	            	
				} else if (id == PAGE_SITE_LIST){
					
                    Log.e("onShowPage", "PAGE_SITE_LIST");
					showSiteList(obj);
                    
				} else if (id == PAGE_SITE_ADD){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_SITE_ADD");
					showSiteAdd();
					
				} else if (id == PAGE_SITE_EDIT){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_SITE_EDIT");
					showSiteEdit(obj);
					
				} else if (id == PAGE_GATEWAY_LIST){
					
                    Log.e("onShowPage", "PAGE_GATEWAY_LIST");
					showGatewayList(obj);
                    
				} else if (id == PAGE_GATEWAY_ADD){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_GATEWAY_ADD");
					showGatewayAdd(obj);
					
				} else if (id == PAGE_GATEWAY_EDIT){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_GATEWAY_EDIT");
					showGatewayEdit(obj);
					
				} else if (id == PAGE_PRE_FLOORPLAN){
					
                    Log.e("onShowPage", "PAGE_PRE_FLOORPLAN");
					prepareFloorplan(obj);
					
				} else if (id == PAGE_FLOORPLAN){
					
                    Log.e("onShowPage", "PAGE_FLOORPLAN");
					showFloorplan();
					
				} else if (id == PAGE_SETTING_ACC){
					
                    pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_SETTING_ACC");
					showSettingAcc();
					
				} else if (id == PAGE_AREA_LIST){
					
                    Log.e("onShowPage", "PAGE_AREA_LIST");
					showAreaList(obj);
                    
				} else if (id == PAGE_AREA_ADD){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_AREA_ADD");
					showAreaAdd();
					
				} else if (id == PAGE_AREA_EDIT){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_AREA_EDIT");
					showAreaEdit(obj);
					
				} else if (id == PAGE_SCENE_LIST){
					
                    Log.e("onShowPage", "PAGE_SCENE_LIST");
					showSceneList(obj);	
					
				} else if (id == PAGE_SCENE_ADD){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_SCENE_ADD");
					showSceneAdd();
					
				} else if (id == PAGE_SCENE_EDIT){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_SCENE_EDIT");
					showSceneEdit(obj);
					
				} else if (id == PAGE_SETTING_ABOUT){
					
                    pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_SETTING_ABOUT");
					showSettingAbout();
					
				} else if (id == PAGE_TRIGGER_LIST){
					
                    Log.e("onShowPage", "PAGE_TRIGGER_LIST");
					showTriggerList(obj);	
					
				} else if (id == PAGE_TRIGGER_ADD){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_TRIGGER_ADD");
					showTriggerAdd();
					
				} else if (id == PAGE_TRIGGER_EDIT){
					
					pageListener.onLoaded();
	            	Log.e("onShowPage", "PAGE_TRIGGER_EDIT");
					showTriggerEdit(obj);	
					
				} else if (id == PAGE_REPORT){

                    Log.e("onShowPage", "PAGE_REPORT");
					showReport(obj);
					
				} else {
                    Log.e("onShowPage", "DEFAULT");
	            	// Any unknown id redirects to the login page, keeping the same argument
	            	// object.
	            	pageListener.onShowPage(PAGE_LOGIN, obj);
	            }
            
            } catch (Exception e){
            	e.printStackTrace();
            }
            // Hints a collection after the old page's views were dropped; the runtime may ignore
            // it.
            System.gc();
        }
        
        @Override
        public boolean onSendCmd(String code, String[] args) {
        	// Returns CommandHandler's own result for the command, so a page can tell whether
        	// sending was accepted.
        	return commandHandler.sendCommand(ScreenHome.this, code, args);
        }
        
        @Override
        public void onSendControl(JSONObject obj) {
        	commandHandler.sendControl(ScreenHome.this, obj);
        }
        
        @Override
        public void onLoading(final String title){
            // The dialog is shown only after 300 ms. If onLoaded arrives at 120 ms, the state is
            // back to 0 and nothing appears. If it arrives at 500 ms, the dialog shows at 300 ms
            // and closes at 500 ms.
            onLoadState = 1;
            
            main_layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the dialog is already up, only its title changes; it is not shown a
                    // second time.
                    if (onLoadState == 1){
                        pd.setTitle(title);
                        if (!pd.isShowing()){
                            pd.show();
                        }    
                    }
                }
            }, 300L);
            
        }
        
        @Override
        public void onLoaded(){
            // Resetting the state first cancels any dialog still waiting in its 300 ms delay.
            onLoadState = 0;
            pd.dismiss();
        }
        
        @Override
        public JSONObject onGetWeather() {
        	// Returns the handler's last stored weather, or null when no handler exists.
        	if (weatherHandler != null) return weatherHandler.getLastWeather();
        	else return null;
        }
        
        @Override
        public JSONObject onGetLocation() {
        	if (weatherHandler != null) return weatherHandler.getLastLocation();
        	else return null;
        }
        
        @Override
        public void hideKeyboard(){
            // Uses the window token of the focused view. With nothing focused there is no keyboard
            // to hide, and the call does nothing.
            View view = getCurrentFocus();
            if (view != null){
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        @Override
        public void startRecording() {
            // Stamping the trigger time opens a new 2500 ms listening window for the recording
            // loop. The speech buffer is emptied before recording starts.
            triggerRecognizer.setTriggerTime(System.currentTimeMillis());
            
            isRecording = true;
            speakRecognizer.resetData();
            // If a recording thread already runs, startRecordingMain does not start another, but
            // the trigger time set above still extends that thread's window.
            startRecordingMain();

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ScreenHome.this, "Please speak......", Toast.LENGTH_SHORT).show();
                }
            });
            
        }
        
    };
    
    private void init(){
        // ResolutionHandler is renewed first, because the paddings, the background size and all
        // page layouts read its values.
        ResolutionHandler.renew(this);
        
        if (defaultFont == null){
            // Each font is loaded only when the static field is still null, so a recreated
            // activity reuses the fonts already loaded.
            defaultFont = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        }
        
        if (iconFont == null){
            iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        }
        
        paddingH = ResolutionHandler.getHByPercentage(0.03f);
        paddingW = (int) (paddingH * 1.5f);
        
        pd = new ProgressDialog(this);
        // Tapping outside the dialog does not close it, so it stays until onLoaded.
        pd.setCanceledOnTouchOutside(false);
        
        // The reply is JSON. Only when "result" is "1" and "data" is not empty does the data
        // become the toast text. For example, {"result":"1","data":"lights on"} shows "lights on".
        // Parse errors are swallowed.
        speechApi = new SpeechApi(new SpeechApi.Listener() {
			@Override
			public void onPost(String result) {
				Log.e("SpeechApi", "onPost: " + result);
				String msg = "";
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.has("result") && obj.getString("result").contentEquals("1")){
						if (obj.has("data") && !obj.getString("data").contentEquals("")){
							msg = obj.getString("data");
						}
					}
				} catch (Exception e) {
				}
				
				// An empty or failed reply ends as "No result", the same text the recording thread
				// shows when it collected too little speech.
				final String str = msg.contentEquals("")? "No result": msg;
				
				runOnUiThread(new Runnable() {
					public void run() {
	                    Toast.makeText(ScreenHome.this, str, Toast.LENGTH_SHORT).show();
	                }
				});
			}
        });
        
        // Log lines with the tag "debug" are also passed to showDebugMsg. The rising-edge callback
        // does nothing here.
        triggerRecognizer = new TriggerRecognizer(recordingBufferSize, new TriggerRecognizer.Listener() {
			@Override
			public void log(String tag, String msg) {
				Log.e(tag, msg);
				if (tag.contentEquals("debug")){
					showDebugMsg(msg);
				}
			}

			@Override
			public void onRaisingEdge() {
			}
		});
        // Collects the audio chunks of one recording; startRecording and the recording thread
        // reset it around each attempt.
        speakRecognizer = new SpeakRecognizer(recordingBufferSize, new SpeakRecognizer.Listener() {
			@Override
			public void log(String tag, String msg) {
				Log.e(tag, msg);
			}
		});
        
        // Picks the landscape or portrait blurred background, scaled to the viewport width. If
        // loading fails, the bitmap stays null and the view shows no image.
        RelativeLayout.LayoutParams p_bg = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        bg = new ImageView(this);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bmp_bg = null;
        try {
            if (ResolutionHandler.islandscape()){
	            bmp_bg = FileHandler.getBitmapByResId(ScreenHome.this, R.drawable.bg_blur_960x600, ResolutionHandler.getViewPortW());
            } else {
            	bmp_bg = FileHandler.getBitmapByResId(ScreenHome.this, R.drawable.bg_portrait_blur_600x960, ResolutionHandler.getViewPortW());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bg.setImageBitmap(bmp_bg);
        // The background is added before content, so it stays under every page.
        main_layout.addView(bg, p_bg);
        
        content = getContentLayout();
        main_layout.addView(content);
        
        // Created before the first onShowPage at the end of init, which calls into it.
        commandHandler = new CommandHandler(commandListener);
        
        // Created once and re-added by the login, register and forgot pages after their popup, so
        // it draws on top of them.
        tv_version = new TextView(this);
        tv_version.setText("ver. " + Fun.version);
        tv_version.setTypeface(defaultFont);
        tv_version.setPadding(paddingW, paddingH, paddingW, paddingH);
        tv_version.setTextSize(ResolutionHandler.fontsize_small);
        tv_version.setTextColor(Color.WHITE);
        tv_version.setShadowLayer(4, 0.5f, 0.5f, Color.BLACK);
        LayoutParams p_tv_version = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Bottom-right gravity takes effect because the label is placed in the content
		// FrameLayout.
		p_tv_version.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        tv_version.setLayoutParams(p_tv_version);
                
        // Registered only once. Its callback uses commandHandler and page_id, which init has set
        // by the time any broadcast can arrive.
        if (receiver == null){
	        IntentFilter filter = new IntentFilter();
	    	filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    	
			receiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only a Wi-Fi network state change while the floorplan is shown restarts the
					// command sender. Other actions and other pages return at once.
					if (intent.getAction() != WifiManager.NETWORK_STATE_CHANGED_ACTION || page_id != PAGE_FLOORPLAN){
						return;
					} else {
						Log.d("BroadcastReceiver", "NETWORK_STATE_CHANGED_ACTION");
						if (commandHandler != null){
				        	commandHandler.initCommandSender(ScreenHome.this);
				        }
					}
				}
			};
			registerReceiver(receiver, filter);
        }
        
        if (weatherHandler == null){
        	weatherHandler = new WeatherHandler(this, new WeatherHandler.Listener() {
				@Override
				public void onWeather(final String temp, final int weatherIcon) {
					Log.e("WeatherHandler", "onWeather: " + temp + " , "+ weatherIcon);
					
					// Weather reaches the floorplan layouts only while that page is shown.
					// Otherwise the update is logged and dropped.
					if (page_id == PAGE_FLOORPLAN){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mapLayout != null){
									mapLayout.updateWeather(temp, weatherIcon);
								}
								if (mapLayoutVertical != null){
									mapLayoutVertical.updateWeather(temp, weatherIcon);
								}
							}
						});
					}
				}
			});
        }
        
        // The first page gets a null argument, so it has no is_back and the login page may
        // auto-login.
        pageListener.onShowPage(PAGE_LOGIN, null);
    }
    
    /**
     * Records 16 kHz mono PCM on a new thread until the listening window ends, then sends the
     * speech for recognition. Nothing starts while isVoiceControl is true. The thread sets the
     * flag when it starts and clears it when it ends.
     */
    public void startRecordingMain() {
    	if (!isVoiceControl){
    		new Thread(new Runnable() {
    			public void run() {
    				Log.e("startRecordingMain", "run");
    		        isVoiceControl = true;
    		        
    		        List<Double> currentSpeakDoubleList = new ArrayList<Double>();
    		       
    		        int frequency = 16000;
    		        int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    		        AudioRecord audioRecord = null;
    		        try {

	    		        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	    		        // The AudioRecord buffer uses the platform minimum for this format. Reads
	    		        // still take recordingBufferSize samples at a time.
	    		        int bufferSize = AudioRecord.getMinBufferSize(frequency,
	    		            channelConfiguration, audioEncoding);
	    		        
	    		        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
	    		            frequency, channelConfiguration, audioEncoding,
	    		            bufferSize);
	    		 
	    		        short[] buffer = new short[recordingBufferSize];
	
	    		        audioRecord.startRecording();
	    		           		        
	    		        long absoluteStartTime = System.currentTimeMillis();
	    		        
	    		        // stopRecording ends this loop by clearing isVoiceControl; the loop checks
	    		        // the flag before each read.
	    		        while (isVoiceControl) {
	    		            int count = audioRecord.read(buffer, 0, recordingBufferSize);
	    	
	    		            // Each 16-bit sample is scaled by 1/32767 into about -1 to 1. For
	    		            // example, 16384 becomes about 0.5, and -32768 becomes about -1.00003.
	    		            double[] doubleBuffer = new double[count];
	    		            for (int i=0; i<count; i++){
	    		            	doubleBuffer[i] = buffer[i] / 32767d;
	    		            }
	    		            
	    		            // Every chunk goes to speakRecognizer, including the last one read
	    		            // after the window closed, before the data is taken out.
	    		            speakRecognizer.addData(doubleBuffer);
	    		            
	    		            // Within 2500 ms of the trigger time, the loop keeps reading with a 10
	    		            // ms pause. A later startRecording call moves the trigger time and so
	    		            // extends the window.
	    		            if (System.currentTimeMillis() - triggerRecognizer.getTriggerTime() <= 2500){
	    		            	Thread.sleep(10);
	    		            	continue;
	    		            }
	    		            Log.e("startRecordingMain", "timeout");
	    		            // After the window closes, the speech collected since the last
	    		            // resetData is taken out as a list.
	    		            ArrayList doubleBufferArr = speakRecognizer.getSpeakData();
	    		            
	    		            // More than 6 entries are needed to send anything. With 6 or fewer,
	    		            // the user sees "No result".
	    		            if (doubleBufferArr.size()>6){
								runOnUiThread(new Runnable() {
									public void run() {
					                    Toast.makeText(ScreenHome.this, "Recognizing......", Toast.LENGTH_SHORT).show();
					                }
								});
	    		            	
	    		            	
	    		            	// The selected gateway's g_id is sent with the audio. If the
	    		            	// lookup fails, an empty string is sent.
	    		            	DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
	    		            	String gw_id = "";
	    		            	try {
	    		            		gw_id = dMgr.getGatewayById(DatabaseManager.gateway_id).getString("g_id");
	    		            	} catch (Exception e){
	    		            		e.printStackTrace();
	    		            	}
	    		            	
	    		            	dMgr.close();
	    		            	
	    		            	speechApi.postAudioDataBrilaRex(doubleBufferArr, gw_id);
	    		            	
	    		            } else {
	    		            	runOnUiThread(new Runnable() {
	    		            		public void run() {
	    		                        Toast.makeText(ScreenHome.this, "No result", Toast.LENGTH_SHORT).show();
	    		                    }
	    		            	});
	    		            	
	    		            }
	    		            // Only one recognition happens per start: the state is reset and the
	    		            // loop breaks, whatever isVoiceControl says.
	    		            isRecording = false;
					        speakRecognizer.resetData();
					        break;
	    		        }
	    		 
	    		        audioRecord.stop();
    		        } catch (Exception e){
    		        	e.printStackTrace();
    		        }
    		        // release stops a recording left running by an error and frees the microphone
    		        if (audioRecord != null){
    		        	audioRecord.release();
    		        }
    		        // Cleared last, so a new start is allowed only after the microphone has been
    		        // released.
    		        isVoiceControl = false;
    		        Log.e("startRecordingMain", "end");
    			}
    		}).start();
    	}
	}
    
    public void stopRecording() {
        // Only clears the flag. The recording thread notices it at its next loop check and stops
        // and releases the microphone itself.
        isVoiceControl = false;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_layout);

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
        // main_layout must be found before init, which adds views to it.
        main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        main_layout.setBackgroundColor(Color.BLACK);
        
        init();
    }
    
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
			switch (requestCode) {
	            case 1:
	                if (resultCode == RESULT_OK) {
	    				boolean ok = false;
	    				try {
	    					// The chosen file arrives in the "path" extra. An empty path counts as
	    					// no choice.
	    					String result = intent.getExtras().getString("path");
                            Log.e("select floorplan", "path: " + result);

	    					if (!result.contentEquals("")){
                                
                                Log.e("current location", DatabaseManager.gateway_id + " > " + DatabaseManager.area_id);
	                            // The upload starts only with both a gateway and an area selected.
	                            // ok becomes true for any non-empty path either way, so the page
	                            // stays as it is when an id is missing.
	                            if (DatabaseManager.gateway_id > 0 && DatabaseManager.area_id > 0){
                                    pageListener.onLoading("Processing image");
	                            	    
		    	                    JSONObject uploadObj = new JSONObject();
		    	                    uploadObj.put("action", "update_area_img");
		    	                    uploadObj.put("area_id", DatabaseManager.area_id);
		    	                    
		    	                    // Uploads the file at the chosen path as the "img" field, with
		    	                    // action update_area_img and the area id, to the server API
		    	                    // address.
		    	                    HttpFileUploader u = new HttpFileUploader(Fun.server_api, uploadObj, "img", result, new HttpFileUploader.Listener() {
											@Override
											public void onComplete(String re) {
         									
			    	    						// An empty reply or "too_large" keeps the user on
			    	    						// the current page. Any other reply deletes the
			    	    						// cached image for the area and reopens the
			    	    						// floorplan so the new image is loaded. Either way
			    	    						// the "Processing image" dialog closes.
			    	    						pageListener.onLoaded();
			    	    						boolean isToFloorplan = true;
			    	    						if (re.contentEquals("")){
                                                    Toast.makeText(ScreenHome.this, "Error", Toast.LENGTH_LONG).show();
												    isToFloorplan = false;
			    	    						} else if (re.contentEquals("too_large")){
                                                    Toast.makeText(ScreenHome.this, "File too large (Max. 2MB)", Toast.LENGTH_LONG).show();
												    isToFloorplan = false;
			    	    						} else {
                                                    FileHandler.deleteFloorplan(ScreenHome.this, DatabaseManager.area_id);
			    	    						}
			    	    						if (isToFloorplan){
			    	    							pageListener.onShowPage(PAGE_FLOORPLAN, null);
			    	    						}
			    	    						
											}
										});
		    	                    u.execute();
	                            }
	    						ok = true;
	    					} 
	    						
	    					// Without a chosen image, the app returns to the gateway list of the
	    					// current site as a back navigation.
	    					if (!ok){
                                JSONObject obj = new JSONObject();
                                obj.put("site_id", DatabaseManager.site_id);
                                obj.put("is_back", true);
                                pageListener.onShowPage(PAGE_GATEWAY_LIST, obj);
	    					}
	
	    					try {

                                // When no image was chosen and both ids are still positive at this
                                // point, UPDATE_AREA_PROMPT is sent. Its reply is not used.
                                if (!ok && DatabaseManager.gateway_id>0 && DatabaseManager.area_id>0){
	                            	JSONObject obj = new JSONObject();
                                    obj.put("gateway_id", DatabaseManager.gateway_id);
                                    obj.put("area_id", DatabaseManager.area_id);
			    					HttpPostAsyncTask httpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.UPDATE_AREA_PROMPT, obj, new HttpPostAsyncTask.Listener() {
										
										@Override
										public void onSuccess(JSONObject obj) {
											
										}
										
										@Override
										public void onError(JSONObject obj) {

										}
									});
			    					httpPost.execute();
	                            }
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
	    					
	    					
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	                }
	                break;
	                
	            case 100:
	                if (resultCode == RESULT_OK) {
	                    String result = intent.getStringExtra("result");
	                    Log.d("QR Code result", result);
	                    
	                    // The result becomes the gateway id only on the gateway add or edit page.
	                    // If popup_content is another type, the cast fails and the exception is
	                    // caught.
	                    if (page_id == PAGE_GATEWAY_ADD || page_id == PAGE_GATEWAY_EDIT){
		    				try {
		    					((PopupGatewayEditView) popup_content).setGwId(result);
							} catch (Exception e) {
								e.printStackTrace();
							}
	                    }
	                    
	                }
	                break;
	                
	            case 123:
	            	// Loads the scenes of the selected gateway. A database failure leaves an empty
	            	// array, which matches nothing.
	            	if (resultCode == RESULT_OK){
	            		try {
	            			DatabaseManager dMgr = new DatabaseManager(this);
	            			JSONArray sceneArr = new JSONArray();
	            			try {
	            				sceneArr = dMgr.getSceneListByGatewayId();
	            			} catch (Exception e){
	            				e.printStackTrace();
	            			}
	            			dMgr.close();
	            			
	            			ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            			
	            			for (int i=0; i<sceneArr.length(); i++){
	            				Log.d("voice sceneArr", sceneArr.getJSONObject(i).getString("name"));
	            				String sceneName = sceneArr.getJSONObject(i).getString("name").toLowerCase(Locale.ENGLISH);
	            				
	            				for (int j=0; j<results.size(); j++){
	            					Log.d("voice result", results.get(j) + " ? " + sceneName);
	            					// A scene runs when its lowercased name appears inside a
	            					// result, as given or lowercased. For example, scene "Movie
	            					// Night" matches the result "Turn on movie night". The first
	            					// match in scene order wins.
	            					if (results.get(j).contains(sceneName) || results.get(j).toLowerCase(Locale.ENGLISH).contains(sceneName)){
	            						commandHandler.scene(this, sceneArr.getJSONObject(i).getInt("id"));
	            						// return skips the super call at the end, which runs only
	            						// on the other paths.
	            						return;
	            					}
	            				}
	            			}
	            			
	            			
	            		} catch (Exception e) {
	            			e.printStackTrace();
	            		}
	            	}
            		break;
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Reached after every handled or unhandled request code, except a matched voice scene.
        super.onActivityResult(requestCode, resultCode, intent);
	}
    
    public void onBackPressed() {
    	
    	try {
    		JSONObject obj = new JSONObject();
    		// Each target page except the floorplan receives is_back, so it shows a list instead
    		// of auto-selecting forward.
    		obj.put("is_back", true);
    		
    		if (page_id == PAGE_GATEWAY_LIST || page_id == PAGE_SITE_ADD || page_id == PAGE_SITE_EDIT){
                // On these pages, popup_content is stopped only if it is the gateway edit view;
                // the instanceof check avoids a bad cast.
                if (popup_content != null){
                	if (popup_content instanceof PopupGatewayEditView){
                		((PopupGatewayEditView) popup_content).stopFindGateway();
                	}
                }
                pageListener.onShowPage(PAGE_SITE_LIST, obj);
        		
            } else if (page_id == PAGE_SITE_LIST || page_id == PAGE_REGISTER || page_id == PAGE_FORGOT){
                
                pageListener.onShowPage(PAGE_LOGIN, obj);
            
            } else if (page_id == PAGE_LOGIN){
                finish();
                
            } else if (page_id == PAGE_PRE_FLOORPLAN || page_id == PAGE_FLOORPLAN 
            		|| page_id == PAGE_GATEWAY_ADD || page_id == PAGE_GATEWAY_EDIT){
                
                // site_id is added so the gateway list reloads the same site.
                obj.put("site_id", DatabaseManager.site_id);
                pageListener.onShowPage(PAGE_GATEWAY_LIST, obj);
                
            } else {
                
                // Area, scene, trigger, settings and report pages all land here and get a fresh
                // floorplan with no argument.
                pageListener.onShowPage(PAGE_FLOORPLAN, null);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    public void onStop(){
        super.onStop();
        
        Log.e("Life-Cycle", "onStop");

        // On the login page, popup_content is always the PopupLoginView set by showLoginPage, so
        // the cast holds. Its pending login request is stopped.
        if (page_id == PAGE_LOGIN){
        	((PopupLoginView) popup_content).stopPost();
        }
    }
    
    public void onDestroy(){
        Log.e("Life-Cycle", "onDestroy");
        
        // Shutdown order: voice recording, weather updates, gateway search, the Wi-Fi receiver,
        // then the command connection, all before super.onDestroy.
        stopRecording();
        
        currentViewId = "";
        
        if (weatherHandler != null){
        	weatherHandler.end();
        	weatherHandler = null;
        }
        
        if (popup_content != null){
        	if (popup_content instanceof PopupGatewayEditView){
        		((PopupGatewayEditView) popup_content).stopFindGateway();
        	}
        }
        
        // receiver was registered in init, so it is non-null here unless onDestroy runs twice.
        unregisterReceiver(receiver);
        receiver = null;
        
        commandHandler.destroyCommandSender();
        
        super.onDestroy();
    }
    
    private FrameLayout getContentLayout(){
		// A full-size FrameLayout, so each page and the overlays added after it fill and overlap
		// the same area.
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		return layout;
	}
	
	/**
	 * Number of disconnect redirects since the last onConnected. At 0 the gateway list opens
	 * forward, which may reconnect at once to a single or last-visited gateway. From 1 on, it
	 * opens with is_back and stays on the list.
	 */
	int disconnectCount = 0;
	/**
	 * count -1 keeps the current counter, and any other value replaces it. Example: after
	 * onConnected the counter is 0. A first failure opens the list forward and sets it to 1, and a
	 * second failure opens it with is_back.
	 */
	private void disconnectGateway(int count) {
		
		if (count != -1){
			disconnectCount = count;
		}
		
		try {
	        JSONObject gateway_obj = new JSONObject();
	        if (disconnectCount > 0){
		        gateway_obj.put("is_back", true);
	        }
	        disconnectCount++;
			
			// The sender is closed before the page switch; onShowPage closes it again for the
			// gateway list.
			commandHandler.destroyCommandSender();
			
	        gateway_obj.put("site_id", DatabaseManager.site_id);
	        pageListener.onShowPage(PAGE_GATEWAY_LIST, gateway_obj);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private void showLoginPage(JSONObject obj) throws Exception {
    	
    	LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    	// On success the site list opens. On failure the popup is attached if auto-login had kept
    	// it hidden.
    	PopupLoginView popup = new PopupLoginView(this, pageListener, obj, new PopupLoginView.Listener() {
			@Override
			public void onLogin(boolean isSuccess) {
				if (isSuccess){
			        pageListener.onShowPage(PAGE_SITE_LIST, null);
				} else {
					
					// After a failed silent auto-login the popup was never attached, so it and the
					// version label are added now. The getParent check keeps them from being added
					// twice.
					if (popup_content.getParent() == null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								content.addView(popup_content);
								content.addView(tv_version);
							}
						});
					}
					
				}
			}
    	});
        popup.setLayoutParams(p_popup);
        // popup_content is set before the auto-login below, so the failure callback and onStop can
        // reach the popup.
        popup_content = popup;
        
        // Auto-login applies when the last account has is_auto_login 1 and the page was not
        // reached by going back. With an access token already present and an account signed in it
        // goes straight to the site list. Otherwise the login popup logs in without being shown.
        boolean is_login = false;
        
        JSONObject loginObj = new JSONObject();
        try {
            DatabaseManager dMgr = new DatabaseManager(this);
            // An id of 0 means no previous account. loginObj then stays empty, and length() > 0
            // below turns auto-login off.
            int last_id = dMgr.getPrevLoginAccountId();
            if (last_id != 0){
                loginObj = dMgr.getLoginInfoById(last_id);
            }
            dMgr.close();
            
            if (loginObj.length() > 0 && loginObj.getInt("is_auto_login") == 1){
                if (!obj.has("is_back") || !obj.getBoolean("is_back")){
                    is_login = true;
                    if (HttpPostAsyncTask.access_token.contentEquals("") || DatabaseManager.acc_id == 0){
                    	popup.login(loginObj);
                    } else {
                        pageListener.onShowPage(PAGE_SITE_LIST, null);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Without auto-login the form is shown at once. With auto-login it stays detached unless
        // the login fails.
        if (!is_login) {
            content.addView(popup_content);
            content.addView(tv_version);
        }
    }

    private void showRegisterPage() throws Exception {
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupRegisterView popup = new PopupRegisterView(this, pageListener, new JSONObject());
        content.addView(popup, p_popup);
        popup_content = popup;
        // The version label is added after the popup, so it draws on top of it.
        content.addView(tv_version);
    }
    
    private void showForgotPage(JSONObject obj) throws Exception {
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupForgotView popup = new PopupForgotView(this, pageListener, obj);
        content.addView(popup, p_popup);
        popup_content = popup;
        content.addView(tv_version);
    }
	
    private void showSiteList(final JSONObject obj) throws Exception {
    	Log.e("showSiteList", "is_back: " + (obj.has("is_back")?"T":"F"));
    	
		// Shows the loading dialog, refreshes sites with CHECK_SITE_LIST, and then decides between
		// auto-selecting a site and showing the list.
		pageListener.onLoading("Loading Site...");
		
        try {
            
            boolean is_back = false;
            if (obj.has("is_back")){
                is_back = obj.getBoolean("is_back");
            }
            // came_back is copied into a final local for the callback. A back navigation always
            // shows the list, so the user is not sent forward again.
            final boolean came_back = is_back;
            
            normalHttpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_SITE_LIST, null, new HttpPostAsyncTask.Listener() {
                @Override
                public void onSuccess(JSONObject obj) {
                	
					normalHttpPost = null;
					
                    DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
                    try {
                        
                        // The list is read from the local database after the request succeeds, not
                        // from the reply.
                        JSONArray arr = dMgr.getSiteList();
                        
                        if (!came_back){
                            JSONObject site_obj = new JSONObject();

                            // With exactly one site, the gateway list for it opens at once.
                            if (arr.length() == 1){
                            	dMgr.close();

                                site_obj.put("site_id", arr.getJSONObject(0).getInt("id"));
                                pageListener.onShowPage(PAGE_GATEWAY_LIST, site_obj);
                                return;
                                
                            } else {
                                
                                // With several sites, the last visited one is used when it is
                                // positive; otherwise the list is shown.
                                int sid = dMgr.getLastVisitSiteId();
                                if (sid > 0){
                                    
                                    site_obj.put("site_id", sid);
                                    dMgr.close();

                                    pageListener.onShowPage(PAGE_GATEWAY_LIST, site_obj);
		                            return;
                                    
                                }
                            }    
                        }
                        
                        
                        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                        PopupSiteListView popup = new PopupSiteListView(ScreenHome.this, pageListener, arr);
                        content.addView(popup, p_popup);
                        popup_content = popup;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dMgr.close();
                    
			        // Reached only when the list is shown. The early returns above leave the
			        // dialog to the next page, which calls onLoading again.
			        pageListener.onLoaded();
                }
                
                @Override
                public void onError(JSONObject obj) {
					pageListener.onLoaded();
					normalHttpPost = null;
					
                    try {
                        Toast.makeText(ScreenHome.this, "Fail to get site", Toast.LENGTH_LONG).show();
                        
                        JSONObject errObj = new JSONObject();
                        errObj.put("is_back", true);
                        // is_back makes the login page clear acc_id and skip its auto-login check,
                        // so a failed load does not retry by itself.
                        pageListener.onShowPage(PAGE_LOGIN, errObj);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            normalHttpPost.execute();
            
        } catch (Exception e) {
            e.printStackTrace();
    		pageListener.onLoaded();
        }
    }

    private void showSiteAdd() throws Exception {
        
        JSONObject item = new JSONObject();
        item.put("title", "New Site");
        item.put("submit_btn", "Add");
        
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupSiteEditView popup = new PopupSiteEditView(this, pageListener, item);
        content.addView(popup, p_popup);
        popup_content = popup;
    }
    
    private void showSiteEdit(JSONObject obj) throws Exception {
        DatabaseManager dMgr = new DatabaseManager(this);
        
        JSONObject item = dMgr.getSiteById(obj.getInt("id"));
        item.put("title", "Edit Site");
        item.put("submit_btn", "Save");
        item.put("delete_btn", "Delete");
        
        dMgr.close();
        
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupSiteEditView popup = new PopupSiteEditView(this, pageListener, item);
        content.addView(popup, p_popup);
        popup_content = popup;
    }
    
    private void showGatewayList(final JSONObject obj) throws Exception {
    	Log.e("showGatewayList", "is_back: " + (obj.has("is_back")?"T":"F"));
    	
		// Shows the loading dialog, refreshes gateways for the site with CHECK_GATEWAY_LIST, then
		// either auto-selects a gateway or shows the list.
		pageListener.onLoading("Loading Server...");
		
        // A site_id in the argument is stored as the current site before the request.
        if (obj.has("site_id")){
            final DatabaseManager dMgr = new DatabaseManager(this);
            try {
                dMgr.setSiteId(obj.getInt("site_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dMgr.close();
        }
        
        try {
            
            // Without a site_id, the stored site is put into the request body.
            if (!obj.has("site_id")){
                obj.put("site_id", DatabaseManager.site_id);
            }
            
            boolean is_back = false;
            if (obj.has("is_back")){
                is_back = obj.getBoolean("is_back");
            }
            
            final int site_id = obj.getInt("site_id");
            final boolean came_back = is_back;
            
            normalHttpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_GATEWAY_LIST, obj, new HttpPostAsyncTask.Listener() {
                @Override
                public void onSuccess(JSONObject obj) {
						
					normalHttpPost = null;
					
                    DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
                    try {
                        
                        // Reads the site's gateways from the local database after the refresh.
                        JSONArray arr = dMgr.getGatewayList(site_id);
                        
                        if (!came_back){
                            JSONObject gateway_obj = new JSONObject();

                            // On forward entry, no gateways opens the add page, passing the reply
                            // object, and one gateway goes straight to pre-floorplan.
                            if (arr.length() == 0){
                            	dMgr.close();

                                pageListener.onShowPage(PAGE_GATEWAY_ADD, obj);
		                        return;
                                
                            } else if (arr.length() == 1){
                            	dMgr.close();

                            	gateway_obj.put("gateway_id", arr.getJSONObject(0).getInt("id"));
                                pageListener.onShowPage(PAGE_PRE_FLOORPLAN, gateway_obj);
		                        return;
                                
                            } else {
                                
                                // With several gateways, the last visited one is used when
                                // positive; otherwise the list is shown.
                                int gid = dMgr.getLastVisitGatewayId();
                                if (gid > 0){
                                	dMgr.close();

                                	gateway_obj.put("gateway_id", gid);
                                    pageListener.onShowPage(PAGE_PRE_FLOORPLAN, gateway_obj);
		                            return;
                                    
                                }
                            }    
                        }
                        
                        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                        PopupGatewayListView popup = new PopupGatewayListView(ScreenHome.this, pageListener, arr);
                        content.addView(popup, p_popup);
                        popup_content = popup;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dMgr.close();
                    
			        pageListener.onLoaded();
                }
                
                @Override
                public void onError(JSONObject obj) {
                	pageListener.onLoaded();
					normalHttpPost = null;
					
                    try {
                        Toast.makeText(ScreenHome.this, "Fail to get Server", Toast.LENGTH_LONG).show();
                        
                        JSONObject errObj = new JSONObject();
                        errObj.put("is_back", true);
                        // A failed load returns to the site list as a back navigation, which shows
                        // the list instead of auto-selecting again.
                        pageListener.onShowPage(PAGE_SITE_LIST, errObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            normalHttpPost.execute();
            
        } catch (Exception e) {
            e.printStackTrace();
    		pageListener.onLoaded();
        }
    }

    private void showGatewayAdd(JSONObject obj) throws Exception {
        // Checks the gateway count of the current site against the license limit before showing
        // the add form.
        boolean is = false;
        int count = 0;
        
        DatabaseManager dMgr = new DatabaseManager(this);
        try {
            count = dMgr.getNumOfGateway(DatabaseManager.site_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        try {
            String msg = "";
            int limit;
            // License state 0 or 2 uses the licensed limit. Any other state uses the limited one,
            // and the message suggests activating when keys exist and purchasing when none do.
            if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2){
            	limit = Fun.gateway_num_limited;
            	
            	if (DatabaseManager.getLicenseKeyNum() > 0){
            		msg = "\nActivate License to use more!";
            	} else {
            		msg = "\nPurchase License to use more!";
            	}
            } else {
            	limit = Fun.gateway_num_licensed;
            }
                
            // The limit is inclusive of the count: with a limit of 3, a site with 3 servers is
            // refused. A failed count read leaves count at 0.
            if (count >= limit){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You have " + count + " Server already" + msg);
                builder.setTitle("Sorry");
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                
            } else {
                is = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (is){
        	
	        // The add form is prefilled with a title, a default name and password, and an Add
	        // button.
	        JSONObject item = new JSONObject();
	        item.put("title", "New Server");
	        item.put("name", "My Home");
	        item.put("password", "123456");
	        item.put("submit_btn", "Add");
	                
	        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	        PopupGatewayEditView popup = new PopupGatewayEditView(this, pageListener, item);
	        content.addView(popup, p_popup);
	        popup_content = popup;
	        
        } else {
        	// When refused, the alert stays up over the gateway list, which opens as a back
        	// navigation.
        	JSONObject o = new JSONObject();
        	o.put("is_back", true);
        	pageListener.onShowPage(PAGE_GATEWAY_LIST, o);
        }
        
    }
    
    private void showGatewayEdit(JSONObject obj) throws Exception {
        // Needs an "id" in the argument. A missing id throws to onShowPage's catch and leaves the
        // page empty.
        DatabaseManager dMgr = new DatabaseManager(this);
        
        JSONObject item = dMgr.getGatewayById(obj.getInt("id"));
        item.put("title", "Edit Server");
        item.put("submit_btn", "Save");
        item.put("delete_btn", "Delete");
        
        dMgr.close();
        
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupGatewayEditView popup = new PopupGatewayEditView(this, pageListener, item);
        content.addView(popup, p_popup);
        popup_content = popup;
    }
    
    private void prepareFloorplan(JSONObject obj) throws Exception {
        // Syncs the selected gateway's data with a chain of requests, each started from the
        // previous success: area list, scene list, label list, device list and, when needed,
        // driver list. The chain ends by starting the command sender, and onConnected then opens
        // the floorplan.
        int gw_id = 0;
        if (obj.has("gateway_id")){
            gw_id = obj.getInt("gateway_id");
            DatabaseManager dMgr = new DatabaseManager(this);
            try {
                dMgr.setGatewayId(gw_id);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            dMgr.close();
        } 
        
        // Without a gateway_id the method returns and shows nothing.
        if (gw_id == 0){
            return;
        }
            
    	final int gid = gw_id;
    	
    	try {

	        if (!obj.has("gateway_id")){
	            obj.put("gateway_id", gid);
	        }
	        
	        if (gid > 0){
		        // The "Synchronize..." dialog stays up through the whole chain. showFloorplan
		        // closes it, and each error branch closes it before leaving.
		        pageListener.onLoading("Synchronize...");

		        normalHttpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_AREA_LIST, obj, new HttpPostAsyncTask.Listener() {
		            @Override
		            public void onSuccess(JSONObject o) {
		            	Log.e("test", "CHECK_AREA_LIST");
		                try {
		                    // Cached floorplan images of every area in the reply are deleted, so
		                    // those areas are not drawn from old files.
		                    JSONArray arr = o.getJSONArray("data");
		                    for (int i=0; i<arr.length(); i++){
		                    	Log.e("test", "id: " + arr.getJSONObject(i).getInt("area_id"));
                                FileHandler.deleteFloorplan(ScreenHome.this, arr.getJSONObject(i).getInt("area_id"));
		                    }
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            	
		            	try { 
		                    
	            	        JSONObject gObj = new JSONObject();
	            	        gObj.put("gateway_id", gid);
		                        
	                        normalHttpPost = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.CHECK_SCENE_LIST, gObj, new HttpPostAsyncTask.Listener() {
	                            @Override
	                            public void onSuccess(JSONObject o) {
		                    		try { 
		                    			// The label list request has no body, unlike the other
		                    			// steps.
		                    			normalHttpPost = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.CHECK_LABEL_LIST, null, new HttpPostAsyncTask.Listener() {
				                            @Override
				                            public void onSuccess(JSONObject o) {
			    	                    		try { 
			    	                    			// The device list request reuses the original
			    	                    			// argument, which holds gateway_id.
			    	                    			normalHttpPost = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.CHECK_DEVICE_LIST, obj, new HttpPostAsyncTask.Listener() {
                                                        @Override
                                                        public void onSuccess(JSONObject obj) {
                                                            try {
                                                                // An empty driver_id_list skips the driver step and
                                                                // starts the command sender at once.
                                                                if (obj.getString("driver_id_list").contentEquals("")){
                                                                    commandHandler.initCommandSender(ScreenHome.this);
                                                                } else {
                                                                    // The device list reply, which holds driver_id_list,
                                                                    // is sent as the body of the driver request.
                                                                    normalHttpPost = new HttpPostAsyncTask(ScreenHome.this, HttpPostAsyncTask.CHECK_DRIVER_LIST, obj, new HttpPostAsyncTask.Listener() {
                                                                        @Override
                                                                        public void onSuccess(JSONObject obj) {
                                                                            
                                                                            normalHttpPost = null;
                                                                            // Starting the command sender ends the chain; the
                                                                            // page changes when onConnected reports the
                                                                            // connection.
                                                                            commandHandler.initCommandSender(ScreenHome.this);
                                                                        }
                                                                        
                                                                        @Override
                                                                        public void onError(JSONObject obj) {
                                                                            normalHttpPost = null;
                                                                            try {
                                                                                Toast.makeText(ScreenHome.this, "Fail to update driver", Toast.LENGTH_LONG).show();
                                                                                JSONObject o = new JSONObject();
                                                                                o.put("is_back", true);
                                                                                pageListener.onShowPage(PAGE_GATEWAY_LIST, o);
                                                                                
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            
                                                                        }
                                                                    });
                                                                    normalHttpPost.execute();
                                                                }
                                                                
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
				                                        
				                                        @Override
				                                        public void onError(JSONObject obj) {
				                        			        // A failed device sync closes the dialog and returns
				                        			        // to the gateway list as a back navigation.
				                        			        pageListener.onLoaded();
				    	                            		normalHttpPost = null;
				                                            try {
				                                                Toast.makeText(ScreenHome.this, "Fail to synchronize device", Toast.LENGTH_LONG).show();
				                                                JSONObject o = new JSONObject();
				                                                o.put("is_back", true);
				                                                pageListener.onShowPage(PAGE_GATEWAY_LIST, o);
				                                                
				                                            } catch (Exception e) {
				                                                e.printStackTrace();
				                                            }
				                                        }
			    	                                });
			    	                    			normalHttpPost.execute();
			    	                            } catch (Exception e) {
			    	                                e.printStackTrace();
					                        		pageListener.onLoaded();
			    	                            }
				                            }
			                            	
				                            @Override
				                            public void onError(JSONObject obj) {
			                        			pageListener.onLoaded();
			                            		normalHttpPost = null;
			                        			
                                                try {
                                                    Toast.makeText(ScreenHome.this, "Fail to synchronize label", Toast.LENGTH_LONG).show();
                                                    
                                                    JSONObject o = new JSONObject();
                                                    o.put("is_back", true);
                                                    pageListener.onShowPage(PAGE_GATEWAY_LIST, o);
                                                    
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
				                            }
			                            	
		                            	});
		                    			normalHttpPost.execute();
	                                } catch (Exception e) {
	                                    e.printStackTrace();
				                		pageListener.onLoaded();
	                                }
	                            }

	                            @Override
	                            public void onError(JSONObject obj) {
                                	pageListener.onLoaded();
                            		normalHttpPost = null;
	                                try {
	                                    Toast.makeText(ScreenHome.this, "Fail to get Scene", Toast.LENGTH_LONG).show();
	                                    // A failed scene sync still opens the floorplan. It skips
	                                    // the label, device and driver steps and does not start
	                                    // the command sender.
	                                    pageListener.onShowPage(PAGE_FLOORPLAN, null);
	                                } catch (Exception e) {
	                                    e.printStackTrace();
	                                }
	                            }
	                        });
	                        normalHttpPost.execute();
		            	} catch (Exception e) {
		                    e.printStackTrace();
	                		pageListener.onLoaded();
		            	}
		            }

		            @Override
		            public void onError(JSONObject obj) {
	                	pageListener.onLoaded();
	                	normalHttpPost = null;
	                    try {
	                        Toast.makeText(ScreenHome.this, "Fail to synchronize area", Toast.LENGTH_LONG).show();
	    	                
	                        JSONObject o = new JSONObject();
	                        o.put("is_back", true);
	                        // A failed area sync returns to the gateway list as a back navigation.
	                        pageListener.onShowPage(PAGE_GATEWAY_LIST, o);
	                        
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
		        });
		        normalHttpPost.execute();

        	} else {
            	// Reached only with a negative gateway id, since 0 returned earlier.
            	JSONObject o = new JSONObject();
            	o.put("is_back", true);
                pageListener.onShowPage(PAGE_GATEWAY_LIST, o);
        	}
            
    	} catch (Exception e) {
            e.printStackTrace();
            // A local error while building the chain is handled like a bad gateway:
            // disconnectGateway(1) opens the gateway list as a back navigation.
            disconnectGateway(1);
    	}
    }
    
	private void showFloorplan() {
		// Closes the sync dialog, selects an area, and then builds either the map or a one-time
		// prompt to choose a floorplan image.
		pageListener.onLoaded();
		
        DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
        int isGenLayout = 1;
        try {
            // The last visited area is selected first. When that gives 0, the first area of the
            // gateway is used, if any.
            dMgr.setAreaId(dMgr.getLastVisitAreaId());
            if (DatabaseManager.area_id == 0){
                JSONArray arr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);
                if (arr.length() > 0){
                    dMgr.setAreaId(arr.getJSONObject(0).getInt("id"));
                }
            }
            
            // The prompt applies only when an area is selected, it was not prompted before, and no
            // image is cached. It is shown only when the server record has an empty "img".
            if (DatabaseManager.area_id > 0 && !dMgr.hasPromptAreaImage(DatabaseManager.gateway_id, DatabaseManager.area_id) && !FileHandler.isFloorplanExists(ScreenHome.this, DatabaseManager.area_id)){
                // The prompt is marked as done before it is shown, so each gateway and area pair
                // sees it at most once.
                dMgr.updateAreaHasPrompt(DatabaseManager.gateway_id, DatabaseManager.area_id);

                JSONObject imgObj = dMgr.getAreaImg(DatabaseManager.area_id);
                if (imgObj.getString("img").contentEquals("")) {
                	isGenLayout = 2;
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        if (isGenLayout == 1){

            try {
            	
            	LayoutParams p_popup;
            	
                
            	// Landscape builds MapLayout with a MapView sized to the viewport. Portrait builds
            	// VerticalMapLayout, which gets no position requests.
            	if (ResolutionHandler.islandscape()){
                	
                	p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    
                    mapLayout = new MapLayout(this, pageListener, commandHandler, ResolutionHandler.getViewPortW(), ResolutionHandler.getViewPortH());
                    MapView mv = new MapView(this, pageListener);
                    mapLayout.addMapView(mv);
                    
                    content.addView(mapLayout, p_popup);
                    
                    JSONObject postObj = new JSONObject();
                    postObj.put("area_id", DatabaseManager.area_id);
                    
					// Device and label positions for the area are requested in parallel, and each
					// redraws the map on success; errors are ignored.
					HttpPostAsyncTask httpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_DEVICE_LOCATION, postObj, new HttpPostAsyncTask.Listener() {
						@Override
						public void onSuccess(JSONObject obj) {
							if (mapLayout != null){
								mapLayout.updateDeviceLocation();
							}
						}

						@Override
						public void onError(JSONObject obj) {
							
						}
					});
					httpPost.execute();
					
					HttpPostAsyncTask httpPost2 = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_LABEL_LOCATION, postObj, new HttpPostAsyncTask.Listener() {
						@Override
						public void onSuccess(JSONObject obj) {
							if (mapLayout != null){
								mapLayout.updateLabelLocation();
							}
						}

						@Override
						public void onError(JSONObject obj) {
							
						}
					});
					httpPost2.execute();
					
				} else {
					
					p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					mapLayoutVertical = new VerticalMapLayout(this, pageListener, commandHandler);
					content.addView(mapLayoutVertical, p_popup);
					
				}

            } catch (Exception e) {
                e.printStackTrace();
                // A failure while building the map is handled like a bad gateway and returns to
                // the gateway list as a back navigation.
                disconnectGateway(1);
            }
            
        } else if (isGenLayout == 2){

            // The prompt offers to choose an image or to continue without one.
            PopupView popup = new PopupView(this, ResolutionHandler.contentW);

            ExTitle et = new ExTitle(this, "You have no floorplan image");
            popup.addItem(et);
            
            ExLabel el = new ExLabel(this, "Select floorplan image");
            el.setColor(0xFF454545, Theme.contentBgColor);
            el.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(ScreenHome.this, ScreenFileList.class);
                    // Request code 1 is handled in onActivityResult, which uploads the chosen
                    // image.
                    startActivityForResult(intent, 1);
                }
            });
            popup.addItem(el);
            
            ExLine line = new ExLine(this);
            popup.addItem(line);
            
            ExLabel el2 = new ExLabel(this, "Later");
            el2.setColor(0xFF454545, Theme.contentBgColor);
            el2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Later reopens the floorplan. The prompt is already marked, so this time the
                    // map is built.
                    pageListener.onShowPage(PAGE_FLOORPLAN, null);
                }
            });
            popup.addItem(el2);
            
            content.addView(popup);
        }
	}
	
    private void showSettingAcc() {
		// Static account settings page. It needs no request, so onShowPage has already closed the
		// dialog.
		LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		PopupSettingAccView popup = new PopupSettingAccView(this, pageListener);
		content.addView(popup, p_popup);
		popup_content = popup;
	}
    
    private void showSettingAbout() {
		LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		PopupSettingAboutView popup = new PopupSettingAboutView(this, pageListener);
		content.addView(popup, p_popup);
		popup_content = popup;
	}
	
	private void showAreaList(JSONObject obj) throws Exception {
		// Refreshes areas of the selected gateway with CHECK_AREA_LIST, clears their cached
		// images, and lists them from the local database.
		pageListener.onLoading("Loading Area...");
		
	    try {
	        // The stored gateway id is used when the argument has none.
	        if (!obj.has("gateway_id")){
	            obj.put("gateway_id", DatabaseManager.gateway_id);
	        }
	        
	        normalHttpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_AREA_LIST, obj, new HttpPostAsyncTask.Listener() {
	            @Override
	            public void onSuccess(JSONObject obj) {
					
	            	pageListener.onLoaded();
	                normalHttpPost = null;
	                
                    try {
	                    // As in prepareFloorplan, cached images of the areas in the reply are
	                    // deleted.
	                    JSONArray arr = obj.getJSONArray("data");
	                    for (int i=0; i<arr.length(); i++){
                            FileHandler.deleteFloorplan(ScreenHome.this, arr.getJSONObject(i).getInt("area_id"));
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
                    
	                DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
	                try {
	                    JSONArray arr = dMgr.getAreaListByGatewayId(DatabaseManager.gateway_id);
	                    LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	                    PopupAreaListView popup = new PopupAreaListView(ScreenHome.this, pageListener, arr);
	                    content.addView(popup, p_popup);
	                    popup_content = popup;
	                    
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                dMgr.close();
	            }
	            
	            @Override
	            public void onError(JSONObject obj) {
                	pageListener.onLoaded();
	                normalHttpPost = null;
	                
	                try {
	                    Toast.makeText(ScreenHome.this, "Fail to get Area", Toast.LENGTH_LONG).show();
	                    
	                    JSONObject errObj = new JSONObject();
	                    errObj.put("is_back", true);
	                    // A failed load returns to the gateway list as a back navigation.
	                    pageListener.onShowPage(PAGE_GATEWAY_LIST, errObj);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        });
	        normalHttpPost.execute();
	        
	    } catch (Exception e) {
	        e.printStackTrace();
            pageListener.onLoaded();
	    }
	}
	
	private void showAreaAdd() throws Exception {
		// Same license check as for gateways, but against the total area count from getNumOfArea
		// and the area limits.
		boolean is = false;
        int count = 0;
        
        DatabaseManager dMgr = new DatabaseManager(this);
        try {
            count = dMgr.getNumOfArea();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        try {
        	String msg = "";
        	int limit;
        	if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2){
            	limit = Fun.area_num_limited;
            	
            	if (DatabaseManager.getLicenseKeyNum() > 0){
            		msg = "\nActivate License to use more!";
            	} else {
            		msg = "\nPurchase License to use more!";
            	}
            } else {
            	limit = Fun.area_num_licensed;
            }
                
            if (count >= limit){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You have " + count + " Areas already" + msg);
                builder.setTitle("Sorry");
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                
            } else {
                is = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (is){
        	
	        JSONObject item = new JSONObject();
	        item.put("title", "New Area");
	        item.put("submit_btn", "Add");
	        
	        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	        PopupAreaEditView popup = new PopupAreaEditView(this, pageListener, item);
	        content.addView(popup, p_popup);
	        popup_content = popup;
        } else {
        	// When refused, the area list opens with no argument, under the alert.
        	pageListener.onShowPage(PAGE_AREA_LIST, null);
        }
        
	}
	
	private void showAreaEdit(JSONObject obj) throws Exception {
        // Needs an "id" in the argument; a missing id throws to onShowPage's catch.
        DatabaseManager dMgr = new DatabaseManager(this);
        JSONObject item = dMgr.getAreaById(obj.getInt("id"));
        item.put("title", "Edit Area");
        item.put("submit_btn", "Save");
        dMgr.close();
        
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupAreaEditView popup = new PopupAreaEditView(this, pageListener, item);
        content.addView(popup, p_popup);
        popup_content = popup;
	}
	
	private void showSceneList(JSONObject obj) throws Exception {
		// Refreshes scenes of the selected gateway with CHECK_SCENE_LIST, then lists them from the
		// local database.
		pageListener.onLoading("Loading Scene...");
		
	    try {
	        JSONObject postObj = new JSONObject();
	        postObj.put("gateway_id", DatabaseManager.gateway_id);
	        normalHttpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_SCENE_LIST, postObj, new HttpPostAsyncTask.Listener() {
	            @Override
	            public void onSuccess(JSONObject obj) {
	            	pageListener.onLoaded();
	                normalHttpPost = null;
	                
	                // If the database read fails, arr stays null and is passed to the list view as
	                // it is.
	                JSONArray arr = null;
	                DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
	                try {
	                    arr = dMgr.getSceneListByGatewayId();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                dMgr.close();
	                
                    LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    PopupSceneListView popup = new PopupSceneListView(ScreenHome.this, pageListener, arr, new PopupSceneListView.Listener() {
						@Override
						public void onClick(int scene_id) {
							// Tapping a scene runs it through CommandHandler; the boolean result
							// leads to nothing.
							if (!commandHandler.scene(ScreenHome.this, scene_id)){
					        }
						}
					});
                    content.addView(popup, p_popup);
                    popup_content = popup;
	            }
	            
	            @Override
	            public void onError(JSONObject obj) {
                	pageListener.onLoaded();
                	normalHttpPost = null;

                    try {
                        Toast.makeText(ScreenHome.this, "Fail to get Scene", Toast.LENGTH_LONG).show();
                        // A failed load returns to the floorplan.
                        pageListener.onShowPage(PAGE_FLOORPLAN, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
	        });
	        normalHttpPost.execute();
	        
	        
	    } catch (Exception e) {
	        e.printStackTrace();
            pageListener.onLoaded();
	    }
	}
	
	private void showSceneAdd() throws Exception {
		// Same license check as for areas, against getNumOfScene and the scene limits.
		boolean is = false;
        int count = 0;
        
        DatabaseManager dMgr = new DatabaseManager(this);
        try {
            count = dMgr.getNumOfScene();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        try {
        	String msg = "";
        	int limit;
        	if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2){
            	limit = Fun.scene_num_limited;
            	
            	if (DatabaseManager.getLicenseKeyNum() > 0){
            		msg = "\nActivate License to use more!";
            	} else {
            		msg = "\nPurchase License to use more!";
            	}
            } else {
            	limit = Fun.scene_num_licensed;
            }
                
            if (count >= limit){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You have " + count + " Scenes already" + msg);
                builder.setTitle("Sorry");
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                
            } else {
                is = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (is){
        	
	        JSONObject item = new JSONObject();
	        // SceneEditView takes the keys view_title and view_submit_btn, unlike the title and
	        // submit_btn keys of the popup views.
	        item.put("view_title", "New Scene");
	        item.put("view_submit_btn", "Add Scene");
	        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	        SceneEditView v = new SceneEditView(this, pageListener, item);
	        content.addView(v, p_popup);
	        popup_content = v;
        } else {
        	pageListener.onShowPage(PAGE_SCENE_LIST, null);
        }
        
	}
	
	private void showSceneEdit(JSONObject obj) throws Exception {
        // Needs an "id" in the argument; the scene is read from the local database.
        DatabaseManager dMgr = new DatabaseManager(this);
        JSONObject item = dMgr.getSceneById(obj.getInt("id"));
        item.put("view_title", "Edit Scene");
        item.put("view_submit_btn", "Save");
        dMgr.close();
        
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        SceneEditView v = new SceneEditView(this, pageListener, item);
        content.addView(v, p_popup);
        popup_content = v;
	}
    
	private void showTriggerList(JSONObject obj) throws Exception {
		// Refreshes triggers of the selected gateway with CHECK_TRIGGER_LIST, then lists them from
		// the local database.
		pageListener.onLoading("Loading Trigger...");
		
	    try {
	        if (!obj.has("gateway_id")){
	            obj.put("gateway_id", DatabaseManager.gateway_id);
	        }
	        
	        normalHttpPost = new HttpPostAsyncTask(this, HttpPostAsyncTask.CHECK_TRIGGER_LIST, obj, new HttpPostAsyncTask.Listener() {
	            @Override
	            public void onSuccess(JSONObject obj) {

                    pageListener.onLoaded();
	                normalHttpPost = null;

	                DatabaseManager dMgr = new DatabaseManager(ScreenHome.this);
	                try {
	                    JSONArray arr = dMgr.getTriggerListByGatewayId(DatabaseManager.gateway_id);
	                    LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	                    PopupTriggerListView popup = new PopupTriggerListView(ScreenHome.this, pageListener, arr);
	                    content.addView(popup, p_popup);
	                    popup_content = popup;
	                    
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                dMgr.close();
	            }
	            
	            @Override
	            public void onError(JSONObject obj) {
                	pageListener.onLoaded();
	                normalHttpPost = null;

                    Toast.makeText(ScreenHome.this, "Fail to get Trigger", Toast.LENGTH_LONG).show();
                    // A failed load returns to the floorplan.
                    pageListener.onShowPage(PAGE_FLOORPLAN, null);
	            }
	        });
	        normalHttpPost.execute();


	    } catch (Exception e) {
	        e.printStackTrace();
            pageListener.onLoaded();
	    }
	}
	
	private void showTriggerAdd() throws Exception {
		// Same license check as for areas, against getNumOfTrigger and the trigger limits.
		boolean is = false;
        int count = 0;
        
        DatabaseManager dMgr = new DatabaseManager(this);
        try {
            count = dMgr.getNumOfTrigger();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        try {
        	String msg = "";
        	int limit;
        	if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2){
            	limit = Fun.trigger_num_limited;
            	
            	if (DatabaseManager.getLicenseKeyNum() > 0){
            		msg = "\nActivate License to use more!";
            	} else {
            		msg = "\nPurchase License to use more!";
            	}
            } else {
            	limit = Fun.trigger_num_licensed;
            }
                
            if (count >= limit){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You have " + count + " Triggers already" + msg);
                builder.setTitle("Sorry");
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                
            } else {
                is = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (is){
        	
	        JSONObject item = new JSONObject();
	        item.put("title", "New Trigger");
	        item.put("submit_btn", "Add");
	        
	        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	        PopupTriggerEditView popup = new PopupTriggerEditView(this, pageListener, item);
	        content.addView(popup, p_popup);
	        popup_content = popup;
        } else {
        	pageListener.onShowPage(PAGE_TRIGGER_LIST, null);
        }
        
	}
	
	private void showTriggerEdit(JSONObject obj) throws Exception {
        // Needs an "id" in the argument; the trigger is read from the local database.
        DatabaseManager dMgr = new DatabaseManager(this);
        JSONObject item = dMgr.getTriggerById(obj.getInt("id"));
        item.put("title", "Edit Trigger");
        item.put("submit_btn", "Save");
        dMgr.close();
        
        LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        PopupTriggerEditView popup = new PopupTriggerEditView(this, pageListener, item);
        content.addView(popup, p_popup);
        popup_content = popup;
	}
    
    private void showReport(JSONObject obj) throws Exception {
    	// Unlike the list pages, it neither starts nor ends the loading dialog.
    	LayoutParams p_popup = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		PopupReportView popup = new PopupReportView(this, pageListener);
		content.addView(popup, p_popup);
		popup_content = popup;
	}
	
	/**
	 * Banner animation state, advanced every 20 ms. 999 means idle or restart, 0 fading in, 1 to
	 * 200 holding, and above 200 fading out. The value returns to 999 once faded out.
	 */
	private int scene_msg_counter = 999;
	private FrameLayout f_scene_msg = null;
	/**
	 * Green banner with a tick icon and the scene name. It is built once and reused for each
	 * message.
	 */
	private TableLayout tv_scene_msg = null;
	/**
	 * Shows the banner for a finished scene. A call while the banner is still animating restarts
	 * it from the fade-in.
	 */
	public void showAfterSceneMsg(String name) {
		
		try {
	    	// The view tree is built only once. Later calls only change the text in row 0, column
	    	// 1.
	    	if (tv_scene_msg == null){
				tv_scene_msg = new TableLayout(this);
				// Column 1, the name text, takes the spare width, so long names are cut with an
				// ellipsis at the end.
				tv_scene_msg.setColumnStretchable(1, true);
				tv_scene_msg.setBackgroundColor(0xFF8DC73F);
				tv_scene_msg.setBaselineAligned(false);
		    	{
		    		TableRow tr = new TableRow(this);
		    		
					ExIconButton tv_icon = new ExIconButton(this, ExIconButton.BTN_TICK, null);
					tv_icon.setColor(Color.WHITE, Color.TRANSPARENT);
					tv_icon.setPadding(tv_icon.getPaddingLeft(), 0, tv_icon.getPaddingRight(), 0);
			    	tr.addView(tv_icon);
					
			    	TextView tv = new TextView(this);
			        tv.setTypeface(defaultFont);
			        tv.setTextColor(Color.WHITE);
			        tv.setTextSize(ResolutionHandler.fontsize_mid);
			        tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setText("");
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tr.addView(tv);
					
					tv_scene_msg.addView(tr);
		    	}
	    	}
			
			((TextView) ((TableRow) tv_scene_msg.getChildAt(0)).getChildAt(1)).setText(name);
	    	
	    	// Each message starts invisible and just past the right edge, then slides in.
	    	tv_scene_msg.setAlpha(0);
	    	tv_scene_msg.setX(ResolutionHandler.getViewPortW());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Setting 999 makes a running loop start the fade-in again at its next step.
		scene_msg_counter = 999;

		LayoutParams p_tv_scene_msg;
		// In landscape with a map, the banner height is the info bar height and its width is
		// (viewport height - bar height) * 2/5; for 600 and 100 that is 200. Otherwise it is 45%
		// of the width, with height fitting its content.
		if (mapLayout != null && ResolutionHandler.islandscape()){
			int rightH = mapLayout.getInfoBarHeight();
			int rightW = (ResolutionHandler.getViewPortH() - rightH)*2/5;
			p_tv_scene_msg = new LayoutParams(rightW, rightH);
		} else {
			p_tv_scene_msg = new LayoutParams(ResolutionHandler.getWByPercentage(0.45f), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
    	
    	tv_scene_msg.setLayoutParams(p_tv_scene_msg);
    	
    	// The loop starts only when the banner is attached here. If it is still attached, the loop
    	// already running picks up the reset.
    	if (tv_scene_msg.getParent() == null){
        	content.addView(tv_scene_msg);
        	afterSceneMsgLoop();
    	}

    }
	
	/**
	 * One animation step, run again every 20 ms through content.postDelayed until the counter
	 * returns to 999.
	 */
	private void afterSceneMsgLoop(){
		if (tv_scene_msg != null){
			// Fade-in: alpha and x move one fifth of the rest of the way each step. Alpha goes 0,
			// 0.2, 0.36, 0.488 and passes 0.99 after about 21 steps (about 420 ms). The counter
			// then becomes 1.
			if (scene_msg_counter == 0 || scene_msg_counter == 999){
				scene_msg_counter = 0;
				
				if (tv_scene_msg.getAlpha() < 0.99f){
					tv_scene_msg.setAlpha( tv_scene_msg.getAlpha() + (1-tv_scene_msg.getAlpha())/5f );
					
					// The target x aligns the banner's right edge with the right edge of the
					// viewport.
					int rightX = ResolutionHandler.getViewPortW() - tv_scene_msg.getWidth();
					tv_scene_msg.setX( tv_scene_msg.getX() + (rightX-tv_scene_msg.getX())/5f );
				} else {
					scene_msg_counter = 1;
				}
			} else if (scene_msg_counter > 200){
				if (tv_scene_msg.getAlpha() > 0.01f){
					tv_scene_msg.setAlpha( tv_scene_msg.getAlpha() + (0-tv_scene_msg.getAlpha())/5f );
					tv_scene_msg.setX( tv_scene_msg.getX() + (ResolutionHandler.getViewPortW()-tv_scene_msg.getX())/5f );
				} else {
					scene_msg_counter = 999;
				}
			} else {
				// Holding phase: the counter only counts up, from 1 past 200.
				scene_msg_counter ++;
			} 
			
			// Any value below 999 schedules the next step. 999 ends the loop and removes the
			// banner.
			if (scene_msg_counter < 999){
				content.postDelayed(new Runnable() {
					@Override
					public void run() {
						afterSceneMsgLoop();
					}
				}, 20);
			} else {
				content.removeView(tv_scene_msg);
			}
			
		}
	}
	
	
	//debug tool
	public void showDebugMsg(final String msg){
	}

}
