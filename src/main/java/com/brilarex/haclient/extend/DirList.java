/*
 * Shows a browsable directory listing for one source, turns taps into path requests sent to a
 * listener, and then renders the listing that comes back. The navigation state is indexList, the
 * chain of entry indexes from the root of the cached tree in dirArr. Each node in that tree holds
 * an id, a display name and a sub_dir array. The current path is the ids along that chain joined
 * together. getDirectory, getPrevDirectory and getFileDirectory build a path and call the
 * listener; the reply comes in through setStatus, which parses it and passes it to setDirectory to
 * rebuild the cached level and the visible list.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.utils.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirList extends LinearLayout {
    private LinearLayout ll_src;
    private Context c;
    private JSONObject obj;
    private String gp = "";
    private Listener listener;
    
    public interface Listener {
    	void onDir(String gp, JSONObject obj, String dir);
    	void onFile(String gp, JSONObject obj, String file);
        void onReady(String gp, JSONObject obj);
        void onPlay(String gp, JSONObject obj, int index);
    }
    
    private JSONArray dirArr;
    /**
     * Index of the chosen entry at each level, root first. Its size is the current depth.
     */
    private ArrayList<Integer> indexList;

	private View.OnClickListener onClick_back = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				getPrevDirectory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener onClick_dirItem = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				getDirectory(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener onClick_fileItem = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				getFileDirectory(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * After building the title and the list container, the constructor signals onReady and then
	 * requests the root, whose path is the empty string.
	 */
	public DirList(Context context, JSONObject objArg, Listener callback, String gpArg) {
		super(context);
		c = context;
		obj = objArg;
		listener = callback;
		gp = gpArg;
		this.setOrientation(VERTICAL);
		   
		indexList = new ArrayList<Integer>();
		
		dirArr = new JSONArray();
		
		try {
         LayoutParams p_et = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		  ExTitle et = new ExTitle(c, objArg.getString("name"));
		  et.setColor(Color.WHITE, Theme.titleBgColor);
		  this.addView(et,p_et);
		  
		  LayoutParams p_ll_src = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		
		   ll_src = new LinearLayout(c);		  
		   ll_src.setBackgroundColor(Theme.contentBgColor);
		   ll_src.setOrientation(LinearLayout.VERTICAL);
		  this.addView(ll_src,p_ll_src);
		  
		 listener.onReady(gp, obj);
		 getDirectory(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
	}
	
    public String getGp() {
    	return gp;
    }
    
	/**
	 * Drops the deepest index before building the path, so the listener is asked for the parent
	 * directory. At the root the list is already empty, and the root is requested again.
	 */
	public void getPrevDirectory() {
		String d = "";
		JSONArray arr = dirArr;
		try {
    		if (indexList.size()>0) indexList.remove(indexList.size()-1);
    		for (int i=0;i<indexList.size();i++) {
    		     JSONObject f = arr.getJSONObject(indexList.get(i));
    		     d += f.getString("id");
    		     arr = f.getJSONArray("sub_dir");
    		}
		    listener.onDir(gp, obj, d);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * The new index is pushed before the listing arrives, so the path check in setDirectory
	 * already expects the child directory. Passing -1 requests the current directory again without
	 * going deeper.
	 */
	public void getDirectory(int index) {
		String d = "";
		JSONArray arr = dirArr;
		try {
    		for (int i=0;i<indexList.size();i++) {
    		     JSONObject f = arr.getJSONObject(indexList.get(i));
    		     d += f.getString("id");
    		     arr = f.getJSONArray("sub_dir");
    		}
    		if (index!=-1) {
        		d += arr.getJSONObject(index).getString("id");
    		    indexList.add(index);
    		}
		    listener.onDir(gp, obj, d);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Builds the file's full path the same way but leaves indexList unchanged, since opening a
	 * file does not change the current directory.
	 */
	public void getFileDirectory(int index) {
		String d = "";
		JSONArray arr = dirArr;
		try {
    		for (int i=0;i<indexList.size();i++) {
    		     JSONObject f = arr.getJSONObject(indexList.get(i));
    		     d += f.getString("id");
    		     arr = f.getJSONArray("sub_dir");
    		}
    		if (index!=-1) {
        		d += arr.getJSONObject(index).getString("id");
		        listener.onFile(gp, obj, d);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Rebuilds the current level only when every received path starts with the current path. A
	 * listing that does not match, such as a late reply for another directory, is ignored. An
	 * empty array passes this check and, at depth one or more, leaves only the Back entry.
	 */
	public void setDirectory(String[] strArr, String[] typeArr) {
		String d = "";
		JSONArray arr = dirArr;
		boolean hasPath = true;
		try {
    		for (int i=0;i<indexList.size();i++) {
    		     JSONObject f = arr.getJSONObject(indexList.get(i));
    		     d += f.getString("id");
    		     arr = f.getJSONArray("sub_dir");
    		}
    		
    		for (int i=0;i<strArr.length;i++) {
    			if (!strArr[i].startsWith(d)) {
    				hasPath=false;
    				break;
    			}
    		}
    		if (hasPath) {
    			ll_src.removeAllViews();
    			
    	         if (indexList.size()>0 ) {    	        	 
    	        	 LayoutParams p_tv_parent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		 
    	         	 ExLabel tv_parent = new ExLabel(c, "< Back");    	         	
    	         	 tv_parent.setOnClickListener(onClick_back);
    	         	 ll_src.addView(tv_parent,p_tv_parent); 
    	         }
    	         
    	         // A new listing of this directory replaces the cached one, so tag i is entry i.
    	         while (arr.length()>0) arr.remove(0);
       	        for (int i=0;i<strArr.length;i++) {
       	        	JSONObject f = new JSONObject();
       				// The id keeps the part after the current path, still encoded, so joining ids
       				// rebuilds the full path. For example, current path "/music" and entry
       				// "/music/Jazz%20A" give id "/Jazz%20A" and name "Jazz A".
       				f.put("id", strArr[i].substring(d.length()));
       				f.put("name", Uri.decode(strArr[i].substring(d.length())));
    	        	// One leading slash is dropped from the name unless the name starts with two
    	        	// slashes.
    	        	if (!f.getString("name").startsWith("//")) {   
    	        		if (f.getString("name").indexOf("/")==0) f.put("name",f.getString("name").substring(1));
    	        	}
       				f.put("sub_dir", new JSONArray());
       				arr.put(f);
       				
       				LayoutParams p_tv_src = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);		 
       	         	ExLabel tv_src = new ExLabel(c, f.getString("name"));  
       	         	tv_src.setTag(i);
       	         	// typeArr must be at least as long as strArr. Entries whose type is neither
       	         	// "dir" nor "file" are shown but do nothing when tapped.
       	         	if (typeArr[i].contentEquals("dir")) {
       	         	  tv_src.setOnClickListener(onClick_dirItem);
       	         	} else if (typeArr[i].contentEquals("file")) {
       	         	  tv_src.setOnClickListener(onClick_fileItem);	
       	         	}
       	         	ll_src.addView(tv_src,p_tv_src);  				
       			}
    	         
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
    public void setStatus(JSONObject status) {
    	try {
    		String val = status.getString("value");
    	    // "&#124;" is the HTML entity for "|". Values without it are ignored.
    	    if (val.indexOf("&#124;")>=0) {
    	        // "source_dir|?|path|type|path|type..." pairs start at the third field
    	        String[] strArr = val.split("&#124;");
    	        if (strArr[0].contentEquals("source_dir")) {
    	        	// The pair count uses integer division, so an odd trailing field is dropped:
    	        	// six fields give (6-2)/2 = 2 entries. These local arrays shadow the field
    	        	// dirArr, which stays untouched here.
    	        	String[] dirArr = new String[(strArr.length-2)/2];
    	        	String[] typeArr = new String[dirArr.length];
    	        	for (int i=2,j=0;i<strArr.length-1;i+=2,j++) {
    	        		dirArr[j]=strArr[i];
    	        		typeArr[j]=strArr[i+1];
    	        	}
    	    	    setDirectory(dirArr, typeArr);
    	        }    	        
    	    } 
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 	
}
