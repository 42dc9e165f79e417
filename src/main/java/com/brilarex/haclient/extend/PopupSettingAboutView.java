/*
 * Shows an About popup with a bold "Version :" heading over the value of Fun.version, and leaves
 * for the floorplan page when the cross is pressed or the shadow outside is tapped.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

public class PopupSettingAboutView extends PopupView {
    private Context c;
    private ScreenHome.PageListener pageListener;

    public PopupSettingAboutView(Context context, ScreenHome.PageListener pl) {
        super(context, ResolutionHandler.contentW);

        this.c = context;
        this.pageListener = pl;

        try {
            ExTitle et = new ExTitle(c, "About", ExIconButton.BTN_CROSS,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBack();
                        }
                    }, 0, null);
            this.addItem(et);

            LinearLayout.LayoutParams p_ll = new LinearLayout.LayoutParams(ResolutionHandler.contentW, LayoutParams.WRAP_CONTENT);
            LinearLayout ll = new LinearLayout(c);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundColor(Theme.contentBgColor);

                ExLabel el = new ExLabel(c, "");
                // Html.fromHtml turns the b tag into bold styling inside the label.
                el.setText(Html.fromHtml("<b>Version :</b>"));
                // Bottom padding is zero so the version value sits directly under its heading.
                el.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(),
                        ResolutionHandler.getPaddingW(), 0);
                ll.addView(el);

                // Appending an empty string turns the version into text whatever its type.
                ExLabel el3 = new ExLabel(c, Fun.version+"");
                ll.addView(el3);

            this.getContent().addView(ll, p_ll);

            this.setListener(new Listener() {
                @Override
                public void onClick_shadow() {
                    onBack();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBack(){
        pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
    }
}
