/*
 * A full-screen overlay that fades in and slides a scrollable column of white labels in from off
 * the left edge, with a back-arrow strip above the column that follows its x. open() and close()
 * only set the target state and start one animation loop, posted every 20 ms on this view. Each
 * step eases alpha and position toward the target, reports alpha through Listener.onLoop, and ends
 * with onOpened or onClosed. Taps on the overlay or the arrow go to onClick_bg, and taps on an
 * item go to onClick_leftItem with its index in labelArr.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilarex.haclient.R;
import com.brilarex.haclient.utils.BlurFilter;
import com.brilarex.haclient.utils.ResolutionHandler;

public class ExLeftMenu extends FrameLayout {
  
  private Context c;
  private Listener listener;
  private BlurFilter bf;
  
  private int leftW;
  private ScrollView sv;
  private FrameLayout f_arrow;
  private boolean is_running = false;
  private boolean isOpen = false;
  private float leftX = 0;
  private ImageView iv_bg = null;
  
  public ExLeftMenu(Context context, String[] labelArr, int topH, Listener listener) {
    super(context);
    
    this.c = context;
    this.listener = listener;
    this.setAlpha(0);
    this.setOnClickListener(onClick);
    
    // The menu is 30% of the screen width but never narrower than 500 px.
    leftW = ResolutionHandler.getWByPercentage(0.3f);
    if (leftW < 500) {
      leftW = 500;
    }
    // leftX is the closed x of the column, just off the left edge: a 500 px menu gives -500.
    leftX = 0 - leftW;
    
    LayoutParams p_iv_bg = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    iv_bg = new ImageView(c);
    iv_bg.setScaleType(ImageView.ScaleType.FIT_XY);
    iv_bg.setLayoutParams(p_iv_bg);
    this.addView(iv_bg);
    
    try {
      LayoutParams p;
      LinearLayout ll;
      ExLabel el;
      ExLine el_line;
      
      
      // The arrow strip is as wide as the column and topH tall; the column is pushed below it by
      // topMargin.
      LayoutParams p_f_arrow = new LayoutParams(leftW, topH);
      f_arrow = new FrameLayout(c);
      {
        LayoutParams p_iv_arrow = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        p_iv_arrow.leftMargin = ResolutionHandler.getPaddingW() / 2;
        ImageView iv_arrow = new ImageView(c);
        iv_arrow.setAdjustViewBounds(true);
        iv_arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv_arrow.setImageResource(R.drawable.floorplan_arrow_back);
        iv_arrow.setPadding(0, 0, 0, 0);
        f_arrow.addView(iv_arrow, p_iv_arrow);
      }
      f_arrow.setOnClickListener(onClick);
      this.addView(f_arrow, p_f_arrow);
      
      
      LayoutParams p_sv = new LayoutParams(leftW, LayoutParams.MATCH_PARENT);
      p_sv.topMargin = topH;
      sv = new ScrollView(c);
      sv.setBackgroundColor(0xCC888888);
      
      p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      ll = new LinearLayout(c);
      ll.setOrientation(LinearLayout.VERTICAL);
      
      for (int i = 0; i < labelArr.length; ++i) {
        el = new ExLabel(c, labelArr[i]);
        el.setTextColor(0xFFFFFFFF);
        // The tag holds the item's index in labelArr, which onClick_leftItem reads back.
        el.setTag(i);
        // Moves half of the bottom padding to the top. For example, top 10 and bottom 20 becomes
        // top 20 and bottom 10, so the text sits lower in its row.
        el.setPadding(el.getPaddingLeft(), el.getPaddingTop() + el.getPaddingBottom() / 2, el.getPaddingRight(), el.getPaddingBottom() / 2);
        el.setOnClickListener(onClick_leftItem);
        ll.addView(el);
        
        el_line = new ExLine(c);
        el_line.setBackgroundColor(0x44FFFFFF);
        ll.addView(el_line);
      }
      
      sv.addView(ll, p);
      
      this.addView(sv, p_sv);
      
      // The column starts hidden at leftX while the overlay is still at alpha 0.
      sv.setX(leftX);
      
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Shared by the overlay itself and the arrow strip, so a tap on either reports a background
   * click.
   */
  private View.OnClickListener onClick = new View.OnClickListener() {
    @Override public void onClick( View v) {
      listener.onClick_bg();
    }
  };
  
  private View.OnClickListener onClick_leftItem = new View.OnClickListener() {
    @Override public void onClick( View v) {
      try {
        // The tag is the Integer set in the constructor; a failed cast is caught and printed.
        int index = (int) v.getTag();
        listener.onClick_leftItem(index);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };
  
  public interface Listener {
    public void onOpened();
    public void onClosed();
    public void onClick_bg();
    public void onClick_leftItem(int index);
    public void onLoop(float alphaVal);
  }
  
  public boolean isOpened() {
    return isOpen;
  }
  
  /**
   * isOpen is set before the check, so calling this during a close reverses the running loop
   * instead of starting a second one.
   */
  public void open() {
    isOpen = true;
    if (!is_running) {
      is_running = true;
      loop();
    }
  }
  
  public void close() {
    isOpen = false;
    if (!is_running) {
      is_running = true;
      loop();
    }
  }
  
  /**
   * Each step covers 1/7 of the remaining alpha and 1/5 of the remaining x distance, so opening
   * from alpha 0 goes 0.143, 0.265 and so on. Closing ends once alpha drops below 0.01. Opening
   * ends once both iv_bg alpha and view alpha exceed 0.99.
   */
  private void loop() {
    if (is_running) {
      
      if (isOpen) {
        setAlpha(getAlpha() + (1f - getAlpha()) / 7f);
        sv.setX(sv.getX() + (0f - sv.getX()) / 5f);
        f_arrow.setX(sv.getX());
      }
      else {
        setAlpha(getAlpha() + (0f - getAlpha()) / 7f);
        sv.setX(sv.getX() + ((leftX) - sv.getX()) / 5f);
        f_arrow.setX(sv.getX());
        
        if (getAlpha() < 0.01) {
          is_running = false;
          listener.onClosed();
        }
      }
      
      listener.onLoop(getAlpha());
      
      // iv_bg eases toward 0.995 rather than 1 so it can pass the 0.99 test. It only moves when no
      // blur filter is set or the filter is not processing.
      if (iv_bg.getAlpha() < 0.99) {
        if (bf == null || (bf != null && !bf.isBlurProcessing())) {
          iv_bg.setAlpha(iv_bg.getAlpha() + (0.995f - iv_bg.getAlpha()) / 5f);
        }
      }
      else {
        if (getAlpha() > 0.99) {
          is_running = false;
          listener.onOpened();
        }
      }
      
      // Posts the next step only while running, so onClosed or onOpened is the last callback of a
      // run.
      if (is_running) {
        postDelayed(new Runnable() {
          @Override
          public void run() {
            loop();
          }
        }, 20);
      }
    }
  }
}
