/*
 * Shows a popup that lists the scenes in the given JSON array, with a header giving the stored
 * scene count against a limit picked from the license state. Each row passes its index back, and
 * that index is used to look up the scene in dataArr. A tap on a row reports the scene id to the
 * caller's Listener. The row's config button opens the edit page with that id, and a delete posts
 * DELETE_SCENE and reloads the list page on success. The header's add button opens the add page,
 * while the cross and a tap on the shadow both return to the floorplan.
 */
package com.brilarex.haclient.extend;

import android.content.Context;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupSceneListView extends PopupView {
    private Context c;
    private ScreenHome.PageListener pageListener;
    /**
     * Each entry needs a name and an integer id; row indices are positions in this array.
     */
    private JSONArray dataArr;
    /**
     * May be null, in which case row taps do nothing.
     */
    private Listener listener;

    public PopupSceneListView(Context context, ScreenHome.PageListener pl, JSONArray arr, Listener l) {
        super(context, ResolutionHandler.getWByPercentage(0.5f));

        this.c = context;
        this.pageListener = pl;
        this.dataArr = arr;
        this.listener = l;

        // Stays 0 if the count query throws; the database is closed on both paths.
        int count = 0;
        DatabaseManager dMgr = new DatabaseManager(c);
        try {
            count = dMgr.getNumOfScene();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();

        // License states other than 0 and 2 get the limited count; for example state 1 uses
        // scene_num_limited, while state 0 or 2 uses scene_num_licensed.
        int limit;
        if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2)
            limit = Fun.scene_num_limited;
        else
            limit = Fun.scene_num_licensed;

        try {
            // With 3 stored scenes and a limit of 10 the title reads "Scene List (3/10)".
            ExTitle et = new ExTitle(c, "Scene List (" + count + "/" + limit + ")", ExIconButton.BTN_ADD,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pageListener.onShowPage(ScreenHome.PAGE_SCENE_ADD, null);
                        }
                    }, ExIconButton.BTN_CROSS,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBack();
                        }
                    });
            this.addItem(et);

            // An empty array shows a single "Nothing" label, and the license button is then never
            // added.
            if(dataArr.length() == 0){
                ExLabel el = new ExLabel(c, "Nothing");
                el.setBackgroundColor(Theme.contentBgColor);
                this.addItem(el);
            }
            else {
                for (int i = 0; i < dataArr.length(); i++) {
                    ExListItem eli = new ExListItem(c, i, dataArr.getJSONObject(i).getString("name"), ExIconButton.BTN_CONFIG, listItemListener);
                    eli.setMaxWidth(ResolutionHandler.getWByPercentage(0.5f));
                    this.addItem(eli);

                    // A separator follows every row, including the last one.
                    ExLine line = new ExLine(c);
                    this.getContent().addView(line);
                }

                // Same state test as the limit above, so the license button appears only in the
                // limited states.
                if (DatabaseManager.getLicenseState() != 0 && DatabaseManager.getLicenseState() != 2)
                    addLicenseButton(pageListener);
            }

            this.setListener(new PopupView.Listener() {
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


    private ExListItem.Listener listItemListener = new ExListItem.Listener() {
        @Override
        public void onClick(int index, String type) {
            try {
                if(listener != null)
                    listener.onClick(dataArr.getJSONObject(index).getInt("id"));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onClick_btn(int index) {
            // If the id lookup fails, the edit page still opens, with an empty object.
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", dataArr.getJSONObject(index).getInt("id"));
            }
            catch(Exception e){
                e.printStackTrace();
            }
            pageListener.onShowPage(ScreenHome.PAGE_SCENE_EDIT, obj);
        }

        // Every outcome calls onLoaded; success reopens the scene list page so the rows are
        // rebuilt from fresh data.
        @Override
        public void onDelete(int index) {
            try {
                JSONObject postObj = new JSONObject();
                postObj.put("scene_id", dataArr.getJSONObject(index).getInt("id"));

                HttpPostAsyncTask httpPost = new HttpPostAsyncTask(c, HttpPostAsyncTask.DELETE_SCENE, postObj, new HttpPostAsyncTask.Listener() {
                    @Override
                    public void onSuccess(JSONObject o) {
                        pageListener.onLoaded();
                        pageListener.onShowPage(ScreenHome.PAGE_SCENE_LIST, null);
                    }

                    @Override
                    public void onError(JSONObject obj) {
                        pageListener.onLoaded();
                        Toast.makeText(c, "Fail to delete scene", Toast.LENGTH_LONG).show();
                    }
                });
                httpPost.execute();
            }
            catch(Exception e){
                e.printStackTrace();
                pageListener.onLoaded();
                Toast.makeText(c, "Fail to delete scene", Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Receives the scene's id from the data, not the row index.
     */
    public interface Listener {
        public void onClick(int id);
    }

}
