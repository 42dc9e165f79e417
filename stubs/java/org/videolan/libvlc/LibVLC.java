// Stand-in for the native LibVLC library (renders nothing): only the members VlcPlayerView calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
	public LibVLC(Context context, ArrayList<String> options) {
	}

	public void release() {
	}
}
