package com.brilarex.haclient.extend;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

/**
 * Popup showing the service's report page for the current gateway in a WebView. The loading dialog
 * opens before the load and closes when the page has finished. The cross button and a tap on the
 * shadow both return to the floorplan page.
 */
public class PopupReportView extends PopupView {
	private Context c;
	private ScreenHome.PageListener pageListener;

	public PopupReportView(Context context, ScreenHome.PageListener pl) {
		super(context, ResolutionHandler.contentW);

		this.c = context;
		this.pageListener = pl;

		try {
			ExTitle et = new ExTitle(c, "Report", ExIconButton.BTN_CROSS,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							onBack();
						}
					}, 0, null);
			this.addItem(et);

			String g_id = "";
			DatabaseManager dMgr = new DatabaseManager(c);
			try { g_id = dMgr.getGatewayById(DatabaseManager.gateway_id).getString("g_id"); } catch (Exception e) { e.printStackTrace(); }
			dMgr.close();

			LinearLayout.LayoutParams p_wv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ResolutionHandler.getHByPercentage(0.7f));
			WebView wv = new WebView(c);
			wv.setBackgroundColor(Theme.contentBgColor);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					pageListener.onLoaded();
				}
			});
			this.getContent().addView(wv, p_wv);

			this.setListener(new Listener() {
				@Override
				public void onClick_shadow() {
					onBack();
				}
			});

			pageListener.onLoading("Loading...");
			wv.loadUrl(Fun.server_url + "report.php?acc_id=" + DatabaseManager.acc_id
					+ "&token=" + Uri.encode(HttpPostAsyncTask.access_token) + "&gateway_id=" + Uri.encode(g_id));
		} catch (Exception e) {
			e.printStackTrace();
			pageListener.onLoaded();
		}
	}

	private void onBack(){
		pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
	}
}
