/*
 * Reads and writes text files in the app's internal files directory, and manages floorplan images
 * stored under floorplan/<DatabaseManager.gateway_id>/. The full image is named by area id, with
 * derived copies of the same name in thu/ and blur/. prepareFloorplanDirectory creates these three
 * folders. genFloorplanThumbnail and genFloorplanBlur then build the derived images from the full
 * one through getFloorplanBitmap. Bitmap decoding throughout does a bounds-only pass first, then
 * lets calculateInSampleSize pick a power-of-two subsample. The remaining helpers copy, delete,
 * download and unzip files, and find an index.html inside an extracted tree.
 */
package com.brilarex.haclient.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHandler {
	
	/**
	 * Context used only by the instance methods, for the files directory and resources; the static
	 * helpers take their own Context.
	 */
	private Context c;
	
	public FileHandler(Context c) {
		super();
		this.c = c;
	}

	/**
	 * Creates the file if missing, then writes content with a non-appending FileWriter, so any
	 * earlier contents are replaced. Any exception, including an I/O error during the write,
	 * returns false.
	 */
	public Boolean saveInternalFile(String filename, String content) {
		try {
			File resolveMeSDCard=new File(c.getFilesDir()+"/"+filename);
			if (!resolveMeSDCard.exists()) {
				resolveMeSDCard.createNewFile();
			}
	        FileWriter fw = new FileWriter(resolveMeSDCard);
            BufferedWriter buf = new BufferedWriter(fw);

            buf.write(content);
            buf.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Concatenates every line without line separators, so "a\nb" comes back as "ab". A missing
	 * file yields an empty string, and an exception returns "" rather than the partial text read
	 * so far.
	 */
	public String readInternalFile(String filename) {
		StringBuilder builder = new StringBuilder("");
		String content="";
		try
		{
	        	File resolveMeSDCard=new File(c.getFilesDir()+"/"+filename);
			if (resolveMeSDCard.exists()) {
				FileReader fr = new FileReader(resolveMeSDCard);
		        	BufferedReader bufferedReader = new BufferedReader(fr);
		        	String read;
		        	while ((read = bufferedReader.readLine()) != null) 
		        	{
		        	    builder.append(read);
		        	}
		        	bufferedReader.close();
			}
		}
		catch(Exception e)
		{
		   return content;
		}
		
		content = builder.toString();
		
		return content;
	}
	
	/**
	 * floorplan related methods
	 */
	
	public static boolean isFloorplanExists(Context c, int area_id) {
		// The floorplan counts as present only when the path is a regular file; a directory with
		// the same name gives false.
		File dir = new File(c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/" + area_id);
		if (dir.exists() && dir.isFile()) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isBlurredFloorplanExists(Context c, int area_id) {
		// Same rule as isFloorplanExists, applied to the blurred copy under blur/.
		File dir = new File(c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/blur/" + area_id);
		if (dir.exists() && dir.isFile()) {
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("ResourceType")
	public static Bitmap getFloorplan(Context c, int area_id, boolean isOriginalSize, boolean isBlur) throws Exception {
		Bitmap bitmap = null;
		String path;
		
		// Returns null when the requested variant file is missing, before any decoding is
		// attempted.
		if (isBlur) {
			if (isBlurredFloorplanExists(c, area_id)) {
				path = c.getFilesDir().getAbsolutePath()
						+ "/floorplan/"
						+ DatabaseManager.gateway_id
						+ "/blur/"
						+ area_id;
			} else {
				return bitmap;
			}
		} else {
			if (isFloorplanExists(c, area_id)) {
				path = c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/" + area_id;
			} else {
				return bitmap;
			}
		}
		
		// Both branches first decode bounds only, so calculateInSampleSize can read outWidth and
		// outHeight without allocating pixels, and then decode again with the chosen subsample.
		if (! isOriginalSize) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(path, options);
			
			options.inSampleSize = calculateInSampleSize(options, ResolutionHandler.getViewPortW());
			options.inJustDecodeBounds = false;
			
			bitmap = BitmapFactory.decodeFile(path, options);
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(path, options);
			Log.e("getFloorplan size", options.outWidth + ":" + options.outHeight);
			// The original-size path halves the sample, giving twice the viewport-fit resolution:
			// a computed 4 becomes 2, and a computed 1 becomes 0, which the next check raises back
			// to 1.
			options.inSampleSize = calculateInSampleSize(options, ResolutionHandler.getViewPortW()) / 2;
			if (options.inSampleSize < 1) {
				options.inSampleSize = 1;
			}
			options.inJustDecodeBounds = false;
			
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}
	
	@SuppressWarnings("ResourceType")
	public static Bitmap getFloorplanThu(Context c, int area_id) {
		String thuPath = c.getFilesDir().getAbsolutePath()
				+ "/floorplan/"
				+ DatabaseManager.gateway_id
				+ "/thu/"
				+ area_id;
		File dir = new File(thuPath);
		if (dir.exists() && dir.isFile()) {
			return  BitmapFactory.decodeFile(thuPath);
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("ResourceType")
	public static Bitmap getFloorplanBitmap(Context c, int area_id, int scaleW) {
		Bitmap bmpSrc = null;
		if (!isFloorplanExists(c, area_id)) {
			return null;
		}
		
		String path = c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/" + area_id;
		try {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Target height follows the source aspect: scaleW 192 on a 4000×3000 image gives
			// scaleH 144.
			int scaleH = (int) ((float) scaleW * options.outHeight / options.outWidth);

			options.inSampleSize = calculateInSampleSize(options, scaleW);
			options.inJustDecodeBounds = false;
			
			// Asks for a mutable decode, so a bitmap returned without the rescale below can have
			// its pixels changed in place.
			options.inMutable = true;
			
			try {
				bmpSrc = BitmapFactory.decodeFile(path, options);
        		if (bmpSrc != null) {
        			// The power-of-two sample only gets near scaleW. This exact resize runs only
        			// when scaleW is below options.outWidth, so the image is never enlarged.
        			if (scaleW < options.outWidth) {
        				bmpSrc = Bitmap.createScaledBitmap(bmpSrc, scaleW, scaleH, true);
        			}
        			Log.e("resize", bmpSrc.getWidth() + ":" + bmpSrc.getHeight() + " / " + scaleW + ":" + scaleH);
        		} 
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error err) {
        		err.printStackTrace();
        	}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error err) {
    		err.printStackTrace();
    	}
		
		return bmpSrc;
	}
	
	/**
	 * Builds a square JPEG thumbnail from the floorplan scaled to 10 percent of the width reported
	 * by ResolutionHandler, and overwrites thu/<area_id>. Nothing is written when the floorplan
	 * cannot be loaded.
	 */
	public static void genFloorplanThumbnail(Context c, int area_id) {
		String thuPath = c.getFilesDir().getAbsolutePath()
				+ "/floorplan/"
				+ DatabaseManager.gateway_id
				+ "/thu/"
				+ area_id;
		
		int scaleW = ResolutionHandler.getWByPercentage(0.1f);
		Bitmap bmpSrc = getFloorplanBitmap(c, area_id, scaleW);
		if (bmpSrc != null) {
			try {
				int square;
				if (bmpSrc.getWidth() >= bmpSrc.getHeight()) {
					square = bmpSrc.getHeight();
				} else {
					square = bmpSrc.getWidth();
				}
				// Center crop to the shorter side: a 192×108 bitmap gives square 108 and offsets
				// (42, 0).
				bmpSrc = Bitmap.createBitmap(bmpSrc, (bmpSrc.getWidth() - square) / 2, (bmpSrc.getHeight() - square) / 2, square, square);
				
				File f = new File(thuPath);
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out = new FileOutputStream(thuPath);
				bmpSrc.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				
			} catch(Exception e) {
				e.printStackTrace();
			} catch (Error err) {
	    		err.printStackTrace();
	    	}
			Log.e("genFloorplanThumbnail", "end thu");
		}
	}
	
	public static void genFloorplanBlur(Context c, int area_id, float blurFactor) {
		// Values below 1 are raised to 1, which also keeps the divisor in the scale formula away
		// from zero.
		if (blurFactor < 1)
			blurFactor = 1;
		
		String blurPath = c.getFilesDir().getAbsolutePath()
				+ "/floorplan/"
				+ DatabaseManager.gateway_id
				+ "/blur/"
				+ area_id;
		// Reduces to 5 / blurFactor, so a stronger blur decodes a smaller image: 20 gives 0.25, 1
		// gives 5 clamped to 1.0, and 200 gives 0.025 raised to the floor of 0.05.
		float scaleFactor = 0.5f / ((blurFactor / 100.0f) * 10.0f);
		if (scaleFactor > 1.0f) {
			scaleFactor = 1.0f;
		}
		if (scaleFactor < 0.05) {
			scaleFactor = 0.05f;
		}
		
		int scaleW = ResolutionHandler.getWByPercentage(scaleFactor);
		Bitmap bmpSrc = getFloorplanBitmap(c, area_id, scaleW);
		if (bmpSrc != null) {
			// One pass per full 10 of blurFactor, plus one: 20 gives 3 passes and 1 gives 1.
			int blurCount = ((int)(blurFactor * 10.0f / 100.0f)) + 1;
			try {
				Log.e("blur", blurFactor+" : "+scaleFactor+" : "+blurCount);
				for (int i = 0; i < blurCount; i++) {
					// Every pass is applied to the same bmpSrc with argument 2, and that bitmap is
					// what gets saved as PNG afterwards.
					BlurFilter.blur(bmpSrc, 2);
				}
				
				File f = new File(blurPath);
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out = new FileOutputStream(blurPath);
				bmpSrc.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				
			} catch(Exception e) {
				e.printStackTrace();
			} catch (Error err) {
	    		err.printStackTrace();
	    	}
			Log.e("genFloorplanThumbnail", "end blur");
		}
	}
	
	public static void deleteFloorplan(Context c, int area_id) {
		// Removes only the full floorplan; the thumbnail and blurred copies under thu/ and blur/
		// are left in place.
		File f = new File(c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/" + area_id);
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * Creates the gateway's floorplan folder and its thu/ and blur/ subfolders when missing, and
	 * returns the absolute path of the gateway folder.
	 */
	public static String prepareFloorplanDirectory(Context c) {
		String returnStr = "";
		
		File dir = new File(c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/");
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		returnStr = dir.getAbsolutePath();
		
		File dir1 = new File(c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/thu/");
		if (!dir1.exists() || !dir1.isDirectory()) {
			dir1.mkdirs();
		}
		
		File dir2 = new File(c.getFilesDir().getAbsolutePath() + "/floorplan/" + DatabaseManager.gateway_id + "/blur/");
		if (!dir2.exists() || !dir2.isDirectory()) {
			dir2.mkdirs();
		}
		
		return returnStr;
	}
	
	
	
	/**
	 * Copies by channel transfer after deleting any existing target. The result is whether the
	 * target exists afterwards, and any exception gives false.
	 */
	public static Boolean copyFile(Context c, String fromFile, String toFile) {
	    try{
	    	FileInputStream inStream = new FileInputStream(fromFile);
	        File outFile = new File(toFile);
	        if (outFile.exists()) {
	        	outFile.delete();
	        }
	        
	        FileOutputStream outStream = new FileOutputStream(toFile);
	        FileChannel inChannel = inStream.getChannel();
	        FileChannel outChannel = outStream.getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	        inStream.close();
	        outStream.close();
	    } catch(Exception e) {
	    	e.printStackTrace();
	        return false;
	    }
	    
	    Log.e("copyFile", "to: " + toFile + ", has new file? " + (new File(toFile).exists()?"T":"F"));
	   
	    return new File(toFile).exists();
	}
	
	/**
	 * Deletes depth first, because File.delete cannot remove a non-empty directory. A missing path
	 * does nothing, and exceptions are only logged.
	 */
	public static void deleteFileOrDirectory(File fileOrDirectory) {
		try {
		    if (fileOrDirectory.exists()) {
			    if (fileOrDirectory.isDirectory()) {
			        for (File child : fileOrDirectory.listFiles()) {
			        	deleteFileOrDirectory(child);
			        }
			    }
			
			    fileOrDirectory.delete();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}	    
	}
	
	/**
	 * Returns the text from the last dot onward, dot included: "plan.tar.gz" gives ".gz", and a
	 * path without a dot gives "".
	 */
	public static String getFileExt(String path) {
		String ext = "";
		
		if (path.indexOf(".") >= 0) {
			int index = path.lastIndexOf(".");
			ext = path.substring(index);
		}
		
		return ext;
	}
	
	/**
	 * image related
	 **/
	
	public Drawable getDrawableByResId(int id)
	{   
		// Decodes the raw resource with inScaled false, so no density scaling is applied; returns
		// null when opening or decoding throws.
		BitmapDrawable   mBitmap = null;
	    try
	    {
	       BitmapFactory.Options opt = new BitmapFactory.Options();
	       opt.inScaled = false;
	       opt.inPreferQualityOverSpeed = false;

	       InputStream is = c.getResources().openRawResource(id);
	       mBitmap = new BitmapDrawable(c.getResources(),BitmapFactory.decodeStream(is,   null,   opt));
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    return mBitmap;
	}
	
	/**
	 * Decodes with density scaling, then stretches to W×W without keeping the aspect ratio; gives
	 * null when the resource cannot be decoded.
	 */
	public static Bitmap getSquareBitmapByResId(Context c, int id, int W) {
		Bitmap mBitmap = null;
		 try
		    {
		       BitmapFactory.Options opt = new BitmapFactory.Options();
		       opt.inScaled = true;
		       opt.inPreferQualityOverSpeed = true;
		       
		       mBitmap = BitmapFactory.decodeResource(c.getResources(), id, opt);
		       if (mBitmap != null) {
		    	   mBitmap = Bitmap.createScaledBitmap(mBitmap, W, W, false);
		       }
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		    return mBitmap;
		
	}
	
	/**
	 * Derives the target height from reqWidth and the image aspect, then doubles the sample while
	 * both subsampled sides still exceed their targets, stopping as soon as either side reaches
	 * its target. For example, 4000×3000 with reqWidth 1000 gives reqHeight 750: samples 1 and 2
	 * both exceed, and at 4 the width is 1000, not above 1000, so it returns 4. The options must
	 * already hold outWidth and outHeight from a bounds decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
		// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int reqHeight = (int) ((float) reqWidth * height / width);
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Double inSampleSize (power of 2) until the sampled height or width
            // no longer exceeds the requested size.
            while ((height / inSampleSize) > reqHeight
                    && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
	}
	
	/**
	 * Same two-pass decode as getFloorplan, applied to a resource; any Exception or Error, such as
	 * running out of memory, returns null.
	 */
	public static Bitmap getBitmapByResId(Context c, int resId, int w) {
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(c.getResources(), resId, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, w);
            
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(c.getResources(), resId, options);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error err) {
    		err.printStackTrace();
    	}
		
		return null;
	}
	
	/**
	 * Copies the drawing cache into a new bitmap before the cache is switched off again; gives
	 * null if the view has no cache or the copy throws.
	 */
	public static Bitmap getBitmapFromView(View v) {
		Bitmap bitmap = null;
		try {
			v.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false); 
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error err) {
    		err.printStackTrace();
    	}
		
		return bitmap;
	}
	
	/**
	 * Ensures files/<dir> exists as a directory, creating parents; the result is false only if an
	 * exception is thrown.
	 */
	public static boolean prepareInternalDir(Context c, String dir) {
		try {
			ContextWrapper cw = new ContextWrapper(c);
			String toPath = cw.getFilesDir().getAbsolutePath() + "/" + dir;
			
			File f = new File(toPath);
			if (!f.exists() || !f.isDirectory()) {
				f.mkdirs();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Streams a GET response to toPath after removing whatever is there, whether a file or a
	 * directory tree. Returns true once the body has been fully read, and false on any exception.
	 */
	public static boolean downloadFileFromUrl(Context c, String url_path, String toPath) {
		try {  
          URL url = new URL(url_path);  
          HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
          urlConnection.setRequestMethod("GET");
          urlConnection.setDoOutput(false);

          // connect  
          urlConnection.connect();

          // remove whatever already exists at the target path
          deleteFileOrDirectory(new File(toPath));

          FileOutputStream fileOutput = new FileOutputStream(toPath);  

          // Stream used for reading the data from the internet  
          InputStream inputStream = urlConnection.getInputStream();  

          // this is the total size of the file which we are downloading  
          int totalSize = urlConnection.getContentLength();  
          // variable to store total downloaded bytes  
          @SuppressWarnings("unused")
          int downloadedSize = 0;  

          // create a buffer...  
          byte[] buffer = new byte[1024];  
          int bufferLength = 0; //used to store a temporary size of the buffer  

          // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
          while ( (bufferLength = inputStream.read(buffer)) > 0 ) {    
                fileOutput.write(buffer, 0, bufferLength);  
                downloadedSize += bufferLength;  
          }  
          // close the output stream when complete //   
          fileOutput.close();
          return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * path and toPath are relative to the files directory. The destination is deleted first, so
	 * the result replaces any earlier extraction. On success the zip itself is deleted and true is
	 * returned.
	 */
	public static boolean unzipInternalFile(Context c, String path, String toPath) {
		String destnat = "";
		try {
			ContextWrapper cw = new ContextWrapper(c);
			int BUFFER_SIZE = 8192;

			ZipInputStream zis = null;

			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(new File(cw.getFilesDir().getAbsolutePath() + "/" +path))));

			ZipEntry ze;

			int count;
			byte[] buffer = new byte[BUFFER_SIZE];

			destnat = cw.getFilesDir().getAbsolutePath() + "/" + toPath;

			String filename = "";
			
			File destDir = new File(destnat);
            deleteFileOrDirectory(destDir);
			String destCanonical = destDir.getCanonicalPath();
			
			while ((ze = zis.getNextEntry()) != null) {

				filename = ze.getName();
				File file = new File(destnat, filename);
				String fileCanonical = file.getCanonicalPath();
				// Each entry must resolve, after canonicalizing "..", to the destination or
				// somewhere below it. Otherwise extraction stops with false and entries already
				// written stay on disk; for example, "../x" resolves beside the destination and is
				// refused.
				if (!fileCanonical.equals(destCanonical) && !fileCanonical.startsWith(destCanonical + File.separator)) {
					return false;
				}
				// directory entries are created as-is, files need their parent directory
				File dir = ze.isDirectory() ? file : file.getParentFile();
				// Gives false when the needed directory is neither present nor creatable.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					return false;
				}
				if (ze.isDirectory()) {
					continue;
				}

				FileOutputStream fout = new FileOutputStream(file);

				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
			}
			zis.close();
			
			File f = new File(cw.getFilesDir().getAbsolutePath() + "/" + path);
            f.delete();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Checks this directory's files first, then searches subdirectories depth-first in listFiles
	 * order. Returns the first index.html found, or null.
	 */
	public static File searchIndexInInternalDir(File dir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				for (File f: dir.listFiles()) {
					if (f.isFile() && f.getName().contentEquals("index.html")) {
						return f;
					}
				}
				for (File f: dir.listFiles()) {
					if (f.isDirectory()) {
						File f1 = searchIndexInInternalDir(f);
						if (f1 != null) {
							return f1;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
