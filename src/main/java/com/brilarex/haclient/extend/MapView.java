/*
 * Shows a floor-plan image for the current area and overlays device and label views read from the
 * database. It uses two stacked layers of equal size: bgLayout for the image and content for the
 * items. The constructor loads devices and labels, then calls setBg; if no floor plan can be
 * shown, ImageDownloader fetches one and its success callback calls setBg again. Click and touch
 * handlers hit-test points from the last-added item back to the first, and a locator mode drags
 * items, writing each new position to the database on release. W, H and floorplanSize are shared
 * by layout, dragging and label placement.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.AniNewDevice;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.BackgroundProcessor;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.FileHandler;
import com.brilarex.haclient.utils.ImageDownloader;
import com.brilarex.haclient.utils.ResolutionHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapView extends FrameLayout {
	private Context context;
	/**
	 * Margin subtracted on every side of the viewport; at 0, W and H equal the viewport size.
	 */
	private int boundarySpace = 0;
	
	private FrameLayout bgLayout;
	private ImageView bg;
	/**
	 * Size of both layers; setBg never lets these fall below the viewport size minus margins.
	 */
	private int W = 0;
	private int H = 0;
	/**
	 * Displayed floor-plan size, which can differ from the bitmap size once setBg fits the image
	 * to the viewport.
	 */
	private int bgW = 0;
	private int bgH = 0;
	/**
	 * Database setting: 0 crops the image to fill the viewport and keeps dragged items in a 5%
	 * inset, while other values keep the image aspect ratio.
	 */
	private int floorplanSize = 0;
	
	private ScreenHome.PageListener pageListener;
	
	//Device
	private ArrayList<Device> deviceArr;
	/**
	 * Labels are Device views created with is_label set to true, kept apart so clicks can report
	 * which kind was hit.
	 */
	private ArrayList<Device> labelArr;
	/**
	 * Item grabbed by ACTION_DOWN in locator mode; set back to null once the release writes its
	 * position.
	 */
	private Device locatingDevice;
	private Device locatingLabel;
	private boolean is_deviceLocating = false;
	
	/**
	 * Added after bgLayout so devices, labels and animations draw above the floor plan.
	 */
	private FrameLayout content;
	
	public MapView(Context context, ScreenHome.PageListener pageListener) {
		super(context);
		this.context = context;
		this.pageListener = pageListener;
		
		// loading image
		W = ResolutionHandler.getViewPortW()-boundarySpace*2;
		// Provisional size from the viewport; setBg later replaces W and H with the fitted map
		// size.
		H = ResolutionHandler.getViewPortH()-boundarySpace*2;
		try {
			FrameLayout.LayoutParams p_bgLayout = new FrameLayout.LayoutParams(W, H);
			bgLayout = new FrameLayout(context);
			bgLayout.setPadding(boundarySpace, boundarySpace, boundarySpace, boundarySpace);
			addView(bgLayout, p_bgLayout);
			
			//content
			FrameLayout.LayoutParams p_content = new FrameLayout.LayoutParams(W, H);
			content = new FrameLayout(context);
			addView(content, p_content);	
			
			//Device
			deviceArr = new ArrayList<Device>();
			labelArr = new ArrayList<Device>();
			// Labels are placed from fractions times W and H, so here they use the viewport size
			// rather than any size setBg computes later.
			loadDevice();
			loadLabel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// false means there was no floor-plan file, decoding failed, or the bitmap was null, so
		// the image is fetched and setBg runs again only if the download succeeds.
		if(!setBg()) {
			ImageDownloader downloader = new ImageDownloader(context, DatabaseManager.area_id, new ImageDownloader.Listener() {
				@Override
				public void onLoading(String msg) {
					pageListener.onLoading(msg);
				}
				
				@Override
				public void onLoaded() {
					pageListener.onLoaded();
				}
				
				@Override
				public void onEnd(boolean is_success) {
					if(is_success) {
						MapView.this.setBg();
					}
				}

				@Override
				public void setBackgroundBlur(float blurFactor) {
					// Blur requests go through setBackgroundBlur, which reprocesses the image and
					// rebuilds the background when it finishes.
					MapView.this.setBackgroundBlur(blurFactor);
				}

			});
			downloader.execute();
		}
	}
	//================= Background ======================
	public Point getBgSize() {
		return new Point(bgW, bgH);
	}
	public Point getTotalSize() {
		return new Point(W, H);
	}
	/**
	 * Rebuilds the background and resizes both layers; returns true only when a bitmap was shown.
	 * With floorplanSize 1, a 1000x600 viewport and an 800x400 image, ratio 0.5 gives 1000x500,
	 * which fits. A 400x400 image gives a height of 1000, which is over 600, so the result is
	 * 600x600.
	 */
	public Boolean setBg() {
		bgLayout.removeAllViews();
		
		int tmpW = ResolutionHandler.getViewPortW()-boundarySpace*2;
		int tmpH = ResolutionHandler.getViewPortH()-boundarySpace*2;
		
		DatabaseManager dMgr = new DatabaseManager(context);
		float blurFactor = 1.0f;
		try {
			floorplanSize = dMgr.getFloorplanSizeSetting();
			blurFactor = dMgr.getBlurFactor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The manager is closed after reading the settings whether or not the reads succeeded.
		dMgr.close();
		dMgr = null;
		
		boolean isOK = false;
		bg = new ImageView(context);
		// A blurred bitmap is requested only for factors above 1.0.
		boolean isBgBlur = (blurFactor>1.0f);
		try {
			if(FileHandler.isFloorplanExists(context, DatabaseManager.area_id)) {
				Bitmap bmp = FileHandler.getFloorplan(context, DatabaseManager.area_id, floorplanSize == 1, isBgBlur);
				if(bmp != null) {
					bgW = bmp.getWidth();
					bgH = bmp.getHeight();
					bg.setImageBitmap(bmp);
					if(floorplanSize != 0) {
						if(bgW > 0 && bgH > 0) {
							float ratio = (float)bgH / (float)bgW;
							bgW = tmpW;
							bgH = (int)((float)tmpW * ratio);
							if(bgH > tmpH) {
								bgH = tmpH;
								bgW = (int)((float)tmpH / ratio);
							}
							bg.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					} else { 
						bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
					isOK = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error err) {
			err.printStackTrace();
			Toast.makeText(context, "Lack of RAM", Toast.LENGTH_SHORT).show();
		}
		
		// With no usable image, or in crop mode, the image area fills the whole viewport.
		if(bgW == 0 || bgH == 0 || floorplanSize == 0) {
			bgW = tmpW;
			bgH = tmpH;
		}
		
		W = bgW+boundarySpace*2;
		H = bgH+boundarySpace*2;

		// Keeps the map at least viewport-sized so the layers always cover the screen.
		if(W < tmpW) W = tmpW;
		if(H < tmpH) H = tmpH;
		
		FrameLayout.LayoutParams p_bg = new FrameLayout.LayoutParams(bgW, bgH);
		p_bg.gravity = Gravity.CENTER;
		bgLayout.addView(bg, p_bg);
		
		// Both layers get the same W and H, so content coordinates line up with the background.
		FrameLayout.LayoutParams p_bgLayout = new FrameLayout.LayoutParams(W, H);
		bgLayout.setLayoutParams(p_bgLayout);
		
		FrameLayout.LayoutParams p_content = new FrameLayout.LayoutParams(W, H);
		content.setLayoutParams(p_content);
	
		return isOK;
	}
	
	/**
	 * Returns the hit item's data with clicked_on set, or null in locator mode or on a miss.
	 * Devices are checked before labels, last-added first, because later views draw on top. A
	 * device also needs the point within 90% of its radius from the center. With radius 40, a
	 * point 30 right and 20 below gives 900+400=1300, which is not under 36²=1296, so it misses.
	 */
	public JSONObject oneClick(PointF pt) {
		try {
			if(!is_deviceLocating) {
				for(int i=deviceArr.size()-1; i>=0; i--) {
					if(
							pt.x > deviceArr.get(i).getX() &&
							pt.x < deviceArr.get(i).getX()+deviceArr.get(i).getWidth() &&
							pt.y > deviceArr.get(i).getY() &&
							pt.y < deviceArr.get(i).getY()+deviceArr.get(i).getHeight()
							) {
						PointF centerPt = new PointF(deviceArr.get(i).getX()+deviceArr.get(i).radius, deviceArr.get(i).getY()+deviceArr.get(i).radius);
						centerPt.x -= pt.x;
						centerPt.x *= centerPt.x;
						centerPt.y -= pt.y;
						centerPt.y *= centerPt.y;
						if(centerPt.x + centerPt.y < deviceArr.get(i).radius*0.9f*deviceArr.get(i).radius*0.9f) {
							JSONObject data = deviceArr.get(i).getData();
							data.put("clicked_on", "device");
							return data;
						}
					}
				}
				for(int i=labelArr.size()-1; i>=0; i--) {
					if(
							pt.x > labelArr.get(i).getX() &&
							pt.x < labelArr.get(i).getX()+labelArr.get(i).getWidth() &&
							pt.y > labelArr.get(i).getY() &&
							pt.y < labelArr.get(i).getY()+labelArr.get(i).getHeight()
							) {
						JSONObject data = labelArr.get(i).getData();
						data.put("clicked_on", "label");
						return data;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same as oneClick, except that devices are hit-tested by their bounding box only, with no
	 * circular check.
	 */
	public JSONObject longClick(PointF pt) {
		try {
			if(!is_deviceLocating) {
				for(int i=deviceArr.size()-1; i>=0; i--) {
					if(
							pt.x > deviceArr.get(i).getX() &&
							pt.x < deviceArr.get(i).getX()+deviceArr.get(i).getWidth() &&
							pt.y > deviceArr.get(i).getY() &&
							pt.y < deviceArr.get(i).getY()+deviceArr.get(i).getHeight()
							) {
						JSONObject data = deviceArr.get(i).getData();
						data.put("clicked_on", "device");
						return data;
					}
				}
				for(int i=labelArr.size()-1; i>=0; i--) {
					if(
							pt.x > labelArr.get(i).getX() &&
							pt.x < labelArr.get(i).getX()+labelArr.get(i).getWidth() &&
							pt.y > labelArr.get(i).getY() &&
							pt.y < labelArr.get(i).getY()+labelArr.get(i).getHeight()
							) {
						JSONObject data = labelArr.get(i).getData();
						data.put("clicked_on", "label");
						return data;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true when the event is consumed. ACTION_DOWN grabs an item, ACTION_MOVE clamps and
	 * moves it, and any other action saves it and releases it. A DOWN that hits nothing returns
	 * false.
	 */
	public boolean onTouch(PointF pt, MotionEvent me) {
		if(is_deviceLocating) {
			if(me.getAction() == MotionEvent.ACTION_DOWN) {
				for(int i=deviceArr.size()-1; i>=0; i--) {
					if(
							pt.x > deviceArr.get(i).getX() &&
							pt.x < deviceArr.get(i).getX()+deviceArr.get(i).getWidth() &&
							pt.y > deviceArr.get(i).getY() &&
							pt.y < deviceArr.get(i).getY()+deviceArr.get(i).getHeight()
							) {
						locatingDevice = deviceArr.get(i);
						return true;
					}
				}
				for(int i=labelArr.size()-1; i>=0; i--) {
					if(
							pt.x > labelArr.get(i).getX() &&
							pt.x < labelArr.get(i).getX()+labelArr.get(i).getWidth() &&
							pt.y > labelArr.get(i).getY() &&
							pt.y < labelArr.get(i).getY()+labelArr.get(i).getHeight()
							) {
						locatingLabel = labelArr.get(i);
						return true;
					}
				}
			}
			else {
				if(locatingDevice != null) {
					if(me.getAction() == MotionEvent.ACTION_MOVE) {
						// In crop mode the point stays within the inner 90%: with W=1000 and no
						// margin, x is held between 50 and 950.
						if(floorplanSize == 0) {
							if(pt.x > W*0.95f-boundarySpace) pt.x = W*0.95f-boundarySpace;
							if(pt.x < boundarySpace+W*0.05f) pt.x = boundarySpace+W*0.05f;
							if(pt.y > H*0.95f-boundarySpace) pt.y = H*0.95f-boundarySpace;
							if(pt.y < boundarySpace+H*0.05f) pt.y = boundarySpace+H*0.05f;
						} else {	
							// Otherwise half the item's size is kept inside W and H, so its center
							// cannot leave the map.
							if(pt.x+locatingDevice.getWidth()/2 > W) pt.x = W-locatingDevice.getWidth()/2;
							if(pt.x < locatingDevice.getWidth()/2) pt.x = locatingDevice.getWidth()/2;
							if(pt.y+locatingDevice.getHeight()/2 > H) pt.y = H-locatingDevice.getHeight()/2;
							if(pt.y < locatingDevice.getHeight()/2) pt.y = locatingDevice.getHeight()/2;
						}
						
						// Devices snap to a grid cell, and the cell index, not a pixel position,
						// is what gets stored.
						locatingDevice.setLocation(getNearestLocationIndex(pt));						
					}
					else {
						DatabaseManager dMgr = new DatabaseManager(context);
						try {
							dMgr.updateDevicePosition(locatingDevice.getData().getInt("id"), locatingDevice.getLocationIndex());
						} catch (Exception e) {
							e.printStackTrace();
						}
						dMgr.close();
						dMgr = null;
						locatingDevice = null;
					}
					return true;
				}if(locatingLabel != null) {
					if(me.getAction() == MotionEvent.ACTION_MOVE) {
						if(floorplanSize == 0) {
							if(pt.x > W*0.95f-boundarySpace) pt.x = W*0.95f-boundarySpace;
							if(pt.x < boundarySpace+W*0.05f) pt.x = boundarySpace+W*0.05f;
							if(pt.y > H*0.95f-boundarySpace) pt.y = H*0.95f-boundarySpace;
							if(pt.y < boundarySpace+H*0.05f) pt.y = boundarySpace+H*0.05f;
						} else {	
							if(pt.x+locatingLabel.getWidth()/2 > W) pt.x = W-locatingLabel.getWidth()/2;
							if(pt.x < locatingLabel.getWidth()/2) pt.x = locatingLabel.getWidth()/2;
							if(pt.y+locatingLabel.getHeight()/2 > H) pt.y = H-locatingLabel.getHeight()/2;
							if(pt.y < locatingLabel.getHeight()/2) pt.y = locatingLabel.getHeight()/2;
						}
						
						// Labels move freely, with no grid snapping.
						locatingLabel.setLocationByMouse(pt);						
					}
					else {
						DatabaseManager dMgr = new DatabaseManager(context);
						try {
							// Stored as fractions of the map size: x=500 with W=1000 becomes 0.5,
							// and addLabel and updateLabelLocation multiply it back by W and H.
							PointF pt_label = locatingLabel.getLocation();
							pt_label.x /= W;
							pt_label.y /= H;
							dMgr.updateLabelPosition(locatingLabel.getData().getInt("id"), pt_label);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dMgr.close();
						dMgr = null;
						locatingLabel = null;
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	//================= Devices ========================
	private void loadDevice() {
		removeAllDevice();
		
		DatabaseManager dMgr = new DatabaseManager(context);
		
		try {
			JSONArray arr = dMgr.getDeviceList();
			for(int i=0; i<arr.length(); i++) {
				addDevice(arr.getJSONObject(i), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dMgr.close();
		dMgr = null;
	}
	/**
	 * The obj must carry integer x and y, the same kind of Point that dragging produces from
	 * getNearestLocationIndex. The view is added to content before it is positioned.
	 */
	public void addDevice(JSONObject obj, boolean isShowAni) {
		try {
			Device tv = new Device(context, obj, pageListener);
			deviceArr.add(tv);
			content.addView(tv);
			
			Point pt = new Point(obj.getInt("x"), obj.getInt("y"));
			tv.setLocation(pt);
			
			// The device stays hidden while an animation three radii wide plays over its icon
			// center. The listener makes the device visible midway and removes the animation when
			// it ends.
			if(isShowAni) {
				tv.setVisibility(View.INVISIBLE);
				
				LayoutParams p_ad = new LayoutParams((int)(tv.getRadius()*3f), (int)(tv.getRadius()*3f));
				AniNewDevice ad = new AniNewDevice(context, tv.getRadius()*1.5f, tv.getRadius()*0.9f, aniNewDeviceListener);
				ad.setLocation(new PointF(tv.getX()+tv.iconCenter.x, tv.getY()+tv.iconCenter.y));
				ad.setData(obj);
				content.addView(ad, p_ad);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes only the first device whose id matches; an unknown id does nothing.
	 */
	public void removeDevice(int id) {
		try {
			for(int i=0; i<deviceArr.size(); i++) {
				if(deviceArr.get(i).getData().getInt("id") == id) {
					content.removeView(deviceArr.get(i));
					deviceArr.remove(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Iterates backwards so each removal leaves unvisited indices unchanged.
	 */
	public void removeAllDevice() {
		try {
			for(int i=deviceArr.size()-1; i>=0; i--) {
				content.removeView(deviceArr.get(i));
				deviceArr.remove(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void polling() {
		try {
			for(int i=0; i<deviceArr.size(); i++) {
				// An exception from one device stops polling for the devices after it.
				deviceArr.get(i).polling();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//================= Labels ========================
	private void loadLabel() {
		removeAllLabel();
		
		DatabaseManager dMgr = new DatabaseManager(context);
		
		try {
			JSONArray arr = dMgr.getLabelList();
			for(int i=0; i<arr.length(); i++) {
				addLabel(arr.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		dMgr.close();
		dMgr = null;
	}
	public void addLabel(JSONObject obj) {
		try {
			// The flag is put into obj before the Device is constructed from that obj.
			obj.put("is_label", true);
			Device tv = new Device(context, obj, pageListener);
			labelArr.add(tv);
			content.addView(tv);
			
			// x and y are fractions, scaled by the current W and H. In crop mode the result is
			// then pulled inside the screen padding.
			PointF pt = new PointF((float)obj.getDouble("x")*W, (float)obj.getDouble("y")*H);
			if(floorplanSize == 0) {
				if(pt.x > W-ResolutionHandler.getPaddingW()-boundarySpace) pt.x = W-ResolutionHandler.getPaddingW()-boundarySpace;
				if(pt.x < boundarySpace+ResolutionHandler.getPaddingW()) pt.x = boundarySpace+ResolutionHandler.getPaddingW();
				if(pt.y > H-ResolutionHandler.getPaddingH()-boundarySpace) pt.y = H-ResolutionHandler.getPaddingH()-boundarySpace;
				if(pt.y < boundarySpace+ResolutionHandler.getPaddingH()) pt.y = boundarySpace+ResolutionHandler.getPaddingH();
			}
			tv.setLocation(pt);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void removeLabel(int id) {
		try {
			for(int i=0; i<labelArr.size(); i++) {
				if(labelArr.get(i).getData().getInt("id") == id) {
					content.removeView(labelArr.get(i));
					labelArr.remove(i);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void removeAllLabel() {
		try {
			for(int i=labelArr.size()-1; i>=0; i--) {
				content.removeView(labelArr.get(i));
				labelArr.remove(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//============== Update Status ================
	public void setDeviceStatus(JSONObject obj, JSONObject sObj, String cmd, String gp) {
		try {
			// the device is already on the map, so only its status is updated
			for(int i=0; i<deviceArr.size(); i++) {
				if(obj.getInt("id") == deviceArr.get(i).getData().getInt("id")) {
					deviceArr.get(i).setStatus(sObj, cmd, gp);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateStatus(JSONObject obj) {
	}
	
	/**
	 * Replaces the matching device's data and replays the same appearance animation that addDevice
	 * uses.
	 */
	public void updateDevice(JSONObject obj) {
		try {
			for(int i=0; i<deviceArr.size(); i++) {
				if(obj.getInt("id") == deviceArr.get(i).getData().getInt("id")) {
					obj.put("is_label", false);
					deviceArr.get(i).setData(obj);
					//Animation
					deviceArr.get(i).setVisibility(View.INVISIBLE);
					
					int adW = (int)(deviceArr.get(i).getRadius()*3f);
					int adH = (int)(deviceArr.get(i).getRadius()*3f);
					LayoutParams p_ad = new LayoutParams(adW, adH);
					AniNewDevice ad = new AniNewDevice(context, deviceArr.get(i).getRadius()*1.5f, deviceArr.get(i).getRadius()*0.9f, aniNewDeviceListener);
					ad.setLocation(new PointF(deviceArr.get(i).getX()+deviceArr.get(i).iconCenter.x, deviceArr.get(i).getY()+deviceArr.get(i).iconCenter.y));
					ad.setData(obj);
					content.addView(ad, p_ad);
					
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shared by addDevice and updateDevice, and matches devices by the id stored in the
	 * animation's data.
	 */
	private AniNewDevice.Listener aniNewDeviceListener = new AniNewDevice.Listener() {
		public void onMiddle(AniNewDevice ani) {
			JSONObject obj = ani.getData();
			try {
				for(int i=0; i<deviceArr.size(); i++) {
					if(deviceArr.get(i).getData().getInt("id") == obj.getInt("id")) {
						deviceArr.get(i).setVisibility(View.VISIBLE);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void onComplete(AniNewDevice ani) {
			content.removeView(ani);
		}
	};

	public void updateLabel(JSONObject obj) {
		try {
			for(int i=0; i<labelArr.size(); i++) {
				if(obj.getInt("id") == labelArr.get(i).getData().getInt("id")) {
					obj.put("is_label", true);
					labelArr.get(i).setData(obj);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//============== Device/Label Locator ===========
	public void startDeviceLocator() {
		if(!is_deviceLocating) {
			is_deviceLocating = true;
			locatingDevice = null;
			locatingLabel = null;
		}
	}
	public void endDeviceLocator() {
		is_deviceLocating = false;
		locatingDevice = null;
		locatingLabel = null;
	}
	/**
	 * Rereads each device's stored grid position, with one database query per device.
	 */
	public void updateDeviceLocation() {
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			for(int i=0; i<deviceArr.size(); i++) {
				Point pt = dMgr.getDeviceLocation(deviceArr.get(i).obj.getInt("id"));
				deviceArr.get(i).setLocation(pt);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
		dMgr = null;
	}
	/**
	 * Matches labels to database rows by id and rescales by W and H; unlike addLabel, it does not
	 * clamp to the padding.
	 */
	public void updateLabelLocation() {
		DatabaseManager dMgr = new DatabaseManager(context);
		try {
			JSONArray arr = dMgr.getLabelList();
			for(int i=0; i<labelArr.size(); i++) {
				for(int j=0; j<arr.length(); j++) {
					if(labelArr.get(i).obj.getInt("id") == arr.getJSONObject(j).getInt("id")) {
						PointF pt = new PointF((float)arr.getJSONObject(j).getDouble("x")*W, (float)arr.getJSONObject(j).getDouble("y")*H);
						labelArr.get(i).setLocation(pt);
						break;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		dMgr.close();
		dMgr = null;
	}
	/**
	 * true between startDeviceLocator and endDeviceLocator, while clicks are ignored and touches
	 * drag items.
	 */
	public boolean isDeviceLocating() {
		return is_deviceLocating;	
	}

	//====================================== HELP FUNCTION =================================
	// Maps a point to a grid cell index, capped at column 7 and row 5
	public static Point getNearestLocationIndex(PointF pt) {
		float baseW = ResolutionHandler.getWByPercentage(Device.wRatio);
		float baseH = ResolutionHandler.getHByPercentage(Device.hRatio);
		int x = Math.min((int)((pt.x-ResolutionHandler.getWByPercentage(Device.swRatio))/baseW), 7);
		int y = Math.min((int)((pt.y-ResolutionHandler.getHByPercentage(Device.shRatio))/baseH), 5);
		
		return new Point(x, y);
	}

	/**
	 * Returns the live list, so changes made by the caller affect the map's own list.
	 */
	public ArrayList<Device> getAllDevice() {
		return deviceArr;
	}

	/**
	 * Shows a loading message while BackgroundProcessor applies the blur. On completion setBg is
	 * posted to the UI thread because it changes views, which requires the context to be an
	 * Activity.
	 */
	public void setBackgroundBlur(float blurFactor) {
		pageListener.onLoading("Processing image...");

		BackgroundProcessor processor = new BackgroundProcessor(context, "", DatabaseManager.area_id, blurFactor, new BackgroundProcessor.Listener() {

			@Override
			public void onComplete() {
				MapView.this.pageListener.onLoaded();

				((Activity)MapView.this.context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MapView.this.setBg();
					}
				});
			}
		});
		processor.execute();
	}
}
