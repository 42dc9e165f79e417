/*
 * Renders a clickable list row with a square image slot on the left and a one-line label filling
 * the rest. The slot starts as a spinner; loadImage runs an ImageLoader task that decodes the file
 * at reduced size off the UI thread, then swaps the spinner for the picture or, when no bitmap
 * came back, for a blank grey label. Clicks and finished loads are reported to the Listener with
 * the integer index kept as the view's tag.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.io.File;

import org.json.JSONObject;

public class ExImageListItem extends LinearLayout {
	public static interface Listener{
		public void onClick(int idx);
		public void onImageLoaded(int idx);
	}
	
	private Context c;
	private JSONObject dataObj = new JSONObject();
		
	private ExLabel tv;	
	
	private Listener listener;
	/**
	 * Checked before decoding and again before the result is shown, so stopLoadImage skips both
	 * the swap and the onImageLoaded call.
	 */
	private boolean isLoadImage = true;
	
	/**
	 * Side of the square image slot, from ResolutionHandler.getWByPercentage(0.1f); the spinner,
	 * the image and the label's max width all derive from it.
	 */
	private float imgW;
	
	private OnClickListener onclick = new OnClickListener() {			
		@Override
		public void onClick(View v) {
			if (listener != null) {
				try {
					// The tag is the int passed to the constructor, boxed, so the cast yields that
					// index; a failing cast is only printed.
					listener.onClick((Integer) getTag());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	};
	
	public ExImageListItem(Context context, int tag, String text, Listener l) {
		super(context);
		this.c = context;
		this.listener = l;
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		try {
			imgW = ResolutionHandler.getWByPercentage(0.1f);
			this.setTag(tag);
			this.setBackgroundColor(Theme.listItemBgColor);
			this.setOnClickListener(onclick);
			
			
			LinearLayout.LayoutParams p_pb = new LinearLayout.LayoutParams((int)imgW, (int)imgW);
			p_pb.gravity = Gravity.CENTER;
			ProgressBar pb = new ProgressBar(c);
			int padding = (int)(imgW*0.1f);
			pb.setPadding(padding, padding, padding, padding);
			this.addView(pb, p_pb);
			
			
			
			LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			p_tv.gravity = Gravity.CENTER_VERTICAL;
			
			tv =new ExLabel(c, text);
			tv.setSingleLine();
			tv.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW(), 0);
			tv.setEllipsize(TruncateAt.END);
			
			this.addView(tv, p_tv);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error err) {
			err.printStackTrace();
		}
	}	
	
	public void setData(JSONObject obj) {
		this.dataObj = obj;
	}	
	public JSONObject getData() {
		return dataObj;
	}
	
	
	/**
	 * Leaves room for the label's own side padding and the image slot, e.g. w 720, padding 16 and
	 * imgW 72 give 720 - 32 - 72 = 616 px.
	 */
	public void setMaxWidth(int w) {
		int W = (int)( w - ResolutionHandler.getPaddingW()*2 - imgW);
		tv.setMaxWidth(W);
	}
	
	public void loadImage(File f) {
		try {
			new ImageLoader(f).execute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error err) {
			err.printStackTrace();
		}		
	}
	public void stopLoadImage()  { isLoadImage = false;	}
	
	class ImageLoader extends AsyncTask<Void, Void, Bitmap> {	
		private File file;
		private boolean isTooLarge = false;
		
		public ImageLoader(File f){
			super();
			file = f;			
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (!isLoadImage)	return;
			
			try {
				if (bmp != null) {
					// Only the spinner is replaced, so a second load after an image is in place
					// changes nothing.
					if (getChildAt(0) instanceof ProgressBar) {
						ExImageListItem.this.removeViewAt(0);	
						int padding = (int)(imgW*0.1f);
						// Image side plus margins equals the slot: imgW 72 gives padding 7 and a
						// 58 px image, and 58 + 14 = 72.
						int W = (int)imgW - padding*2;
						LinearLayout.LayoutParams p_iv = new LinearLayout.LayoutParams(W, W);
						p_iv.gravity = Gravity.CENTER;
						p_iv.setMargins(padding, padding, padding, padding);
												
						ImageView iv = new ImageView(c);
						iv.setAdjustViewBounds(true);
						
						
						iv.setImageBitmap(bmp);
						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.setLayoutParams(p_iv);
						ExImageListItem.this.addView(iv, 0);
					}
				}
				else if (isTooLarge) {
					if (getChildAt(0) instanceof ProgressBar) {
						ExImageListItem.this.removeViewAt(0);	
						int padding = (int)(imgW*0.1f);
						int W = (int)imgW - padding*2;
						LinearLayout.LayoutParams p_iv = new LinearLayout.LayoutParams(W, W);
						p_iv.gravity = Gravity.CENTER;
						p_iv.setMargins(padding, padding, padding, padding);
						
						ExLabel iv = new ExLabel(c, "");
						iv.setGravity(Gravity.CENTER);
						iv.setColor(0xFFFFFFFF, 0xFF666666);
						iv.setPadding(0, 0, 0, 0);
						iv.setLayoutParams(p_iv);				
						ExImageListItem.this.addView(iv, 0);
					}					
				}
				
				System.gc();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			catch (Error err) {
				err.printStackTrace();
			}
			// Runs whenever loading was not stopped, even if the slot was already filled or the
			// swap threw.
			listener.onImageLoaded((Integer) getTag());
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = null; 
			if (!isLoadImage)	return bmp;
			// A missing or empty file reports length 0 and skips decoding, so bmp stays null.
			long size = file.length();
			
			if (size > 0) {
				
				Log.e("ImageLoader", "size: " + size + " / " + size/(1024*1024) + " : " + file.getAbsolutePath());
				try {
					BitmapFactory.Options options=new BitmapFactory.Options();
					
					options.inJustDecodeBounds = true;		
					
					
					// With inJustDecodeBounds set, this pass returns no bitmap and only fills
					// outWidth and outHeight for the sample size.
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					options.inPreferQualityOverSpeed = false;
					options.inDither = false;
					
					// Targets a width of 1.5 times imgW, e.g. 108 px for a 72 px slot.
					options.inSampleSize = calculateInSampleSize(options, (int)(imgW*1.5f));
					options.inJustDecodeBounds = false;
					
					
					bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				
					Thread.sleep(100);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				catch (Error err) {
					err.printStackTrace();
				}
			}
			// a file that gives no bitmap gets the placeholder instead of the spinner
			isTooLarge = bmp == null;
			return bmp;
		}
		
		/**
		 * Returns the largest power of two keeping the halved size above the target; e.g. 1000 ×
		 * 800 with reqWidth 108 gives reqHeight 86, the loop doubles to 2, 4, 8 and stops when
		 * 400/8 = 50 is not above 86, decoding at 125 × 100.
		 */
		public int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth) {
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;
		    int reqHeight = (int)((float)reqWidth*height/width);

		    if (height > reqHeight || width > reqWidth) {

		        final int halfHeight = height / 2;
		        final int halfWidth = width / 2;

		        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
		        // height and width larger than the requested height and width.
		        while ((halfHeight / inSampleSize) > reqHeight
		                && (halfWidth / inSampleSize) > reqWidth) {
		            inSampleSize *= 2;
		        }
		    }

		    return inSampleSize;
		}
	}
}
