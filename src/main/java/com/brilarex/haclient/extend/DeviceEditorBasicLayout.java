/*
 * Builds the "Basic" part of a device editor: a name field, the driver choice, address and
 * sub-address fields, Z-Wave and SensorMon action rows, and a list of devices found on the
 * network. The driver is chosen through a chain of spinners (category, brand, model, interface,
 * version), where each selection posts the earlier choices to the server through HttpPostAsyncTask
 * and fills the next spinner. Choosing a version either reuses the saved device or fetches the
 * driver, and then updateAddress merges address values and reports the result through
 * Listener.onUpdateDriver. inputObj maps keys to the input views, and getValue reads them back
 * into one JSON object. Searches share foundDeviceArr and ll_device: initSearch resets them,
 * addFoundDevice appends rows, and endFoundDevice closes the list, while the update*DeviceList
 * methods parse search replies from the host.
 */
package com.brilarex.haclient.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.brilarex.haclient.abstracts.ExEditText;
import com.brilarex.haclient.abstracts.ExLabel;
import com.brilarex.haclient.abstracts.ExLine;
import com.brilarex.haclient.abstracts.ExSpinnerAdapter;
import com.brilarex.haclient.abstracts.ExTitle;
import com.brilarex.haclient.screen.ScreenHome;
import com.brilarex.haclient.screen.ScreenSetupSensorMon;
import com.brilarex.haclient.utils.BleScanner;
import com.brilarex.haclient.utils.DatabaseManager;
import com.brilarex.haclient.utils.HttpPostAsyncTask;
import com.brilarex.haclient.utils.HueScanner;
import com.brilarex.haclient.utils.NetworkPingHandler;
import com.brilarex.haclient.utils.ResolutionHandler;
import com.brilarex.haclient.utils.Theme;
import com.brilarex.haclient.utils.UPnPScanner;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A vertical LinearLayout that holds a title bar and one content column. Its state sits in fields
 * shared by the constructor, the spinner listeners and the scanner callbacks, so those callbacks
 * can change the same views and JSON objects the constructor set up.
 */
public class DeviceEditorBasicLayout extends LinearLayout {
  
    /**
     * The running UPnP scanner, or null. scanUPnP replaces it after initSearch has stopped the old
     * one, and stopScanUPnP ends it and clears it.
     */
    private UPnPScanner uPnPScanner;
    /**
     * The running BLE scanner, or null; it is managed the same way as uPnPScanner, by scanBle and
     * stopScanBle.
     */
    private BleScanner bleScanner;
    /**
     * The running Hue scanner, or null; it is managed the same way, by scanHue and stopScanHue.
     */
    private HueScanner hueScanner;
    /**
     * The saved device JSON passed to the constructor. It supplies default values for every field
     * and spinner, and it is the fallback driver whenever a lookup returns nothing. updateAddress
     * and the onvif stream handling can write into it, for example a new "control" array.
     */
    private JSONObject dataObj;
    /**
     * The context is cast to Activity for runOnUiThread and startActivityForResult, so it must be
     * an Activity.
     */
    private Context c;
    /**
     * Receives driver changes and search notifications. It is checked for null before most
     * onUpdateDriver calls.
     */
    private Listener listener;
    /**
     * Used to show and hide the loading indicator around each server request, and to send "IF"
     * commands to the host for Z-Wave, wemo and onvif actions.
     */
    private ScreenHome.PageListener pageListener;
    /**
     * Maps a field key to its view. The constructor adds name, address, search_result,
     * sub_address_label and sub_address. genEditableLayout adds category, brand, model, interface
     * and version. Whether "version" is present tells updateAddress which mode it is in, and
     * getValue walks every key.
     */
    private JSONObject inputObj;
    private TextWatcher textWatcher;
    /**
     * Holds one TableRow with three labels in a fixed order: Inclusion, Exclusion, Reset.
     * updateZWaveDeviceList finds them by child index 0 to 2, so the order must not change.
     */
    private TableLayout zwave_tbl;
    /**
     * Holds the single "Setup SensorMon" button. It is shown only when the driver model starts
     * with "sensormon".
     */
    private TableLayout sensormon_tbl;
    /**
     * Holds the driver section. It shows read-only labels for a saved device, and
     * genEditableLayout replaces its whole content with the checkbox and the spinners.
     */
    private LinearLayout ll_driver;
    /**
     * The list of search results. Any child added to it fires listener.onSearchDevice through the
     * hierarchy listener set in the constructor.
     */
    private LinearLayout ll_device;
    /**
     * The progress spinner shown during a search. initSearch creates it once, and addFoundDevice
     * removes it and adds it again so it stays below the newest result.
     */
    private ProgressBar pb_searchNetwork;
    /**
     * The running network ping search started by findGateway. stopFindGateway stops it and sets it
     * to null.
     */
    private NetworkPingHandler networkPingHandler;
    private String oldSubAddress = "";
    /**
     * Id of the driver currently in effect; 0 means none. updateAddress and the constructor set
     * it, getValue writes it out, and the lookups use it to read the driver from DatabaseManager.
     */
    private int driver_id = 0;
    /**
     * A static flag, so every instance of this layout shares it. The constructor sets it from the
     * saved protocol and the editable checkbox sets it when toggled. Every driver request sends it
     * as is_use_global_cache, and the lookups use it to choose between gDriverObj and the
     * database.
     */
    public static boolean isGlobalCache = false;
    
