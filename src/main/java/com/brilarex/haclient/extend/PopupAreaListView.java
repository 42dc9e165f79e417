/*
 * Shows the areas passed in as a list popup, titled with the locally stored area count against a
 * license-dependent limit. Tapping a row stores that area's id in the local database and opens the
 * floor plan. A row's config button opens the edit page for that area, and deleting a row posts a
 * request and reopens the list on success. The add icon opens the area-add page; closing resets
 * the stored area id to 0 before going to the pre-floor-plan page. Row ids are indexes into
 * dataArr, which each listener method uses to find the area's server id.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExIconButton;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExListItem;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.Fun;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupAreaListView extends PopupView {
    private Context context;
    private ScreenHome.PageListener pageListener;

    /**
     * Areas from the caller. Each entry needs "name" for display and "id" for the lookups in the
     * listener.
     */
    private JSONArray dataArr;

    public PopupAreaListView(Context context, ScreenHome.PageListener pageListener, JSONArray data) {
        super(context, ResolutionHandler.getWByPercentage(0.5f));

        this.context = context;
        this.pageListener = pageListener;

        this.dataArr = data;

        // The count comes from the local database, not from dataArr, so the title can differ from
        // the number of rows shown. A failed query leaves it at 0.
        int count = 0;
        DatabaseManager dMgr = new DatabaseManager(this.context);
        try{
            count = dMgr.getNumOfArea();
        }catch (Exception e){
            e.printStackTrace();
        }
        dMgr.close();

        // license states 0 and 2 get the licensed area limit
        int limit;
        // The same test later decides whether the license button is added.
        if(DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2)
            limit = Fun.area_num_limited;
        else
            limit = Fun.area_num_licensed;

        try{
            // Example: a count of 3 under a limited license gives "Area List (3/", then
            // Fun.area_num_limited, then ")".
            ExTitle et =
                    new ExTitle(
                            context, "Area List ("+count+"/"+limit+")",
                            ExIconButton.BTN_ADD, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupAreaListView.this.pageListener.onShowPage(ScreenHome.PAGE_AREA_ADD, null);
                        }
                    }, ExIconButton.BTN_CROSS, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBack();
                        }
                    }
                    );
            this.addItem(et);

            // An empty array shows one "Nothing" label. The content padding and the license button
            // are changed only when there are rows.
            if(this.dataArr.length() == 0){
                ExLabel el = new ExLabel(context, "Nothing");
                el.setBackgroundColor(Theme.contentBgColor);
                this.addItem(el);
            }
            else {
                this.getContent().setPadding(0, 0, 0, 0);

                for (int i = 0; i < this.dataArr.length(); i++) {
                    // Passing i as the item id lets the listener index back into dataArr. The
                    // listener is already set here because field initializers run right after the
                    // super constructor and before this body.
                    ExListItem eli = new ExListItem(context, i, this.dataArr.getJSONObject(i).getString("name"), ExIconButton.BTN_CONFIG, listener);
                    eli.setMaxWidth(ResolutionHandler.getWByPercentage(0.5f));
                    this.addItem(eli);
                    // A separator line follows every row, including the last one.
                    this.addLine();
                }

                if(DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2){
                    addLicenseButton(pageListener);
                }
            }

            this.setListener(
                    new PopupView.Listener() {
                        @Override
                        public void onClick_shadow() {
                            onBack();
                        }
                    }
            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Clearing the stored area id to 0 before leaving means no area stays selected. The page
     * change carries is_back and the gateway id.
     */
    private void onBack(){
        DatabaseManager dMgr = new DatabaseManager(this.context);
        try{
            dMgr.setAreaId(0);
        }catch (Exception e){
            e.printStackTrace();
        }
        dMgr.close();
        try{
            JSONObject obj = new JSONObject();
            obj.put("is_back", true);
            obj.put("gateway_id", DatabaseManager.gateway_id);
            pageListener.onShowPage(ScreenHome.PAGE_PRE_FLOORPLAN, obj);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * In all three callbacks a failed JSON lookup is only printed. onClick and onClick_btn still
     * change page afterward.
     */
    ExListItem.Listener listener = new ExListItem.Listener() {
        @Override
        public void onClick(int id, String val) {
            DatabaseManager dMgr = new DatabaseManager(PopupAreaListView.this.context);
            try{
                // Stores the chosen area's server id for the floor plan page. If the lookup fails,
                // the previously stored id stays.
                dMgr.setAreaId(dataArr.getJSONObject(id).getInt("id"));
            }catch (Exception e){
                e.printStackTrace();
            }
            dMgr.close();
            PopupAreaListView.this.pageListener.onShowPage(ScreenHome.PAGE_FLOORPLAN, null);
        }

        @Override
        public void onClick_btn(int id) {
            JSONObject obj = new JSONObject();
            try {
                // If the lookup fails, obj stays empty and the edit page opens without an "id".
                obj.put("id", dataArr.getJSONObject(id).getInt("id"));
            }catch (Exception e){
                e.printStackTrace();
            }

            pageListener.onShowPage(ScreenHome.PAGE_AREA_EDIT, obj);
        }

        @Override
        public void onDelete(int id) {
            // The request identifies the area only by its server id. Loading stays up until a
            // callback or the catch clears it.
            PopupAreaListView.this.pageListener.onLoading("Delete Area");

            try{
                int area_id = dataArr.getJSONObject(id).getInt("id");
                JSONObject postObj = new JSONObject();
                postObj.put("area_id", area_id);

                HttpPostAsyncTask httpPost =
                        new HttpPostAsyncTask(
                                PopupAreaListView.this.context, HttpPostAsyncTask.DELETE_AREA, postObj, new HttpPostAsyncTask.Listener() {
                            @Override
                            public void onSuccess(JSONObject obj) {
                                // On success the area list page is shown again.
                                PopupAreaListView.this.pageListener.onLoaded();
                                PopupAreaListView.this.pageListener.onShowPage(ScreenHome.PAGE_AREA_LIST, null);
                            }

                            @Override
                            public void onError(JSONObject obj) {
                                // On failure this popup and its rows stay as they were.
                                PopupAreaListView.this.pageListener.onLoaded();
                                Toast.makeText(PopupAreaListView.this.context, "Fail to delete area", Toast.LENGTH_LONG).show();
                            }
                        }
                        );
                httpPost.execute();

            }
            catch (Exception e){
                e.printStackTrace();
                PopupAreaListView.this.pageListener.onLoaded();
                Toast.makeText(PopupAreaListView.this.context, "Fail to delete Area", Toast.LENGTH_LONG).show();
            }
        }
    };
}
