/*
 * An Android activity lets the user browse external storage and pick a JPG, JPEG or PNG file,
 * returning its absolute path as the "path" extra with RESULT_OK. genLayout rebuilds a popup list
 * for one directory: a title, the current path, a "../" entry when a parent exists, then
 * subdirectories and image items. Thumbnails load one at a time: genLayout starts the first, and
 * each onImageLoaded callback starts the item after the one that finished. Directory and parent
 * clicks update path and call genLayout again, which first stops the previous list's loads.
 */
package com.brilarex.haclient.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.brilarex.haclient.R;
import com.brilarex.haclient.abstracts.ExImageListItem;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.extend.PopupView;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class ScreenFileList extends Activity {
	/**
	 * Gates the image-load chain; cleared when a file is picked and in onDestroy.
	 */
	private boolean is_running = true;
	private ArrayList<ExImageListItem> imgList;
	private RelativeLayout main_layout;
	private PopupView popup;
	/**
	 * Listing of the directory last read; list items carry indexes into this array as tags, so
	 * clicks map back to files through it.
	 */
	private File[] fList;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_layout);
		is_running = true;
		main_layout = (RelativeLayout)findViewById(R.id.main_layout);
		main_layout.setBackgroundColor(0xFFAAAAAA);
		path = Environment.getExternalStorageDirectory().getPath()+"/";
		RelativeLayout.LayoutParams p_popup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popup = new PopupView(this, ResolutionHandler.getViewPortW());
        main_layout.addView(popup, p_popup);
        genLayout(path);
	}

	@Override
	protected void onDestroy() {
		// stops the chain of image loads (see onImageLoaded)
		is_running = false;
		super.onDestroy();
	}

    private ExImageListItem.Listener eiliListener = new ExImageListItem.Listener() {
		@Override
		public void onClick(int id) {
			// The id is an index into fList, so it is checked against the current listing before
			// use.
			if(id>=0 && id<fList.length) {
				// exit:
				is_running = false;
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("path", fList[id].getAbsolutePath());
				i.putExtras(b);
				setResult(Activity.RESULT_OK,i);

				finish();
			}
		}
		/**
		 * image load completed, load next image.
		 */
		@Override
		public void onImageLoaded(int tag) {
			boolean isFound = false;
			// Once a file has been picked or the screen is closed, no further loads start.
			if(is_running) {
				try {
					for(int i=0;i<imgList.size();i++) {
						// Finds the finished item, then loads the next one; e.g. with tags 2, 5,
						// 7, a callback for 5 starts 7 and returns, while one for 7 ends the loop
						// and the chain stops.
						int id = ((Integer)imgList.get(i).getTag()).intValue();
						if(id == tag) {
							isFound = true;
						} else if(isFound) {
							imgList.get(i).loadImage((File)(imgList.get(i).getData().get("file")));
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * gen layout.
	 * @param path
	 */
	private void genLayout(String path) {
		// Loads still running for the previous listing are halted before imgList is replaced.
		popup.removeAllItem();
		if(imgList!=null) {
			for(int i=0;i<imgList.size();i++) {
				imgList.get(i).stopLoadImage();
			}
		}
		imgList = new ArrayList<ExImageListItem>();
		try {
			ExTitle et = new ExTitle(this, "Select floorplan image");
			popup.addItem(et);
			ExLabel el = new ExLabel(this, path);
			el.setColor(0xFFFFFFFF, 0xFF555555);
			el.setSingleLine();
			el.setEllipsize(TextUtils.TruncateAt.START);
			popup.addItem(el);
			File currentDir = new File(path);
			// A root such as "/" has no parent, so no "../" entry is shown there.
			if(currentDir.getParent()!=null) {
				ExLabel el2 = new ExLabel(this, "../");
				el2.setColor(0xFF454545, Theme.listItemBgColor);
				el2.setOnClickListener(onClick_parentBtn);
				popup.addItem(el2);
				ExLine ell2 = new ExLine(this);
				popup.getContent().addView(ell2);
			}
			// Image items are limited to the viewport width minus the popup padding on both sides.
			int listItemW = ResolutionHandler.getViewPortW() - 
									popup.getFramePadding()*2;
	    	File dir = new File(path);
	    	if(dir.canRead()) {
		    	fList = dir.listFiles();
		    	for(int i=0;i<fList.length;i++) {
		    		// Hidden names starting with ".", empty names and unreadable entries are
		    		// skipped.
		    		if(fList[i].getName().startsWith(".") == false
		    				&& !fList[i].getName().contentEquals("")
		    				&& fList[i].canRead()) {
		    			if(fList[i].isDirectory()) {
		    				ExLabel eli = new ExLabel(this, fList[i].getName());
		    				eli.setColor(0xFF454545, Theme.listItemBgColor);
		    				// The fList index is the tag, read back by onclick_dir.
		    				eli.setTag(i);
		    				eli.setOnClickListener(onclick_dir);
		    				popup.addItem(eli);
							ExLine ell = new ExLine(this);
		    				popup.getContent().addView(ell);
		    			} else if(fList[i].isFile()) {
		    				if(isImageFile(fList[i].getName())) {
			    				ExImageListItem eili = new ExImageListItem(this, i, fList[i].getName(), eiliListener);
			    				eili.setMaxWidth(listItemW);
			    				JSONObject obj = new JSONObject();
			    				obj.put("file", fList[i]);
			    				eili.setData(obj);
			    				popup.addItem(eili);
								ExLine ell = new ExLine(this);
			    				popup.getContent().addView(ell);
			    				imgList.add(eili);
		    				}
		    			}
		    		}
		    	}
		    	if(imgList.size()>0) {
		    		// Only the first image is started here; the rest follow through onImageLoaded.
		    		imgList.get(0).loadImage((File)(imgList.get(0).getData().get("file")));
		    	}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private boolean isImageFile(String filename) {
		// A fixed locale keeps ".JPG" matching regardless of the device's locale case rules.
		filename = filename.toLowerCase(Locale.ENGLISH);
		if(filename.endsWith(".jpg") 
				|| filename.endsWith(".jpeg") 
				|| filename.endsWith(".png")) {
			return true;
		}
		return false;
	}
	/**
	 *  event listener.
	 */
	private View.OnClickListener onClick_parentBtn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			File f = new File(path);
			if(f.getParentFile()!=null) {
				// The parent path is absolute and has no trailing slash, unlike the initial path.
				path = f.getParentFile().getAbsolutePath();
				genLayout(path);
			}
		}
	};
	/**
	 * on click, change folder
	 */
	private View.OnClickListener onclick_dir = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 try {
				 // The tag was set to the entry's fList index in genLayout.
				 int id = ((Integer)v.getTag()).intValue();
				 if(id>=0 && id<fList.length) {
					 path = fList[id].getAbsolutePath();
					 genLayout(path);
				 }
			 } catch (Exception e) {
				 e.printStackTrace();
			 } catch (Error e) {
				 e.printStackTrace();
			 }
		 }
	};
}
