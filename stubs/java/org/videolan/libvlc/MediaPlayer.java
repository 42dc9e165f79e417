// Stand-in for the native LibVLC library (renders nothing): play() and stop() only report the
// Playing and Stopped events to the listener; the video output calls its callbacks.
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Each event reaches the listener at once, inside play() or stop() on the calling thread, whereas
 * LibVLC raises its events later, once native playback changes state.
 */
public class MediaPlayer {
	public static class Event {
		public static final int Playing = 0x104;
		public static final int Paused = 0x105;
		public static final int Stopped = 0x106;
		public static final int EndReached = 0x109;

		public final int type;

		public Event(int type) {
			this.type = type;
		}
	}

	public interface EventListener {
		void onEvent(Event event);
	}

	private EventListener listener;
	private final Vout vout = new Vout();

	public MediaPlayer(LibVLC libVLC) {
	}

	public void setEventListener(EventListener l) {
		listener = l;
	}

	public IVLCVout getVLCVout() {
		return vout;
	}

	public void setMedia(Media m) {
	}

	public void play() {
		if (listener != null) listener.onEvent(new Event(Event.Playing));
	}

	public void stop() {
		if (listener != null) listener.onEvent(new Event(Event.Stopped));
	}

	public void release() {
		listener = null;
	}

	private static class Vout implements IVLCVout {
		private final ArrayList<Callback> callbacks = new ArrayList<Callback>();

		public void setVideoView(SurfaceView v) { }
		public void addCallback(Callback c) { if (!callbacks.contains(c)) callbacks.add(c); }
		public void removeCallback(Callback c) { callbacks.remove(c); }

		public void attachViews() {
			for (Callback c : new ArrayList<Callback>(callbacks)) c.onSurfacesCreated(this);
		}

		public void detachViews() {
			for (Callback c : new ArrayList<Callback>(callbacks)) c.onSurfacesDestroyed(this);
		}
	}
}
