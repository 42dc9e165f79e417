/*
 * Stores the app's account, site, gateway, area, device, driver, scene, label and trigger records
 * in a local SQLite file, along with a name/value Setting table, and returns rows as org.json
 * objects. Public methods compose SQL and pass it through a few private helpers. These helpers
 * share the one handle opened in the constructor and read results through cursor2JSONArray. Many
 * queries filter on the static acc_id, gateway_id and area_id, so the current account, gateway and
 * area must be set first. JSON lists kept in text columns are stored with each quote written as
 * backslash-quote and are unescaped when read.
 */
package com.brilarex.haclient.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a SQLiteOpenHelper it creates the schema in onCreate the first time the file is opened.
 * onUpgrade is empty, so changing DATABASE_VERSION would leave the existing tables as they are.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sql53.db";
    /**
     * Passed to the helper and also written into the Setting table as db_version when the defaults
     * are first seeded.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Key passed to AES.encrypt and AES.decrypt for the last_join_wifi and last_join_wifi_pwd
     * settings. Values already stored were encrypted with this value, so they can only be read
     * back with the same key.
     */
    private static final String KEY = "YOUR_AES_KEY_16B";

    /**
     * Current account's member id, shared by every instance because it is static. It starts at 0
     * and is set by setAccountToken. Site, Scene and Trigger queries use it to pick the account's
     * rows.
     */
    public static int acc_id = 0;
    public static int role_id = 0;

    /**
     * The current site, gateway and area selections are static, so every instance sees them. They
     * are set through setSiteId, setGatewayId and setAreaId, which also persist them as the
     * last_site_id, last_gateway_id and last_area_id settings.
     */
    public static int site_id = 0;
    public static int gateway_id = 0;
    public static int area_id = 0;
    /**
     * Handle used by every helper. It is opened writable in the constructor and is also assigned
     * in onCreate.
     */
    private SQLiteDatabase database;
    /**
     * The two license fields live only in memory through the static setters and getters below.
     * Nothing in this class writes them to the database, so both start at 0 in each process.
     */
    public static int license_state = 0;
    public static int license_key_num = 0;

    /**
     * Opens the writable database, which runs onCreate on first use, then seeds the Setting table
     * once. The seed is keyed on start_date: when that row is absent, every default row is
     * inserted. Exceptions are printed and swallowed, so a failed seed still leaves a usable
     * object that simply lacks some settings.
     */
    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = this.getWritableDatabase();

        // insert data into Setting table if no data
        try {
            // is_bg_blur is requested too, but only start_date decides whether to seed. is_bg_blur
            // gets its default later, in isBgBlur.
            JSONObject obj = this.selectSetting(new String[]{"start_date", "is_bg_blur"});
            if (!obj.has("start_date")) {
                // insert wraps value in one pair of single quotes, so the text start_date','42
                // becomes values ('start_date','42'), filling both the name and the value column.
                this.insert("Setting", "name,value", "start_date','" + System.currentTimeMillis());

                this.insert("Setting", "name,value", "last_login_id','0");
                // Stores the identifier derived by getUniquePsuedoIDv2 under the name ssid, where
                // getSsid reads it back.
                this.insert("Setting", "name,value", "ssid','" + this.getUniquePsuedoIDv2(context));
                this.insert("Setting", "name,value", "floorplan_size','0");
                this.insert("Setting", "name,value", "db_version','" + DATABASE_VERSION);

                // The text last_site_id',' produces values ('last_site_id',''), an empty string
                // that getLastVisitSiteId reads as 0. The gateway and area rows below work the
                // same way.
                this.insert("Setting", "name,value", "last_site_id','");
                this.insert("Setting", "name,value", "last_gateway_id','");
                this.insert("Setting", "name,value", "last_area_id','");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs inside getWritableDatabase when the file is first created, before the constructor's own
     * assignment of database, so the handle is stored here as well. All tables are created in one
     * try block, so a failure in one statement skips every table after it.
     */
    public void onCreate(SQLiteDatabase db) {
        database = db;

        Log.e("Database", "oncreate");

        try {
            // Setting Table
            db.execSQL("create table Setting (name VARCHAR(100), value VARCHAR(100));");

            // id is the local row id. member_id is the id that setAccountToken stores and that the
            // other account methods filter on.
            db.execSQL("create table Account (id INTEGER PRIMARY KEY, member_id INTEGER, email VARCHAR(100), password VARCHAR(100), " +
                    "name VARCHAR(100), token VARCHAR(64), is_auto_login INTEGER, cid VARCHAR(64) );");

            // Site keeps one row per account. The whole site list, including each site's g_list of
            // gateway g_id strings, is JSON text in site_list.
            db.execSQL("create table Site (id INTEGER PRIMARY KEY, acc_id INTEGER, site_list TEXT, last_update_date INTEGER);");

            db.execSQL("create table Gateway (id INTEGER PRIMARY KEY, site_id INTEGER, g_id VARCHAR(64), password VARCHAR(100), " +
                    "local_ip VARCHAR(48), name VARCHAR(100), ordering INTEGER, last_update_date INTEGER, area_last_update_date INTEGER);");

            // Area, Device, Driver, Scene, Label and Trigger have no primary key, so the same id
            // can appear in more than one row. This is why the upsert methods query with limit 0,2
            // and delete the extra rows before inserting.
            db.execSQL("create table Area (id INTEGER, gateway_id INTEGER, name VARCHAR(50), has_prompt_img VARCHAR(1), " +
                    "ordering INTEGER, img VARCHAR(200), last_update_date INTEGER, file_last_update_date INTEGER);");

            db.execSQL("create table Device (id INTEGER, gateway_id INTEGER, category VARCHAR(30), cat_code VARCHAR(30), " +
                    "brand VARCHAR(50), model VARCHAR(50), version float, interface VARCHAR(30), area_id INTEGER, " +
                    "address VARCHAR(48), layout_code VARCHAR(50), learn_address VARCHAR(24), sub_address VARCHAR(256), name VARCHAR(100), " +
                    "type INTEGER, x float, y float, driver_id INTEGER, control TEXT, " +
                    "protocol VARCHAR(10), format VARCHAR(24), last_update_date INTEGER);");

            db.execSQL("create table DriverCat (id INTEGER PRIMARY KEY, category VARCHAR(30), cat_code VARCHAR(30), brand VARCHAR(50), " +
                    "model VARCHAR(30), interface VARCHAR(30), version VARCHAR(30))");

            db.execSQL("create table Driver (id INTEGER, category VARCHAR(30), cat_code VARCHAR(30), brand VARCHAR(50), " +
                    "model VARCHAR(30), version float, interface VARCHAR(30), protocol VARCHAR(10), " +
                    "address VARCHAR(48), layout_code VARCHAR(50), learn_address VARCHAR(24), sub_address VARCHAR(256), format VARCHAR(24), control TEXT);");

            db.execSQL("create table Scene (id INTEGER, mode INTEGER, gateway_id INTEGER, " +
                    "name VARCHAR(100), control TEXT, ordering INTEGER, last_update_date INTEGER, member_id INTEGER)");

            // Label keeps one row per gateway and area. Its label_list column holds every label of
            // that area as JSON text.
            db.execSQL("create table Label (area_id INTEGER, gateway_id INTEGER, label_list TEXT, last_update_date INTEGER)");

            db.execSQL("create table Trigger (id INTEGER, gateway_id INTEGER, type VARCHAR(20), parameter VARCHAR(200), " +
                    "scene_id INTEGER, ordering INTEGER, last_update_date INTEGER, member_id INTEGER, is_disable INTEGER);");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty: raising DATABASE_VERSION would reopen the old schema unchanged. The constructor would
     * not reseed either, because start_date already exists.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Builds values ('<value>') with value placed between the outer quotes as is, so a two-column
     * insert must carry its own ',' separator inside value. Returns last_insert_rowid() for this
     * connection, or 0 when the cursor has no row.
     */
    private int insert(String tbl, String field, String value) throws Exception {
        String QUERY = "insert into " + tbl + " (" + field + ") values ('" + value + "')";
        database.execSQL(QUERY);

        Cursor c = database.rawQuery("select last_insert_rowid()", null);
        c.moveToFirst();
        int i = 0;
        if (!c.isAfterLast()) {
            i = c.getInt(0);
        }
        c.close();
        return i;
    }

    /**
     * field_value and where are placed into the statement verbatim. An empty where drops the
     * clause, so every row of tbl is updated.
     */
    private void update(String tbl, String field_value, String where) throws Exception {
        String QUERY = "update " + tbl + " set " + field_value + " " + ((where.contentEquals("")) ? "" : "where " + where);

        database.execSQL(QUERY);
    }

    private void delete(String tbl, String where) throws Exception {
        // An empty where deletes every row of tbl; deleteDriverCat relies on this to clear its
        // table.
        String QUERY = "delete from " + tbl + " " + ((where.contentEquals("")) ? "" : "where " + where);

        database.execSQL(QUERY);
    }

    /**
     * where is appended as given, so callers also put order by and limit clauses in it, e.g.
     * gateway_id='3' limit 0,1. Returns all matching rows as a JSONArray of objects keyed by
     * column name or alias.
     */
    private JSONArray select(String tbl, String field, String where) throws Exception {
        where = ((where.contentEquals("")) ? "" : "where " + where);
        Cursor cur = database.rawQuery("select " + field + " from " + tbl + " " + where, null);

        return cursor2JSONArray(cur);
    }

    /**
     * True when the query yields at least one row; the row contents are not read. The cursor is
     * closed before returning.
     */
    private boolean has(String tbl, String where) throws Exception {
        where = ((where.contentEquals("")) ? "" : "where " + where);

        Cursor c = database.rawQuery("select * from " + tbl + " " + where, null);
        c.moveToFirst();
        boolean found = false;
        if (!c.isAfterLast()) {
            found = true;
        }
        c.close();

        return found;
    }

    /**
     * Emits one ? per value, so three values give values (?,?,?), and binds them as strings
     * through toArgs, so quotes in the data need no escaping. field must name as many columns as
     * there are values. Returns the new rowid from getLastInsertId.
     */
    private int insertRow(String tbl, String field, Object... values) throws Exception {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        database.execSQL("insert into " + tbl + " (" + field + ") values (" + marks + ")", toArgs(values));
        return getLastInsertId();
    }

    /**
     * args fill the ? marks in statement order: first those in field_value, then those in where.
     * This is why syncScene, syncDevice and syncLabel pass the id twice.
     */
    private void updateRows(String tbl, String field_value, String where, Object... args) throws Exception {
        String QUERY = "update " + tbl + " set " + field_value + " " + ((where.contentEquals("")) ? "" : "where " + where);
        database.execSQL(QUERY, toArgs(args));
    }

    private void deleteRows(String tbl, String where, Object... args) throws Exception {
        String QUERY = "delete from " + tbl + " " + ((where.contentEquals("")) ? "" : "where " + where);
        database.execSQL(QUERY, toArgs(args));
    }

    /**
     * Same as select, but binds args to the ? marks in where, such as email=? limit 0,1.
     */
    private JSONArray selectRows(String tbl, String field, String where, Object... args) throws Exception {
        where = ((where.contentEquals("")) ? "" : "where " + where);
        Cursor cur = database.rawQuery("select " + field + " from " + tbl + " " + where, toArgs(args));
        return cursor2JSONArray(cur);
    }

    /**
     * Each value becomes String.valueOf(value), so 5 binds as 5, 2.5 as 2.5, and a null element as
     * the text null. SQLite then applies the column's type affinity to the bound text.
     */
    private String[] toArgs(Object[] values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Builds one name=? per requested name joined by or: two names give where name=? or name=?
     * with the names bound. Names with no row are absent from the result, so callers test has or
     * length. When one name has several rows, the last one read wins. An empty array selects every
     * setting.
     */
    private JSONObject selectSetting(String[] idStrArr) throws Exception {
        String WHERE = "";
        for (int i = 0; i < idStrArr.length; i++) {
            if (!WHERE.contentEquals("")) {
                WHERE += " or ";
            }
            WHERE += "name=?";
        }
        if (!WHERE.contentEquals("")) {
            WHERE = "where " + WHERE;
        }

        Cursor cur = database.rawQuery("select name,value from Setting " + WHERE, idStrArr);
        JSONObject obj = new JSONObject();
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            try {
                obj.put(cur.getString(0), cur.getString(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cur.moveToNext();
        }
        cur.close();
        return obj;
    }

    /**
     * Turns each row into a JSONObject keyed by column name and closes the cursor afterwards. The
     * type is taken per cell: an integer cell becomes an int, a real cell becomes a float, and
     * text or NULL becomes a string, with NULL mapped to an empty string so readers can test
     * contentEquals of empty.
     */
    private JSONArray cursor2JSONArray(Cursor cur) {
        JSONArray arr = new JSONArray();
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            JSONObject obj = new JSONObject();
            for (int i = 0; i < cur.getColumnCount(); i++) {
                try {
                    // These two columns are always read with getInt, so they come back as int
                    // whatever their storage type, and getLong in the date getters only widens
                    // that int.
                    if (cur.getColumnName(i).contentEquals("id") || cur.getColumnName(i).contentEquals("last_update_date")) {
                        obj.put(cur.getColumnName(i), cur.getInt(i));
                    } else {
                        if (cur.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            obj.put(cur.getColumnName(i), cur.getInt(i));
                        } else if (cur.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                            obj.put(cur.getColumnName(i), cur.getFloat(i));
                        } else {
                            obj.put(cur.getColumnName(i), cur.getString(i) == null ? "" : cur.getString(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            arr.put(obj);
            cur.moveToNext();
        }
        cur.close();
        return arr;
    }

    /**
     * last_insert_rowid() is kept per connection, so this reports the rowid of the latest insert
     * on this handle, or 0 when the cursor is empty.
     */
    public int getLastInsertId() {
        Cursor c = database.rawQuery("select last_insert_rowid()", null);
        c.moveToFirst();
        int i = 0;
        if (!c.isAfterLast()) {
            i = c.getInt(0);
        }
        c.close();

        return i;
    }

    // builds a pseudo-unique device id from build info, android id and mac address
    private String getUniquePsuedoIDv2(Context c) throws Exception {
        // Takes the last two characters of each of seven Build fields that has at least two, e.g.
        // a BOARD of abc12 contributes 12. It encrypts that string keyed by the padded Android ID,
        // encrypts the result again keyed by a Wi-Fi MAC prefix, and returns the first 16
        // characters. Exceptions from the Android ID or AES steps reach the constructor, which
        // catches them.
        String ssid = "";
        if (Build.BOARD.length() >= 2) {
            ssid += Build.BOARD.substring(Build.BOARD.length() - 2);
        }
        if (Build.BRAND.length() >= 2) {
            ssid += Build.BRAND.substring(Build.BRAND.length() - 2);
        }
        if (Build.DEVICE.length() >= 2) {
            ssid += Build.DEVICE.substring(Build.DEVICE.length() - 2);
        }
        if (Build.MANUFACTURER.length() >= 2) {
            ssid += Build.MANUFACTURER.substring(Build.MANUFACTURER.length() - 2);
        }
        if (Build.MODEL.length() >= 2) {
            ssid += Build.MODEL.substring(Build.MODEL.length() - 2);
        }
        if (Build.PRODUCT.length() >= 2) {
            ssid += Build.PRODUCT.substring(Build.PRODUCT.length() - 2);
        }
        if (Build.SERIAL.length() >= 2) {
            ssid += Build.SERIAL.substring(Build.SERIAL.length() - 2);
        }
        if (ssid.length() > 16)
            ssid = ssid.substring(0, 16);

        Log.e("getUniquePsuedoIDv2", "ID 1: " + ssid);

        String an_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Right-pads the Android ID with x up to 16 characters, e.g. a 12-character id gets four
        // x, and the lines below cut a longer one, so the key handed to AES is 16 characters.
        for (int i = an_id.length(); i < 16; i++) {
            an_id += "x";
        }

        Log.e("getUniquePsuedoIDv2", "ID 2: " + an_id);
        if (an_id.length() > 16) {
            an_id = an_id.substring(0, 16);
        }
        ssid = AES.encrypt(ssid, an_id);

        String mac = "";
        try {
            WifiManager wifiMan = (WifiManager) c.getSystemService(
                    Context.WIFI_SERVICE);
            if (wifiMan != null) {
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                if (wifiInf != null && wifiInf.getMacAddress() != null) {
                    // A colon-separated MAC is 17 characters, so this keeps the first 16 and drops
                    // the last digit. A shorter string throws, the exception is caught below, and
                    // mac stays empty.
                    mac = wifiInf.getMacAddress().substring(0, 16);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mac.contentEquals(""))
            mac = ssid.substring(0, 16);
        if (mac.length() > 16) {
            mac = mac.substring(0, 16);
        }

        Log.e("getUniquePsuedoIDv2", "ID 3: " + mac);
        // The second encryption is keyed by the 16-character mac. Only the first 16 characters of
        // its output are returned, and they are stored as the ssid setting.
        ssid = AES.encrypt(ssid, mac);
        if (ssid.length() > 16) {
            ssid = ssid.substring(0, 16);
        }
        return ssid;
    }

    /**
     * Adds the bytes of str to b element by element, changing and returning the same array.
     * Positions past the end of str keep their value, and sums wrap around on byte overflow. When
     * str is longer than b, it first keeps the last b.length+1 characters: with 4 bytes in b,
     * abcdefg becomes cdefg, and only c, d, e and f are added.
     */
    private byte[] byteAnd(byte[] b, String str) {
        if (str.length() > b.length) {
            str = str.substring(str.length() - 1 - b.length);
        }
        byte[] b2 = str.getBytes();
        for (int i = 0; i < b.length; i++) {
            if (i < b2.length) {
                b[i] += b2[i];
                b[i] = (byte) (b[i] & 0xFF);
            }
        }

        return b;
    }

    /**
     * Debug helper that logs every row of tbl as JSON under the tag ck: plus the table name. tbl
     * goes into the SQL as is.
     */
    public void ck(String tbl) throws Exception {
        JSONArray arr = this.select(tbl, "*", "");
        Log.e("ck: " + tbl, arr.toString());
    }

    public static void setLicenseState(int state) {
        try {
            license_state = state;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getLicenseState() {
        return license_state;
    }

    public static void setLicenseKeyNum(int n) {
        try {
            license_key_num = n;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getLicenseKeyNum() {
        return license_key_num;
    }

    /**
     * Returns condition and temp, each an empty string by default. If neither setting exists, both
     * rows are inserted empty, which setWeather needs because it only updates. If exactly one
     * exists, reading the other throws, the exception is caught, and only the values copied before
     * it are kept.
     */
    public JSONObject getWeather() {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("condition", "");
            returnObj.put("temp", "");

            JSONObject obj = this.selectSetting(new String[]{"weather_condition", "weather_temp"});
            if (obj.length() > 0) {
                returnObj.put("condition", obj.getString("weather_condition"));
                returnObj.put("temp", obj.getString("weather_temp"));
            } else {
                this.insert("Setting", "name,value", "weather_condition','");
                this.insert("Setting", "name,value", "weather_temp','");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * Only updates existing rows. Until getWeather has seeded weather_condition and weather_temp,
     * these updates match nothing.
     */
    public void setWeather(String condition, String temp) {
        try {
            this.updateRows("Setting", "value=?", "name='weather_condition'", condition);
            this.updateRows("Setting", "value=?", "name='weather_temp'", temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to true: a missing row is seeded with 1 and true is returned. Otherwise only the
     * exact text 1 is true, so 0, any other value, or an exception gives false.
     */
    public boolean isBgBlur() {
        try {
            JSONObject obj = this.selectSetting(new String[]{"is_bg_blur"});

            if (!obj.has("is_bg_blur")) {
                this.insert("Setting", "name,value", "is_bg_blur','1");
                return true;
            } else {
                if (obj.getString("is_bg_blur").contentEquals("1")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates only, so the is_bg_blur row must already exist; isBgBlur creates it on first call.
     */
    public void setBgBlur(boolean is) {
        try {
            this.update("Setting", "value='" + (is ? "1" : "0") + "'", "name='is_bg_blur'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored factor as a float. It seeds blur_factor=1 and returns 1 when the row is
     * missing, and an unparsable value is caught and also yields 1.
     */
    public float getBlurFactor() {
        try {
            JSONObject obj = this.selectSetting(new String[]{"blur_factor"});
            if (obj.has("blur_factor")) {
                return Float.parseFloat(obj.getString("blur_factor"));
            } else {
                this.insert("Setting", "name,value", "blur_factor','1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * The float is written through string concatenation, e.g. 0.5f is stored as 0.5, which
     * getBlurFactor parses back. Nothing is written when the blur_factor row does not exist yet.
     */
    public void setBlurFactor(float f) {
        try {
            this.update("Setting", "value='" + f + "'", "name='blur_factor'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the in-memory selection before persisting it as last_site_id, so the static value
     * changes even if the update fails.
     */
    public void setSiteId(int id) {
        site_id = id;
        try {
            this.update("Setting", "value='" + site_id + "'", "name='last_site_id'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setAreaId and every area-scoped query read this static value, so when switching gateway this
     * must be called before setAreaId.
     */
    public void setGatewayId(int id) {
        gateway_id = id;
        Log.e("setGatewayId", "" + id);
        try {
            this.update("Setting", "value='" + gateway_id + "'", "name='last_gateway_id'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves id against the Area rows of the current static gateway_id before storing it. For 0,
     * it picks the first row SQLite returns for that gateway (the query has no order by), or keeps
     * 0 if the gateway has no area. A nonzero id the gateway lacks becomes 0: with areas 5 and 8
     * in gateway 3, setAreaId(9) stores 0 and does not fall back to a first area.
     */
    public void setAreaId(int id) {
        if (id == 0) {
            // 何も選択されていない場合最初のエリアを選択する
            try {
                JSONArray arr = this.select("Area", "id", "gateway_id='" + gateway_id + "' limit 0,1");
                if (arr.length() == 1) {
                    id = arr.getJSONObject(0).getInt("id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 選択されたエリアが存在しているかチェック
            try {
                JSONArray arr = this.select("Area", "id", "gateway_id='" + gateway_id + "' and id='" + id + "' limit 0,1");
                if (arr.length() == 0) {
                    id = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        area_id = id;
        try {
            this.update("Setting", "value='" + area_id + "'", "name='last_area_id'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The constructor seeds last_site_id as empty text, which is read as 0 here. A missing row, or
     * non-numeric text that makes getInt throw, also gives 0.
     */
    public int getLastVisitSiteId() {
        int i = 0;
        try {
            JSONObject obj = this.selectSetting(new String[]{"last_site_id"});

            if (obj.length() > 0) {
                if (!obj.getString("last_site_id").contentEquals("")) {
                    i = obj.getInt("last_site_id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Same rule as getLastVisitSiteId, applied to last_gateway_id: empty, missing or non-numeric
     * gives 0.
     */
    public int getLastVisitGatewayId() {
        int i = 0;
        try {
            JSONObject obj = this.selectSetting(new String[]{"last_gateway_id"});

            if (obj.length() > 0) {
                if (!obj.getString("last_gateway_id").contentEquals("")) {
                    i = obj.getInt("last_gateway_id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Same rule for last_area_id: empty, missing or non-numeric gives 0.
     */
    public int getLastVisitAreaId() {
        int i = 0;
        try {
            JSONObject obj = this.selectSetting(new String[]{"last_area_id"});

            if (obj.length() > 0) {
                if (!obj.getString("last_area_id").contentEquals("")) {
                    i = obj.getInt("last_area_id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Returns the identifier the constructor stored on first start, or an empty string when the
     * row is missing or the read fails.
     */
    public String getSsid() {
        try {
            JSONObject obj = this.selectSetting(new String[]{"ssid"});

            if (obj.length() > 0) {
                return obj.getString("ssid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * floorplan_size is stored as text and getInt parses it, e.g. the text 2 gives 2. A missing
     * row or a parse error gives 0.
     */
    public int getFloorplanSizeSetting() {
        int i = 0;
        try {
            JSONObject obj = this.selectSetting(new String[]{"floorplan_size"});

            if (obj.length() > 0) {
                i = obj.getInt("floorplan_size");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Updates only; the floorplan_size row comes from the constructor's seed.
     */
    public void setFloorplanSizeSetting(int index) {
        try {
            this.update("Setting", "value='" + index + "'", "name='floorplan_size'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row with this email before inserting, so each email has one Account row
     * holding only email and password. The other columns stay NULL until setAccountToken fills
     * them. Returns the new local rowid, or 0 on failure.
     */
    public int addAccount(String email, String password) {
        int lastInsertId = 0;
        try {
            this.deleteRows("Account", "email=?", email);

            this.insertRow("Account", "email,password", email, password);
            lastInsertId = this.getLastInsertId();
        } catch (Exception e) {
            e.printStackTrace();
            lastInsertId = 0;
        }
        return lastInsertId;
    }

    /**
     * Filters on member_id, not the row id, so it only reaches accounts that setAccountToken has
     * already given a member id.
     */
    public void updateAccountInfoById(int acc_id, int is_auto_login) {
        try {
            this.update("Account", "is_auto_login='" + is_auto_login + "'", "member_id='" + acc_id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyed by member_id like updateAccountInfoById. The new password is bound rather than
     * concatenated.
     */
    public void updateAccountPasswordById(int acc_id, String new_pwd) {
        try {
            this.updateRows("Account", "password=?", "member_id='" + acc_id + "'", new_pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when no Account row has the email, so addAccount must run first. Otherwise it
     * writes member_id, token, the auto-login flag and the password, makes member_id the static
     * acc_id, saves it as last_login_id, and returns it. Any exception returns 0. The bound values
     * follow the ? order: token, new_pwd, then email.
     */
    public int setAccountToken(String email, int member_id, String token, int is_auto_login, String new_pwd) {
        int i = 0;
        try {
            JSONArray arr = this.selectRows("Account", "id", "email=? limit 0,1", email);

            if (arr.length() == 0) {
                i = -1;
            } else {
                this.updateRows("Account", "member_id='" + member_id + "', token=?, is_auto_login='" + is_auto_login + "', password=?", "email=?", token, new_pwd, email);
                acc_id = member_id;
                this.update("Setting", "value='" + acc_id + "'", "name='last_login_id'");
                i = acc_id;
            }
        } catch (Exception e) {
            e.printStackTrace();
            i = 0;
        }
        return i;
    }

    /**
     * last_login_id is seeded as 0 and overwritten by setAccountToken. A missing row or unparsable
     * value gives 0.
     */
    public int getPrevLoginAccountId() {
        int i = 0;
        try {
            JSONObject obj = this.selectSetting(new String[]{"last_login_id"});
            if (obj.length() > 0) {
                i = obj.getInt("last_login_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Looks the account up by member_id. Returns null, not an empty object, when nothing matches
     * or the query fails.
     */
    public JSONObject getLoginInfoById(int id) {
        JSONObject obj = null;
        try {
            JSONArray arr = this.select("Account", "id,email,password,is_auto_login,cid", "member_id='" + id + "' limit 0,1");
            if (arr.length() == 1) {
                obj = arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * When no row matches, getJSONObject(0) throws and is caught, so the result is false. Only an
     * is_auto_login of exactly 1 gives true.
     */
    public boolean isAuotoLoginById(int id) {
        boolean isAutoLogin = false;
        try {
            JSONArray arr = this.select("Account", "is_auto_login", "member_id='" + id + "' limit 0,1");
            JSONObject obj = arr.getJSONObject(0);
            if (obj.getInt("is_auto_login") == 1) {
                isAutoLogin = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAutoLogin;
    }

    public void setAccountCid(String email, String cid) {
        try {
            this.updateRows("Account", "cid=?", "email=?", cid, email);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter acc_id shadows the static field, so the static value is left as it was. Steps
     * run in order: auto-login off, stored password blanked, then site, gateway and area reset.
     * Because setAreaId(0) runs after setGatewayId(0), its first-area lookup searches gateway 0.
     * Last, the shared access token in HttpPostAsyncTask is cleared.
     */
    public void logout(int acc_id) {

        try {
            this.updateAccountInfoById(acc_id, 0);
            this.update("Account", "password=''", "member_id='" + acc_id + "'");

            this.setSiteId(0);
            this.setGatewayId(0);
            this.setAreaId(0);

            HttpPostAsyncTask.access_token = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads this account's site_list and turns each backslash-quote back into a quote before
     * parsing, so [{\"id\":1}] as stored becomes [{"id":1}]. Returns an empty array when there is
     * no Site row or the text does not parse.
     */
    public JSONArray getSiteList() {
        try {
            JSONArray arr = this.select("Site", "site_list", "acc_id='" + acc_id + "' limit 0,1");
            if (arr.length() == 1) {
                return new JSONArray(arr.getJSONObject(0).getString("site_list").replace("\\\"", "\""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    // get site list from local database
    public JSONArray getSiteListForUpdate() {
        // Each site object's g_list is replaced by the Gateway rows whose site_id equals that
        // site's id. These come as objects holding g_id and ordering, sorted by ordering and then
        // row id, instead of the plain g_id strings kept in site_list.
        try {
            JSONArray arr = this.select("Site", "site_list", "acc_id='" + acc_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray array = new JSONArray(
                        arr.getJSONObject(0).getString("site_list").replace("\\\"", "\""));
                for (int i = 0; i < array.length(); i++) {
                    JSONArray gArr = this.select("Gateway", "g_id,ordering",
                            "site_id='" + array.getJSONObject(i).getInt("id") + "' order by ordering asc,id asc");

                    array.getJSONObject(i).put("g_list", gArr);
                }
                return array;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    // get new site id
    public int getNewSiteId() {
        // Returns one more than the largest site id in the list, so ids 1, 4 and 2 give 5. With no
        // Site row, an empty list, or an error, the result is 1.
        int id = 0;
        try {
            JSONArray arr = this.select("Site", "site_list", "acc_id='" + acc_id + "' limit 0,1");

            // get max id from site list
            if (arr.length() == 1) {
                int max = 0;
                JSONArray l = new JSONArray(arr.getJSONObject(0).getString("site_list").replace("\\\"", "\""));

                for (int i = 0; i < l.length(); i++) {
                    if (l.getJSONObject(i).getInt("id") > max) {
                        max = l.getJSONObject(i).getInt("id");
                    }
                }
                id = max;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ++id;
    }

    /**
     * Stores the whole list with quotes escaped and d as last_update_date. Reading with limit 0,2
     * separates one row from several: exactly one row is updated in place. With no row, or with
     * duplicates that are deleted first, a fresh row is inserted.
     */
    public void updateAllSite(JSONArray arr, long d) {
        try {
            JSONArray sArr = this.select("Site", "site_list", "acc_id='" + acc_id + "' limit 0,2");

            if (sArr.length() == 1) {
                this.updateRows("Site", "site_list=?,last_update_date='" + d + "'", "acc_id='" + acc_id + "'", arr.toString().replace("\"", "\\\""));
            } else {
                if (sArr.length() > 1) {
                    this.delete("Site", "acc_id='" + acc_id + "'");
                }
                this.insertRow("Site", "acc_id,site_list,last_update_date", acc_id, arr.toString().replace("\"", "\\\""), d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every entry whose id equals id with obj, then rewrites the list through
     * updateAllSite with date 0, so the Site row's last_update_date becomes 0. An id that is not
     * in the list leaves the entries as they were but still rewrites them.
     */
    public void updateSiteById(int id, JSONObject obj) {
        try {
            JSONArray arr = this.getSiteList();
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).getInt("id") == id) {
                    arr.put(i, obj);
                }
            }
            this.updateAllSite(arr, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps every entry whose id differs and rewrites the list with date 0. Gateway, Area and
     * Device rows linked to the removed site are not touched here.
     */
    public void deleteSite(int id) {
        try {
            JSONArray newArr = new JSONArray();
            JSONArray arr = this.getSiteList();
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).getInt("id") != id) {
                    newArr.put(arr.getJSONObject(i));
                }
            }
            this.updateAllSite(newArr, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the site entry, or an empty object when the id is absent. Callers test has("id") to
     * tell the two apart.
     */
    public JSONObject getSiteById(int id) {
        try {
            JSONArray arr = this.getSiteList();
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).getInt("id") == id) {
                    return arr.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public long getSiteLastUpdateDate() {
        try {
            JSONArray arr = this.select("Site", "last_update_date", "acc_id='" + acc_id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getLong("last_update_date");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Updates every Site row of the current static acc_id.
     */
    public void setSiteUpdateDate(long d) {
        try {
            this.update("Site", "last_update_date='" + d + "'", "acc_id='" + acc_id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a gateway's g_id to its local row id, or 0 when there is no such row.
     */
    public int getGatewayId(String g_id) {
        int i = 0;
        try {
            JSONArray arr = this.selectRows("Gateway", "id", "g_id=? limit 0,1", g_id);
            if (arr.length() == 1) {
                i = arr.getJSONObject(0).getInt("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Reads the site's g_list of g_id strings and binds them into an in list with one ? each, so
     * two ids give g_id in (?,?). Rows come back sorted by ordering and then row id, carrying only
     * id and name. A missing site gives an empty array, and g_ids without a Gateway row are simply
     * absent.
     */
    public JSONArray getGatewayList(int s_id) {
        JSONArray returnArr = new JSONArray();

        try {
            JSONObject obj = this.getSiteById(s_id);
            if (obj.has("id")) {
                JSONArray arr = obj.getJSONArray("g_list");

                String str = "";
                String[] ids = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    if (!str.contentEquals("")) {
                        str += ",";
                    }
                    str += "?";
                    ids[i] = arr.getString(i);
                }
                // The (Object[]) cast passes ids as the varargs array itself instead of as a
                // single element.
                JSONArray gArr = this.selectRows("Gateway", "id,name", "g_id in (" + str + ") order by ordering asc,id asc", (Object[]) ids);
                for (int i = 0; i < gArr.length(); i++) {
                    returnArr.put(gArr.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArr;
    }

    /**
     * Builds two aligned comma lists. Gateways that have a local row come first, in ordering order
     * with their last_update_date; then every g_list entry with no row is added with date 0. For
     * g_list [A,B] with only A stored at date 100, the result is gateway_id_list A,B and dates
     * 100,0. Both keys are written, as empty strings, even when the site is missing.
     */
    public JSONObject getGatewayListForUpdate(int s_id) {
        JSONObject returnObj = new JSONObject();
        String str_id = "";
        String str_date = "";

        try {
            JSONObject obj = this.getSiteById(s_id);
            if (obj.has("id")) {
                JSONArray arr = obj.getJSONArray("g_list");

                String str = "";
                String[] ids = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    if (!str.contentEquals("")) {
                        str += ",";
                    }
                    str += "?";
                    ids[i] = arr.getString(i);
                }
                JSONArray gArr = new JSONArray();
                // An empty g_list would give in (), so the query is skipped and gArr stays empty.
                // Every g_list entry then falls through to the date-0 branch.
                if (!str.contentEquals("")) {
                    gArr = this.selectRows("Gateway", "g_id,last_update_date", "g_id in (" + str + ") order by ordering asc,id asc", (Object[]) ids);
                    for (int i = 0; i < gArr.length(); i++) {
                        if (!str_id.contentEquals("")) {
                            str_id += ",";
                        }
                        str_id += gArr.getJSONObject(i).getString("g_id");
                        if (!str_date.contentEquals("")) {
                            str_date += ",";
                        }
                        str_date += gArr.getJSONObject(i).getString("last_update_date");
                    }
                }

                for (int i = 0; i < arr.length(); i++) {
                    boolean is = false;
                    for (int j = 0; j < gArr.length(); j++) {
                        if (arr.getString(i).contentEquals(gArr.getJSONObject(j).getString("g_id"))) {
                            is = true;
                        }
                    }
                    if (!is) {
                        if (!str_id.contentEquals("")) {
                            str_id += ",";
                        }
                        str_id += arr.getString(i);

                        if (!str_date.contentEquals("")) {
                            str_date += ",";
                        }
                        str_date += "0";
                    }
                }
            }
            returnObj.put("gateway_id_list", str_id);
            returnObj.put("gateway_last_update_date_list", str_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    public void updateGatewayOrdering(int id, int ordering) {
        try {
            this.update("Gateway", "ordering='" + ordering + "'", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the Gateway row for obj's gw_id with name, local_ip and last_update_date, removing
     * duplicates first; site_id and ordering are not set here. It then adds gw_id to the g_list of
     * the site in the static site_id if it is missing and rewrites the site list, so setSiteId
     * must already name the owning site. An empty obj does nothing.
     */
    public void updateGateway(JSONObject obj) {
        try {
            if (obj.length() > 0) {
                JSONArray gArr = this.selectRows("Gateway", "id", "g_id=? limit 0,2", obj.getString("gw_id"));
                if (gArr.length() == 1) {
                    this.updateRows("Gateway", "name=?,local_ip=?,last_update_date=?", "id='" + gArr.getJSONObject(0).getInt("id") + "'",
                            obj.getString("name"), obj.getString("local_ip"), obj.getString("last_update_date"));
                } else {
                    if (gArr.length() > 1) {
                        this.deleteRows("Gateway", "g_id=?", obj.getString("gw_id"));
                    }
                    this.insertRow("Gateway", "g_id,name,local_ip,last_update_date",
                            obj.getString("gw_id"), obj.getString("name"), obj.getString("local_ip"), obj.getString("last_update_date"));
                }

                JSONObject sObj = this.getSiteById(DatabaseManager.site_id);
                if (sObj.has("id")) {
                    boolean has = false;
                    JSONArray arr = sObj.getJSONArray("g_list");
                    for (int i = 0; i < arr.length(); i++) {
                        if (arr.getString(i).contentEquals(obj.getString("gw_id"))) {
                            has = true;
                        }
                    }
                    if (!has) {
                        arr.put(obj.getString("gw_id"));
                    }
                    sObj.put("g_list", arr);
                }
                this.updateSiteById(DatabaseManager.site_id, sObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Areas go first through deleteArea, which also removes their devices and floorplan files, and
     * then the Gateway row is deleted. The site's g_list entry for this gateway is left as it is.
     */
    public void deleteGateway(Context c, int id) {
        try {
            // delete areas and area images
            JSONArray aArr = this.getAreaListByGatewayId(id);
            for (int i = 0; i < aArr.length(); i++) {
                this.deleteArea(c, aArr.getJSONObject(i).getInt("id"));
            }

            this.delete("Gateway", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the gateway's columns, or an empty object when no row has this id.
     */
    public JSONObject getGatewayById(int id) {
        try {
            JSONArray arr = this.select("Gateway", "id,site_id,name,g_id,password,ordering,local_ip", "id='" + id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Updates the gateway's last_update_date in place; nothing happens when no row has this id.
     */
    public void setGatewayUpdateDate(int gid, long time) {
        try {
            this.update("Gateway", "last_update_date='" + time + "'", "id='" + gid + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the entries in the site's g_list, including g_ids with no Gateway row. An unknown
     * site gives 0.
     */
    public int getNumOfGateway(int s_id) {
        try {
            JSONObject obj = this.getSiteById(s_id);
            if (obj.has("id")) {
                JSONArray arr = obj.getJSONArray("g_list");
                return arr.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Replaces all areas of gid by deleting them and then inserting each item's id, name,
     * has_prompt_img and ordering; img and the date columns stay NULL. An exception partway
     * through keeps the areas already inserted and drops the rest.
     */
    public void updateAllArea(int gid, JSONArray arr) {
        try {
            this.delete("Area", "gateway_id='" + gid + "'");
            for (int i = 0; i < arr.length(); i++) {
                this.insertRow("Area", "id,gateway_id,name,has_prompt_img,ordering", arr.getJSONObject(i).getInt("id"), gid, arr.getJSONObject(i).getString("name"),
                        arr.getJSONObject(i).getInt("has_prompt_img"), arr.getJSONObject(i).getInt("ordering"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateAreaHasPrompt(int gid, int aid) {
        try {
            this.update("Area", "has_prompt_img=1", "gateway_id='" + gid + "' and id='" + aid + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the area row exists with has_prompt_img equal to 1. The text column is parsed
     * by getInt, and missing rows or errors give false.
     */
    public boolean hasPromptAreaImage(int gid, int aid) {
        try {
            JSONArray arr = this.select("Area", "has_prompt_img", "gateway_id='" + gid + "' and id='" + aid + "' limit 0,1");
            if (arr.length() == 1) {
                if (arr.getJSONObject(0).getInt("has_prompt_img") == 1) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // sync Area
    public void syncArea(int gid, JSONArray arr) {
        // Each item names its area through area_id. A last_update_date of -1 deletes that area of
        // gid. Otherwise, a single existing row is updated but keeps its local has_prompt_img,
        // while zero or duplicate rows are cleared and replaced by an insert that takes
        // has_prompt_img from the item. An exception stops the loop, leaving later items unsynced.
        try {
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).getInt("last_update_date") == -1) {
                    this.delete("Area", "id='" + arr.getJSONObject(i).getInt("area_id") + "' and gateway_id='" + gid + "'");
                } else {
                    JSONArray aArr = this.select("Area", "id,has_prompt_img", "id='" + arr.getJSONObject(i).getInt("area_id") + "' and gateway_id='" + gid + "' limit 0,2");

                    if (aArr.length() == 1) {
                        this.updateRows("Area", "name=?,gateway_id='" + gid + "',has_prompt_img=?,ordering=?,img=?,last_update_date=?",
                                "id='" + arr.getJSONObject(i).getInt("area_id") + "' and gateway_id='" + gid + "'",
                                arr.getJSONObject(i).getString("name"), aArr.getJSONObject(0).getString("has_prompt_img"), arr.getJSONObject(i).getString("ordering"),
                                arr.getJSONObject(i).getString("img"), arr.getJSONObject(i).getString("last_update_date"));
                    } else {
                        if (aArr.length() > 1) {
                            this.delete("Area", "id='" + arr.getJSONObject(i).getInt("area_id") + "' and gateway_id='" + gid + "'");
                        }
                        this.insertRow("Area", "id,gateway_id,name,has_prompt_img,ordering,img,last_update_date",
                                arr.getJSONObject(i).getInt("area_id"), gid, arr.getJSONObject(i).getString("name"),
                                arr.getJSONObject(i).getString("has_prompt_img"), arr.getJSONObject(i).getString("ordering"),
                                arr.getJSONObject(i).getString("img"), arr.getJSONObject(i).getString("last_update_date"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getAreaListByGatewayId(int gid) {
        try {
            return this.select("Area", "id,gateway_id,name", "gateway_id='" + gid + "' order by ordering asc,id asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Builds aligned comma lists of area ids and dates for gid in ordering order, writing an empty
     * date as 0. Areas 5 and 8 with dates 120 and 0 give 5,8 and 120,0. Both keys are present as
     * empty strings when gid has no area.
     */
    public JSONObject getAreaListForUpdate(int gid) {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("area_id_list", "");
            returnObj.put("area_last_update_date_list", "");

            String id_str = "";
            String date_str = "";

            JSONArray arr = this.select("Area", "id,last_update_date", "gateway_id='" + gid + "' order by ordering asc,id asc");
            for (int i = 0; i < arr.length(); i++) {
                if (!id_str.contentEquals("")) {
                    id_str += ",";
                }
                id_str += arr.getJSONObject(i).getString("id");

                if (!date_str.contentEquals("")) {
                    date_str += ",";
                }
                date_str += (arr.getJSONObject(i).getString("last_update_date").contentEquals("")) ? "0" : arr.getJSONObject(i).getString("last_update_date");
            }
            returnObj.put("area_id_list", id_str);
            returnObj.put("area_last_update_date_list", date_str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnObj;
    }

    public void updateAreaOrdering(int id, int ordering) {
        try {
            this.update("Area", "ordering='" + ordering + "'", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the name through a bound value and moves the area to gid. Every row with this id is
     * changed, whatever its current gateway.
     */
    public void updateArea(int id, int gid, String name) {
        try {
            this.updateRows("Area", "name=?,gateway_id='" + gid + "'", "id='" + id + "'", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by area id alone across all gateways: devices first, then the area, then
     * FileHandler.deleteFloorplan for its image. A failure at any step skips the steps after it.
     */
    public void deleteArea(Context c, int id) {
        try {
            this.delete("Device", "area_id='" + id + "'");
            this.delete("Area", "id='" + id + "'");
            FileHandler.deleteFloorplan(c, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the area's columns, or an empty object when no row has this id.
     */
    public JSONObject getAreaById(int id) {
        try {
            JSONArray arr = this.select("Area", "id,gateway_id,name,ordering,has_prompt_img", "id='" + id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public void updateAreaUpdateDate(int gid, int aid, long time) {
        try {
            this.update("Area", "last_update_date='" + time + "'", "gateway_id='" + gid + "' and id='" + aid + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the area is missing, where most other getters here return an empty object.
     */
    public JSONObject getAreaImg(int id) {
        try {
            JSONArray arr = this.select("Area", "img,file_last_update_date", "id='" + id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filtered by the static gateway_id, not by a parameter, so it only reaches areas of the
     * currently selected gateway.
     */
    public void updateAreaImg(int id, String img, long update_date) {
        try {
            this.updateRows("Area", "img=?,file_last_update_date='" + update_date + "'", "gateway_id='" + gateway_id + "' and id='" + id + "'", img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The alias in count(id) as count makes cursor2JSONArray return a key named count, which is
     * read here.
     */
    public int getNumOfArea() {
        try {
            JSONArray arr = this.select("Area", "count(id) as count", "gateway_id='" + gateway_id + "'");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getInt("count");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Filters by the static gateway_id and acc_id. The query has no order by, so the rows come
     * back in no set order.
     */
    public JSONArray getSceneListByGatewayId() {
        try {
            return this.select("Scene", "id,mode,gateway_id,name",
                    "gateway_id='" + gateway_id + "' and member_id='" + acc_id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Builds aligned comma lists of scene ids and last_update_date for the current gateway and
     * member, e.g. scenes 3 and 9 give 3,9 and their dates in the same positions.
     */
    public JSONObject getSceneListForUpdate() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("scene_id_list", "");
            obj.put("scene_last_update_date_list", "");

            String id_list = "";
            String date_list = "";

            JSONArray arr = this.select("Scene", "id,last_update_date", "gateway_id='" + gateway_id + "' and member_id='" + acc_id + "'");
            for (int i = 0; i < arr.length(); i++) {
                if (!id_list.contentEquals("")) {
                    id_list += ",";
                }
                id_list += arr.getJSONObject(i).getString("id");

                if (!date_list.contentEquals("")) {
                    date_list += ",";
                }
                date_list += arr.getJSONObject(i).getString("last_update_date");
            }
            obj.put("scene_id_list", id_list);
            obj.put("scene_last_update_date_list", date_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void updateSceneOrdering(int id, int ordering) {
        try {
            this.update("Scene", "ordering='" + ordering + "'", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // sync Scene
    public void syncScene(JSONObject obj) {
        // A last_update_date of -1 deletes by id alone, across gateways and members. Otherwise, a
        // single scene of the current gateway and member is updated, with id bound twice because
        // it appears in both the set list and the where clause; zero or duplicate rows are cleared
        // and a new row is inserted. control is stored with quotes escaped so getSceneById can
        // unescape it.
        Log.e("syncScene", obj.toString());

        try {
            if (obj.getString("last_update_date").contentEquals("-1")) {
                this.deleteRows("Scene", "id=?", obj.getString("id"));
            } else {
                JSONArray arr = this.selectRows("Scene", "id", "gateway_id='" + gateway_id + "' and id=? and member_id='" + acc_id + "' limit 0,2", obj.getString("id"));

                if (arr.length() == 1) {
                    String str = "id=?, gateway_id='" + gateway_id + "', name=?,"
                            + " mode=?, control=?,"
                            + " last_update_date=?";

                    this.updateRows("Scene", str, "gateway_id='" + gateway_id + "' and id=? and member_id='" + acc_id + "'",
                            obj.getString("id"), obj.getString("name"), obj.getString("mode"),
                            obj.getString("control").replace("\"", "\\\""), obj.getString("last_update_date"), obj.getString("id"));
                } else {
                    if (arr.length() > 1) {
                        this.deleteRows("Scene", "gateway_id='" + gateway_id + "' and id=? and member_id='" + acc_id + "'", obj.getString("id"));
                    }
                    this.insertRow("Scene", "id,gateway_id,name,mode,control,last_update_date,member_id",
                            obj.getString("id"), gateway_id, obj.getString("name"),
                            obj.getString("mode"), obj.getString("control").replace("\"", "\\\""),
                            obj.getString("last_update_date"), acc_id);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Same upsert as syncScene, but from typed arguments. control is escaped here, so callers pass
     * plain JSON text.
     */
    public void updateScene(int id, int mode, String name, String control, long last_update_date) {
        try {
            JSONArray arr = this.select("Scene", "id", "gateway_id='" + gateway_id + "' and id='" + id + "' and member_id='" + acc_id + "' limit 0,2");

            if (arr.length() == 1) {
                this.updateRows("Scene", "mode='" + mode + "',name=?,control=?,last_update_date='" + last_update_date + "'", "gateway_id='" + gateway_id + "' and id='" + id + "' and member_id='" + acc_id + "'", name, control.replace("\"", "\\\""));
            } else {
                if (arr.length() > 1) {
                    this.delete("Scene", "gateway_id='" + gateway_id + "' and id='" + id + "' and member_id='" + acc_id + "'");
                }
                this.insertRow("Scene", "id,gateway_id,mode,name,control,last_update_date,member_id", id, gateway_id, mode, name, control.replace("\"", "\\\""), last_update_date, acc_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every Scene row with this id, whatever its gateway or member.
     */
    public void deleteScene(int id) {
        try {
            this.delete("Scene", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns control as a parsed JSONArray, unescaping it first. Empty text becomes [], so a
     * scene saved with no steps returns control []. Returns an empty object when the scene is not
     * found or control does not parse.
     */
    public JSONObject getSceneById(int id) {
        try {
            JSONArray arr = this.select("Scene", "id,mode,gateway_id,name,control", "gateway_id='" + gateway_id + "' and id='" + id + "' and member_id='" + acc_id + "' limit 0,1");
            if (arr.length() == 1) {
                String c = arr.getJSONObject(0).getString("control").replace("\\\"", "\"");
                if (c.contentEquals("")) {
                    c = "[]";
                }
                arr.getJSONObject(0).put("control", new JSONArray(c));

                return arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public String getSceneNameById(int id) {
        try {
            JSONArray arr = this.select("Scene", "name", "gateway_id='" + gateway_id + "' and id='" + id + "' and member_id='" + acc_id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public JSONObject getSceneControlById(int id) {
        JSONObject obj = new JSONObject();
        try {
            // Each step of type control is enriched: a missing or empty value becomes -1, and gp
            // and delay are copied as strings from getDeviceControlInfo. Delay steps pass through
            // unchanged. When the scene is missing, getJSONArray throws and an empty object is
            // returned.
            obj = this.getSceneById(id);
            for (int i = 0; i < obj.getJSONArray("control").length(); i++) {
                JSONObject cObj = obj.getJSONArray("control").getJSONObject(i);
                if (cObj.getString("type").contentEquals("control")) {
                    if (!cObj.has("value") || cObj.getString("value").contentEquals("")) {
                        cObj.put("value", "-1");
                    }

                    JSONObject o = this.getDeviceControlInfo(cObj.getInt("device_id"), cObj.getInt("control_id"));
                    cObj.put("gp", o.getString("gp"));
                    cObj.put("delay", o.getString("delay"));
                } else if (cObj.getString("type").contentEquals("delay")) {
                }

                obj.getJSONArray("control").put(i, cObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            obj = new JSONObject();
        }

        return obj;
    }

    public void setSceneUpdateDate(int id, long time) {
        try {
            this.update("Scene", "last_update_date='" + time + "'", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getNumOfScene() {
        try {
            JSONArray arr = this.select("Scene", "count(id) as count",
                    "gateway_id='" + gateway_id + "' and member_id='" + acc_id + "'");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getInt("count");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the devices of the current gateway and area. A device whose driver_id and control
     * are both set gets its driver's fields merged in, except the keys listed below, gets its own
     * control parsed by parseControlParameter, and has is_label false. Any other device is marked
     * is_label true.
     */
    public JSONArray getDeviceList() {
        try {
            JSONArray array = this.select("Device", "id,cat_code,model,name,address,sub_address,x,y,driver_id,protocol," +
                    "format,brand,category,interface,version,layout_code,control", "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'");

            for (int i = 0; i < array.length(); i++) {
                // driver_id is an INTEGER column, so getString gives the number as text, while a
                // NULL arrives as an empty string and marks the device as a label.
                if (!array.getJSONObject(i).getString("driver_id").contentEquals("") &&
                        !array.getJSONObject(i).getString("control").contentEquals("")) {
                    JSONArray controlArr = new JSONArray(array.getJSONObject(i).getString("control").replace("\\\"", "\""));

                    JSONObject obj = getDriverById(array.getJSONObject(i).getInt("driver_id"));
                    if (obj.length() > 0) {
                        JSONArray nArr = obj.names();
                        for (int j = 0; j < nArr.length(); j++) {
                            if (!nArr.getString(j).contentEquals("id")
                                    && !nArr.getString(j).contentEquals("address")
                                    && !nArr.getString(j).contentEquals("sub_address")
                                    && !nArr.getString(j).contentEquals("protocol")
                                    && !nArr.getString(j).contentEquals("format")
                                    && !nArr.getString(j).contentEquals("model")
                                    && !nArr.getString(j).contentEquals("brand")
                                    && !nArr.getString(j).contentEquals("category")
                                    && !nArr.getString(j).contentEquals("interface")
                                    && !nArr.getString(j).contentEquals("version")
                                    && !nArr.getString(j).contentEquals("layout_code")) {
                                // The driver's own control key is copied here too. It is then
                                // overwritten by the device's parsed control below, so that put
                                // must stay after this loop.
                                array.getJSONObject(i).put(nArr.getString(j), obj.get(nArr.getString(j)));
                            }
                        }
                    }
                    array.getJSONObject(i).put("control", parseControlParameter(controlArr));
                    array.getJSONObject(i).put("is_label", false);
                } else {
                    array.getJSONObject(i).put("is_label", true);
                }
            }

            return array;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * If a device in the current area already sits at pt, moves pt to the first free cell of a 7
     * by 5 grid, scanning y from 0 to 4 and, within each, x from 0 to 6. With devices at (0,0) and
     * (1,0), pt (0,0) becomes (2,0). Stored floats are truncated by getInt before comparing. pt
     * itself is changed and returned, and is returned unchanged when all 35 cells are taken.
     */
    public Point validateDeviceLocation(Point pt) {
        try {
            JSONArray arr = this.select("Device", "id,x,y", "gateway_id='" + gateway_id + "' and area_id='" + area_id
                    + "'");
            boolean has = false;
            int x;
            int y;
            for (int k = 0; k < arr.length(); k++) {
                x = arr.getJSONObject(k).getInt("x");
                y = arr.getJSONObject(k).getInt("y");
                if (x == pt.x && y == pt.y) {
                    has = true;
                }
            }
            if (has) {
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 7; j++) {
                        boolean has1 = false;
                        for (int k = 0; k < arr.length(); k++) {
                            x = arr.getJSONObject(k).getInt("x");
                            y = arr.getJSONObject(k).getInt("y");
                            if (x == j && y == i) {
                                has1 = true;
                            }
                        }
                        if (!has1) {
                            pt.x = j;
                            pt.y = i;
                            return pt;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pt;
    }

    /**
     * Builds three aligned comma lists of id, x and y for the current gateway and area, e.g. two
     * devices give 4,6 with their x values and their y values in the same order.
     */
    public JSONObject getDeviceLocationList() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("device_id_list", "");
            obj.put("device_x_list", "");
            obj.put("device_y_list", "");

            String id_list = "";
            String x_list = "";
            String y_list = "";

            JSONArray arr = this.select("Device", "id,x,y", "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'");
            for (int i = 0; i < arr.length(); i++) {
                if (!id_list.contentEquals("")) {
                    id_list += ",";
                }
                id_list += arr.getJSONObject(i).getString("id");
                if (!x_list.contentEquals("")) {
                    x_list += ",";
                }
                x_list += arr.getJSONObject(i).getString("x");
                if (!y_list.contentEquals("")) {
                    y_list += ",";
                }
                y_list += arr.getJSONObject(i).getString("y");
            }
            obj.put("device_id_list", id_list);
            obj.put("device_x_list", x_list);
            obj.put("device_y_list", y_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Updates x and y by device id alone, across gateways and areas, with the coordinates bound as
     * text.
     */
    public void syncDeviceLocation(JSONObject obj) {
        try {
            this.updateRows("Device", "x=?,y=?", "id='" + obj.getInt("id") + "'", obj.getString("x"), obj.getString("y"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //for update
    public JSONObject getDeviceListForUpdate() {
        // Covers every device of the current gateway across all its areas, unlike the area-scoped
        // getters above.
        JSONObject obj = new JSONObject();
        try {
            obj.put("device_id_list", "");
            obj.put("device_last_update_date_list", "");

            String id_str = "";
            String date_str = "";
            JSONArray arr = this.select("Device", "id,last_update_date", "gateway_id='" + gateway_id + "'");
            for (int i = 0; i < arr.length(); i++) {
                if (!id_str.contentEquals("")) {
                    id_str += ",";
                }
                id_str += arr.getJSONObject(i).getInt("id");
                if (!date_str.contentEquals("")) {
                    date_str += ",";
                }
                date_str += arr.getJSONObject(i).getInt("last_update_date");
            }
            obj.put("device_id_list", id_str);
            obj.put("device_last_update_date_list", date_str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns the stored position truncated to whole numbers, or null when the device is not in
     * the current gateway.
     */
    public Point getDeviceLocation(int id) {
        try {
            JSONArray arr = this.select("Device", "id,x,y", "gateway_id='" + gateway_id + "' and id='" + id + "' limit 0,1");
            if (arr.length() == 1) {
                return new Point(arr.getJSONObject(0).getInt("x"), arr.getJSONObject(0).getInt("y"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // sync device list from server to local database
    public void syncDevice(int gid, JSONObject obj) {
        // A last_update_date of -1 deletes by id alone. Otherwise the lookup uses the static
        // gateway_id, while an insert takes gateway_id from obj. The update binds id twice, once
        // for the set list and once for the where clause, and it writes type, which the insert
        // leaves out.
        try {
            if (obj.getString("last_update_date").contentEquals("-1")) {
                this.deleteRows("Device", "id=?", obj.getString("id"));
            } else {
                JSONArray arr = this.selectRows("Device", "id", "gateway_id='" + gateway_id + "' and id=? limit 0,2", obj.getString("id"));

                // Each two-character sequence of backslash and n in the control text gets a second
                // backslash in front, and likewise for backslash and r, so the four characters
                // a\nb become a\\nb.
                String control = obj.getString("control").replace("\\n", "\\\\n").replace("\\r", "\\\\r");

                if (arr.length() == 1) {
                    String str = "id=?, cat_code=?, model=?, address=?, sub_address=?, " + "area_id=?, " + "name=?, type=?, x=?, y=?, driver_id=?, control=?, protocol=?, format=?, last_update_date=?, brand=?, category=?, interface=?, version=?, layout_code=?";
                    this.updateRows("Device", str, "id=?",
                            obj.getString("id"), obj.getString("cat_code"), obj.getString("model"), obj.getString("address"), obj.getString("sub_address"),
                            obj.getString("area_id"), obj.getString("name"), obj.getString("type"), obj.getString("x"), obj.getString("y"),
                            obj.getString("driver_id"), control, obj.getString("protocol"), obj.getString("format"), obj.getString("last_update_date"),
                            obj.getString("brand"), obj.getString("category"), obj.getString("interface"), obj.getString("version"), obj.getString("layout_code"),
                            obj.getString("id"));
                } else {
                    if (arr.length() > 1) {
                        this.deleteRows("Device", "gateway_id='" + gateway_id + "' and id=?", obj.getString("id"));
                    }
                    this.insertRow("Device",
                            "id,cat_code,model,gateway_id,area_id,name,address,sub_address,x,y,driver_id,control,protocol,format,last_update_date,brand,category,interface,version,layout_code",
                            obj.getString("id"), obj.getString("cat_code"), obj.getString("model"),
                            obj.getString("gateway_id"), obj.getString("area_id"),
                            obj.getString("name"), obj.getString("address"),
                            obj.getString("sub_address"), obj.getString("x"),
                            obj.getString("y"), obj.getString("driver_id"), control,
                            obj.getString("protocol"), obj.getString("format"), obj.getString("last_update_date"),
                            obj.getString("brand"), obj.getString("category"),
                            obj.getString("interface"), obj.getString("version"),
                            obj.getString("layout_code"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects, as a comma list, the driver_id of each device in arr that has a protocol, is not a
     * -1 deletion, does not use global_cache and has no Driver row. A missing driver used by two
     * devices appears twice, e.g. 12,12.
     */
    public String getMissingDriver(JSONArray arr) {
        String did_str = "";
        try {
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).has("protocol")) {
                    if (!arr.getJSONObject(i).getString("last_update_date").contentEquals("-1")) {
                        if (!arr.getJSONObject(i).getString("protocol").contentEquals("global_cache")) {
                            JSONArray dArr = this.selectRows("Driver", "id", "id=? limit 0,1", arr.getJSONObject(i).getString("driver_id"));
                            if (dArr.length() == 0) {
                                if (!did_str.contentEquals("")) {
                                    did_str += ",";
                                }
                                did_str += arr.getJSONObject(i).getString("driver_id");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return did_str;
    }

    // both below are for add Device
    public void updateDevicePosition(int id, Point pt) {
        // Writes the position by device id alone, across gateways and areas.
        try {
            this.update("Device", "x='" + pt.x + "', y='" + pt.y + "'", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject updateDevice(int id, String cat_code, String model, int driver_id, String address, String sub_address,
                                   double x, double y, String name, String control, String protocol, String format, String brand,
                                   String category, String inf, String version, String layout_code) {
        // Upsert keyed by id and the static area_id. A single row is updated without changing x,
        // y, gateway or area. Otherwise duplicates are removed and a row is inserted with the
        // given position in the current gateway and area. Returns the merged result of
        // getDeviceById, or an empty object on failure.
        JSONObject obj = new JSONObject();
        try {
            JSONArray arr = this.select("Device", "id", "id='" + id + "' and area_id='" + area_id + "' limit 0,2");

            if (arr.length() == 1) {
                this.updateRows("Device", "cat_code=?,model=?,name=?,address=?,"
                        + "sub_address=?,driver_id='" + driver_id + "',control=?,"
                        + "protocol=?,format=?,brand=?,category=?,"
                        + "interface=?,version=?,layout_code=?", "id='" + id + "'",
                        cat_code, model, name, address, sub_address, control.replace("\"", "\\\""),
                        protocol, format, brand, category, inf, version, layout_code);
            } else {
                if (arr.length() > 1) {
                    this.delete("Device", "id='" + id + "' and area_id='" + area_id + "'");
                }

                this.insertRow("Device", "id,cat_code,model,gateway_id,area_id,name,address,sub_address,x,y,driver_id,control,protocol,format,brand,category,interface,version,layout_code",
                        id, cat_code, model, gateway_id, area_id, name, address, sub_address, x, y, driver_id, control.replace("\"", "\\\""), protocol, format, brand, category, inf, version, layout_code);
            }

            obj = this.getDeviceById(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void deleteDevice(int id) {
        try {
            this.delete("Device", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getDeviceList, but a driver_id of 0 also makes a label, and fewer driver keys are held
     * back: only id, address, sub_address, protocol and format. The driver's brand, model,
     * category and similar keys therefore overwrite the device's, and the device's parsed control
     * is put last, replacing the driver's.
     */
    public JSONObject getDeviceById(int id) {
        try {
            JSONArray arr = this.select("Device", "id,cat_code,model,name,address,sub_address,x,y,driver_id,protocol,format,"
                    + "brand,category,interface,version,layout_code,control", "id='" + id + "' and area_id='" + area_id + "' limit 0,1");

            if (arr.length() == 1) {
                JSONObject obj = arr.getJSONObject(0);
                if (!obj.getString("driver_id").contentEquals("") && !obj.getString("driver_id").contentEquals("0") &&
                        !obj.getString("control").contentEquals("")) {
                    JSONArray controlArr = new JSONArray(obj.getString("control").replace("\\\"", "\""));

                    JSONObject driverObj = this.getDriverById(obj.getInt("driver_id"));

                    if (driverObj.length() > 0) {
                        JSONArray nArr = driverObj.names();
                        for (int j = 0; j < nArr.length(); j++) {
                            if (!nArr.getString(j).contentEquals("id")
                                    && !nArr.getString(j).contentEquals("address")
                                    && !nArr.getString(j).contentEquals("sub_address")
                                    && !nArr.getString(j).contentEquals("protocol")
                                    && !nArr.getString(j).contentEquals("format")) {
                                obj.put(nArr.getString(j), driverObj.get(nArr.getString(j)));
                            }
                        }
                    }
                    obj.put("control", parseControlParameter(controlArr));
                    obj.put("is_label", false);
                } else {
                    obj.put("is_label", true);
                }
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * The condition driver_id>0 leaves out label entries, and sorting is by name and then id.
     */
    public JSONArray getDeviceSimpleList(int area_id) {
        try {
            return this.select("Device", "id,name",
                    "gateway_id='" + gateway_id + "' and area_id='" + area_id + "' and driver_id>0 order by name asc,id asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Returns the control array unescaped but not run through parseControlParameter, so its
     * entries have no cid or param_pairs.
     */
    public JSONArray getDeviceControlSimpleListById(int id) {
        try {
            JSONArray arr = this.select("Device", "control", "id='" + id + "' and gateway_id='" + gateway_id + "' and driver_id>0 limit 0,1");
            if (arr.length() == 1) {
                return new JSONArray(arr.getJSONObject(0).getString("control").replace("\\\"", "\""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Returns the matching control entry parsed by parseSingleControlParameter, or null when the
     * device or control id is not found. If control ids repeat, the last match is kept.
     */
    public JSONObject getDeviceControl(int device_id, int control_id) {
        JSONObject obj = null;

        try {
            JSONArray arr = this.select("Device", "id,control", "id='" + device_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray cArr = new JSONArray(arr.getJSONObject(0).getString("control").replace("\\\"", "\""));
                for (int i = 0; i < cArr.length(); i++) {
                    if (cArr.getJSONObject(i).getInt("id") == control_id) {
                        obj = parseSingleControlParameter(cArr.getJSONObject(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns area_name, device_name, control_name and delay, with empty or 0 defaults. A negative
     * device_id returns the defaults at once, and a negative control_id fills in only the area and
     * device names.
     */
    public JSONObject getDeviceControlName(int device_id, int control_id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("area_name", "");
            obj.put("device_name", "");
            obj.put("control_name", "");
            obj.put("delay", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (device_id < 0) {
            return obj;
        }

        try {
            JSONArray arr = this.select("Device", "id,area_id,name,control", "id='" + device_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray aArr = this.select("Area", "name", "id='" + arr.getJSONObject(0).getInt("area_id") + "' limit 0,1");
                if (aArr.length() == 1) {
                    obj.put("area_name", aArr.getJSONObject(0).getString("name"));
                }

                obj.put("device_name", arr.getJSONObject(0).getString("name"));

                if (control_id >= 0) {
                    JSONArray cArr = new JSONArray(arr.getJSONObject(0).getString("control").replace("\\\"", "\""));
                    for (int i = 0; i < cArr.length(); i++) {
                        if (cArr.getJSONObject(i).getInt("id") == control_id) {
                            obj.put("control_name", cArr.getJSONObject(i).getString("name"));
                            obj.put("delay", cArr.getJSONObject(i).getDouble("delay"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns gp and delay as strings, both empty when nothing is found. gp is the text after gp=
     * in the control's comma-separated parameter, and a control with no gp piece keeps gp empty.
     */
    public JSONObject getDeviceControlInfo(int device_id, int control_id) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put("gp", "");
            returnObj.put("delay", "");

            JSONArray arr = this.select("Device", "driver_id,control", "id='" + device_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONObject o = arr.getJSONObject(0);
                if (!o.getString("driver_id").contentEquals("") && !o.getString("control").contentEquals("")) {
                    JSONArray controlArr = new JSONArray(o.getString("control").replace("\\\"", "\""));
                    for (int i = 0; i < controlArr.length(); i++) {
                        if (controlArr.getJSONObject(i).getInt("id") == control_id) {
                            String[] strArr = controlArr.getJSONObject(i).getString("parameter").split(","); // gp=ss,code=ff,code_length=2
                            for (int j = 0; j < strArr.length; j++) {
                                if (strArr[j].startsWith("gp=")) {
                                    returnObj.put("gp", strArr[j].substring("gp=".length()));
                                }
                            }
                            returnObj.put("delay", controlArr.getJSONObject(i).getString("delay"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * Returns the delay of the first control with this id as a double. It is 0 when the device,
     * its driver_id, its control or the id is missing.
     */
    public double getDeviceControlDelay(int device_id, int control_id) {
        try {
            JSONArray arr = this.select("Device", "driver_id,control", "id='" + device_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONObject o = arr.getJSONObject(0);
                if (!o.getString("driver_id").contentEquals("") && !o.getString("control").contentEquals("")) {
                    JSONArray controlArr = new JSONArray(o.getString("control").replace("\\\"", "\""));
                    for (int i = 0; i < controlArr.length(); i++) {
                        if (controlArr.getJSONObject(i).getInt("id") == control_id) {
                            return controlArr.getJSONObject(i).getDouble("delay");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the device's area_id, or 0 when no device has this id.
     */
    public int getDeviceArea(int device_id) {
        try {
            JSONArray arr = this.select("Device", "area_id", "id='" + device_id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getInt("area_id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setDeviceUpdateDate(int id, long time) {
        try {
            this.update("Device", "last_update_date='" + time + "'", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * str goes inside in (...) as is, so it must be a comma list of ids; 3,7 gives id in (3,7).
     */
    public void setDeviceUpdateDateByIdList(String str, long last_update_date) {
        try {
            this.update("Device", "last_update_date='" + last_update_date + "'", "id in (" + str + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts only devices with driver_id>0 in the current gateway and area, so labels are not
     * included.
     */
    public int getNumOfDevice() {
        try {
            JSONArray arr = this.select("Device", "count(id) as c", "gateway_id='" + gateway_id + "' and area_id='" + area_id
                    + "' and driver_id>0");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getInt("c");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the labels of the current gateway and area, unescaped and parsed, or an empty array
     * when the area has no Label row.
     */
    public JSONArray getLabelList() {
        try {
            JSONArray arr = this.select("Label", "label_list", "gateway_id='" + gateway_id + "' and area_id='" + area_id
                    + "' limit 0,1");
            if (arr.length() == 1) {
                return new JSONArray(arr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Returns the first label with this id in the current area, or null when it is not found.
     */
    public JSONObject getLabelById(int id) {
        try {
            JSONArray arr = this.select("Label", "label_list", "gateway_id='" + gateway_id + "' and area_id='" + area_id
                    + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray cArr = new JSONArray(arr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));
                for (int i = 0; i < cArr.length(); i++) {
                    if (cArr.getJSONObject(i).getInt("id") == id) {
                        return cArr.getJSONObject(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds aligned comma lists of area ids and label dates for every Label row of the current
     * gateway, e.g. two areas give 5,8 and their dates.
     */
    public JSONObject getLabelListForUpdate() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("area_id_list", "");
            obj.put("label_last_update_date_list", "");

            String id_str = "";
            String date_str = "";
            JSONArray dArr = this.select("Label", "area_id,last_update_date", "gateway_id='" + gateway_id + "'");
            for (int i = 0; i < dArr.length(); i++) {
                if (!id_str.contentEquals("")) {
                    id_str += ",";
                }
                id_str += dArr.getJSONObject(i).getInt("area_id");
                if (!date_str.contentEquals("")) {
                    date_str += ",";
                }
                date_str += dArr.getJSONObject(i).getInt("last_update_date");
            }
            obj.put("area_id_list", id_str);
            obj.put("label_last_update_date_list", date_str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Builds three aligned comma lists of label id, x and y from the current area's label_list.
     * All three are empty when the area has no Label row.
     */
    public JSONObject getLabelLocationList() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("label_id_list", "");
            obj.put("label_x_list", "");
            obj.put("label_y_list", "");

            String id_list = "";
            String x_list = "";
            String y_list = "";

            JSONArray lArr = this.select("Label", "label_list", "gateway_id='" + gateway_id + "' and area_id='" + area_id + "' limit 0,1");
            if (lArr.length() == 1) {
                JSONArray arr = new JSONArray(lArr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));
                for (int i = 0; i < arr.length(); i++) {
                    if (!id_list.contentEquals("")) {
                        id_list += ",";
                    }
                    id_list += arr.getJSONObject(i).getString("id");
                    if (!x_list.contentEquals("")) {
                        x_list += ",";
                    }
                    x_list += arr.getJSONObject(i).getString("x");
                    if (!y_list.contentEquals("")) {
                        y_list += ",";
                    }
                    y_list += arr.getJSONObject(i).getString("y");
                }
            }
            obj.put("label_id_list", id_list);
            obj.put("label_x_list", x_list);
            obj.put("label_y_list", y_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public long getLabelLastUpdateDate() {
        try {
            JSONArray arr = this.select("Label", "last_update_date", "gateway_id='" + gateway_id
                    + "' and area_id='" + area_id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getLong("last_update_date");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Moves only the first label with this id and keeps the row's last_update_date. When the area
     * has no Label row, nothing is written.
     */
    public void updateLabelPosition(int id, PointF pt) {
        try {
            JSONArray arr = this.select("Label", "label_list", "gateway_id='" + gateway_id
                    + "' and area_id='" + area_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray cArr = new JSONArray(arr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));
                for (int i = 0; i < cArr.length(); i++) {
                    if (cArr.getJSONObject(i).getInt("id") == id) {
                        cArr.getJSONObject(i).put("x", pt.x);
                        cArr.getJSONObject(i).put("y", pt.y);
                        break;
                    }
                }
                this.updateRows("Label", "label_list=?",
                        "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'", cArr.toString().replace("\"", "\\\""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies x and y from each item of lArr to the first stored label with the same id. Ids that
     * are not stored are ignored, and the row's date is not changed.
     */
    public void syncLabelLocation(JSONArray lArr) {
        try {
            JSONArray arr = this.select("Label", "label_list", "gateway_id='" + gateway_id
                    + "' and area_id='" + area_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray arr1 = new JSONArray(arr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));

                for (int i = 0; i < lArr.length(); i++) {
                    for (int j = 0; j < arr1.length(); j++) {
                        if (arr1.getJSONObject(j).getInt("id") == lArr.getJSONObject(i).getInt("id")) {
                            arr1.getJSONObject(j).put("x", lArr.getJSONObject(i).getDouble("x"));
                            arr1.getJSONObject(j).put("y", lArr.getJSONObject(i).getDouble("y"));
                            break;
                        }
                    }
                }
                this.updateRows("Label", "label_list=?",
                        "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'", arr1.toString().replace("\"", "\\\""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the list without any label of this id and stores it through updateAllLabel with the
     * given date. When the area has no Label row, nothing is written.
     */
    public void deleteLabel(int id, long last_update_date) {
        try {
            JSONArray arr = this.select("Label", "label_list", "gateway_id='" + gateway_id
                    + "' and area_id='" + area_id + "' limit 0,1");
            if (arr.length() == 1) {
                JSONArray newArr = new JSONArray();
                JSONArray cArr = new JSONArray(arr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));
                for (int i = 0; i < cArr.length(); i++) {
                    if (cArr.getJSONObject(i).getInt("id") != id) {
                        newArr.put(cArr.getJSONObject(i));
                    }
                }

                this.updateAllLabel(newArr, last_update_date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing by delete and then insert also merges any duplicate Label rows of the current area
     * into one.
     */
    public void updateAllLabel(JSONArray arr, long last_update_date) {
        try {
            this.delete("Label", "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'");
            this.insertRow("Label", "area_id,gateway_id,label_list,last_update_date",
                    area_id, gateway_id, arr.toString().replace("\"", "\\\""), last_update_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the name and position of every label with this id. When none matches, it appends a new
     * label, even if the area had no Label row yet, and writes the whole list with the given date.
     */
    public void updateLabel(int id, String name, double x, double y, long last_update_date) {
        try {
            JSONArray arr = this.select("Label", "label_list", "gateway_id='" + gateway_id
                    + "' and area_id='" + area_id + "' limit 0,1");

            JSONArray newArr = new JSONArray();
            boolean has = false;
            if (arr.length() == 1) {
                JSONArray cArr = new JSONArray(arr.getJSONObject(0).getString("label_list").replace("\\\"", "\""));
                for (int i = 0; i < cArr.length(); i++) {
                    if (cArr.getJSONObject(i).getInt("id") == id) {
                        cArr.getJSONObject(i).put("name", name);
                        cArr.getJSONObject(i).put("x", x);
                        cArr.getJSONObject(i).put("y", y);
                        has = true;
                    }
                    newArr.put(cArr.getJSONObject(i));
                }
            }
            if (!has) {
                JSONObject obj = new JSONObject();
                obj.put("id", id);
                obj.put("name", name);
                obj.put("x", x);
                obj.put("y", y);

                newArr.put(obj);
            }
            updateAllLabel(newArr, last_update_date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A last_update_date of -1 deletes the Label rows of that area_id in every gateway. Otherwise,
     * a single row of the current gateway is updated, binding area_id twice, or zero or duplicate
     * rows are cleared and one row is inserted.
     */
    public void syncLabel(JSONObject obj) {
        try {
            if (obj.getString("last_update_date").contentEquals("-1")) {
                this.deleteRows("Label", "area_id=?", obj.getString("area_id"));
            } else {
                JSONArray arr = this.selectRows("Label", "area_id", "gateway_id='" + gateway_id
                        + "' and area_id=? limit 0,2", obj.getString("area_id"));
                if (arr.length() == 1) {
                    String str = "area_id=?, gateway_id='" + gateway_id
                            + "', label_list=?"
                            + ", last_update_date=?";

                    this.updateRows("Label", str, "gateway_id='" + gateway_id + "' and area_id=?",
                            obj.getString("area_id"), obj.getString("label_list").replace("\"", "\\\""),
                            obj.getString("last_update_date"), obj.getString("area_id"));
                } else {
                    if (arr.length() > 1) {
                        this.deleteRows("Label", "gateway_id='" + gateway_id + "' and area_id=?", obj.getString("area_id"));
                    }
                    this.insertRow("Label", "area_id,gateway_id,label_list,last_update_date",
                            obj.getString("area_id"), gateway_id,
                            obj.getString("label_list").replace("\"", "\\\""),
                            obj.getString("last_update_date"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray getDriverCategory() {
        try {
            // Returns each distinct pair of category and cat_code found in DriverCat.
            return this.select("DriverCat", "distinct category,cat_code", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * field_name and where go into the SQL verbatim, so field_name brand with where category='tv'
     * runs select distinct brand from DriverCat where category='tv'. An empty where returns every
     * distinct value.
     */
    public JSONArray getDriverCat(String field_name, String where) {
        try {
            return this.select("DriverCat", "distinct " + field_name, where);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    public void addDriverCat(String category, String cat_code, String brand, String model, String inf, String version) {
        try {
            this.insertRow("DriverCat", "category,cat_code,brand,model,interface,version",
                    category, cat_code, brand, model, inf, version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty where makes delete clear the whole DriverCat table.
     */
    public void deleteDriverCat() {
        try {
            this.delete("DriverCat", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getDriverCatById(int id) {
        try {
            JSONArray arr = this.select("DriverCat", "id,category,cat_code,brand,model,interface,version", "id='" + id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Requires an exact match on brand, model, interface and version, and limit 0,1 returns at
     * most one driver; the order by only decides which of several identical matches comes first.
     * The driver's control is unescaped and parsed.
     */
    public JSONArray getDriver(String brand, String model, String inf, String version) {
        Log.e("getDriver", brand + " : " + model + " : " + inf + " : " + version);
        try {
            JSONArray array = this.selectRows("Driver", "id,category,cat_code,brand,model,version,interface,protocol,address,"
                    + "layout_code,learn_address,sub_address,format,control", "brand=? and model=?"
                    + " and interface=? and version=?" +
                    " order by interface asc,version desc limit 0,1", brand, model, inf, version);

            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                JSONArray controlArr = new JSONArray(o.getString("control").replace("\\\"", "\""));
                controlArr = parseControlParameter(controlArr);
                array.getJSONObject(i).put("control", controlArr);
            }

            return array;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Replaces the driver by deleting every row with its id and inserting one new row. control is
     * stored as received, without the quote escaping used for scenes and labels.
     */
    public void syncDriver(JSONObject obj) {
        try {
            this.select("Driver", "id", "id='" + obj.getInt("id") + "'");
            this.delete("Driver", "id='" + obj.getInt("id") + "'");
            this.insertRow("Driver", "id,category,cat_code,brand,model,version,interface,protocol,"
                            + "address,layout_code,learn_address,sub_address,format,control",
                    obj.getString("id"), obj.getString("category"), obj.getString("cat_code"),
                    obj.getString("brand"), obj.getString("model"), obj.getString("version"),
                    obj.getString("interface"), obj.getString("protocol"),
                    obj.getString("address"), obj.getString("layout_code"),
                    obj.getString("learn_address"), obj.getString("sub_address"),
                    obj.getString("format"), obj.getString("control"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first Driver row with this id, with control unescaped and parsed by
     * parseControlParameter, or an empty object when none exists.
     */
    public JSONObject getDriverById(int id) {
        try {
            JSONArray arr = this.select("Driver", "id,category,cat_code,brand,model,version,interface,protocol,address,"
                    + "layout_code,learn_address,sub_address,format,control", "id='" + id + "' limit 0,1");

            if (arr.length() > 0) {
                JSONObject driverObj = arr.getJSONObject(0);
                JSONArray controlArr = new JSONArray(driverObj.getString("control").replace("\\\"", "\""));
                controlArr = parseControlParameter(controlArr);
                driverObj.put("control", controlArr);
                return driverObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Parses each entry in place and sets cid by position: the first entry gets on, the second
     * off, and the rest empty, so three controls get on, off and empty. The same array is
     * returned.
     */
    public static JSONArray parseControlParameter(JSONArray controlArr) {
        try {
            for (int i = 0; i < controlArr.length(); i++) {
                controlArr.put(i, parseSingleControlParameter(controlArr.getJSONObject(i)));
                if (i == 0) {
                    controlArr.getJSONObject(i).put("cid", "on");
                } else if (i == 1) {
                    controlArr.getJSONObject(i).put("cid", "off");
                } else {
                    controlArr.getJSONObject(i).put("cid", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return controlArr;
    }

    /**
     * Splits parameter at commas, then each piece at =, into param_pairs, so gp=ss,code=ff gives
     * gp ss and code ff. Pieces that do not split into exactly two parts are dropped: a=b=c, a
     * bare flag, and also gp=, because split drops the trailing empty part. gp is then added as
     * empty if absent. The object is changed in place with cid reset to empty.
     */
    public static JSONObject parseSingleControlParameter(JSONObject controlObj) {
        try {
            controlObj.put("cid", "");

            // parse parameter of control into key/value pairs
            String param = controlObj.getString("parameter");
            controlObj.put("param_pairs", new JSONObject());
            if (!param.contentEquals("")) {
                String[] pArr = param.split(",");
                for (int j = 0; j < pArr.length; j++) {
                    if (!pArr[j].contentEquals("")) {
                        String[] ppArr = pArr[j].split("=");
                        if (ppArr.length == 2) {
                            controlObj.getJSONObject("param_pairs").put(ppArr[0], ppArr[1]);
                        }
                    }
                }
            }
            if (!controlObj.getJSONObject("param_pairs").has("gp")) {
                controlObj.getJSONObject("param_pairs").put("gp", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return controlObj;
    }

    /**
     * Returns the trigger for the current gateway and member, or an empty object when it is not
     * found.
     */
    public JSONObject getTriggerById(int id) {
        try {
            JSONArray arr = this.select("Trigger", "id,type,parameter,scene_id,is_disable",
                    "gateway_id='" + gateway_id + "' and id='" + id + "' and member_id='" + acc_id + "' limit 0,1");
            if (arr.length() == 1) {
                return arr.getJSONObject(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * For each item, a last_update_date of -1 deletes its trigger_id for gid and the current
     * member. Any other item is inserted or updated with a locally rebuilt parameter. Only one row
     * is looked up, so duplicates are not cleared here, and an exception stops the remaining
     * items.
     */
    public void syncTrigger(int gid, JSONArray arr) {
        try {
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getJSONObject(i).getInt("last_update_date") == -1) {
                    this.delete("Trigger", "id='" + arr.getJSONObject(i).getInt("trigger_id")
                            + "' and gateway_id='" + gid + "' and member_id='" + acc_id + "'");
                } else {
                    String parameter_local = "";
                    String[] strArr = arr.getJSONObject(i).getString("parameter").split(",");

                    // Timer parameters such as h=7,m=30 are applied to a Calendar and read back,
                    // which normalises them: h=07,m=5 gives h=7,m=5, and the lenient Calendar
                    // turns h=7,m=75 into h=8,m=15. A missing h or m keeps the current hour or
                    // minute. Other types keep the parameter as sent.
                    if (arr.getJSONObject(i).getString("type").contentEquals("timer")) {
                        Calendar calendar = Calendar.getInstance();
                        for (int j = 0; j < strArr.length; j++) {
                            String[] valArr = strArr[j].split("=");
                            if (valArr.length == 2) {
                                // The comma added here is discarded when parameter_local is
                                // rebuilt after the loop.
                                if (!parameter_local.contentEquals("")) {
                                    parameter_local += ",";
                                }
                                if (valArr[0].contentEquals("h")) {
                                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(valArr[1]));
                                } else if (valArr[0].contentEquals("m")) {
                                    calendar.set(Calendar.MINUTE, Integer.parseInt(valArr[1]));
                                }
                            }
                        }
                        // Converting to milliseconds and back makes the Calendar resolve the
                        // fields set above before they are read.
                        long theTime = calendar.getTimeInMillis();
                        calendar.setTimeInMillis(theTime);
                        parameter_local = "h=" + calendar.get(Calendar.HOUR_OF_DAY) + ",m=" + calendar.get(Calendar.MINUTE);
                    } else {
                        parameter_local = arr.getJSONObject(i).getString("parameter");
                    }

                    JSONArray aArr = this.select("Trigger", "id", "id='" + arr.getJSONObject(i).getInt("trigger_id")
                            + "' and gateway_id='" + gid + "' and member_id='" + acc_id + "' limit 0,1");
                    if (aArr.length() == 1) {
                        // is_disable is read with get, so it keeps its raw JSON type, which toArgs
                        // then turns into text such as 1 or true.
                        this.updateRows("Trigger", "type=?,parameter=?,scene_id=?"
                                + ",gateway_id='" + gid + "',ordering=?,last_update_date=?,is_disable=?",
                                "id='" + arr.getJSONObject(i).getInt("trigger_id") + "' and gateway_id='"
                                        + gid + "' and member_id='" + acc_id + "'",
                                arr.getJSONObject(i).getString("type"), parameter_local, arr.getJSONObject(i).getString("scene_id"),
                                arr.getJSONObject(i).getString("ordering"), arr.getJSONObject(i).getString("last_update_date"),
                                arr.getJSONObject(i).get("is_disable"));
                    } else {
                        this.insertRow("Trigger", "id,type,parameter,scene_id,gateway_id,ordering,last_update_date,member_id,is_disable",
                                arr.getJSONObject(i).getInt("trigger_id"),
                                arr.getJSONObject(i).getString("type"), parameter_local,
                                arr.getJSONObject(i).getString("scene_id"), gid,
                                arr.getJSONObject(i).getString("ordering"),
                                arr.getJSONObject(i).getString("last_update_date"),
                                acc_id, arr.getJSONObject(i).get("is_disable"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the triggers of gid for the current member, sorted by ordering and then id.
     */
    public JSONArray getTriggerListByGatewayId(int gid) {
        try {
            return this.select("Trigger", "id,type,parameter,scene_id,is_disable",
                    "gateway_id='" + gid + "' and member_id='" + acc_id + "' order by ordering asc,id asc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Builds aligned comma lists of trigger ids and dates for gid, in ordering order, writing an
     * empty date as 0.
     */
    public JSONObject getTriggerListForUpdate(int gid) {
        JSONObject returnObj = new JSONObject();

        try {
            returnObj.put("trigger_id_list", "");
            returnObj.put("trigger_last_update_date_list", "");

            String id_str = "";
            String date_str = "";

            JSONArray arr = this.select("Trigger", "id,last_update_date",
                    "gateway_id='" + gid + "' and member_id='" + acc_id + "' order by ordering asc,id asc");
            for (int i = 0; i < arr.length(); i++) {
                if (!id_str.contentEquals("")) {
                    id_str += ",";
                }
                id_str += arr.getJSONObject(i).getString("id");

                if (!date_str.contentEquals("")) {
                    date_str += ",";
                }
                date_str += (arr.getJSONObject(i).getString("last_update_date").contentEquals("")) ? "0" : arr.getJSONObject(i).getString("last_update_date");
            }
            returnObj.put("trigger_id_list", id_str);
            returnObj.put("trigger_last_update_date_list", date_str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnObj;
    }

    /**
     * Upsert keyed by gw_id, id and the static acc_id. A single row is updated; otherwise
     * duplicates are cleared and one row is inserted.
     */
    public void updateTrigger(int id, int gw_id, String type, String parameter, int scene_id, int ordering, long last_update_date, String is_disable) {
        try {
            JSONArray arr = this.select("Trigger", "id", "gateway_id='" + gw_id + "' and id='" + id + "' and member_id='" + acc_id + "' limit 0,2");
            if (arr.length() == 1) {
                this.updateRows("Trigger", "type=?,parameter=?,scene_id='" + scene_id + "',ordering='" + ordering + "',last_update_date='" + last_update_date + "',is_disable=?", "gateway_id='" + gw_id + "' and id='" + id + "' and member_id='" + acc_id + "'", type, parameter, is_disable);
            } else {
                if (arr.length() > 1) {
                    this.delete("Trigger", "gateway_id='" + gw_id + "' and id='" + id + "' and member_id='" + acc_id + "'");
                }
                this.insertRow("Trigger", "id,type,parameter,scene_id,gateway_id,ordering,last_update_date,member_id,is_disable", id, type, parameter, scene_id, gw_id, ordering, last_update_date, acc_id, is_disable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every Trigger row with this id, whatever its gateway or member.
     */
    public void deleteTrigger(int id) {
        try {
            this.delete("Trigger", "id='" + id + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the triggers of the current gateway and member through the count alias.
     */
    public int getNumOfTrigger() {
        try {
            JSONArray arr = this.select("Trigger", "count(id) as count", "gateway_id='" + gateway_id + "' and member_id='" + acc_id + "'");
            if (arr.length() == 1) {
                return arr.getJSONObject(0).getInt("count");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a scene-style step list that runs each device's first control in area_id of the
     * current gateway. Devices are skipped when they have no control text, an empty code, or
     * gp=polling or gp=trigger in the parameter. index counts only the steps kept, so three
     * devices with the middle one skipped give indexes 0 and 1.
     */
    public JSONArray getPresetAllOn(int area_id) {
        JSONArray returnArr = new JSONArray();

        try {
            JSONArray arr = this.select("Device", "id,control", "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'");
            int index = 0;
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.getJSONObject(i).getString("control").contentEquals("")) {
                    JSONArray controlArr = new JSONArray(arr.getJSONObject(i).getString("control").replace("\\\"", "\""));
                    if (!controlArr.getJSONObject(0).getString("code").contentEquals("")) {
                        // polling and trigger controls are skipped
                        if (!controlArr.getJSONObject(0).getString("parameter").contains("gp=polling")
                                && !controlArr.getJSONObject(0).getString("parameter").contains("gp=trigger")) {
                            JSONObject obj = new JSONObject();
                            obj.put("device_id", arr.getJSONObject(i).getInt("id"));
                            obj.put("control_id", controlArr.getJSONObject(0).getInt("id"));
                            obj.put("index", index++);
                            obj.put("type", "control");

                            returnArr.put(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnArr;
    }

    /**
     * Works like getPresetAllOn but uses each device's second control, so devices with only one
     * control are skipped.
     */
    public JSONArray getPresetAllOff(int area_id) {
        JSONArray returnArr = new JSONArray();

        try {
            JSONArray arr = this.select("Device", "id,control", "gateway_id='" + gateway_id + "' and area_id='" + area_id + "'");
            int index = 0;
            for (int i = 0; i < arr.length(); i++) {
                if (!arr.getJSONObject(i).getString("control").contentEquals("")) {
                    JSONArray controlArr = new JSONArray(arr.getJSONObject(i).getString("control").replace("\\\"", "\""));
                    if (controlArr.length() > 1 && !controlArr.getJSONObject(1).getString("code").contentEquals("")) {
                        // polling and trigger controls are skipped
                        if (!controlArr.getJSONObject(1).getString("parameter").contains("gp=polling")
                                && !controlArr.getJSONObject(1).getString("parameter").contains("gp=trigger")) {
                            JSONObject obj = new JSONObject();
                            obj.put("device_id", arr.getJSONObject(i).getInt("id"));
                            obj.put("control_id", controlArr.getJSONObject(1).getInt("id"));
                            obj.put("index", index++);
                            obj.put("type", "control");

                            returnArr.put(obj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnArr;
    }

    /**
     * Each address has its own setting, named hue_username_ followed by the address string. An
     * empty string is returned when no such setting exists.
     */
    public String getHueUsername(String address) {
        String name = "hue_username_" + address;
        try {
            JSONObject obj = this.selectSetting(new String[]{name});
            if (obj.length() > 0) {
                return obj.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Upserts that per-address setting, binding both name and value, so characters in the address
     * or username need no escaping.
     */
    public void setHueUsername(String address, String username) {
        String name = "hue_username_" + address;
        try {
            JSONObject obj = this.selectSetting(new String[]{name});
            if (obj.length() > 0) {
                updateRows("Setting", "value=?", "name=?", username, name);
            } else {
                insertRow("Setting", "name,value", name, username);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is stored encrypted with KEY. An empty value means none and is returned without
     * decrypting, while decrypted text is trimmed. A missing row is seeded empty, so later calls
     * find it.
     */
    public String getLastJoinWifi() {
        try {
            JSONObject obj = this.selectSetting(new String[]{"last_join_wifi"});
            if (obj.has("last_join_wifi")) {
                String str = obj.getString("last_join_wifi");
                str = (str.contentEquals("")) ? str : AES.decrypt(str, KEY).trim();
                return str;
            } else {
                this.insert("Setting", "name,value", "last_join_wifi','");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Encrypts a non-empty ssid with KEY before storing and inserts the row when it is absent. An
     * empty ssid is stored as is, and the getter reads that as none.
     */
    public void updateLastJoinWifi(String ssid) {
        try {
            ssid = (ssid.contentEquals("")) ? ssid : AES.encrypt(ssid, KEY);
            if (!this.selectSetting(new String[]{"last_join_wifi"}).has("last_join_wifi")) {
                this.insertRow("Setting", "name,value", "last_join_wifi", ssid);
            } else {
                this.updateRows("Setting", "value=?", "name='last_join_wifi'", ssid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme as getLastJoinWifi, applied to last_join_wifi_pwd.
     */
    public String getLastJoinWifiPassword() {
        try {
            JSONObject obj = this.selectSetting(new String[]{"last_join_wifi_pwd"});
            if (obj.has("last_join_wifi_pwd")) {
                String str = obj.getString("last_join_wifi_pwd");
                str = (str.contentEquals("")) ? str : AES.decrypt(str, KEY).trim();
                return str;
            } else {
                this.insert("Setting", "name,value", "last_join_wifi_pwd','");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same scheme as updateLastJoinWifi, applied to the password row.
     */
    public void updateLastJoinWifiPassword(String pwd) {
        try {
            pwd = (pwd.contentEquals("")) ? pwd : AES.encrypt(pwd, KEY);
            if (!this.selectSetting(new String[]{"last_join_wifi_pwd"}).has("last_join_wifi_pwd")) {
                this.insertRow("Setting", "name,value", "last_join_wifi_pwd", pwd);
            } else {
                this.updateRows("Setting", "value=?", "name='last_join_wifi_pwd'", pwd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
