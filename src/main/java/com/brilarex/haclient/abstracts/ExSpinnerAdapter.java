/*
 * An ArrayAdapter for a Spinner that draws each string in the platform simple_spinner_item layout
 * with the app font, default font size and padding, for both the closed view and the drop-down
 * rows. Recycled views are reused, and a view is inflated only when convertView is null. Any
 * exception while filling the view is printed and the view is returned anyway.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.ResolutionHandler;

import java.util.ArrayList;

public class ExSpinnerAdapter extends ArrayAdapter<String> {
  
  private Context c;
  private ArrayList<String> itemList = null;
  /**
   * The field is static because the constructor passes it to super(), where instance fields cannot
   * yet be used.
   */
  private static int spinner_resource_id = android.R.layout.simple_spinner_item;
  
  public ExSpinnerAdapter(Context context, ArrayList<String> objects) {
    super(context, spinner_resource_id, objects);
    // Both views read this list by position.
    itemList = objects;
    c = context;
  }
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(c);
      convertView = inflater.inflate(spinner_resource_id, parent, false);
    }
    
    try {
      TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
      tv.setText(itemList.get(position));
      tv.setTypeface(ScreenHome.defaultFont);
      tv.setTextSize(ResolutionHandler.fontsize_default);
      tv.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return convertView;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(c);
      convertView = inflater.inflate(spinner_resource_id, parent, false);
    }
    
    try {
      TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
      tv.setText(itemList.get(position));
      tv.setTypeface(ScreenHome.defaultFont);
      tv.setTextSize(ResolutionHandler.fontsize_default);
      tv.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
      
      // The minimum width is the measured text width plus both paddings, so the closed spinner
      // shows the whole selected label.
      Rect r = new Rect();
      tv.getPaint().getTextBounds(itemList.get(position), 0, itemList.get(position).length(), r);
      tv.setMinWidth(r.width() + ResolutionHandler.getPaddingW() * 2);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return convertView;
  }
  
}
