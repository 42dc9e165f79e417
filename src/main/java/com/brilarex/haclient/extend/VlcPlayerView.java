/*
 * Wraps a libVLC media player in a frame holding one SurfaceView sized to the given width and
 * height. The constructor creates the library and the player and attaches the surface. playUrl
 * stores a URL and starts playback, replay restarts the stored URL, and failures go to the
 * Listener with an error code and the URL. On each new video layout the surface is resized to the
 * video's aspect ratio and centered in the frame. end clears the running flag, which silences
 * player events, and releases the player and library on a background thread.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcPlayerView extends FrameLayout implements IVLCVout.Callback {
    public static final String TAG = "VlcPlayerView";
	
    /**
     * Error codes passed as the first argument of Listener.onError.
     */
    public static int ERROR_PLAYER = 1;
	public static int ERROR_URL = 2;
	public static int ERROR_ACCELERATE = 3;
	
    
	private SurfaceView surfaceView;
	private Context context;
	/**
	 * The fixed frame size, used as the bounding box when fitting the video.
	 */
	private int W=0, H=0;
	private Listener listener;
	/**
	 * Cleared by end; the event listener ignores events once it is false.
	 */
	private boolean isRun = true;
    private MediaPlayer mMediaPlayer = null;
    private LibVLC libvlc;
	private String playUrl = "";
    
	
	public VlcPlayerView(Context context, int w, int h, Listener l) {
		super(context);
		
		this.context = context;
		W = w;
		H = h;
		listener = l;
		
		setBackgroundColor(0xCC000000);
		FrameLayout.LayoutParams p_surfaceView = new FrameLayout.LayoutParams(w, h);
		surfaceView = new SurfaceView(this.context);
		addView(surfaceView, p_surfaceView);
		
		try {
			ArrayList<String> options = new ArrayList<String>();
			options.add("--audio-time-stretch");
	        libvlc = new LibVLC(context, options);
			surfaceView.getHolder().setKeepScreenOn(true);

			mMediaPlayer = new MediaPlayer(libvlc);
			mMediaPlayer.setEventListener(mPlayerListener);
			final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
			vlcVout.setVideoView(surfaceView);
			vlcVout.addCallback(VlcPlayerView.this);
			vlcVout.attachViews();
		}catch(Exception e) {
			e.printStackTrace();
			// A construction failure reports ERROR_PLAYER with the still-empty URL.
			if(listener!=null) listener.onError(ERROR_PLAYER, playUrl);
		}
		
	}
	
	public void playUrl(String url) {
		// An empty URL is reported as ERROR_URL without touching the player, and playUrl keeps its
		// previous value.
		if(url.contentEquals("")==false) {
			playUrl = url;
			try {
				Media m = new Media(libvlc, Uri.parse(url));
				mMediaPlayer.setMedia(m);
				m.release();
				mMediaPlayer.play();
			}catch(Exception e) {
				if(listener!=null) listener.onError(ERROR_URL, playUrl);
			}
		}else {
			if(listener!=null) listener.onError(ERROR_URL, playUrl);
		}
	}
	
	public void replay() {
		try {
			// This restarts whatever URL the last successful playUrl call stored.
			Media m = new Media(libvlc, Uri.parse(playUrl));
			mMediaPlayer.setMedia(m);
			m.release();
			mMediaPlayer.play();
		}catch(Exception e) {
			if(listener!=null) listener.onError(ERROR_URL, playUrl);
		}
	}
	
	
	
	// Video layout listener
	@Override
	public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// Returns early when the reported width or height is zero.
		if (width * height == 0) return;
		Log.e(TAG, "onNewLayout: "+width+"x"+height+" > "+visibleWidth+"x"+visibleHeight);
		
		float new_w = W;
		float new_h = H;
		
		float rateResult = (float)visibleWidth/(float)visibleHeight;
		float rateView = new_w/new_h;
		// The video is fitted inside the frame. For example, a 1000x500 frame (ratio 2) with
		// 1280x720 visible video (about 1.78) takes the else branch: the width becomes 888, the
		// height stays 500, and the surface shifts about 55.6 px right.
		if(rateResult>rateView) { // Adjust to Height
			new_h = new_w/rateResult;
		}else {	// Adjust to Width
			new_w = new_h*rateResult;
		}
		
		FrameLayout.LayoutParams p = (LayoutParams) surfaceView.getLayoutParams();
		p.width = (int)new_w;
		p.height = (int)new_h;
		surfaceView.setLayoutParams(p);
		surfaceView.setX((W-new_w)*0.5f);
		surfaceView.setY((H-new_h)*0.5f);
	}
	
	@Override
	public void onSurfacesCreated(IVLCVout vout) {

	}
	
	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {
		
	}

	
	// Play state listener 
    private MediaPlayer.EventListener mPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            if(isRun) {
				switch (event.type) {
					// Playing, Paused and Stopped share one branch that only logs; EndReached
					// alone reaches the Listener.
					case MediaPlayer.Event.Playing:
					case MediaPlayer.Event.Paused:
					case MediaPlayer.Event.Stopped:
						Log.e(TAG, "Stopped");
						break;
					case MediaPlayer.Event.EndReached:
						if(listener!=null) listener.onComplete(playUrl);
						break;
					default:
	
						break;
				}
			}
        }
    };

	@Override
	public void onHardwareAccelerationError(IVLCVout vlcVout) {
		if(isRun) {
		}
	}


	
	
	public boolean isRunning() {
		return isRun;
	}

	
	public void end() {
		Log.e(TAG, "end");
		isRun = false;
		// Teardown runs off the calling thread. Afterwards mMediaPlayer and libvlc are null, so
		// the view must not be played again.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mMediaPlayer.stop();
					final IVLCVout vout = mMediaPlayer.getVLCVout();
					if (vout != null) {
						vout.removeCallback(VlcPlayerView.this);
						vout.detachViews();
					}
					if(libvlc!=null) {
						libvlc.release();
						libvlc = null;
					}
					mMediaPlayer.release();
					mMediaPlayer = null;
				}catch(Exception e) {
					e.printStackTrace();
				}
				Log.e(TAG, "end finished");
			}
		}).start();
	}

    

	/**
	 * onError receives one of the ERROR_ codes, and onComplete fires when the end of the media is
	 * reached while the view is running.
	 */
	public interface Listener {
		void onError(int errorCode, String url);
		void onComplete(String url);
	}
}
