// Stand-in for the native LibVLC library (renders nothing): the video output only calls its
// callbacks back.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {
	interface Callback {
		void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
		void onSurfacesCreated(IVLCVout vlcVout);
		void onSurfacesDestroyed(IVLCVout vlcVout);
		void onHardwareAccelerationError(IVLCVout vlcVout);
	}

	void setVideoView(SurfaceView videoSurfaceView);
	void addCallback(Callback callback);
	void removeCallback(Callback callback);
	void attachViews();
	void detachViews();
}
