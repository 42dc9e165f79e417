package com.brilarex.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code with the camera preview. Each NV21 preview frame is decoded; the first text found
 * goes back under "result" with RESULT_OK. Back, or a camera that cannot open, gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceView surfaceView;
	private boolean has_surface = false;
	private boolean is_done = false;
	private int preview_w, preview_h;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout fl = new FrameLayout(this);
		surfaceView = new SurfaceView(this);
		fl.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));

		TextView tv = new TextView(this);
		tv.setText("Scan the gateway's QR code");
		tv.setTextColor(0xFFFFFFFF);
		tv.setBackgroundColor(0x88000000);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 20, 0, 20);
		fl.addView(tv, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
		setContentView(fl);

		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			Camera.Size size = camera.getParameters().getPreviewSize();
			preview_w = size.width;
			preview_h = size.height;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			if (has_surface) startPreview(surfaceView.getHolder());
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			try {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		has_surface = true;
		if (camera != null) startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		has_surface = false;
	}

	// The luminance plane of an NV21 frame is its first preview_w × preview_h bytes.
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (is_done || data == null) return;
		try {
			PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, preview_w, preview_h, 0, 0, preview_w, preview_h, false);
			Result r = reader.decode(new BinaryBitmap(new HybridBinarizer(src)));
			is_done = true;
			Intent i = new Intent();
			i.putExtra("result", r.getText());
			setResult(RESULT_OK, i);
			finish();
		} catch (Exception e) {
			// No code in this frame; wait for the next one.
		} finally {
			reader.reset();
		}
	}
}
