/*
 * Shows a resized colour-map bitmap with a round handle and a transparent touch layer over it, and
 * turns touches into hex colour strings for the listener. The touch handler moves the handle and
 * samples the pixel under the finger from the same bitmap the image shows. It reports that pixel
 * as RRGGBB together with the group name and data object given at construction. setStatus goes the
 * other way: it parses an incoming hex value and moves the handle to a pixel of exactly that
 * colour. isPress and last_release_time, written by the touch handler, make setStatus ignore
 * updates during a drag and for 2 seconds after it ends.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brilarex.haclient.R;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.util.Locale;

import org.json.JSONObject;

public class HSVColorPicker extends FrameLayout {
	private Context context;
	private HueBar hueBar;
	private Listener listener;
	/**
	 * Passed back unchanged to the listener and returned by getData; this class never reads its
	 * contents.
	 */
	private JSONObject dataObj = null;
	private int sbW = 0;
	private int sbH = 0;
	/**
	 * Written by the touch handler and read by setStatus to hold off incoming status while the
	 * user is choosing a colour.
	 */
	private boolean isPress = false;
	private long last_release_time=0;
	private String gp="";
	public HSVColorPicker(Context context,int minSize,JSONObject dObj,String gpName,Listener changeListener) {
		super(context);
		this.context = context;
		gp=gpName;
		setBackgroundColor(Theme.listItemBgColor);
		listener = changeListener;
		dataObj = dObj;
		
		int basePadding=ResolutionHandler.getPaddingH()*5;
		int fullPadding=ResolutionHandler.getPaddingW()*2;
		
		try {
			
			// The bar fills the given width minus one padding on each side and keeps a 650:450
			// ratio, e.g. minSize 700 with padding 25 gives 650 x 450.
			sbW = minSize-fullPadding;
			sbH = sbW*450/650;

			LayoutParams p_hueBar = new LayoutParams(sbW, sbH);
			p_hueBar.topMargin=ResolutionHandler.getPaddingW();
			p_hueBar.leftMargin=ResolutionHandler.getPaddingW();
			p_hueBar.bottomMargin=ResolutionHandler.getPaddingW();
			hueBar = new HueBar(context, sbW, sbH);
			addView(hueBar, p_hueBar);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setStatus(JSONObject obj){
		// Skipped during a press and for up to 2000 ms after release or cancel, so incoming status
		// cannot move the handle the user is placing or has just placed.
		if(isPress==true||(System.currentTimeMillis()-last_release_time)<=2000){return;}
		try {
			Log.e("HSVColorPicker", obj.toString());
			// Values shorter than six characters are dropped; longer ones pass, but only the first
			// six characters are read below.
			if(obj.getString("value").length()<6){return;}
			// rejects values that are not hex
			Long.parseLong(obj.getString("value"), 16);
			try {
				int red = Integer.parseInt(
						obj.getString("value").substring(0, 2), 16);
				int green = Integer.parseInt(
						obj.getString("value").substring(2, 4), 16);
				int blue = Integer.parseInt(
						obj.getString("value").substring(4, 6), 16);
				// Packs the channels as 0x00RRGGBB; "FF8000" gives 255, 128, 0 and so 0xFF8000,
				// and HueBar.setColor adds the alpha byte.
				int colorValue = 0x00000000;
				colorValue = colorValue | red;
				colorValue = colorValue<<8;
				colorValue = colorValue | green;
				colorValue = colorValue<<8;
				colorValue = colorValue | blue;
				hueBar.setColor(colorValue);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface Listener {
		void onChange(String gpName,JSONObject dObj,String hexColor);
	}

	/**
	 * Round marker of diameter 2*radius: a disc in the current colour, a faint 8 px ring near the
	 * edge and a 10 px white ring over the disc's rim.
	 */
	class HueBarHandle extends View {
		private float radius = 0;
		private Paint pCircle;
		private Paint pShadow;
		private Paint pEdge;

		public HueBarHandle(Context context, float r) {
			super(context);
			this.radius = r;
			pCircle = new Paint();
			pCircle.setColor(0xffff0000);
			pCircle.setStyle(Paint.Style.FILL);
			pShadow = new Paint();
			pShadow.setColor(0x22666666);
			pShadow.setStyle(Paint.Style.STROKE);
			pShadow.setStrokeWidth(8);
			pShadow.setAntiAlias(true);
			pEdge = new Paint();
			pEdge.setColor(0xffffffff);
			pEdge.setStyle(Paint.Style.STROKE);
			pEdge.setStrokeWidth(10);
			pEdge.setAntiAlias(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawCircle(radius, radius, radius - 13, pCircle);
			canvas.drawCircle(radius, radius, radius - 4, pShadow);
			canvas.drawCircle(radius, radius, radius - 13, pEdge);
		}

		public void setColor(int color) {
			pCircle.setColor(color);
			invalidate();
		}

		public int getColor() {
			return pCircle.getColor();
		}
	}

	class HueBar extends FrameLayout {
		/**
		 * The handle is offset by this radius so that its centre, not its corner, sits on the
		 * chosen point.
		 */
		private float handleR=ResolutionHandler.getPaddingW()/2;
		private ImageView iv_hue;
		private HueBarHandle iv_handle;
		private Bitmap bmp = null;

		public HueBar(Context context, int w, int h) {
			super(context);

			// The decoded bitmap is replaced by the scaled copy, so pixel (x, y) of bmp matches
			// point (x, y) on the view and can be sampled straight from touch coordinates.
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.hsv);
			bmp = getResizedBitmap(bmp, w, h);

			FrameLayout.LayoutParams p_iv_hue = new FrameLayout.LayoutParams(w, h);
			iv_hue = new ImageView(context);
			iv_hue.setImageBitmap(bmp);
			iv_hue.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(iv_hue, p_iv_hue);

			FrameLayout.LayoutParams p_iv_handle = new FrameLayout.LayoutParams(
					(int) (handleR * 2), (int) (handleR * 2));
			iv_handle = new HueBarHandle(context, handleR);
			addView(iv_handle, p_iv_handle);

			// Transparent view over the image and handle that takes all touches; being
			// long-clickable makes it consume DOWN although the listener returns false, so the
			// MOVE and UP events that follow still reach it.
			FrameLayout.LayoutParams p_touch = new FrameLayout.LayoutParams(w, h);
			View touch = new View(context);
			touch.setLongClickable(true);
			touch.setOnTouchListener(onTouch);
			addView(touch, p_touch);
		}

		/**
		 * Scales with a matrix and no filtering, so each output pixel copies a source colour and
		 * exact matches stay possible in setColor; the source bitmap is recycled and must not be
		 * used after the call.
		 */
		public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, false);
			bm.recycle();
			return resizedBitmap;
		}

		/**
		 * Searches the bitmap column by column for a pixel equal to the opaque colour; the break
		 * ends only the current column, so each later column holding the colour moves the handle
		 * again and it ends at the rightmost such column. With no match, or when the handle
		 * already shows the colour, nothing changes.
		 */
		public void setColor(int color) {
			int argb = color | 0xFF000000;
			if (iv_handle.getColor() != argb) {
				if (bmp != null) {
					for (int x = 0; x < bmp.getWidth(); x++)
						for (int y = 0; y < bmp.getHeight(); y++) {
							int p = bmp.getPixel(x, y);
							if (p == argb) {
								iv_handle.setX(x - handleR);
								iv_handle.setY(y - handleR);
								iv_handle.setColor(argb);
								break;
							}
						}
				}
			}
		}

		private long updateTime = 0;
		private PointF lastValidPt = new PointF();
		private OnTouchListener onTouch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					
					float X=event.getX();
					float Y=event.getY();
					
					// Clamps to the image so getPixel stays in range when the finger leaves the
					// bar; on a 650 x 450 bar, x = -20 becomes 0 and y = 500 becomes 449.
					if(X<0)X=0;
					else if(X>iv_hue.getWidth()-1)X=iv_hue.getWidth()-1;
					if(Y<0)Y=0;
					else if(Y>iv_hue.getHeight()-1)Y=iv_hue.getHeight()-1;
					
					if (event.getAction()==MotionEvent.ACTION_DOWN) {
						isPress=true;
						// Zero makes the first MOVE of a new press report at once.
						updateTime = 0;
					} else  if (event.getAction()==MotionEvent.ACTION_MOVE) {
						
						iv_handle.setX(X - handleR);
						iv_handle.setY(Y - handleR);
						int p = bmp.getPixel((int) X, (int) Y);
						iv_handle.setColor(p);
						lastValidPt.set(X, Y);
						// Reports at most once every 500 ms while dragging, while the handle still
						// follows every move.
						if(System.currentTimeMillis()-updateTime>500){
							// toHexString of an opaque pixel is eight digits "ffRRGGBB", so
							// dropping two gives RRGGBB, e.g. 0xFFFF8000 becomes "FF8000".
							listener.onChange(gp,dataObj,Integer.toHexString(p).substring(2).toUpperCase(Locale.ENGLISH));
							updateTime = System.currentTimeMillis();
						}
						
					} else if(event.getAction()==MotionEvent.ACTION_UP){

						last_release_time=System.currentTimeMillis();
						isPress=false;
						// Release reports the UP position, so a tap without a move picks its own colour.
						iv_handle.setX(X - handleR);
						iv_handle.setY(Y - handleR);
						lastValidPt.set(X, Y);
						int p = bmp.getPixel((int) lastValidPt.x, (int) lastValidPt.y);
						iv_handle.setColor(p);
						// Always reported, even within 500 ms of the last move report, so the
						// final colour is sent.
						listener.onChange(gp,dataObj,Integer.toHexString(p).substring(2).toUpperCase(Locale.ENGLISH));
						
					} else if(event.getAction()==MotionEvent.ACTION_CANCEL){
						// A parent that takes the gesture (a scroll) ends the press as well.
						last_release_time=System.currentTimeMillis();
						isPress=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		};
	}
	
	public JSONObject getData(){
		return dataObj;
	}
	
	public String getGp(){
		return gp;
	}

}
