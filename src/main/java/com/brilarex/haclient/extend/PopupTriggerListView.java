/*
 * Shows a popup listing the non-schedule triggers, each row labelled with what fires it and the
 * scene it runs. The constructor copies the given array into dataArr without the schedule entries.
 * It reads the stored trigger count and the licence cap for the title, then builds one ExListItem
 * per entry. A row's position in dataArr is the index handed back to the shared row listener,
 * which opens the edit page with the trigger id or posts a delete and reloads the list page on
 * success. The cross button and a tap on the shadow both go to the floorplan page.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExListItem;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupTriggerListView extends PopupView {

	private Context ctx;
	/**
	 * Triggers shown in the list, in row order; the shared listener uses a row's index straight
	 * into this array, so rows and entries stay matched only while it is left as built.
	 */
	private JSONArray dataArr;
	private ScreenHome.PageListener pageListener;

	public PopupTriggerListView(Context context, ScreenHome.PageListener pageListenerIn,
			JSONArray triggerArr) {
		super(context, ResolutionHandler.getWByPercentage(0.5f));
		ctx = context;
		pageListener = pageListenerIn;

		dataArr = new JSONArray();
		// Entries of type "schedule" are dropped. An entry without a "type" throws, and the catch
		// ends the copy there, so later triggers are left out too.
		try {
			for (int i = 0; i < triggerArr.length(); i++) {
				if (triggerArr.getJSONObject(i).getString("type")
						.contentEquals("schedule") == false) {
					dataArr.put(triggerArr.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		int tNum = 0;
		DatabaseManager dMgr = new DatabaseManager(ctx);
		try {
			tNum = dMgr.getNumOfTrigger();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		int maxTNum;
		// Licence states 0 and 2 get the licensed cap. Any other state gets the limited cap and,
		// further down, a licence button under the rows.
		if (DatabaseManager.getLicenseState() == 0
				|| DatabaseManager.getLicenseState() == 2) {
			maxTNum = Fun.trigger_num_licensed;
		} else {
			maxTNum = Fun.trigger_num_limited;
		}

		// Title, rows and shadow listener share one try, so an exception while labelling any row
		// ends the build there and leaves the remaining rows and the shadow listener unset.
		try {
			ExTitle et = new ExTitle(ctx, "Trigger List (" + tNum + "/"
					+ maxTNum + ")", ExIconButton.BTN_ADD, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					pageListener.onShowPage(ScreenHome.PAGE_TRIGGER_ADD, null);
				}
			}, ExIconButton.BTN_CROSS, new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					onBack();
				}
			});
			addItem(et);

			if (dataArr.length() == 0) {
				ExLabel el = new ExLabel(ctx, "Nothing");
				el.setBackgroundColor(Theme.contentBgColor);
				addItem(el);
			} else {
				getContent().setPadding(0, 0, 0, 0);
				for (int i = 0; i < dataArr.length(); i++) {
					String type = dataArr.getJSONObject(i).getString("type");
					String name = "";
					// A timer shows its parsed time, a feedback trigger shows "device - control"
					// from the d and c keys of its parameter, and sunrise and sunset show fixed
					// words. Any other type, or a feedback lacking d or c, keeps an empty name, so
					// the label is just " > scene".
					if (type.contentEquals("timer")) {
						name = getTimeFromParameter(dataArr.getJSONObject(i));
					} else if (type.contentEquals("feedback")) {
						JSONObject pObj = Fun.parseParameter(dataArr
								.getJSONObject(i).getString("parameter"));
						if (pObj.has("d") && pObj.has("c")) {
							JSONObject nObj = dMgr.getDeviceControlName(
									pObj.getInt("d"), pObj.getInt("c"));
							// The stored control name goes through Html.fromHtml so any markup or
							// entities become plain text before it is joined to the device name.
							String n = Html.fromHtml(
									nObj.getString("control_name")).toString();
							name = nObj.getString("device_name") + " - " + n;
						}
					} else if (type.contentEquals("sunrise")) {
						name = "Sunrise";
					} else if (type.contentEquals("sunset")) {
						name = "Sunset";
					}
					name += " > "
							+ dMgr.getSceneNameById(dataArr.getJSONObject(i)
									.getInt("scene_id"));
					ExListItem eli = new ExListItem(ctx, i, name,
							ExIconButton.BTN_CONFIG, listener);
					eli.setMaxWidth(ResolutionHandler.getWByPercentage(0.5f));
					addItem(eli);
					ExLine line = new ExLine(ctx);
					getContent().addView(line);
				}

				if (DatabaseManager.getLicenseState() != 0
						&& DatabaseManager.getLicenseState() != 2) {
					addLicenseButton(pageListener);
				}
			}

			setListener(new Listener() {

				@Override
				public void onClick_shadow() {
					onBack();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Closed only after the loop, since feedback and scene names are looked up through it
		// while rows are built.
		dMgr.close();
	}

	/**
	 * Reads "h=" and "m=" pairs from a comma separated parameter such as "h=7,m=5" and formats
	 * them as HH:MM after moving them by the default zone's raw offset. Pairs without exactly one
	 * "=" and unknown keys are ignored. A missing or empty parameter leaves both at 0, and a
	 * number that fails to parse stops the reading there.
	 */
	private String getTimeFromParameter(JSONObject dataObj) {
		int h = 0;
		int m = 0;
		TimeZone tz = TimeZone.getDefault();
		try {
			if (dataObj.has("parameter")
					&& !dataObj.getString("parameter").contentEquals("")) {
				String[] strArr = dataObj.getString("parameter").split(",");
				String[] valArr;
				for (int i = 0; i < strArr.length; i++) {
					valArr = strArr[i].split("=");
					if (valArr.length == 2) {
						if (valArr[0].contentEquals("h")) {
							h = Integer.parseInt(valArr[1]);
						} else if (valArr[0].contentEquals("m")) {
							m = Integer.parseInt(valArr[1]);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, h);
		calendar.set(Calendar.MINUTE, m);

		// shift by the raw offset of the default time zone
		long theTime = calendar.getTimeInMillis() + tz.getRawOffset();
		// With a raw offset of +8 hours, h=7 and m=5 becomes 15:05. The raw offset leaves daylight
		// saving out, and a sum past midnight wraps to the next day's hour.
		calendar.setTimeInMillis(theTime);

		h = calendar.get(Calendar.HOUR_OF_DAY);
		m = calendar.get(Calendar.MINUTE);
		// Each part gets a leading 0 below 10, and 0 itself prints as "0", so 0:0 gives "00:00"
		// and 7:5 gives "07:05".
		return ((h < 10) ? "0" : "") + ((h == 0) ? "0" : h) + ":"
				+ ((m < 10) ? "0" : "") + ((m == 0) ? "0" : m);
	}

	private void onBack() {
		pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
	}

	/**
	 * One listener serves every row; the index it receives is the row's position in dataArr.
	 */
	ExListItem.Listener listener = new ExListItem.Listener() {

		@Override
		public void onClick_btn(int index) {
			JSONObject obj = new JSONObject();
			try {
				// If the id lookup fails, the edit page is still opened, with an empty object.
				obj.put("id", dataArr.getJSONObject(index).getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			pageListener.onShowPage(ScreenHome.PAGE_TRIGGER_EDIT, obj);
		}

		@Override
		public void onDelete(int index) {
			// Every path here calls onLoaded: success, the error callback, and an exception before
			// the post starts.
			pageListener.onLoading("Delete Trigger");
			try {
				int trigger_id = dataArr.getJSONObject(index).getInt("id");
				JSONObject postObj = new JSONObject();
				postObj.put("trigger_id", trigger_id);

				HttpPostAsyncTask httpPost = new HttpPostAsyncTask(ctx,
						HttpPostAsyncTask.DELETE_TRIGGER, postObj,
						new com.brilarex.haclient.utils.HttpPostAsyncTask.Listener() {

							@Override
							public void onSuccess(JSONObject returnObj) {
								pageListener.onLoaded();
								// On success the trigger list page is requested again so it
								// reflects the deletion.
								pageListener.onShowPage(
										ScreenHome.PAGE_TRIGGER_LIST, null);
							}

							@Override
							public void onError(JSONObject returnObj) {
								pageListener.onLoaded();
								Toast.makeText(ctx, "Fail to delete trigger",
										Toast.LENGTH_LONG).show();
							}

						});
				httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				pageListener.onLoaded();
				Toast.makeText(ctx, "Fail to delete Trigger",
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onClick(int index, String status) {
			// do nothing
		}
	};
}
