/*
 * A full-width, one-pixel-high divider for LinearLayouts, coloured with Theme.listLineColor by
 * default or with the given colour.
 */
package com.brilarex.haclient.abstracts;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarex.haclient.utils.Theme;

public class ExLine extends View {
  
  public ExLine(Context context) {
    super(context);
    init(Theme.listLineColor);
  }
  
  public ExLine(Context context, int color) {
    super(context);
    init(color);
  }
  
  private void init(int color) {
    // The params are set here, so adding the line to a LinearLayout without its own params keeps
    // the 1 px height.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
    setLayoutParams(p);
    setBackgroundColor(color);
  }
}