    /**
     * width is the width available for the content, and each edit field is sized to it minus twice
     * the horizontal padding. handler becomes the editor Listener and listener becomes the page
     * listener; the names of these two parameters are crossed relative to the fields.
     */
    public DeviceEditorBasicLayout(Context context, JSONObject data, Listener handler, int width, ScreenHome.PageListener listener) {
        super(context);
        c = context;
        dataObj = data;
        this.listener = handler;
        pageListener = listener;
        
        setOrientation(LinearLayout.VERTICAL);
        inputObj = new JSONObject();
        
        try {
            // Starts with the saved driver id, so the lookups in updateAddress and onClick_search
            // work before the user touches the spinners.
            if (dataObj.has("driver_id")) { driver_id = dataObj.getInt("driver_id"); }
            
            ExTitle el = new ExTitle(c, "Basic");
            el.setColor(0xFFFFFFFF, Theme.titleBgColor);
            addView(el);
            
            LinearLayout ll = new LinearLayout(c);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setBackgroundColor(Theme.contentBgColor);
            ll.setPadding(0, 0, 0, ResolutionHandler.getPaddingH());
            
            ExLabel el1 = new ExLabel(c, "Name");
            ll.addView(el1);
            
            ExEditText et = new ExEditText(c, "");
            if (dataObj.has("name")) {
                et.setText(Html.fromHtml(dataObj.getString("name")));
            }
            // The field has to be added before its width is set, because addView is what gives it
            // the LinearLayout params that are then narrowed.
            ll.addView(et);
            ((LayoutParams) et.getLayoutParams()).width = width - ResolutionHandler.getPaddingW() *2;
            inputObj.put("name", et);
            
            LinearLayout.LayoutParams p_ll_driver = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll_driver = new LinearLayout(c);
            ll_driver.setOrientation(LinearLayout.VERTICAL);
            // Derived only from the saved protocol string, so it resets the shared static flag
            // every time an editor is built.
            isGlobalCache = ((dataObj.has("protocol")) && (dataObj.getString("protocol").contentEquals("global_cache")));
            
            // In global_cache mode drivers are not read from DatabaseManager, so the saved data
            // becomes the driver object that updateAddress, the search and getValue read.
            if (isGlobalCache) {
                gDriverObj = dataObj;
            }
            
            // A saved device (id > 0) first shows its driver as plain labels. "Unlock to edit"
            // replaces them with the spinners. A new device skips this block and goes straight to
            // genEditableLayout below.
            if ((dataObj.has("id")) && (dataObj.getInt("id") > 0)) {
                LinearLayout.LayoutParams p_ck_g = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                p_ck_g.gravity = Gravity.RIGHT;
                p_ck_g.topMargin = ResolutionHandler.getPaddingH();
                p_ck_g.rightMargin = ResolutionHandler.getPaddingW();

                CheckBox ck_g = new CheckBox(c);
                if ((dataObj.has("protocol")) && (dataObj.getString("protocol").contentEquals("global_cache"))) {
                    ck_g.setChecked(true);
                }
                ck_g.setText("Use Global Caché");
                ck_g.setTextSize(ResolutionHandler.fontsize_default);
                ck_g.setTypeface(ScreenHome.defaultFont);
                ck_g.setTextColor(0xFF454545);
                // The checkbox here only shows the saved mode. The enabled copy built in
                // genEditableLayout is the one with a listener that changes isGlobalCache.
                ck_g.setEnabled(false);
                ll_driver.addView(ck_g, p_ck_g);
                
                ExLabel el2 = new ExLabel(c, "Category");
                ll_driver.addView(el2);

                ExLabel el_cat = new ExLabel(c, (dataObj.has("category")) ? dataObj.getString("category") : "");
                el_cat.setEnable(false);
                ll_driver.addView(el_cat);
                LinearLayout.LayoutParams p_el_cat = (LinearLayout.LayoutParams) el_cat.getLayoutParams();
                p_el_cat.leftMargin = ResolutionHandler.getPaddingW();
                p_el_cat.rightMargin = ResolutionHandler.getPaddingW();

                ExLabel el3 = new ExLabel(c, "Brand");
                ll_driver.addView(el3);
                String brand = (dataObj.has("brand")) ? dataObj.getString("brand") : "";
                // A "*" brand is a wildcard, and it is shown as "All" here as it is in
                // EditorSpinner.
                if (brand.contentEquals("*")) { brand = "All"; }
                ExLabel el_brand = new ExLabel(c, brand);
                el_brand.setEnable(false);
                ll_driver.addView(el_brand);
                LinearLayout.LayoutParams p_el_brand = (LinearLayout.LayoutParams) el_brand.getLayoutParams();
                p_el_brand.leftMargin = ResolutionHandler.getPaddingW();
                p_el_brand.rightMargin = ResolutionHandler.getPaddingW();

                ExLabel el4 = new ExLabel(c, "Model");
                ll_driver.addView(el4);
                String model = (dataObj.has("model")) ? dataObj.getString("model") : "";
                if (model.contentEquals("*")) { model = "All"; }
                ExLabel el_model = new ExLabel(c, model);
                el_model.setEnable(false);
                ll_driver.addView(el_model);
                LinearLayout.LayoutParams p_el_model = (LinearLayout.LayoutParams) el_model.getLayoutParams();
                p_el_model.leftMargin = ResolutionHandler.getPaddingW();
                p_el_model.rightMargin = ResolutionHandler.getPaddingW();

                TableLayout inf_tbl = new TableLayout(c);
                inf_tbl.setColumnStretchable(0, true);
                inf_tbl.setBaselineAligned(false);
                TableRow tr_inf = new TableRow(c);
                TableRow.LayoutParams p_el5 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                ExLabel el5 = new ExLabel(c, "Control Interface");
                tr_inf.addView(el5, p_el5);
                TableRow.LayoutParams p_el10 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                ExLabel el10 = new ExLabel(c, "Version");
                tr_inf.addView(el10, p_el10);
                inf_tbl.addView(tr_inf);
                TableRow tr_inf2 = new TableRow(c);
                TableRow.LayoutParams p_el_inf = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                p_el_inf.leftMargin = ResolutionHandler.getPaddingW();

                ExLabel el_inf = new ExLabel(c, (dataObj.has("interface")) ? dataObj.getString("interface") : "");
                el_inf.setEnable(false);
                tr_inf2.addView(el_inf, p_el_inf);

                TableRow.LayoutParams p_el_version = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                p_el_version.leftMargin = ResolutionHandler.getPaddingW();
                p_el_version.rightMargin = ResolutionHandler.getPaddingW();
                String version = (dataObj.has("version")) ? dataObj.getString("version") : "";
                // Drops a trailing ".0" for display: "2.0" becomes "2", while "2.10" stays as it
                // is because it ends in "10".
                if (version.endsWith(".0")) {
                    version = version.substring(0, (version.length() - 2));
                }
                ExLabel el_version = new ExLabel(c, version);
                el_version.setEnable(false);
                tr_inf2.addView(el_version, p_el_version);
                
                inf_tbl.addView(tr_inf2);
                ll_driver.addView(inf_tbl);
                
                ExLabel el_modify = new ExLabel(c, "Unlock to edit");
                el_modify.setColor(0xFFFFFFFF, Theme.btnBlueColor);
                // Switches the driver section to the editable spinners. Those spinners then reload
                // their lists from the server, starting with the categories.
                el_modify.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
                    genEditableLayout();
                }});
                el_modify.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH()/2, ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH()/2);
                ll_driver.addView(el_modify);
                LinearLayout.LayoutParams p_el_modify = (LinearLayout.LayoutParams) el_modify.getLayoutParams();
                p_el_modify.leftMargin = ResolutionHandler.getPaddingW();
                p_el_modify.rightMargin = ResolutionHandler.getPaddingW();
                p_el_modify.topMargin = ResolutionHandler.getPaddingH();
                p_el_modify.bottomMargin = ResolutionHandler.getPaddingH();
                p_el_modify.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                p_el_modify.gravity = Gravity.RIGHT;
                
                ExLine line = new ExLine(c);
                ll_driver.addView(line);
            }
            ll.addView(ll_driver, p_ll_driver);
            
            // The Z-Wave row starts hidden. It is shown only when the saved protocol is "zwave",
            // and updateAddress and the version listener change its visibility again when the
            // driver changes.
            LinearLayout.LayoutParams p_zwave_tbl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_zwave_tbl.topMargin = ResolutionHandler.getPaddingH();
            p_zwave_tbl.leftMargin = ResolutionHandler.getPaddingW();
            p_zwave_tbl.rightMargin = ResolutionHandler.getPaddingW();
            zwave_tbl = new TableLayout(c);
            zwave_tbl.setColumnStretchable(0, true);
            zwave_tbl.setColumnStretchable(1, true);
            // Column 2 (Reset) is kept from shrinking while the first two columns stretch to share
            // the spare width.
            zwave_tbl.setColumnShrinkable(2, false);
            zwave_tbl.setBaselineAligned(false);
            zwave_tbl.setVisibility(View.GONE);
            if (dataObj.has("protocol")) {
                if (dataObj.getString("protocol").contentEquals("zwave")) {
                    zwave_tbl.setVisibility(View.VISIBLE);
                }
            }
            TableRow tr_zwave = new TableRow(c);
            TableRow.LayoutParams p_el11 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel el11 = new ExLabel(c, "Inclusion");
            el11.setColor(0xFFFFFFFF, Theme.btnBlueColor);
            el11.setOnClickListener(onClick_inclusion);
            tr_zwave.addView(el11, p_el11);
            TableRow.LayoutParams p_et12 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel et12 = new ExLabel(c, "Exclusion");
            et12.setColor(0xFFFFFFFF, Theme.btnRedColor);
            et12.setOnClickListener(onClick_exclusion);
            tr_zwave.addView(et12, p_et12);
            TableRow.LayoutParams p_et13 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel et13 = new ExLabel(c, "Reset");
            et13.setColor(0xFFFFFFFF, Theme.btnGrayColor);
            et13.setOnClickListener(onClick_reset);
            tr_zwave.addView(et13, p_et13);
            zwave_tbl.addView(tr_zwave);
            ll.addView(zwave_tbl, p_zwave_tbl);
            
            LinearLayout.LayoutParams p_sensormon_tbl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_sensormon_tbl.topMargin = ResolutionHandler.getPaddingH();
            p_sensormon_tbl.leftMargin = ResolutionHandler.getPaddingW();
            p_sensormon_tbl.rightMargin = ResolutionHandler.getPaddingW();
            sensormon_tbl = new TableLayout(c);
            sensormon_tbl.setColumnStretchable(0, true);
            sensormon_tbl.setColumnStretchable(1, true);
            sensormon_tbl.setColumnShrinkable(2, false);
            sensormon_tbl.setBaselineAligned(false);
            sensormon_tbl.setVisibility(View.GONE);
            // The model is lowercased and its spaces removed before the prefix test, so "Sensor
            // Mon 2" becomes "sensormon2" and matches; updateAddress applies the same test.
            if (dataObj.has("model")) {
                if (dataObj.getString("model").toLowerCase(Locale.ENGLISH).replace(" ", "").startsWith("sensormon")) {
                    sensormon_tbl.setVisibility(View.VISIBLE);
                }
            }
            TableRow tr_sensormon = new TableRow(c);
            TableRow.LayoutParams p_el18 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel el18 = new ExLabel(c, "Setup SensorMon");
            el18.setColor(0xFFFFFFFF, Theme.btnBlueColor);
            el18.setOnClickListener(onClick_setupSensorMon);
            tr_sensormon.addView(el18, p_el18);
            sensormon_tbl.addView(tr_sensormon);
            ll.addView(sensormon_tbl, p_sensormon_tbl);
            
            // A header row with the "IP Address" label and a "Search" link. Column 0 stretches,
            // which pushes the link to the right edge.
            TableLayout addr_tbl = new TableLayout(c);
            addr_tbl.setColumnStretchable(0, true);
            addr_tbl.setBaselineAligned(false);
            TableRow tr_addr = new TableRow(c);
            TableRow.LayoutParams p_el7 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel el7 = new ExLabel(c, "IP Address");
            tr_addr.addView(el7, p_el7);
            TableRow.LayoutParams p_et9 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel et9 = new ExLabel(c, "Search");
            et9.setTextColor(0xCC0000DD);
            et9.setOnClickListener(onClick_search);
            tr_addr.addView(et9, p_et9);
            addr_tbl.addView(tr_addr);
            ll.addView(addr_tbl);
            
            // Address in the form "host" or "host:port". The part after the colon is the port used
            // by the network search.
            ExEditText et2 = new ExEditText(c, (dataObj.has("address")) ? dataObj.getString("address") : "");
            ll.addView(et2);
            ((LayoutParams) et2.getLayoutParams()).width = width - ResolutionHandler.getPaddingW() *2;
            inputObj.put("address", et2);

            LinearLayout.LayoutParams p_ll_device = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_ll_device.leftMargin = ResolutionHandler.getPaddingW();
            p_ll_device.rightMargin = ResolutionHandler.getPaddingW();
            p_ll_device.topMargin = ResolutionHandler.getPaddingH();
            // The search-result panel. It starts hidden and holds only a progress bar, and
            // initSearch makes it visible and clears it.
            ll_device = new LinearLayout(c);
            ll_device.setBackgroundColor(0xDDFFFFFF);
            ll_device.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams p_pb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p_pb.gravity = Gravity.CENTER_HORIZONTAL;
            ProgressBar pb = new ProgressBar(c);
            ll_device.addView(pb, p_pb);
            ll.addView(ll_device, p_ll_device);
            // Kept under "search_result" so updateAddress and the search dialog can show it.
            // getValue skips it, because it is neither an edit field nor a spinner.
            inputObj.put("search_result", ll_device);
            ll_device.setVisibility(View.GONE);

            // Fires for every direct child added to the panel: result rows, separators, the
            // progress bar and the "Not Found" label alike.
            ll_device.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() { public void onChildViewAdded(View parent, View child) {
            	DeviceEditorBasicLayout.this.listener.onSearchDevice();
            } 
            public void onChildViewRemoved(View p, View child) {} 
            });
            
            ExLabel el8 = new ExLabel(c, "Sub-Address");
            ll.addView(el8);
            // Stored so callers can reach the label; getValue ignores it because it is an ExLabel.
            inputObj.put("sub_address_label", el8);

            ExEditText et3 = new ExEditText(c, (dataObj.has("sub_address")) ? dataObj.getString("sub_address") : "");
            ll.addView(et3);
            ((LayoutParams) et3.getLayoutParams()).width = width - ResolutionHandler.getPaddingW() *2;
            inputObj.put("sub_address", et3);
            
            addView(ll);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Runs even if building the layout threw. A saved device goes through updateAddress, which
        // fills the address from its driver and may start an automatic search; a new device gets
        // the spinners right away.
        try {
            if ((dataObj.has("id")) && (dataObj.getInt("id") > 0)) {
                updateAddress();
            } else {
                genEditableLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Clears the driver section and rebuilds it as an enabled checkbox plus the five spinners,
     * registering each spinner in inputObj. Each spinner gets its default from dataObj, so the
     * saved driver is selected again as each list arrives. The chain starts with loadCategory;
     * each spinner's listener then loads the next one.
     */
    private void genEditableLayout() {
        ll_driver.removeAllViews();
        
        try {
            LinearLayout.LayoutParams p_ck_g = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p_ck_g.gravity = Gravity.RIGHT;
            p_ck_g.topMargin = ResolutionHandler.getPaddingH();
            p_ck_g.rightMargin = ResolutionHandler.getPaddingW();

            CheckBox ck_g = new CheckBox(c);
            if ((dataObj.has("protocol")) && (dataObj.getString("protocol").contentEquals("global_cache"))) {
                ck_g.setChecked(true);
            }
            ck_g.setText("Use Global Caché");
            ck_g.setTextSize(ResolutionHandler.fontsize_default);
            ck_g.setTypeface(ScreenHome.defaultFont);
            ck_g.setTextColor(0xFF454545);
            // Toggling the checkbox changes the shared flag and reloads the categories, because
            // global_cache drivers come from a different list on the server.
            ck_g.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isGlobalCache = isChecked;
                loadCategory();
            }});
            ll_driver.addView(ck_g, p_ck_g);
            
            ExLabel el2 = new ExLabel(c, "Category");
            ll_driver.addView(el2);

            // The default is matched against each entry's cat_code, not against the category name
            // shown.
            CategoryEditorSpinner catSpinner = new CategoryEditorSpinner(c, (dataObj.has("cat_code")) ? dataObj.getString("cat_code") : "");
            catSpinner.setOnItemSelectedListener(onSelect_catSpinner);
            ll_driver.addView(catSpinner);
            inputObj.put("category", catSpinner);

            ExLabel el3 = new ExLabel(c, "Brand");
            ll_driver.addView(el3);
            // Brand, model and interface all use the plain EditorSpinner; their defaults are
            // matched against the raw strings the server returns.
            EditorSpinner brandSpinner = new EditorSpinner(c, (dataObj.has("brand")) ? dataObj.getString("brand") : "");
            brandSpinner.setOnItemSelectedListener(onSelect_brandSpinner);
            ll_driver.addView(brandSpinner);
            inputObj.put("brand", brandSpinner);

            ExLabel el4 = new ExLabel(c, "Model");
            ll_driver.addView(el4);
            EditorSpinner modelSpinner = new EditorSpinner(c, (dataObj.has("model")) ? dataObj.getString("model") : "");
            modelSpinner.setOnItemSelectedListener(onSelect_modelSpinner);
            ll_driver.addView(modelSpinner);
            inputObj.put("model", modelSpinner);

            TableLayout inf_tbl = new TableLayout(c);
            inf_tbl.setColumnStretchable(0, true);
            inf_tbl.setBaselineAligned(false);
            TableRow tr_inf = new TableRow(c);
            TableRow.LayoutParams p_el5 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel el5 = new ExLabel(c, "Control Interface");
            tr_inf.addView(el5, p_el5);
            TableRow.LayoutParams p_el10 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ExLabel el10 = new ExLabel(c, "Version");
            tr_inf.addView(el10, p_el10);
            inf_tbl.addView(tr_inf);
            TableRow tr_inf2 = new TableRow(c);
            TableRow.LayoutParams p_interfaceSpinner = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p_interfaceSpinner.leftMargin = ResolutionHandler.getPaddingW();
            EditorSpinner interfaceSpinner = new EditorSpinner(c, (dataObj.has("interface")) ? dataObj.getString("interface") : "");
            interfaceSpinner.setOnItemSelectedListener(onSelect_interfaceSpinner);
            tr_inf2.addView(interfaceSpinner, p_interfaceSpinner);
            inputObj.put("interface", interfaceSpinner);

            TableRow.LayoutParams p_versionSpinner = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p_versionSpinner.leftMargin = ResolutionHandler.getPaddingW();
            p_versionSpinner.rightMargin = ResolutionHandler.getPaddingW();
            // The version default is matched inside VersionEditorSpinner.update by comparing
            // numbers written as text.
            VersionEditorSpinner versionSpinner = new VersionEditorSpinner(c, (dataObj.has("version")) ? dataObj.getString("version") : "");
            versionSpinner.setOnItemSelectedListener(onSelect_versionSpinner);
            tr_inf2.addView(versionSpinner, p_versionSpinner);
            inputObj.put("version", versionSpinner);

            inf_tbl.addView(tr_inf2);
            ll_driver.addView(inf_tbl);
            
            // Starts the chain. Every spinner except category stays blank until the one above it
            // has a choice.
            loadCategory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Requests the category list with only the global_cache flag. On success it fills the category
     * spinner with isUseDefault true, so the saved cat_code is selected if it is listed. Both
     * callbacks end the loading indicator before doing anything else, so a failure leaves no
     * spinner on screen.
     */
    private void loadCategory() {
        try {
            pageListener.onLoading("Loading category...");
            JSONObject obj = new JSONObject();
            obj.put("is_use_global_cache", isGlobalCache);
            new HttpPostAsyncTask(c, HttpPostAsyncTask.GET_DRIVER_CAT, obj, new HttpPostAsyncTask.Listener() {

                public void onSuccess(JSONObject obj) {
                    pageListener.onLoaded();
                    try {
                        ((CategoryEditorSpinner) inputObj.get("category")).update(obj.getJSONArray("data"), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onError(JSONObject obj) {
                	pageListener.onLoaded();
                    try {
                        Toast.makeText(c, "Fail to get category, please check your network", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Merges address and sub-address from the saved device and the current driver, writes them
     * into the fields, may start an automatic search, and reports the driver. There are three
     * cases: the same driver as the saved device, a different driver that was found, or no driver.
     */
    private void updateAddress() {
        DatabaseManager dMgr = new DatabaseManager(c);
        try {
            // The field value before merging. Comparing against it later decides whether the
            // address changed enough to start an automatic search.
            String ori_address = ((ExEditText) inputObj.get("address")).getText().toString();
            if (inputObj.has("version")) {
                // In editable mode the id comes from the version spinner. With the blank entry
                // selected, getSelectedDriverId returns "", Integer.parseInt throws, and the catch
                // below ends the whole update.
                driver_id = Integer.parseInt(((VersionEditorSpinner) inputObj.get("version")).getSelectedDriverId());
            } else {
                driver_id = dataObj.getInt("driver_id");
            }
            
            JSONObject driverObj;
            if (isGlobalCache) {
                // In global_cache mode the driver exists only once it has been fetched or copied
                // from dataObj; until then there is nothing to merge.
                if (gDriverObj == null) {
                    return;
                }
                driverObj = gDriverObj;
            } else {
                driverObj = dMgr.getDriverById(driver_id);
            }
            // A database miss gives an empty object, so the saved device stands in as the driver.
            if (driverObj.length() == 0) {
                driverObj = dataObj;
            }
            
            String address = ((ExEditText) inputObj.get("address")).getText().toString();
            String sub_address = ((ExEditText) inputObj.get("sub_address")).getText().toString();
            // True when the chosen driver id equals the saved one and the saved protocol's
            // global_cache state matches the current mode.
            if ((dataObj.has("driver_id")) && (dataObj.getInt("driver_id") == driver_id)
                    && (((dataObj.has("protocol")) && (dataObj.getString("protocol").contentEquals("global_cache"))) == isGlobalCache)) {
                // Same driver as the saved device: keep its values, only take the driver's port
                if (isGlobalCache && driverObj.has("control")) {
                    // A global_cache driver carries its own "control" list, and it is copied into
                    // the saved data that is reported below.
                    dataObj.put("control", driverObj.getJSONArray("control"));
                }
                if (!address.contentEquals("")) {
                    int portIndex = address.indexOf(":");
                    if ((portIndex > 0) && (address.indexOf("\\.") < portIndex)) {
                        int newPortIndex = driverObj.getString("address").indexOf(":");
                        if ((newPortIndex > 0) && (driverObj.getString("address").indexOf("\\.") < newPortIndex)) {
                            address = address.substring(0, portIndex) + driverObj.getString("address").substring(newPortIndex);
                        }
                    }
                }
                // Empty values are filled in this order: the field text, then the saved device,
                // then the driver's default.
                if (address.contentEquals("") && dataObj.has("address")) {
                    address = dataObj.getString("address");
                }
                if (address.contentEquals("") && driverObj.has("address")) {
                    address = driverObj.getString("address");
                }
                if (sub_address.contentEquals("") && dataObj.has("sub_address")) {
                    sub_address = dataObj.getString("sub_address");
                }
                if (sub_address.contentEquals("") && driverObj.has("sub_address")) {
                    sub_address = driverObj.getString("sub_address");
                }
                ((ExEditText) inputObj.get("address")).setText(address);
                ((ExEditText) inputObj.get("sub_address")).setText(sub_address);
                ((ExEditText) inputObj.get("address")).setHint(address);
                ((ExEditText) inputObj.get("sub_address")).setHint(sub_address);
                // Sets the id back to the saved one, so driver_id stays the saved device's id in
                // this branch.
                driver_id = dataObj.getInt("driver_id");
                
                // Only a changed address starts a search. Scanner protocols run with isShowError
                // false, so their failures end the list quietly. tcp, http and global_cache
                // instead ping the network for the address's port.
                if (!ori_address.contentEquals(address)) {
                    if ((!driverObj.getString("protocol").contentEquals("tcp"))
                            && (!driverObj.getString("protocol").contentEquals("http"))
                            && (!driverObj.getString("protocol").contentEquals("global_cache"))) {
                        if (driverObj.getString("protocol").contentEquals("ble")) {
                            scanBle(false);
                        } else if (driverObj.getString("protocol").contentEquals("upnp")) {
                            scanUPnP(false);
                        } else if (driverObj.getString("protocol").contentEquals("wemo")) {
                            initSearch();
                            pageListener.onSendCmd("IF", new String[]{"Wemo", "search"});
                        } else if (driverObj.getString("protocol").contentEquals("onvif")) {
                            initSearch();
                            pageListener.onSendCmd("IF", new String[]{"Onvif", "search"});
                        } else if (driverObj.getString("protocol").contentEquals("hue")) {
                            scanHue(false);
                        }
                    } else {
                        int portIndex = address.indexOf(":");
                        if ((portIndex > 0) && (address.indexOf("\\.") < portIndex)) {
                            int port = Integer.parseInt(address.substring(portIndex + 1));
                            findGateway(port);
                            ((LinearLayout) inputObj.get("search_result")).setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (listener != null) {
                    // For the same driver, the saved data object itself is reported. Any control
                    // list copied in above travels with it.
                    listener.onUpdateDriver(dataObj);
                }
            } else if (driverObj.length() > 0) {
                String cat_code = driverObj.getString("cat_code");
                String brand = driverObj.getString("brand");
                String model = driverObj.getString("model");
                String inf = driverObj.getString("interface");
                // address is the field text at this point, so an empty field already makes this
                // false. In practice the port is swapped only when the field has text and one of
                // cat_code, brand, model or interface differs from the saved device.
                if (((((ExEditText) inputObj.get("address")).getText().toString().contentEquals(""))
                        || (!dataObj.has("cat_code")) || (!dataObj.getString("cat_code").contentEquals(cat_code))
                        || (!dataObj.has("brand")) || (!dataObj.getString("brand").contentEquals(brand))
                        || (!dataObj.has("model")) || (!dataObj.getString("model").contentEquals(model))
                        || (!dataObj.has("interface")) || (!dataObj.getString("interface").contentEquals(inf)))
                        && (!address.contentEquals(""))) {
                    int portIndex = address.indexOf(":");
                    if ((portIndex > 0) && (address.indexOf("\\.") < portIndex)) {
                        int newPortIndex = driverObj.getString("address").indexOf(":");
                        if ((newPortIndex > 0) && (driverObj.getString("address").indexOf("\\.") < newPortIndex)) {
                            address = address.substring(0, portIndex) + driverObj.getString("address").substring(newPortIndex);
                        }
                    }
                }
                // With no typed address, the driver's default address is used as it is, port
                // included.
                if (address.contentEquals("")) {
                    address = driverObj.getString("address");
                }
                // A driver with an empty sub-address clears the field, so a sub-address left over
                // from the previous driver is dropped. Otherwise a typed value wins over the
                // driver's default.
                if (driverObj.getString("sub_address").contentEquals("")) {
                    sub_address = "";
                } else if (sub_address.contentEquals("")) {
                    sub_address = driverObj.getString("sub_address");
                }
                ((ExEditText) inputObj.get("address")).setText(address);
                ((ExEditText) inputObj.get("sub_address")).setText(sub_address);
                ((ExEditText) inputObj.get("address")).setHint(address);
                ((ExEditText) inputObj.get("sub_address")).setHint(sub_address);
                // These puts change the object in place, and that object may be gDriverObj or
                // dataObj, so those shared objects see the merged values too.
                driverObj.put("address", address);
                driverObj.put("sub_address", sub_address);
                driverObj.put("driver_id", driver_id);
                driverObj.put("cat_code", cat_code);
                driverObj.put("model", model);
                
                if (!ori_address.contentEquals(address)) {
                    if ((!driverObj.getString("protocol").contentEquals("tcp"))
                            && (!driverObj.getString("protocol").contentEquals("http"))
                            && (!driverObj.getString("protocol").contentEquals("global_cache"))) {
                        if (driverObj.getString("protocol").contentEquals("ble")) {
                            scanBle(false);
                        } else if (driverObj.getString("protocol").contentEquals("upnp")) {
                            scanUPnP(false);
                        } else if (driverObj.getString("protocol").contentEquals("wemo")) {
                            initSearch();
                            pageListener.onSendCmd("IF", new String[]{"Wemo", "search"});
                        } else if (driverObj.getString("protocol").contentEquals("onvif")) {
                            initSearch();
                            pageListener.onSendCmd("IF", new String[]{"Onvif", "search"});
                        } else if (driverObj.getString("protocol").contentEquals("hue")) {
                            scanHue(false);
                        }
                    } else {
                        int portIndex = address.indexOf(":");
                        if ((portIndex > 0) && (address.indexOf("\\.") < portIndex)) {
                            int port = Integer.parseInt(driverObj.getString("address").substring(portIndex + 1));
                            findGateway(port);
                            ((LinearLayout) inputObj.get("search_result")).setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (listener != null) {
                    listener.onUpdateDriver(driverObj);
                }
            } else {
                ((ExEditText) inputObj.get("address")).setText("");
                ((ExEditText) inputObj.get("sub_address")).setText("");
                ((ExEditText) inputObj.get("address")).setHint("");
                ((ExEditText) inputObj.get("sub_address")).setHint("");
                driver_id = 0;
                if (listener != null) {
                    listener.onUpdateDriver(null);
                }
            }
            
            // Shows or hides the Z-Wave and SensorMon rows for whichever object ended up as the
            // driver. If it lacks "protocol" or "model", getString throws and both rows keep their
            // current state.
            if (driverObj.getString("protocol").contentEquals("zwave")) {
                zwave_tbl.setVisibility(View.VISIBLE);
            } else {
                zwave_tbl.setVisibility(View.GONE);
            }
            if (driverObj.getString("model").toLowerCase(Locale.ENGLISH).replace(" ", "").startsWith("sensormon")) {
                sensormon_tbl.setVisibility(View.VISIBLE);
            } else {
                sensormon_tbl.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
    }
    
    /**
     * Loads the brand list for the chosen category. The tag holds the last position handled:
     * update() sets it to -1 so the next selection counts as new, and events that repeat the same
     * position are ignored. A null tag means no list has arrived yet, so the event is ignored too.
     * Choosing the blank entry (position 0) resets the brand spinner to blank.
     */
    AdapterView.OnItemSelectedListener onSelect_catSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            try {
                if (inputObj.has("category")) {
                    CategoryEditorSpinner sp = (CategoryEditorSpinner) inputObj.get("category");
                    if ((sp != null) && (sp.getTag() != null) && ((Integer)sp.getTag() != sp.getSelectedItemPosition())) {
                        sp.setTag(sp.getSelectedItemPosition());
                        if (sp.getSelectedItemPosition() > 0) {
                        	pageListener.onLoading("Loading brand...");
                            
                            JSONObject postObj = new JSONObject();
                            // Sends both the code and the display name of the category, together
                            // with the current global_cache mode.
                            postObj.put("is_use_global_cache", isGlobalCache);
                            postObj.put("cat_code", sp.getSelectedCatCode());
                            postObj.put("category", sp.getSelectedCat());
                            new HttpPostAsyncTask(c, HttpPostAsyncTask.GET_DRIVER_BRAND, postObj, new HttpPostAsyncTask.Listener() {

                                public void onSuccess(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        ((EditorSpinner) inputObj.get("brand")).update("brand", obj.getJSONArray("data"), true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onError(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        Toast.makeText(c, "Fail to get brand, please check your network", Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        } else {
                            ((EditorSpinner) inputObj.get("brand")).setSelection(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onNothingSelected(AdapterView<?> adapter) {}
    };
    
    /**
     * Loads the model list for the chosen brand. The tag guard and the blank-entry reset work as
     * in the category listener.
     */
    AdapterView.OnItemSelectedListener onSelect_brandSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            try {
                if (inputObj.has("brand")) {
                    EditorSpinner sp = (EditorSpinner) inputObj.get("brand");
                    if ((sp != null) && (sp.getTag() != null) && ((Integer)sp.getTag() != sp.getSelectedItemPosition())) {
                        sp.setTag(sp.getSelectedItemPosition());
                        if (sp.getSelectedItemPosition() > 0) {
                            pageListener.onLoading("Loading model...");
                            
                            JSONObject postObj = new JSONObject();
                            postObj.put("is_use_global_cache", isGlobalCache);
                            postObj.put("cat_code", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCatCode());
                            postObj.put("category", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCat());
                            // getSelectedItem returns the raw server value, so a wildcard brand is
                            // sent as "*", not as the "All" shown on screen.
                            postObj.put("brand", sp.getSelectedItem());
                            new HttpPostAsyncTask(c, HttpPostAsyncTask.GET_DRIVER_MODEL, postObj, new HttpPostAsyncTask.Listener() {

                                public void onSuccess(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        ((EditorSpinner) inputObj.get("model")).update("model", obj.getJSONArray("data"), true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onError(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        Toast.makeText(c, "Fail to get model, please check your network", Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        } else {
                            ((EditorSpinner) inputObj.get("model")).setSelection(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onNothingSelected(AdapterView<?> adapter) {}
    };
    
    /**
     * Loads the interface list for the chosen model, sending the full category, brand and model
     * path.
     */
    AdapterView.OnItemSelectedListener onSelect_modelSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            try {
                if (inputObj.has("model")) {
                    EditorSpinner sp = (EditorSpinner) inputObj.get("model");
                    if ((sp != null) && (sp.getTag() != null) && ((Integer)sp.getTag() != sp.getSelectedItemPosition())) {
                        sp.setTag(sp.getSelectedItemPosition());
                        if (sp.getSelectedItemPosition() > 0) {
                            pageListener.onLoading("Loading interface...");
                            
                            JSONObject postObj = new JSONObject();
                            postObj.put("is_use_global_cache", isGlobalCache);
                            postObj.put("cat_code", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCatCode());
                            postObj.put("category", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCat());
                            postObj.put("brand", ((EditorSpinner) inputObj.get("brand")).getSelectedItem());
                            postObj.put("model", sp.getSelectedItem());
                            new HttpPostAsyncTask(c, HttpPostAsyncTask.GET_DRIVER_INTERFACE, postObj, new HttpPostAsyncTask.Listener() {

                                public void onSuccess(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        ((EditorSpinner) inputObj.get("interface")).update("interface", obj.getJSONArray("data"), true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onError(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        Toast.makeText(c, "Fail to get interface, please check your network", Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        } else {
                            ((EditorSpinner) inputObj.get("interface")).setSelection(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onNothingSelected(AdapterView<?> adapter) {}
    };
    
    /**
     * Loads the version list for the chosen interface. The version spinner receives the raw array,
     * because each entry also carries the driver id.
     */
    AdapterView.OnItemSelectedListener onSelect_interfaceSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            try {
                if (inputObj.has("interface")) {
                    EditorSpinner sp = (EditorSpinner) inputObj.get("interface");
                    if ((sp != null) && (sp.getTag() != null) && ((Integer)sp.getTag() != sp.getSelectedItemPosition())) {
                        sp.setTag(sp.getSelectedItemPosition());
                        if (sp.getSelectedItemPosition() > 0) {
                            pageListener.onLoading("Loading version...");
                            
                            JSONObject postObj = new JSONObject();
                            postObj.put("is_use_global_cache", isGlobalCache);
                            postObj.put("cat_code", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCatCode());
                            postObj.put("category", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCat());
                            postObj.put("brand", ((EditorSpinner) inputObj.get("brand")).getSelectedItem());
                            postObj.put("model", ((EditorSpinner) inputObj.get("model")).getSelectedItem());
                            postObj.put("interface", sp.getSelectedItem());
                            new HttpPostAsyncTask(c, HttpPostAsyncTask.GET_DRIVER_VERSION, postObj, new HttpPostAsyncTask.Listener() {

                                public void onSuccess(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        ((VersionEditorSpinner) inputObj.get("version")).update(obj.getJSONArray("data"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                public void onError(JSONObject obj) {
                                	pageListener.onLoaded();
                                    try {
                                        Toast.makeText(c, "Fail to get version, please check your network", Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute();
                        } else {
                            ((VersionEditorSpinner) inputObj.get("version")).setSelection(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onNothingSelected(AdapterView<?> adapter) {}
    };
    
    /**
     * The driver object used in global_cache mode. It is set from dataObj by the constructor, from
     * the GET_DRIVER response or dataObj by the version listener, and cleared before each fetch.
     * updateAddress, onClick_search, setAddressByFoundDeviceIndex, the update*DeviceList methods
     * and getValue read it.
     */
    JSONObject gDriverObj = null;
    /**
     * Chooses the driver for the selected version. Both action rows are hidden first, and
     * updateAddress shows them again if the new driver calls for it. Choosing the blank entry
     * tells the listener that no driver is selected.
     */
    AdapterView.OnItemSelectedListener onSelect_versionSpinner = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            try {              
                if (inputObj.has("version")) {
                    VersionEditorSpinner sp = (VersionEditorSpinner) inputObj.get("version");
                    if ((sp != null) && (sp.getTag() != null) && ((Integer)sp.getTag() != sp.getSelectedItemPosition())) {
                        sp.setTag(sp.getSelectedItemPosition());
                        
                        zwave_tbl.setVisibility(View.GONE);
                        sensormon_tbl.setVisibility(View.GONE);
                        if ((Integer)sp.getTag() > 0) {
                            
                            // Reuses the saved device without a request when the mode, the
                            // interface and the driver id all match. getString turns a numeric
                            // driver_id into text, so 12 becomes "12" and can match the spinner's
                            // id string.
                            if ((
                                    (
                                        (((dataObj.has("protocol")) && (dataObj.getString("protocol").contentEquals("global_cache"))))
                                    ) == isGlobalCache
                                ) &&
                                (
                                    (dataObj.has("interface")) && (((EditorSpinner) inputObj.get("interface")).getSelectedItem().contentEquals(dataObj.getString("interface"))) &&
                                    (dataObj.has("driver_id")) && (dataObj.getString("driver_id").contentEquals(((VersionEditorSpinner) inputObj.get("version")).getSelectedDriverId()))
                                )
                            ) {
                                if (isGlobalCache) {
                                	try {
                                		// In global_cache mode, updateAddress needs gDriverObj to
                                		// be set before it runs.
                                		gDriverObj = dataObj;
                                	} catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                updateAddress();
                            } else {
                                pageListener.onLoading("Loading driver...");
                                
                                // Cleared so that a call to updateAddress in global_cache mode
                                // before the reply arrives stops early and does not use the
                                // previous driver.
                                gDriverObj = null;
                                
                                JSONObject postObj = new JSONObject();
                                postObj.put("is_use_global_cache", isGlobalCache);
                                postObj.put("id", ((VersionEditorSpinner) inputObj.get("version")).getSelectedDriverId());
                                postObj.put("cat_code", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCatCode());
                                postObj.put("category", ((CategoryEditorSpinner) inputObj.get("category")).getSelectedCat());
                                postObj.put("brand", ((EditorSpinner) inputObj.get("brand")).getSelectedItem());
                                postObj.put("model", ((EditorSpinner) inputObj.get("model")).getSelectedItem());
                                postObj.put("interface", ((EditorSpinner) inputObj.get("interface")).getSelectedItem());
                                new HttpPostAsyncTask(c, HttpPostAsyncTask.GET_DRIVER, postObj, new HttpPostAsyncTask.Listener() {
    
                                    public void onSuccess(JSONObject obj) {
                                    	pageListener.onLoaded();
                                        // Only global_cache mode keeps the response data.
                                        // Otherwise updateAddress looks the driver up by driver_id
                                        // through DatabaseManager.
                                        if (isGlobalCache) {
                                            try {
                                            	gDriverObj = obj.getJSONObject("data");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        updateAddress();
                                    }
    
                                    public void onError(JSONObject obj) {
                                    	pageListener.onLoaded();
                                        try {
                                            Toast.makeText(c, "Fail to get driver, please check your network", Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).execute();
                            }
                        } else {
                            // The blank version entry means no driver is chosen.
                            if (listener != null) {
                                listener.onUpdateDriver(null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onNothingSelected(AdapterView<?> adapter) {}
    };
    
    /**
     * Each Z-Wave button sends an "IF" command with "ZWaveDongle" and an action. The host's reply
     * comes back through updateZWaveDeviceList, which changes the buttons' labels and click
     * handlers.
     */
    private OnClickListener onClick_inclusion = new OnClickListener() { public void onClick(View view) {
        pageListener.onSendCmd("IF", new String[]{"ZWaveDongle", "inclusion"});
    }};
    
    private OnClickListener onClick_exclusion = new OnClickListener() { public void onClick(View view) {
        pageListener.onSendCmd("IF", new String[]{"ZWaveDongle", "exclusion"});
    }};
    
    /**
     * Installed on the Inclusion button by updateZWaveDeviceList while inclusion is running.
     */
    private OnClickListener onClick_stopInclusion = new OnClickListener() { public void onClick(View view) {
        pageListener.onSendCmd("IF", new String[]{"ZWaveDongle", "stop_inclusion"});
    }};
    
    /**
     * Installed on the Exclusion button while exclusion is running.
     */
    private OnClickListener onClick_stopExclusion = new OnClickListener() { public void onClick(View view) {
        pageListener.onSendCmd("IF", new String[]{"ZWaveDongle", "stop_exclusion"});
    }};
    
    private OnClickListener onClick_reset = new OnClickListener() { public void onClick(View view) {
        pageListener.onSendCmd("IF", new String[]{"ZWaveDongle", "reset"});
    }};
    
    /**
     * Opens the SensorMon setup screen with request code 2. The context must be an Activity for
     * the cast to work.
     */
    private OnClickListener onClick_setupSensorMon = new OnClickListener() { public void onClick(View view) {
    	Intent intent = new Intent();
        intent.setClass(c, ScreenSetupSensorMon.class);
        ((Activity) c).startActivityForResult(intent, 2);
    }};
    
    /**
     * Finds the driver's protocol the same way updateAddress does and starts the matching search.
     * In global_cache mode with no gDriverObj, driverObj.length() throws, protocol stays "" and
     * the user is asked to choose an interface.
     */
    private OnClickListener onClick_search = new OnClickListener() { public void onClick(View view) {
        try {
            String protocol = "";
            DatabaseManager dMgr = new DatabaseManager(c);
            try {
            	
            	JSONObject driverObj = null;
            	
            	if (isGlobalCache) {
            		driverObj = gDriverObj;
            	} else {
            		driverObj = dMgr.getDriverById(driver_id);
            	}
            	
            	if (driverObj.length() == 0) {
                    driverObj = dataObj;
                }
                if (driverObj != null) {
                    protocol = driverObj.getString("protocol");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dMgr.close();

            Log.e("onClick_search", "protocol: " + protocol);
            if (protocol.contentEquals("")) {
                Toast.makeText(c, "Please select driver interface", Toast.LENGTH_SHORT).show();
            } else if ((protocol.contentEquals("tcp")) || (protocol.contentEquals("http")) || (protocol.contentEquals("global_cache"))) {
                // tcp, http and global_cache devices are found by pinging the network for a port,
                // so the address must contain a colon. One at position 0 also counts here.
                boolean hasPort = false;
                int portIndex = -1;
                String address = ((ExEditText) inputObj.get("address")).getText().toString();
                if (!address.contentEquals("")) {
                    portIndex = address.indexOf(":");
                    if (portIndex >= 0) {
                        hasPort = true;
                    }
                }
                if (!hasPort) {
                    Toast.makeText(c, "No port specified in Address", Toast.LENGTH_SHORT).show();
                } else {
                    // The text after the first colon. A non-numeric port throws, and the outer
                    // catch ends the click without a dialog.
                    final int port = Integer.parseInt(address.substring(portIndex + 1));
                    AlertDialog.Builder builder = new AlertDialog.Builder(c);

                    builder.setMessage("Search in network for this port: " + port);
                    builder.setTitle("Search");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            findGateway(port);
                            ((LinearLayout) inputObj.get("search_result")).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});
                    builder.setNegativeButton("Cancal", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (protocol.contentEquals("ble")) {
            	scanBle(true);
            } else if (protocol.contentEquals("upnp")) {
            	scanUPnP(true);
            } else if (protocol.contentEquals("hue")) {
            	scanHue(true);
            } else if (protocol.contentEquals("zwave")) {
                // Z-Wave search results are not collected here: the host replies through
                // updateZWaveDeviceList, and initSearch only prepares the list.
                initSearch();
                pageListener.onSendCmd("IF", new String[]{"ZWaveDongle", "search"});
            } else if (protocol.contentEquals("wemo")) {
                initSearch();
                pageListener.onSendCmd("IF", new String[]{"Wemo", "search"});
            } else if (protocol.contentEquals("onvif")) {
                initSearch();
                pageListener.onSendCmd("IF", new String[]{"Onvif", "search"});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }};
    
    /**
     * Used for searches that updateAddress starts automatically. Results are handled as in a user
     * search, but a failure only closes the list, with no dialog.
     */
    private BleScanner.Listener onScan_bleAuto = new BleScanner.Listener() {
    	public void onFound(JSONObject obj) {
    		onScan_ble.onFound(obj);
		}

		public void onFail(int id) {
			Log.e("BleScanner.Listener", "onFail: " + id);
			
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                	endFoundDevice();
                }
            });
		}
    };
    
    /**
     * Used for searches started from the Search link. Each device is added on the UI thread,
     * because addFoundDevice changes views.
     */
    private BleScanner.Listener onScan_ble = new BleScanner.Listener() {
		public void onFound(final JSONObject obj) {
			try {
				Log.e("BleScanner.Listener", "onFound: " + obj.getString("name") + " , " + obj.getString("ip"));
	            
	            ((Activity) c).runOnUiThread(new Runnable() {
	                public void run() {
	                	addFoundDevice(obj);
	                }
	            });
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
		}

		public void onFail(final int id) {
			Log.e("BleScanner.Listener", "onFail: " + id);
			
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                	endFoundDevice();
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    
                    // Only ERROR_NOT_AVAILABLE gets its own message; any other code shows a
                    // generic BLE error.
                    builder.setMessage((id == BleScanner.ERROR_NOT_AVAILABLE) ? "BLE not available" : "BLE error");
                    builder.setTitle("Sorry");
                    
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                    
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
		}
    };
    
    /**
     * The automatic UPnP variant: completion is handled as usual, while a failure just closes the
     * list.
     */
    private UPnPScanner.Listener onScan_uPnPAuto = new UPnPScanner.Listener() {
    	public void onComplete(JSONArray arr) {
    		onScan_uPnP.onComplete(arr);
		}

		public void onFail(int id) {
			Log.e("UPnPScanner.Listener", "onFail: " + id);
			
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                	endFoundDevice();
                }
            });
		}
    };
    
    /**
     * UPnP delivers its results as one batch. Each entry is added in turn, an entry that fails to
     * parse is skipped, and the list is then closed.
     */
    private UPnPScanner.Listener onScan_uPnP = new UPnPScanner.Listener() {
		public void onComplete(final JSONArray arr) {
			try {
	            ((Activity) c).runOnUiThread(new Runnable() {
	                public void run() {
	                	for (int i=0; i<arr.length(); i++) {
	        				try {
	        					Log.e("UPnPScanner.Listener", "onFound: " + arr.getJSONObject(i).getString("name") + " , " + arr.getJSONObject(i).getString("ip"));
	        					addFoundDevice(arr.getJSONObject(i));
	        				} catch (Exception e2) {
		        		        e2.printStackTrace();
		        		    }
	        			}
	                	endFoundDevice();
                }
            });
			} catch (Exception e) {
		        e.printStackTrace();
		    }
		}

		public void onFail(final int id) {
			Log.e("UPnPScanner.Listener", "onFail: " + id);
			
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                	endFoundDevice();
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    
                    String msg = "Fail to search";
                    if (id == UPnPScanner.ERROR_NOT_AVAILABLE) {
                    	msg = "Service is locked by another application, if Control Free Server app is running on this device, please stop the app first";
                    }
                    
                    builder.setMessage(msg);
                    builder.setTitle("Sorry");
                    
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                    
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
		}
    };
    
    /**
     * The automatic Hue variant forwards found devices and completion to the user-search listener.
     */
    private HueScanner.Listener onScan_hueAuto = new HueScanner.Listener() {
    	public void onFound(JSONObject obj) {
    		onScan_hue.onFound(obj);
		}

		public void onFail(int id) {
			// Only an authorization failure is reported during an automatic scan
			if (id == HueScanner.ERROR_UNAUTHORIZED) {
				onScan_hue.onFail(id);
			}
		}

		public void onComplete() {
			onScan_hue.onComplete();
		}
    };
    
    /**
     * For Hue, the list is closed by onComplete, not by onFail, so a failure shows a dialog and
     * leaves the progress bar until the scan completes or a new search starts.
     */
    private HueScanner.Listener onScan_hue = new HueScanner.Listener() {
		public void onFound(final JSONObject obj) {
			try {
				Log.e("HueScanner.Listener", "onFound: " + obj.getString("name") + " , " + obj.getString("ip"));
	            
	            ((Activity) c).runOnUiThread(new Runnable() {
	                public void run() {
	                	addFoundDevice(obj);
	                }
	            });
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
		}

		public void onFail(final int id) {
			Log.e("HueScanner.Listener", "onFail: " + id);
			
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                	try {
	                	AlertDialog.Builder builder = new AlertDialog.Builder(c);
	                    
	                	if (id == HueScanner.ERROR_NOT_AVAILABLE) {
	                		builder.setMessage("Network not available");
	                	} else if (id == HueScanner.ERROR_UNAUTHORIZED) {
	                		// An unauthorized result means the bridge link button has to be
	                		// pressed before the search is run again.
	                		builder.setMessage("Hue access denied, please push the Hue link button and search again");
	                	} else {
	                		builder.setMessage("Hue error");
	                	}
	                	
	                    builder.setTitle("Sorry");
	                    
	                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }});
	                    
	                    AlertDialog alert = builder.create();
	                    alert.show();
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                }
            });
		}

		public void onComplete() {
			((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                	endFoundDevice();
                }
            });
		}
    };
    
    /**
     * The found devices in display order. The row for entry i carries tag i, which maps a tap back
     * to its entry. initSearch and the update*DeviceList methods replace it with a new array.
     */
    private JSONArray foundDeviceArr = new JSONArray();
    
    /**
     * Both a ping error and normal completion close the list. Results are added on the UI thread
     * because they change views.
     */
    private NetworkPingHandler.NetworkPingListener networkPingListener = new NetworkPingHandler.NetworkPingListener() {
        public void onFound(final JSONObject deviceObj) {
            Log.e("onFound", deviceObj.toString());
            try {
                ((Activity) c).runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            addFoundDevice(deviceObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onError(int id) {
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                    endFoundDevice();
                }
            });
        }

        public void onComplete() {
            ((Activity) c).runOnUiThread(new Runnable() {
                public void run() {
                    endFoundDevice();
                }
            });
        }
    };
    
    private void setAddressByFoundDeviceIndex(int index) {
        String protocol = "";
        DatabaseManager dMgr = new DatabaseManager(c);
        try {
            ((ExEditText) inputObj.get("address")).setText(foundDeviceArr.getJSONObject(index).getString("ip") + ((foundDeviceArr.getJSONObject(index).has("port")) ? (":" + foundDeviceArr.getJSONObject(index).getInt("port")) : ""));
            if (foundDeviceArr.getJSONObject(index).has("sub_address")) {
                ((ExEditText) inputObj.get("sub_address")).setText(foundDeviceArr.getJSONObject(index).getString("sub_address"));
            }
            
            JSONObject driverObj;
            if (isGlobalCache) {
            	driverObj = gDriverObj;
            } else {
            	driverObj = dMgr.getDriverById(driver_id);
            }
            // As elsewhere, an empty database result falls back to the saved device. In
            // global_cache mode with no gDriverObj this throws, and the protocol stays "".
            if (driverObj.length() == 0) {
                driverObj = dataObj;
            }
            if ((driverObj != null) && (driverObj.has("protocol"))) {
                protocol = driverObj.getString("protocol");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();

        if (protocol.contentEquals("onvif")) {
			try {
				// The reply arrives in updateOnvifDeviceList's "stream" branch, which checks it
				// against the address just written.
				pageListener.onSendCmd("IF", new String[]{"Onvif", "stream|" + foundDeviceArr.getJSONObject(index).getString("ip")});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Appends one result row. The first result clears the panel, removing the placeholder or
     * progress bar, and a separator goes before every later row. The progress bar is moved back to
     * the bottom while a search is running. A row is chosen automatically when the saved device
     * has no address or the field is empty.
     */
    public void addFoundDevice(JSONObject obj) {
        if (ll_device != null) {
            if (foundDeviceArr.length() == 0) {
                ll_device.removeAllViews();
            }
            if ((pb_searchNetwork != null) && (pb_searchNetwork.getParent() != null)) {
                ll_device.removeView(pb_searchNetwork);
            }
            
            try {
                // The new entry's position in foundDeviceArr. It becomes the row's tag, so a tap
                // on the row selects the same entry.
                int index = foundDeviceArr.length();
                foundDeviceArr.put(obj);
                
                if (index > 0) {
                    ExLine l = new ExLine(c);
                    ll_device.addView(l);
                    LinearLayout.LayoutParams p_l = (LinearLayout.LayoutParams) l.getLayoutParams();
                    p_l.leftMargin = ResolutionHandler.getPaddingW()/2;
                    p_l.rightMargin = ResolutionHandler.getPaddingW()/2;
                }
                
                LinearLayout.LayoutParams p_el = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                ExLabel el = new ExLabel(c, "");
                if (obj.has("name")) {
                    // The name is converted from HTML, and the ip is then appended as plain text.
                    el.setText(Html.fromHtml(obj.getString("name") + "\n") + obj.getString("ip"));
                } else {
                    el.setText(obj.getString("ip"));
                }
                el.setPadding(ResolutionHandler.getPaddingW()/2, ResolutionHandler.getPaddingH()/2, ResolutionHandler.getPaddingW()/2, ResolutionHandler.getPaddingH()/2);
                el.setTag(index);
                el.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            int index = (Integer) v.getTag();
                            setAddressByFoundDeviceIndex(index);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                ll_device.addView(el, p_el);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if ((pb_searchNetwork != null) && (pb_searchNetwork.getParent() == null)) {
                ll_device.addView(pb_searchNetwork);
            }
            
            try {
                // Only fills an address that is missing; an address the user typed or had saved is
                // never replaced here.
                if ((!dataObj.has("address")) || (((ExEditText) inputObj.get("address")).getText().toString().contentEquals(""))) {
                    setAddressByFoundDeviceIndex(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Stops every running search, starts a new result array, and on the UI thread shows the panel
     * with only the progress bar in it. The array is replaced before the UI work is posted, so
     * results that arrive after this call land in the new array.
     */
    public void initSearch() {
        stopFindGateway();
        stopScanBle();
        stopScanUPnP();
        stopScanHue();
        
        foundDeviceArr = new JSONArray();
        
        ((Activity) c).runOnUiThread(new Runnable() {
            public void run() {
                ll_device.setVisibility(View.VISIBLE);
                ll_device.removeAllViews();

                // The progress bar is created once and reused for every later search.
                if (pb_searchNetwork == null) {
                    LinearLayout.LayoutParams p_pb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    p_pb.gravity = Gravity.CENTER_HORIZONTAL;
                    pb_searchNetwork = new ProgressBar(c);
                    pb_searchNetwork.setLayoutParams(p_pb);
                }

                ll_device.addView(pb_searchNetwork);
            }
        });
    }
    
    /**
     * Ends a search: removes the progress bar, shows "Not Found" when nothing turned up, and
     * selects the only result when there is exactly one.
     */
    public void endFoundDevice() {
        if (ll_device != null) {
            if ((pb_searchNetwork != null) && (pb_searchNetwork.getParent() != null)) {
                ll_device.removeView(pb_searchNetwork);
            }
            if (foundDeviceArr.length() == 0) {
                ll_device.removeAllViews();
                ExLabel el = new ExLabel(c, "Not Found");
                ll_device.addView(el);
            }
            if (foundDeviceArr.length() == 1) {
                setAddressByFoundDeviceIndex(0);
            }
        }
    }
    
    /**
     * initSearch runs first, so any earlier search has been stopped before the new
     * NetworkPingHandler starts. The handler receives only the port, as {"port": port}.
     */
    public void findGateway(int port) {
        JSONObject obj = new JSONObject();
        initSearch();
        try {
            obj.put("port", port);
            networkPingHandler = new NetworkPingHandler(c, obj, networkPingListener);
            networkPingHandler.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void stopFindGateway() {
        if (networkPingHandler != null) {
            networkPingHandler.stop();
            networkPingHandler = null;
        }
    }
    
    /**
     * isShowError true (a user search) uses the listener that reports failures in a dialog; false
     * (an automatic search) uses the quiet listener.
     */
    private void scanBle(boolean isShowError) {
    	Log.e("scanBle", "isShowError: " + ((isShowError) ? "T" : "F"));
    	
    	initSearch();
    	if (isShowError) {
    		bleScanner = new BleScanner(c, onScan_ble);
    	} else {
    		bleScanner = new BleScanner(c, onScan_bleAuto);
    	}
    }
    
    public void stopScanBle() {
    	if (bleScanner != null) {
    		bleScanner.end();
    	}
    	bleScanner = null;
    }
    
    /**
     * Chooses the listener the same way scanBle does. This scanner is not given a context.
     */
    private void scanUPnP(boolean isShowError) {
    	Log.e("scanUPnP", "isShowError: " + ((isShowError) ? "T" : "F"));
    	
    	initSearch();
    	if (isShowError) {
    		uPnPScanner = new UPnPScanner(onScan_uPnP);
    	} else {
    		uPnPScanner = new UPnPScanner(onScan_uPnPAuto);
    	}
    }
    
    public void stopScanUPnP() {
    	if (uPnPScanner != null) {
    		uPnPScanner.end();
    	}
    	uPnPScanner = null;
    }
    
    /**
     * Chooses the listener the same way scanBle does. In automatic mode only an unauthorized
     * failure is reported.
     */
    private void scanHue(boolean isShowError) {
    	Log.e("scanHue", "isShowError: " + ((isShowError) ? "T" : "F"));
    	
    	initSearch();
    	if (isShowError) {
    		hueScanner = new HueScanner(c, onScan_hue);
    	} else {
    		hueScanner = new HueScanner(c, onScan_hueAuto);
    	}
    }
    
    public void stopScanHue() {
    	if (hueScanner != null) {
    		hueScanner.end();
    	}
    	hueScanner = null;
    }
    
    /**
     * Parses a Z-Wave reply from the host. After the first two characters the message is split on
     * "|" into module, action and an optional payload. It acts only when the module is
     * "ZWaveDongle" and the current driver's protocol is "zwave". A "search" payload lists entries
     * as node:name, separated by commas.
     */
    public void updateZWaveDeviceList(String msg) {
        String protocol = "";
        DatabaseManager dMgr = new DatabaseManager(c);
        
        try {
        	JSONObject driverObj;
        	if (isGlobalCache) {
        		driverObj = gDriverObj;
        	} else {
        		driverObj = dMgr.getDriverById(driver_id);
        	}
            if (driverObj.length() == 0) {
                driverObj = dataObj;
            }
            if ((driverObj != null) && (driverObj.has("protocol"))) {
                protocol = driverObj.getString("protocol");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        String[] msgArr = msg.substring(2).split("\\|");
        if ((msgArr[0].contentEquals("ZWaveDongle")) && (protocol.contentEquals("zwave"))) {
            if ((msgArr[1].contentEquals("search")) && (msgArr.length > 2)) {
                String str = msgArr[2];
                
                foundDeviceArr = new JSONArray();
                String[] strArr;
                // A payload with no comma becomes a single entry, so "2:Lamp" gives one row.
                if (str.indexOf(",") >= 0) {
                    strArr = str.split(",");
                } else {
                    strArr = new String[]{str};
                }
                for (int i=0; i<strArr.length; i++) {
                    String[] map = strArr[i].split(":");
                    // Only entries with exactly one colon are used. "2:Lamp" gives ip "2" and name
                    // "Lamp", while "2:Lamp:x" is skipped.
                    if (map.length == 2) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("name", map[1]);
                            obj.put("ip", map[0]);
                            addFoundDevice(obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                endFoundDevice();
            }
            // Switches the three labels between idle and busy states. Inclusion or exclusion
            // leaves only its own label, which says "...Started" and sends the matching stop
            // command when tapped. A reset leaves only the Reset label, with no action. A stop
            // reply or a finished search restores all three labels and their handlers.
            if (msgArr[1].contentEquals("inclusion")) {
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0).setVisibility(View.VISIBLE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0)).setText("Inclusion Started...");
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0)).setOnClickListener(onClick_stopInclusion);
            } else if (msgArr[1].contentEquals("exclusion")) {
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1)).setText("Exclusion Started...");
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1)).setOnClickListener(onClick_stopExclusion);
            } else if (msgArr[1].contentEquals("reset")) {
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2).setVisibility(View.VISIBLE);
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2)).setText("Reset Started... please re-mount the dongle");
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2)).setOnClickListener(null);
            } else if ((msgArr[1].contentEquals("stop_inclusion")) || (msgArr[1].contentEquals("stop_exclusion")) || ((msgArr[1].contentEquals("search")) && (msgArr.length > 2))) {
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0).setVisibility(View.VISIBLE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
                ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2).setVisibility(View.VISIBLE);
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0)).setText("Inclusion");
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1)).setText("Exclusion");
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2)).setText("Reset");
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(0)).setOnClickListener(onClick_inclusion);
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(1)).setOnClickListener(onClick_exclusion);
                ((ExLabel) ((TableRow) zwave_tbl.getChildAt(0)).getChildAt(2)).setOnClickListener(onClick_reset);
            }
        }
    }
    
    public void updateWemoDeviceList(String msg) {
        String brand = "";
        DatabaseManager dMgr = new DatabaseManager(c);
        
        try {
        	JSONObject driverObj;
        	if (isGlobalCache) {
        		driverObj = gDriverObj;
        	} else {
        		driverObj = dMgr.getDriverById(driver_id);
        	}
            if (driverObj.length() == 0) {
                driverObj = dataObj;
            }
            if ((driverObj != null) && (driverObj.has("brand"))) {
                brand = driverObj.getString("brand").toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        String[] msgArr = msg.substring(2).split("\\|");
        if ((msgArr[0].contentEquals("Wemo")) && (brand.contentEquals("wemo")) && (msgArr[1].contentEquals("search")) && (msgArr.length > 2)) {
            String str = msgArr[2];

            foundDeviceArr = new JSONArray();
            String[] strArr;
            if (str.indexOf(",") >= 0) {
                strArr = str.split(",");
            } else {
                strArr = new String[]{str};
            }
            for (int i=0; i<strArr.length; i++) {
                String[] map = strArr[i].split(":");
                if (map.length == 3) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("name", map[2]);
                        obj.put("ip", map[0] + ":" + map[1]);
                        addFoundDevice(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            endFoundDevice();
        }
    }
    
    public void updateOnvifDeviceList(String msg) {
        String protocol = "";
        DatabaseManager dMgr = new DatabaseManager(c);
        JSONObject driverObj;
        try {
        	if (isGlobalCache) {
        		driverObj = gDriverObj;
        	} else {
        		driverObj = dMgr.getDriverById(driver_id);
        	}
            if (driverObj.length() == 0) {
                driverObj = dataObj;
            }
            if ((driverObj != null) && (driverObj.has("protocol"))) {
                protocol = driverObj.getString("protocol");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dMgr.close();
        
        String[] msgArr = msg.substring(2).split("\\|");
        if ((msgArr[0].contentEquals("Onvif")) && (protocol.contentEquals("onvif"))) {
            if ((msgArr[1].contentEquals("search")) && (msgArr.length > 2)) {
                String str = msgArr[2];
                
                foundDeviceArr = new JSONArray();
                String[] strArr;
                if (str.indexOf(",") >= 0) {
                    strArr = str.split(",");
                } else {
                    strArr = new String[]{str};
                }
                for (int i=0; i<strArr.length; i++) {
                    int index = strArr[i].indexOf(":");
                    if (index > 0) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("name", strArr[i].substring(index + 1));
                            obj.put("ip", strArr[i].substring(0, index));
                            addFoundDevice(obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                endFoundDevice();
            } else if ((msgArr[1].contentEquals("stream")) && (msgArr.length > 3)) {
				try {
                    
                    boolean isMatchAddress = false;
                    String address = ((ExEditText) inputObj.get("address")).getText().toString();
                    String ip = "";
                    String[] addrArr = address.split("\\:");
                    if (addrArr.length == 2) {
                        ip = addrArr[0];
                    } else if (addrArr.length == 1) {
                    	ip = address;
                    }
                    if (addrArr[0].split("\\.").length != 4) {
                    	ip = "";
                    }
					// The target may be "user:pwd@host", as sent from the login box, or just
					// "host". Only the host part is compared with the address field.
					String[] mArr = msgArr[2].split("@");
					if (mArr.length == 2) {
						if (mArr[1].contentEquals(ip)) {
							isMatchAddress = true;
						}
					} else if (mArr.length == 1) {
						if (mArr[0].contentEquals(ip)) {
							isMatchAddress = true;
						}
					}
					
					String streamUrl = msgArr[3].replace(ip, "[ip]");
					
					if (isMatchAddress) {
				        // Any reply for this address closes a login box that is open; an
				        // unauthorized reply then opens a new one.
				        if (login != null) {
	                        login.dismiss();
	                        login = null;
				        }
						if (msgArr[3].contentEquals("unauthorized")) {
							showLoginBox(address);
						} else {
						
							// Only a value with a scheme before "://" is treated as a stream URL.
							int index = msgArr[3].indexOf("://");
							if (index > 0) {
								
								// The driver whose controls get the URL is taken first from the
								// listener, then from gDriverObj in global_cache mode, and finally
								// from the saved device.
								driverObj = null;
						        if (listener != null) {
						            driverObj = listener.getSelectedDriver();
						        }
						        if (driverObj == null) {
						        	if (isGlobalCache) {
						        		driverObj = gDriverObj;
						        	}
						        	if ((driverObj == null) || (driverObj.length() == 0)) {
						        		driverObj = dataObj;
						        	}
						        }
						        
						        if ((driverObj != null) && (driverObj.has("control"))) {
						        	Log.e("driverObj", driverObj.toString());
						        	
						        	JSONArray controlArr = driverObj.getJSONArray("control");
						        	boolean has = false;
						        	// Starts at index 2, so the first two control entries are
						        	// never rewritten. Any later entry whose code is a URL with
						        	// the same scheme as the reply gets the new URL. For the brand
						        	// the code checks, the URL is switched to http and video.mjpg.
						        	for (int i=2; i<controlArr.length(); i++) {
						        		JSONObject cObj = controlArr.getJSONObject(i);
						        		String code = cObj.getString("code");
						        		int urlIndex = code.indexOf("://");
						        		if ((!code.contentEquals("")) && (urlIndex > 0)) {
						        			String urlProtocol = code.substring(0, urlIndex);
						        			if (urlProtocol.length() > 0) {
						        				urlIndex = msgArr[3].indexOf("://");
						        				if (urlProtocol.contentEquals(msgArr[3].substring(0, urlIndex))) {
						        					has = true;
						        					if (driverObj.getString("brand").toLowerCase(Locale.ENGLISH).contentEquals("vivotek")) {
						        						cObj.put("code", streamUrl.replace("live.sdp", "video.mjpg").replace("rtsp://", "http://"));
						        					} else {
						        						cObj.put("code", streamUrl);
						        					}
											        controlArr.put(i, cObj);
						        				}
						        			}
						        		}
						        	}
						        	
						        	// When no entry has the reply's scheme, a "View" button is
						        	// appended with an id one above the highest, so ids 1, 2 and 5
						        	// give 6.
						        	if (has == false) {
						        		int id = 0;
						        		for (int i=0; i<controlArr.length(); i++) {
						        			int objId = controlArr.getJSONObject(i).getInt("id");
						        			if (objId > id) { id = objId; }
						        		}
						        		id++;
						        		
								        JSONObject obj = new JSONObject();
								        obj.put("id", id);
								        obj.put("name", "View");
								        obj.put("type", "btn");
								        if (driverObj.getString("brand").toLowerCase(Locale.ENGLISH).contentEquals("vivotek")) {
								        	obj.put("code", streamUrl.replace("live.sdp", "video.mjpg").replace("rtsp://", "http://"));
								        } else {
								        	obj.put("code", streamUrl);
								        }
								        // An external port is recorded only when part 4 exists and
								        // is not "0".
								        if ((msgArr.length > 4) && (!msgArr[4].contentEquals("0"))) {
								        	obj.put("parameter", "action=stream,ext_port=" + msgArr[4]);
								        } else {
								        	obj.put("parameter", "action=stream");
								        }
								        obj.put("feedback", "");
								        obj.put("delay", 0);
								        obj.put("hzip", "");
								        controlArr.put(obj);
						        	}
							        // The updated list is written back into the driver and
							        // reported, and the listener receives the same object it may
							        // have supplied.
							        driverObj.put("control", controlArr);
							        if (listener != null) {
							            listener.onUpdateDriver(driverObj);
							        }
						        }
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
    }
    
    /**
     * The login dialog for an onvif camera that answered "unauthorized". A new one replaces any
     * that is still open, and its fields are kept so the OK handler can read them.
     */
    private Dialog login = null;
    private ExEditText login_id = null;
    private ExEditText login_pwd = null;
    private ExLabel login_btn_ok = null;
    /**
     * Builds and shows a dialog with a username field, a masked password field, and OK and Cancel
     * buttons. address appears only in the title.
     */
    private void showLoginBox(String address) {
		if (login != null) {
        	login.dismiss();
        }
		login = new Dialog(c);
		login.setTitle("Login to " + address);
        
        LinearLayout.LayoutParams p_ll_v = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout ll_v = new LinearLayout(c);
            ll_v.setOrientation(LinearLayout.VERTICAL);
            ll_v.setBackgroundColor(Theme.contentBgColor);
            ll_v.setPadding(ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH(), ResolutionHandler.getPaddingW(), ResolutionHandler.getPaddingH());
            
            LinearLayout.LayoutParams p_et_id = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            {
            	ExEditText et_id = new ExEditText(c, "");
            	et_id.setHint("Username");
            	ll_v.addView(et_id, p_et_id);
            
            	login_id = et_id;
            }
            
            LinearLayout.LayoutParams p_et_pwd = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_et_pwd.topMargin = ResolutionHandler.getPaddingH();
            {
            	ExEditText et_pwd = new ExEditText(c, "");
            	et_pwd.setHint("Password");
            
            	et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	ll_v.addView(et_pwd, p_et_pwd);
            
            	login_pwd = et_pwd;
            }
            
            LinearLayout.LayoutParams p_ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_ll.topMargin = ResolutionHandler.getPaddingH();
            TableLayout ll = new TableLayout(c);
            	ll.setStretchAllColumns(true);
            	TableRow tr = new TableRow(c);
            	{
            		TableRow.LayoutParams p_el = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            		ExLabel el = new ExLabel(c, "OK");
            		el.setColor(0xFFFFFFFF, Theme.btnBlueColor);
            		el.setGravity(Gravity.CENTER);
            		el.setOnClickListener(new View.OnClickListener() {
            			public void onClick(View view) {
            				if (login != null) {
	            				String id = login_id.getText().toString();
	            				String pwd = login_pwd.getText().toString();
	            				
	            				// An empty username is rejected. An empty password is allowed and
	            				// is sent as it is.
	            				if (id.contentEquals("")) {
	            					Toast.makeText(c, "Invalid username", Toast.LENGTH_SHORT).show();
	            				} else {
	            					try {
	            						String[] addrArr = ((ExEditText) inputObj.get("address")).getText().toString().split(":");
	            						// Sends "stream|user:pwd@host", where host is the address
	            						// text before its first colon. The host's reply is matched
	            						// on the part after "@".
	            						pageListener.onSendCmd("IF", new String[]{"Onvif", "stream|" + id + ":" + pwd + "@" + addrArr[0]});
	            						
                                        // The OK button loses its handler and shows "Loading..."
                                        // until a reply closes this dialog, so the request cannot
                                        // be sent twice from the same dialog.
                                        if (login_btn_ok != null) {
                                        	login_btn_ok.setOnClickListener(null);
                                        	login_btn_ok.setText("Loading...");
                                        	login_btn_ok.setBackgroundColor(Theme.btnGrayColor);
                                        }
            						} catch (Exception e) {
										e.printStackTrace();
									}
	            				}
            				}
            			}
            		});
            		tr.addView(el, p_el);
            		
            		login_btn_ok = el;
            	}
            	{
            		TableRow.LayoutParams p_el = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            		p_el.leftMargin = ResolutionHandler.getPaddingW();
            		ExLabel el = new ExLabel(c, "Cancel");
            		el.setColor(0xFFFFFFFF, Theme.btnGrayColor);
            		el.setGravity(Gravity.CENTER);
            		el.setOnClickListener(new View.OnClickListener() {
            			public void onClick(View view) {
            				if (login != null) {
            					login.dismiss();
            				}
            				try {
            					((ExEditText) inputObj.get("address")).setText("");
            				} catch(Exception e) {
            					e.printStackTrace();
            				}
            			}
            		});
            		tr.addView(el, p_el);
            	}
            ll.addView(tr);
            ll_v.addView(ll, p_ll);
            
        login.addContentView(ll_v, p_ll_v);
        
        login.show();
	}
    
    /**
     * Reads every input in inputObj into a new JSON object. Edit fields are trimmed and have
     * backslashes removed, and the name is also HTML-encoded ("A & B" becomes "A &amp; B"), which
     * matches the Html.fromHtml decoding used when the name is loaded. Spinners give their
     * selected values, and other views are skipped.
     */
    public JSONObject getValue() {
        JSONObject obj = new JSONObject();
        try {
            JSONArray nameArr = inputObj.names();
            for (int i=0; i<nameArr.length(); i++) {
                View v = (View) inputObj.get(nameArr.getString(i));
                if (v instanceof ExEditText) {
                    if (nameArr.getString(i).contentEquals("name")) {
                        obj.put(nameArr.getString(i), TextUtils.htmlEncode(((ExEditText) v).getText().toString().trim().replace("\\", "")));
                    } else {
                        obj.put(nameArr.getString(i), ((ExEditText) v).getText().toString().trim().replace("\\", ""));
                    }
                } else if (v instanceof EditorSpinner) {
                	// The raw server value, so a wildcard is saved as "*".
                	obj.put(nameArr.getString(i), ((EditorSpinner) v).getSelectedItem());
                } else if (v instanceof CategoryEditorSpinner) {
                	// A category spinner writes two keys, cat_code and category, rather than one.
                	obj.put("cat_code", ((CategoryEditorSpinner) v).getSelectedCatCode());
                	obj.put("category", ((CategoryEditorSpinner) v).getSelectedCat());
                } else if (v instanceof VersionEditorSpinner) {
                	obj.put(nameArr.getString(i), ((VersionEditorSpinner) v).getSelectedItem());
                }
            }
            
            // Fill driver attributes not taken from the inputs from the loaded driver or the original data
            obj.put("driver_id", driver_id);
            // In read-only mode there are no spinners, so all six keys come from here. A value
            // from gDriverObj wins, because the saved data is used only for keys still missing.
            String[] strArr = new String[]{"cat_code", "category", "brand", "model", "interface", "version"};
            for (int i=0; i<strArr.length; i++) {
	            if ((!obj.has(strArr[i])) && (gDriverObj != null) && (gDriverObj.has(strArr[i]))) {
	            	obj.put(strArr[i], gDriverObj.get(strArr[i]));
	            }
	            if ((!obj.has(strArr[i])) && (dataObj.has(strArr[i]))) {
	            	obj.put(strArr[i], dataObj.get(strArr[i]));
	            }
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
    
    /**
     * A spinner of driver versions. Each entry in dataArr is an object with "version" and "id",
     * and position 0 is a blank entry, so position p maps to dataArr index p - 1.
     */
    class VersionEditorSpinner extends Spinner {
        private Context c;
        private ArrayList<String> dataList;
        private JSONArray dataArr;
        private String defaultValue = "";

        public VersionEditorSpinner(Context context, String dv) {
            super(context);
            c = context;
            dataArr = new JSONArray();
            dataList = new ArrayList<String>();
            dataList.add("");
            defaultValue = dv;
            ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);
            setAdapter(adapter);
            LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
            p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
            setLayoutParams(p_catSpinner);
            setBackgroundColor(Theme.spinnerBgColor);
        }
        
        /**
         * Replaces the list. The default is matched by writing each version out as a double: a
         * default of "2.0" matches version 2, while a default of "2" does not. If nothing matches,
         * the first real version is selected. The tag is reset to -1 so the listener treats the
         * posted selection as new, and an empty list tells the listener no driver is chosen.
         */
        public void update(JSONArray arr) {
            dataList = new ArrayList<String>();
            int selection = 0;
            setTag(-1);
            try {
                dataArr = arr;
                dataList.add("");
                for (int i=0; i<dataArr.length(); i++) {
                    dataList.add(dataArr.getJSONObject(i).getString("version"));
                    String dStr = dataArr.getJSONObject(i).getDouble("version") + "";
                    if (defaultValue.contentEquals(dStr)) {
                        selection = i+1;
                    }
                }
                if ((selection == 0) && (dataList.size() > 1)) { selection = 1; }
                
                ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((selection == 0) && (listener != null)) {
                listener.onUpdateDriver(null);
            }
            final int sel = selection;
            // Posted so the selection is applied after the new adapter has been set.
            post(new Runnable() {
                public void run() {
                    setSelection(sel);
                    invalidate();
                }
            });
        }
        
        /**
         * Returns "" when nothing or the blank entry is selected; otherwise the version string of
         * the matching entry.
         */
        public String getSelectedVersion() {
            String s = "";
            if ((getSelectedItemPosition() == -1) || (getSelectedItemPosition() == 0)) { return s; }
            try {
                s = dataArr.getJSONObject(getSelectedItemPosition()-1).getString("version");
            } catch (Exception e) {}
            return s;
        }
        
        /**
         * The id of the driver behind the selected version, as text. It returns "" for the blank
         * entry, and Integer.parseInt of "" in updateAddress throws.
         */
        public String getSelectedDriverId() {
            String s = "";
            if ((getSelectedItemPosition() == -1) || (getSelectedItemPosition() == 0)) { return s; }
            try {
                s = dataArr.getJSONObject(getSelectedItemPosition()-1).getString("id");
            } catch (Exception e) {}
            return s;
        }
    }
    
    /**
     * A category spinner. dataArr holds objects with "category" (shown) and "cat_code" (matched
     * against the default), and position 0 is blank.
     */
    class CategoryEditorSpinner extends Spinner {
        private Context c;
        private ArrayList<String> dataList;
        private JSONArray dataArr;
        private String defaultValue = "";

        public CategoryEditorSpinner(Context context, String dv) {
            super(context);
            c = context;
            dataArr = new JSONArray();
            dataList = new ArrayList<String>();
            dataList.add("");
            defaultValue = dv;
            ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);
            setAdapter(adapter);
            LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
            p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
            setLayoutParams(p_catSpinner);
            setBackgroundColor(Theme.spinnerBgColor);
        }

        /**
         * isUseDefault decides whether the saved cat_code is selected. A list with one category
         * selects it even without a default, and no selection tells the listener no driver is
         * chosen.
         */
        public void update(JSONArray arr, boolean isUseDefault) {
            dataList = new ArrayList<String>();
            int selection = 0;
            setTag(-1);
            try {
                dataArr = arr;
                dataList.add("");
                for (int i=0; i<dataArr.length(); i++) {
                    dataList.add(dataArr.getJSONObject(i).getString("category"));
                    if (isUseDefault && defaultValue.contentEquals(dataArr.getJSONObject(i).getString("cat_code"))) {
                        selection = i+1;
                    }
                }
                if (dataArr.length() == 1) { selection = 1; }
                
                ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((selection == 0) && (listener != null)) {
                listener.onUpdateDriver(null);
            }
            final int sel = selection;
            post(new Runnable() {
                public void run() {
                	setSelection(sel);
                }
            });
        }
        
        /**
         * Position p reads dataArr index p - 1. With the blank entry selected the index is -1,
         * getJSONObject throws, and "" is returned; -1 (no selection) reads index 0.
         */
        public String getSelectedCatCode() {
            String s = "";
            try {
                s = dataArr.getJSONObject((getSelectedItemPosition() < 0) ? 0 : getSelectedItemPosition()-1).getString("cat_code");
            } catch (Exception e) {}
            return s;
        }
        
        public String getSelectedCat() {
            String s = "";
            try {
                s = dataArr.getJSONObject((getSelectedItemPosition() < 0) ? 0 : getSelectedItemPosition()-1).getString("category");
            } catch (Exception e) {}
            return s;
        }
    }

    /**
     * A spinner of plain strings, used for brand, model and interface. Position 0 is blank. The
     * list shows "*" as "All" and decodes HTML for display, while getSelectedItem returns the raw
     * string.
     */
    class EditorSpinner extends Spinner {
        private Context c;
        private String defaultValue = "";
        private ArrayList<String> dataList;
        private JSONArray dataArr;
        private String category_field;

        public EditorSpinner(Context context, String dv) {
            super(context);
            c = context;
            dataArr = new JSONArray();
            dataList = new ArrayList<String>();
            dataList.add("");
            defaultValue = dv;
            ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);
            setAdapter(adapter);
            LinearLayout.LayoutParams p_catSpinner = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            p_catSpinner.leftMargin = ResolutionHandler.getPaddingW();
            p_catSpinner.rightMargin = ResolutionHandler.getPaddingW();
            setLayoutParams(p_catSpinner);
            setBackgroundColor(Theme.spinnerBgColor);
        }

        /**
         * An empty cat_field gives an empty list. A "version" field compares numbers, so "1.5"
         * matches 1.50, and other fields compare exact strings. A single entry is always selected;
         * for "version" with several entries and no match, the first is selected.
         */
        public void update(String cat_field, JSONArray array, boolean isUseDefault) {
            dataList = new ArrayList<String>();
            int selection = 0;
            setTag(-1);
            try {
                dataArr = (cat_field.contentEquals("")) ? (new JSONArray()) : array;
                dataList.add("");
                for (int i=0; i<dataArr.length(); i++) {
                    if (dataArr.getString(i).contentEquals("*")) {
                        dataList.add("All");
                    } else {
                        dataList.add(Html.fromHtml(dataArr.getString(i)).toString());
                    }
                    if (isUseDefault) {
                        if (cat_field.contentEquals("version")) {
                            if ((!defaultValue.contentEquals("")) && (!dataArr.getString(i).contentEquals("")) && (Double.parseDouble(defaultValue) == dataArr.getDouble(i))) {
                                selection = i+1;
                            }
                        } else if (defaultValue.contentEquals(dataArr.getString(i))) {
                            selection = i+1;
                        }
                    }
                }
                if (dataArr.length() == 1) {
                    selection = 1;
                } else if ((selection == 0) && (dataArr.length() > 1) && (cat_field.contentEquals("version"))) {
                    selection = 1;
                }
                
                ExSpinnerAdapter adapter = new ExSpinnerAdapter(c, dataList);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ((selection == 0) && (listener != null)) {
                listener.onUpdateDriver(null);
            }
            final int sel = selection;
            post(new Runnable() {
                public void run() {
                	setSelection(sel);
                }
            });
        }
        
        /**
         * The selected raw value. The blank entry or an out-of-range position falls back to the
         * first value, so a list of "A" and "B" with the blank selected returns "A"; an empty list
         * returns "".
         */
        @Override
        public String getSelectedItem() {
            String s = "";
            try {
            	if (dataArr.length() == 0) { return s; }
            	int position = getSelectedItemPosition()-1;
            	if (position < 0) { position = 0; }
            	if (position >= dataArr.length()) { position = 0; }
                s = dataArr.getString(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return s;
        }
    }

    /**
     * Stops the network ping and all three scanners. Call it when the editor is closed, so no
     * search keeps running after the layout is gone.
     */
    public void end() {
        stopFindGateway();
        stopScanBle();
        stopScanUPnP();
        stopScanHue();
    }
    
    /**
     * Callbacks to the screen that hosts this editor. onUpdateDriver receives the driver to use,
     * or null when no complete driver is selected.
     */
    public interface Listener {
        public void onUpdateDriver(JSONObject driverObj);
        public void onReplaceCode(String address, String sub_address);
        /**
         * Asked first for the driver whose controls get an onvif stream URL; a null reply makes
         * the code fall back to gDriverObj or the saved device.
         */
        public JSONObject getSelectedDriver();
        /**
         * Called each time a view is added to the search-result panel.
         */
        public void onSearchDevice();
    }
}
