/*
 * A swipeable list row. A table holding a text label, an optional icon button and a glyph toggle
 * label sits on top of a red delete panel anchored to the right. Tapping the toggle flips isOpened
 * and runs a 20 ms easing loop that slides the table left by btnW while widening the red panel to
 * the same size, revealing its delete label. Taps on the text, the icon button and the revealed
 * delete label go to Listener with the row's integer tag; the text tap also passes the "type"
 * entry from the JSON store filled by setData.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONObject;

public class ExListItem extends FrameLayout {
  
  private JSONObject dataObj;
  private Context c;
  private ExLabel tv;
  private TableLayout tbl;
  private ExIconButton btn1;
  private ExLabel btn2;
  private FrameLayout f_delBtn;
  private float btnW;
  private Typeface font;
  /**
   * X is the table's x for the current step: 0 when closed, -btnW when fully open.
   */
  private float X = 0;
  private boolean is_looping = false;
  private boolean isOpened = false;
  private Listener listener;
  
  
  public ExListItem(Context context, int tag, String text, Listener listener) {
    this(context, tag, text, 0, listener);
  }
  
  public ExListItem(Context context, int tag, String text, int btn_id, Listener listener) {
    super(context);
    dataObj = new JSONObject();
    this.c = context;
    this.listener = listener;
    // This value is replaced below once the delete glyph has been measured.
    btnW = ResolutionHandler.getWByPercentage(0.1f);
    font = Typeface.createFromAsset(c.getAssets(), "fontawesome-webfont.ttf");
    this.setTag(tag);
    
    // The panel starts at width 0, so nothing shows until loop() sets its width to -X.
    LayoutParams p_f_delBtn = new LayoutParams(0, LayoutParams.MATCH_PARENT);
    p_f_delBtn.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
    f_delBtn = new FrameLayout(c);
    f_delBtn.setBackgroundColor(0xFFDB2121);
    {
      LayoutParams p;
      ExLabel l;
      
      p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
      l = new ExLabel(c, new String(new char[] {0xf1f8}));
      l.setTextColor(0xFFFFFFFF);
      l.setTypeface(font);
      l.setGravity(Gravity.CENTER);
      l.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW(), 0);
      l.setOnClickListener(onclick_delBtn);
      // btnW is the glyph width plus padding on both sides. For example, a 40 px glyph with 20 px
      // padding gives 80, which is both the slide distance and the delete label's width.
      btnW = l.getPaint().measureText(new String(new char[] {0xf1f8})) + ResolutionHandler.getPaddingW() * 2;
      p.width = (int) btnW;
      f_delBtn.addView(l, p);
    }
    this.addView(f_delBtn, p_f_delBtn);
    
    {
      LayoutParams p_tbl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      tbl = new TableLayout(c);
      // The text column stretches, so the buttons are pushed to the right edge.
      tbl.setColumnStretchable(0, true);
      tbl.setBackgroundColor(Theme.listItemBgColor);
      
      {
        TableRow tr = new TableRow(c);
        
        {
          TableRow.LayoutParams p_tv = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
          tv = new ExLabel(c, text);
          tv.setOnClickListener(onclick);
          tr.addView(tv, p_tv);
        }
        
        // A btn_id of 0 or less adds no icon button; the shorter constructor passes 0.
        if (btn_id > 0) {
          TableRow.LayoutParams p_btn1 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
          btn1 = new ExIconButton(c, btn_id, onclick_btn);
          btn1.setTag(tag);
          btn1.setColor(0xFF454545, 0xEEEEEE);
          btn1.setGravity(Gravity.CENTER);
          tr.addView(btn1, p_btn1);
        }
        
        {
          TableRow.LayoutParams p_btn2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
          btn2 = new ExLabel(c, new String(new char[] {0xf014}));
          btn2.setTextColor(0xFF666666);
          btn2.setTypeface(font);
          btn2.setGravity(Gravity.CENTER);
          // With both buttons present, each gets half a padding on the inner side, so the gap
          // between them is one padding.
          if (btn1 != null) {
            btn1.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW() / 2, 0);
            btn2.setPadding(ResolutionHandler.getPaddingW() / 2, 0, ResolutionHandler.getPaddingW(), 0);
          }
          else {
            btn2.setPadding(ResolutionHandler.getPaddingW(), 0, ResolutionHandler.getPaddingW(), 0);
          }
          btn2.setOnClickListener(onClick_deleteBtn);
          tr.addView(btn2, p_btn2);
        }
        
        tbl.addView(tr);
      }
      
      this.addView(tbl, p_tbl);
    }
  }
  
  private View.OnClickListener onClick_deleteBtn = new View.OnClickListener() {
    @Override public void onClick( View v) {
      toggle();
    }
  };
  
  private View.OnClickListener onclick = new View.OnClickListener() {
    @Override public void onClick( View v) {
      if (listener != null) {
        try {
          // The row tag is the Integer from the constructor; a failed cast is caught and printed.
          listener.onClick((int) getTag(), getData("type"));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  };
  
  private View.OnClickListener onclick_btn = new View.OnClickListener() {
    @Override public void onClick( View v) {
      if (listener != null) {
        try {
          listener.onClick_btn((int) getTag());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  };
  
  private View.OnClickListener onclick_delBtn = new View.OnClickListener() {
    @Override public void onClick( View v) {
      if (listener != null) {
        try {
          listener.onDelete((int) getTag());
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  };
  
  public interface Listener {
    public void onClick(int tag, String type);
    public void onDelete(int tag);
    public void onClick_btn(int tag);
  }
  
  /**
   * Takes the outer padding off both sides, then the toggle glyph plus two paddings, then the icon
   * plus one padding, and gives the rest to the text. With width 600, padding 20, glyph 30 and
   * icon 40: 600-40=560, 560-70=490, 490-60=430. Nothing is set when the result is 0 or less.
   */
  public void setMaxWidth(int width) {
    int leftW = width - ResolutionHandler.getPaddingW() * 2;
    
    Rect r = new Rect();
    btn2.getPaint().getTextBounds(btn2.getText().toString(), 0, btn2.getText().toString().length(), r);
    leftW -= r.width() + ResolutionHandler.getPaddingW() * 2;
    
    if (btn1 != null) {
      btn1.getPaint().getTextBounds(btn1.getText().toString(), 0, btn1.getText().toString().length(), r);
      leftW -= r.width() + ResolutionHandler.getPaddingW();
    }
    
    if (leftW > 0) {
      tv.setMaxWidth(leftW);
    }
  }
  
  public void setOn(boolean is) {
    tv.setOn(is);
    btn2.setOn(is);
  }
  
  /**
   * The flag is flipped before the check, so a second tap mid-slide reverses the slide without
   * starting another loop.
   */
  public void toggle() {
    isOpened = !isOpened;
    if (!is_looping) {
      is_looping = true;
      loop();
    }
  }
  
  /**
   * Each step covers a third of the remaining distance and snaps to the target within 1 px. For
   * example, with btnW 90 and starting from 0, the steps are -30, -50, -63.3 and so on.
   */
  private void loop() {
    if (isOpened) {
      // If the table is already at or beyond -btnW, X keeps its previous value.
      if (tbl.getX() > 0 - btnW) {
        X = tbl.getX() + ((0 - btnW) - tbl.getX()) / 3f;
      }
      
      if (Math.abs(X - (0 - btnW)) < 1f) {
        X = 0 - btnW;
        is_looping = false;
      }
    }
    else {
      X = tbl.getX() + ((0) - tbl.getX()) / 3f;
      
      if (Math.abs(X) < 1f) {
        X = 0;
        is_looping = false;
      }
    }
    
    tbl.setX(X);
    LayoutParams p_f_delBtn = (LayoutParams) f_delBtn.getLayoutParams();
    // The panel width is -X, so it exactly fills the strip the table has uncovered; the height is
    // copied from the row.
    p_f_delBtn.width = (int) (-1 * X);
    p_f_delBtn.height = this.getHeight();
    f_delBtn.setLayoutParams(p_f_delBtn);
    
    if (is_looping) {
      postDelayed(new Runnable() {
        @Override
        public void run() {
          // Checked again here so that stop() between posts cancels the pending step.
          if (is_looping) {
            loop();
          }
        }
      }, 20);
    }
  }
  
  /**
   * Freezes the slide in place; the next toggle() continues from the current x.
   */
  public void stop() {
    is_looping = false;
  }
  
  public void setText(String text) {
    tv.setText(text);
  }
  
  public void setData(String key, String value) {
    try {
      dataObj.put(key, value);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Returns an empty string, never null, when the key is absent or reading fails.
   */
  public String getData(String key) {
    try {
      if (dataObj.has(key)) {
        return dataObj.getString(key);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }
}
