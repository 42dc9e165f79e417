/*
 * A SeekBar with a right-hand label that shows the position mapped into [min, max] plus a unit.
 * The value is held in progress as a fraction from 0 to 1. A 50 ms loop, started in the
 * constructor and running until stop(), keeps the bar and progress in step. While the user drags,
 * changes are reported at most every 500 ms; after release it waits 40 ticks and then eases the
 * bar toward progress, so setProgress calls show as animation. Listener.onChange also receives the
 * final fraction on release.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.utils.ResolutionHandler;

public class ExSeekBar extends FrameLayout {
  
  private SeekBar sb;
  private ExLabel lb;
  private Context c;
  private Listener listener;
  private float max = 100;
  private float min = 0;
  private String unit = "%";
  /**
   * The bar's integer range; fractions are multiplied by it to get bar positions.
   */
  private float maxProgress = 1000;
  private long time = 0;
  private boolean is_run = false;
  private float progress = 0;
  private boolean isPressed = false;
  /**
   * Starts at 40 so the loop syncs the bar at once. A touch resets it to 0, so after release the
   * bar is left alone for 40 ticks, about 2 s.
   */
  private int afterPressDelay = 40;
  
  public ExSeekBar(Context context, Listener listener) {
    super(context);
    
    this.c = context;
    this.listener = listener;
    this.setPadding(0, ResolutionHandler.getPaddingH() / 2, 0, ResolutionHandler.getPaddingH() / 2);
    
    {
      TableRow.LayoutParams p;
      TableLayout tbl = new TableLayout(c);
      tbl.setColumnStretchable(0, true);
      {
        TableRow tr = new TableRow(c);
        {
          sb = new SeekBar(c);
          sb.setMax((int) maxProgress);
          sb.setOnSeekBarChangeListener(onChange);
          tr.addView(sb);
        }
        {
          p = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          p.gravity = Gravity.RIGHT;
          lb = new ExLabel(context, "");
          lb.setGravity(Gravity.RIGHT);
          lb.setPadding(ResolutionHandler.getPaddingW() / 2, 0, ResolutionHandler.getPaddingW() / 2, 0);
          Rect bounds = new Rect();
          // The label is sized to fit "100.0%" plus one padding, so its width does not change as
          // the text changes.
          lb.getPaint().getTextBounds("100.0%", 0, "100.0%".length(), bounds);
          int width = bounds.width();
          p.width = ResolutionHandler.getPaddingW() + width;
          tr.addView(lb, p);
        }
        tbl.addView(tr);
      }
      
      this.addView(tbl);
      
      setProgress(0);
      
      is_run = true;
      loop();
    }
  }
  
  private void loop() {
    
    if (is_run) {
      float sbProgress = sb.getProgress() / maxProgress;
      
      if (isPressed) {
        // Reports during a drag only when at least 500 ms have passed and the value has moved.
        if (System.currentTimeMillis() - time > 500 && progress != sbProgress) {
          time = System.currentTimeMillis();
          progress = sbProgress;
          listener.onChange(progress);
        }
      }
      else {
        if (afterPressDelay < 40) {
          ++afterPressDelay;
        }
        else {
          if (Math.abs(progress - sbProgress) > 0.005) {
            // Closes half the gap per tick: with the bar at 0.2 and a target of 0.8 it goes 0.5,
            // 0.65 and so on, and snaps once within 0.005.
            float p = (float) (sbProgress + (progress - sbProgress) * 0.5);
            sb.setProgress((int) (maxProgress * p));
          }
          else {
            sb.setProgress((int) (progress * maxProgress));
          }
        }
      }
      
      updateInfo();
      
      postDelayed(new Runnable() {
        @Override
        public void run() {
          loop();
        }
      }, 50);
    }
  }
  
  private SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
    
    @Override
    public void onProgressChanged( SeekBar seekBar,  int progress,  boolean fromUser) {
    }
    
    @Override
    public void onStartTrackingTouch( SeekBar seekBar) {
      time = System.currentTimeMillis();
      isPressed = true;
      afterPressDelay = 0;
    }
    
    @Override
    public void onStopTrackingTouch( SeekBar seekBar) {
      isPressed = false;
      progress = sb.getProgress() / maxProgress;
      listener.onChange(progress);
    }
  };
  
  private void updateInfo() {
    float sbProgress = sb.getProgress() / maxProgress;
    // Maps the fraction into the range: min 10, max 30 and fraction 0.25 give 15.0.
    float value = min + (max - min) * sbProgress;
    String ve = value + "";
    
    // Cuts the text to one decimal digit without rounding (15.678 becomes 15.6), and the exact
    // texts "0.0" and "100.0" lose their ".0".
    int index = ve.lastIndexOf(".");
    if (index >= 0) {
      if (index < ve.length() - 2) {
        ve = ve.substring(0, index + 2);
      }
    }
    if (ve.contentEquals("0.0") || ve.contentEquals("100.0")) {
      ve = ve.substring(0, ve.length() - 2);
    }      
    
    lb.setText(ve + " " + unit);
  }
  
  public interface Listener {
    public void onChange(float progress);
  }
  
  public void stop() {
    is_run = false;
  }
  
  public void setParameter(float max, float min, String unit) {
    this.max = max;
    this.min = min;
    this.unit = unit;
  }
  
  public void setProgress(double v) {
    setProgress((float)v);
  }
  
  public void setProgress(float v) {
    // Clamped to [0, 1] and only stored; the loop moves the bar later.
    if (v > 1) {
      v = 1;
    }
    progress = v < 0 ? 0 : v;
  }
  
  public float getProgress() {
    return progress;
  }  
  
  public void setIntProgress(int v) {
    if (v > maxProgress) {
      v = (int)maxProgress;
    }
    // progress is kept as a fraction of maxProgress
    progress = (v < 0 ? 0 : v) / maxProgress;
  }
  
  public int getIntProgress() {
    return (int)(progress * maxProgress);
  }  
  
  /**
   * maxProgress is updated too, so later fraction conversions use the new range; the stored
   * fraction itself is unchanged.
   */
  public void setMax(int v) {
    sb.setMax(v);
    maxProgress = v;
  }
}
