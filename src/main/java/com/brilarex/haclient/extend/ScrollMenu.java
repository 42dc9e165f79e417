/*
 * Shows a vertically draggable column of titles and selects the one whose row sits at the vertical
 * middle. There is one title per entry of the given array, except entries whose param_pairs has
 * "for" equal to polling. Touch handling only records the drag offset in menuToY and the release
 * state. adjustMenu, rescheduled every 50 ms from construction on, turns those into a snap, a
 * selection callback and an eased position with fading rows. setMenuIndex, setStatus and
 * setStatusRefCode move the selection from code without firing the callback.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarex.haclient.utils.ResolutionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrollMenu extends FrameLayout {
    private Context c;

    /**
     * Height of the visible area; its middle is the selection line and 40% of it is the fade
     * distance.
     */
    private int layoutH = 0;

    private int paddingW = 0;
    private int paddingH = 0;

    private String[] titleArr = new String[]{};

    private int menuIndex = 0;
    /**
     * Row height for each title, all equal to fontsize_default plus the layout height.
     */
    private int[] txtHArr = new int[]{};

    private String gp = "";

    public interface OnSelectInterface {
        void onClick_btn(String gp, JSONObject data);
    }
    OnSelectInterface onTouch_callback;

    private LinearLayout top_layout;

    /**
     * Target top offset of the title column; drags and setMenuIndex change it, and adjustMenu
     * moves the real margin toward it.
     */
    private int menuToY = 0;
    /**
     * State 2 makes the next adjustMenu tick snap and report the selection; setMenuIndex resets
     * the state to 0.
     */
    private int isMenuStat = 0;		//0: init, 1: touchdown, 2: touchup
    private float alphaH = 0;

    /**
     * Index 0 holds the last touch point as a Point object, used to turn each move into a Y delta.
     */
    private JSONArray onTouchDataArr = new JSONArray();
    private JSONArray dataArr;

    /**
     * Runs the default click handling but reports the click as unhandled.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }
    /**
     * Returns true so this view keeps receiving the move and up events of the gesture. A move adds
     * the Y distance since the last event to menuToY; for example, moving from y 400 to 370
     * reduces it by 30.
     */
    private View.OnTouchListener onTouch_top = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent me) {
            try{
                if(me.getAction() == MotionEvent.ACTION_DOWN) {
                    onTouchDataArr.put(0, new Point((int)me.getX(0), (int)me.getY(0)));
                    isMenuStat = 1;
                } else if(me.getAction() == MotionEvent.ACTION_MOVE) {
                    Point xy = (Point)onTouchDataArr.get(0);
                    menuToY = (int)(menuToY + (me.getY(0)-xy.y));
                    onTouchDataArr.put(0, new Point((int)me.getX(0), (int)me.getY(0)));
                } else if(me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
                    isMenuStat = 2;
                }
            }catch(Exception e) {e.printStackTrace();}
            return true;
        }
    };

    public ScrollMenu(Context c, int h, JSONArray dArr, OnSelectInterface onTouch_callback, String gp) {
        super(c);
        this.c = c;
        layoutH = h;
        dataArr = new JSONArray();
        try{
            for(int i = 0; i < dArr.length(); i++) {
                // Entries marked for polling are left out of dataArr.
                if(!dArr.getJSONObject(i).getJSONObject("param_pairs").has("for") || !dArr.getJSONObject(i).getJSONObject("param_pairs").getString("for").contentEquals("polling")) {
                    dataArr.put(dArr.getJSONObject(i));
                }
            }
            // titleArr and dataArr share indices, so a menu index selects both the row and its
            // data.
            titleArr = new String[dataArr.length()];
            for(int i = 0; i < dataArr.length(); i++) {
                titleArr[i] = dataArr.getJSONObject(i).getString("name");
            }
        } catch(Exception e) {e.printStackTrace();}
        this.onTouch_callback = onTouch_callback;
        this.gp = gp;

        txtHArr = new int[titleArr.length];

        // The horizontal padding is 1.5 times 3% of the screen height.
        paddingH = ResolutionHandler.getHByPercentage(0.03f);
        paddingW = (int)(paddingH*1.5f);
        setPadding(paddingW, 0, paddingW, 0);

        // Rows fade to zero alpha at 40% of the layout height from the middle, for example 200 px
        // for a 500 px layout.
        alphaH = layoutH * 0.4f;

        LayoutParams p_top_layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); p_top_layout.topMargin = 0; p_top_layout.leftMargin = 0;
        top_layout = new LinearLayout(c);
        top_layout.setOrientation(LinearLayout.VERTICAL);

        int txtH = (int)(ResolutionHandler.fontsize_default+h);
        for(int i = 0; i < titleArr.length; i++) {
            LinearLayout.LayoutParams p_tv = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, txtH);
            TextView tv = new TextView(c);
            tv.setText(titleArr[i]+"");
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xffffffff);

            tv.setTextSize(ResolutionHandler.fontsize_xlarge);
            top_layout.addView(tv, p_tv);

            txtHArr[i] = txtH;
        }
        addView(top_layout, p_top_layout);

        setOnTouchListener(onTouch_top);
        // setMenu centres the first row and starts the adjustMenu loop; menuIndex is still 0 at
        // this point.
        setMenu();
        highlightTitle(menuIndex);
    }

    /**
     * Sets the top margin so the middle of row 0 sits at half the layout height (a layout of 600
     * with rows of 150 gives 225), and makes that the target too, so no easing happens at start.
     */
    private void setMenu() {
        LayoutParams p = (LayoutParams)top_layout.getLayoutParams();
        if(txtHArr.length > 0)
            p.topMargin = (int)(layoutH*0.5-txtHArr[0]*0.5);
        menuToY = p.topMargin;
        top_layout.setLayoutParams(p);
        adjustMenu();
    }

    private void adjustMenu() {
        try{
            // Runs once per release: finds the row over the middle line, snaps to it and reports
            // its data.
            if(isMenuStat == 2) {
                int index = -1;
                int H = (int)(layoutH*0.5);

                // A list top below the middle line means the list was dragged down past its first
                // row, which selects index 0.
                if(menuToY <= H) {
                    for(int i = 0; i < titleArr.length; i++) {
                        // Row i covers the middle when the list top lies within one row height
                        // above H; each earlier row's height moves H up on the way.
                        if(menuToY <= H && menuToY > H-txtHArr[i]) {
                            index = i;

                            // For the row already selected, a drift of more than 40 px from its
                            // centred position steps one row. With a layout of 600, rows of 150
                            // and index 0 centred at 225, a release at 175 is below 185 and
                            // selects index 1, while 275 is above 265 and clamps to 0.
                            if(index == menuIndex) {
                                if(menuToY > H-txtHArr[index]*0.5+40) {
                                    index--;
                                    if(index < 0)
                                        index = 0;
                                } else if(menuToY < H-txtHArr[i]*0.5-40) {
                                    index++;
                                    if(index > titleArr.length-1)
                                        index = titleArr.length - 1;
                                }

                                if(index > menuIndex) {
                                    H -= txtHArr[i];
                                } else if(index < menuIndex) {
                                    H += txtHArr[index];
                                }
                            }
                            break;
                        } else if(i == titleArr.length-1) {
                            index = i;
                            break;
                        }

                        H -= txtHArr[i];
                    }
                }else{
                    index = 0;
                }

                setMenuIndex(index);
                // The callback receives gp together with the data of the newly set menuIndex.
                onTouch_callback.onClick_btn(gp, dataArr.getJSONObject(menuIndex));
            }

            LayoutParams p = (LayoutParams)top_layout.getLayoutParams();
            // Moves the margin halfway to the target on each tick; for example, from 300 it goes
            // to 200, 150 and 125 toward a target of 100.
            int newY = (menuToY+p.topMargin)/2;
            p.topMargin = newY;
            top_layout.setLayoutParams(p);

            for(int i = 0; i < top_layout.getChildCount(); i++) {
                // Distance from each row's centre to the middle line; 0 gives alpha 1, and half of
                // alphaH gives 0.5.
                int diff = top_layout.getChildAt(i).getTop()+newY+top_layout.getChildAt(i).getHeight()/2 - layoutH/2;
                float alpha = (alphaH-Math.abs(diff))/alphaH;

                top_layout.getChildAt(i).setAlpha(alpha);
            }
        }catch(Exception e) {e.printStackTrace();}
        // Reschedules itself after 50 ms whether or not the steps above threw, so this loop drives
        // both the snap and the animation.
        postDelayed(new Runnable(){
            @Override
            public void run() {
                adjustMenu();
            }
        }, 50);
    }

    /**
     * Targets the top offset that puts the middle of row index on the middle line: with a layout
     * of 600 and rows of 150, index 2 gives 300 minus 300 minus 75, which is -75. Resetting the
     * state to 0 stops the next tick from reporting a selection. index must lie within the title
     * range.
     */
    public void setMenuIndex(int index) {
        int H = (int)(layoutH*0.5);

        for(int i = 0; i < titleArr.length; i++) {
            if(i < index) {
                H -= txtHArr[i];
            } else {
                break;
            }
        }
        menuToY = (int)(H-txtHArr[index]*0.5);
        isMenuStat = 0;

        menuIndex = index;
        highlightTitle(menuIndex);
    }

    private void highlightTitle(int index) {

    }

    /**
     * Selects the first entry whose id equals obj's control_id; with no match, the selection stays
     * as it was.
     */
    public void setStatus(JSONObject obj) {
        try {
            for(int i = 0; i < dataArr.length(); i++) {
                if(dataArr.getJSONObject(i).getInt("id") == obj.getInt("control_id")) {
                    setMenuIndex(i);
                    break;
                }
            }
        }catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Same lookup, matching the entry's code string against status.
     */
    public void setStatusRefCode(String status) {
        try {
            for(int i = 0; i < dataArr.length(); i++) {
                if(dataArr.getJSONObject(i).getString("code").contentEquals(status)) {
                    setMenuIndex(i);
                    break;
                }
            }
        }catch(Exception e) {e.printStackTrace();}
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public JSONArray getData() {
        return dataArr;
    }

    public String getGp() {
        return gp;
    }

}
