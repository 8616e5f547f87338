/*
 * Keeps user settings and the state of one interrupted download in a SQLite database, and copies
 * most settings into static fields that other classes read. The constructor must work in order: it
 * checks external storage, opens the database, creates the cipher, loads the settings and finally
 * creates the ad client. loadSettings needs both the open database and the cipher. Settings are
 * key/value rows in table tcust: loadSettings reads each key or falls back to a default, and
 * saveSettings writes every key back. The download state is one row in taborteddownl with id 1,
 * and the list of items in it is stored as a serialized blob.
 */
package com.minolin.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.commons.lang3.BooleanUtils;
import org.osmdroid.config.Configuration;

public class SettingsManager {
    SQLiteDatabase database;
    DatabaseHelper dbHelper;

    Context context;
    /**
     * dialogShown is true from the moment the download dialog is built until its OK button is
     * pressed.
     */
    boolean dialogShown=false;
    FirebaseAnalytics analytics;
    int selectedResultIndex=0;
    static SettingsManager instance;
    static boolean mapNeedsInit = true;

    AesCipher crypto;

    static String mapName;
    static int mapType;
    /**
     * sourceMode selects the loader used by PlacesLoadTask: 0 for PlaceLoader, 1 for TileLoader.
     */
    static int sourceMode=1;

    ArrayList<PlaceItem> areas;
    public static DownloadServiceNew downloadService;
    static Thread downloadThread;

    static boolean customText,customImage;
    static String customColor;
    static int customWidth;

    static String language;

    static boolean touchEnabled;
    static boolean onlineMode;

    static String defaultKey = "YOUR_MINOLIN_API_KEY";

    static float scaleX = 100.0F;
    static float scaleY = 100.0F;

    AdManager networkClient;

    /**
     * Any exception here, including the plain Exception thrown by checkStorage or openDatabase,
     * aborts construction; getInstance turns that into a null return.
     */
    public SettingsManager(Context context) throws Exception {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
        checkStorage();
        openDatabase(this.context);
        crypto = new AesCipher();
        loadSettings();
        networkClient = new AdManager(this.context);
    }

    /**
     * The context is used only when the first instance is created; after that the cached instance
     * is returned and the argument is ignored. A failure leaves instance null, so the next call
     * tries again.
     */
    public static SettingsManager getInstance(Context context){
        if(instance==null){
            try{
                instance = new SettingsManager(context);
            }catch(Exception e){
                return null;
            }
        }
        return instance;
    }


    public static boolean isDownloading(){
        // A download counts as running only while its thread exists and is still alive; a finished
        // thread reads as not downloading.
        if(downloadThread==null||!downloadThread.isAlive())
            return false;
        return true;
    }



    /**
     * mapName must be non-null. Examples: "map", "sat,skl" and "pmap" give type 1, "mfor" gives 3,
     * and anything else, such as the default "osm", gives 2.
     */
    public static void updateMode(){
        if(mapName.equals("map")||mapName.equals("sat,skl")||mapName.equals("pmap"))
            mapType = 1;
        else if(mapName.equals("mfor"))
            mapType = 3;
        else mapType = 2;
    }

    /**
     * A SQLiteException is shown as a toast and rethrown as a plain Exception, so the constructor
     * fails instead of running with no database.
     */
    public void openDatabase(Context context) throws Exception {
        dbHelper = new DatabaseHelper(context,this);
        try{
            database = dbHelper.getWritableDatabase();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                database.enableWriteAheadLogging();
            }
            // With synchronous OFF, SQLite stops waiting for disk syncs, trading durability on
            // power loss for faster writes.
            database.execSQL("PRAGMA synchronous=OFF");
        }catch(SQLiteException e){
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
            throw new Exception();
        }
    }

    /**
     * Each key is queried with a limit of 1, and a missing row gives a default: custtext true,
     * custimg false, custcolor "red", custwidth 1, mapname "osm", online true, touch false,
     * apitimestamp 0, and the device language.
     */
    public void loadSettings(){
        Cursor c = database.query("tcust", null, "key=\"custtext\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            // Boolean.valueOf is true only for "true", ignoring case; any other stored text reads
            // as false.
            customText =Boolean.valueOf(c.getString(c.getColumnIndex("value")));
        }else customText = true;
        c.close();
        c = database.query("tcust", null, "key=\"custimg\"", null, null,
                null, null, "1");
        if(c.moveToFirst()){
            customImage =Boolean.valueOf(c.getString(c.getColumnIndex("value")));
        }else customImage = false;
        c.close();
        c = database.query("tcust", null, "key=\"custcolor\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            customColor =c.getString(c.getColumnIndex("value"));
        }else customColor = "red";
        c.close();
        c = database.query("tcust", null, "key=\"custwidth\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            // A stored width that is not numeric makes Integer.valueOf throw
            // NumberFormatException, which propagates out of loadSettings.
            customWidth =Integer.valueOf(c.getString(c.getColumnIndex("value")));
        }else customWidth = 1;
        c.close();
        c = database.query("tcust", null, "key=\"custmapname\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            mapName =c.getString(c.getColumnIndex("value"));
        }else mapName = "osm";
        c.close();
        c = database.query("tcust", null, "key=\"online\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            onlineMode =Boolean.parseBoolean(c.getString(c.getColumnIndex("value")));
        }else onlineMode = true;
        c.close();
        c = database.query("tcust", null, "key=\"touch\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            touchEnabled =Boolean.parseBoolean(c.getString(c.getColumnIndex("value")));
        }else touchEnabled = false;
        c.close();
        c = database.query("tcust", null, "key=\"apitimestamp\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            // Long.parseLong likewise throws on a non-numeric timestamp.
            ApiKeyHelper.lastRequestTime =Long.parseLong(c.getString(c.getColumnIndex("value")));
        }else ApiKeyHelper.lastRequestTime = 0;
        c.close();
        c = database.query("tcust", null, "key=\"apikey\"",
                null, null, null,
                null, "1");
        // With no apikey row, or when decryption fails, ApiKeyHelper.apiKey keeps whatever value
        // it already had.
        if(c.moveToFirst()){
            try {
                ApiKeyHelper.apiKey = crypto.decrypt(c.getString(c.getColumnIndex("value")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        c = database.query("tcust", null, "key=\"lan\"",
                null, null, null,
                null, "1");
        if(c.moveToFirst()){
            language =c.getString(c.getColumnIndex("value"));
        }else language = context.getResources().getConfiguration().locale.getLanguage();
        c.close();
    }

    /**
     * database.replace inserts each row and replaces any existing row that conflicts on a unique
     * column, so saving twice does not duplicate keys if key is unique in the schema.
     */
    public void saveSettings(){
        ContentValues cv = new ContentValues();
        cv.put("key","custtext");
        cv.put("value",String.valueOf(customText));
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","custimg");
        cv.put("value",String.valueOf(customImage));
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","custcolor");
        cv.put("value", customColor);
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","custwidth");
        cv.put("value",String.valueOf(customWidth));
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","custmapname");
        // String.valueOf turns a null mapName into the text "null", which loadSettings would later
        // read back as a map name.
        cv.put("value",String.valueOf(mapName));
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","online");
        cv.put("value",String.valueOf(onlineMode));
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","touch");
        cv.put("value",String.valueOf(touchEnabled));
        database.replace("tcust", null, cv);
        cv = new ContentValues();
        cv.put("key","apitimestamp");
        cv.put("value",String.valueOf(ApiKeyHelper.lastRequestTime));
        database.replace("tcust", null, cv);
        // If encryption throws, the apikey row is not written and the previously stored value
        // stays in the table.
        try {
            cv = new ContentValues();
            cv.put("key","apikey");
            cv.put("value",crypto.encrypt(ApiKeyHelper.apiKey));
            database.replace("tcust", null, cv);
        } catch (Exception e) {
        }
        cv = new ContentValues();
        cv.put("key","lan");
        cv.put("value",language);
        database.replace("tcust", null, cv);
    }

    /**
     * Only the first row is read; with no row, results keep their current values. Several columns
     * map to differently named fields, for example level to totalCount, current to currentItem,
     * and lat1/lon1/lat2/lon2 to north/west/south/east.
     */
    public void loadDownloadState(SearchResults results){
        Cursor c = database.query("taborteddownl", null, null, null, null, null, null);
        if(c.moveToFirst()){
            results.startX = c.getInt(c.getColumnIndex("start_x"));
            results.endX = c.getInt(c.getColumnIndex("end_x"));
            results.startY = c.getInt(c.getColumnIndex("start_y"));
            results.endY = c.getInt(c.getColumnIndex("end_y"));
            results.totalCount = c.getInt(c.getColumnIndex("level"));
            results.currentItem = c.getInt(c.getColumnIndex("current"));
            results.resX = c.getInt(c.getColumnIndex("res_x"));
            results.resY = c.getInt(c.getColumnIndex("res_y"));
            results.curX = c.getInt(c.getColumnIndex("cur_x"));
            results.curY = c.getInt(c.getColumnIndex("cur_y"));
            results.httpTime = c.getInt(c.getColumnIndex("http_time"));
            results.parseTime = c.getInt(c.getColumnIndex("parse_time"));
            results.saveTime = c.getInt(c.getColumnIndex("save_time"));
            results.north = c.getDouble(c.getColumnIndex("lat1"));
            results.west = c.getDouble(c.getColumnIndex("lon1"));
            results.south = c.getDouble(c.getColumnIndex("lat2"));
            results.east = c.getDouble(c.getColumnIndex("lon2"));
            results.step = c.getInt(c.getColumnIndex("step"));
            results.finished = Boolean.parseBoolean(c.getString(c.getColumnIndex("finished")));
            results.message = c.getString(c.getColumnIndex("message"));
            results.textDownloaded = c.getInt(c.getColumnIndex("text_downl"));
            results.imagesDownloaded = c.getInt(c.getColumnIndex("img_downl"));
            results.mapName = c.getString(c.getColumnIndex("mapname"));
            // BooleanUtils.toBoolean(int) gives false for 0 and true for any other value, matching
            // the Boolean values written by saveDownloadState.
            results.customMap = BooleanUtils.toBoolean(c.getInt(c.getColumnIndex("custmap")));
            results.customText = BooleanUtils.toBoolean(c.getInt(c.getColumnIndex("custtext")));
            results.customImage = BooleanUtils.toBoolean(c.getInt(c.getColumnIndex("custimg")));
            results.minZoom = c.getInt(c.getColumnIndex("minzoom"));
            results.maxZoom = c.getInt(c.getColumnIndex("maxzoom"));
            results.fileName = c.getString(c.getColumnIndex("downlname"));
            byte[] bytes = c.getBlob(c.getColumnIndex("emptyblocks"));
            // A null blob leaves results.items untouched. A failed deserialization is only
            // printed, so items also keep their previous value then.
            if(bytes!=null){
                ByteArrayInputStream b = new ByteArrayInputStream(bytes);
                ObjectInputStream os = null;
                try {
                    os = new ObjectInputStream(b);
                    results.items = (ArrayList)os.readObject();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
    }

    public void saveDownloadState(SearchResults results){
        ContentValues cv = new ContentValues();
        // The id is always 1, so each save overwrites the single download row that the dialog
        // handler later updates with id=1.
        cv.put("id",1);
        cv.put("start_x",results.startX);
        cv.put("end_x",results.endX);
        cv.put("start_y",results.startY);
        cv.put("end_y",results.endY);
        cv.put("level",results.totalCount);
        cv.put("current",results.currentItem);
        cv.put("res_x",results.resX);
        cv.put("res_y",results.resY);
        cv.put("cur_x",results.curX);
        cv.put("cur_y",results.curY);
        cv.put("http_time",results.httpTime);
        cv.put("parse_time",results.parseTime);
        cv.put("save_time",results.saveTime);
        cv.put("lat1",results.north);
        cv.put("lon1",results.west);
        cv.put("lat2",results.south);
        cv.put("lon2",results.east);
        cv.put("step",results.step);
        // finished is stored as the text "true" or "false" because loadDownloadState reads it with
        // Boolean.parseBoolean, while custmap, custtext and custimg are stored as Booleans and
        // read back as ints.
        cv.put("finished",String.valueOf(results.finished));
        cv.put("message",results.message);
        cv.put("text_downl",results.textDownloaded);
        cv.put("img_downl",results.imagesDownloaded);
        cv.put("mapname",results.mapName);
        cv.put("custmap",results.customMap);
        cv.put("custtext",results.customText);
        cv.put("custimg",results.customImage);
        cv.put("minzoom",results.minZoom);
        cv.put("maxzoom",results.maxZoom);
        cv.put("downlname",results.fileName);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream os;
        try {
            os = new ObjectOutputStream(b);
            os.writeObject(results.items);
        } catch (IOException e) {
            e.printStackTrace();
            // On an IOException the blob becomes null, which loadDownloadState skips.
            b = null;
        }
        byte[] buffer = null;
        if(b!=null)
            buffer = b.toByteArray();
        cv.put("emptyblocks",buffer);
        database.replace("taborteddownl",null, cv);
    }

    public boolean showDownloadDialog(final MainActivity activity, final SearchResults results){
        // Returns false and shows no dialog when there is no message and finished is false.
        // message must be non-null.
        if(results.message.equals("")&&results.finished==false)
            return false;
        dialogShown = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("");
        if(results.finished)
            builder.setMessage(activity.getString(R.string.download_finished));
        else
            builder.setMessage(results.message);
        // The dialog cannot be cancelled, so the OK handler is the only path that resets
        // dialogShown and updates the stored row.
        builder.setCancelable(false);
        builder.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialogShown = false;
                        // When finished is true the row is deleted. Otherwise only its message is
                        // cleared, and the next call to this method returns false.
                        if(results.finished)
                            database.delete("taborteddownl", null, null);
                        else{
                            ContentValues cv = new ContentValues();
                            cv.put("message","");
                            database.update("taborteddownl",cv,"id=1",null);
                        }
                    }
                });
        // The dialog is kept on the activity, which owns it from here on.
        activity.dialog = builder.create();
        activity.dialog.show();
        return true;
    }

    /**
     * When external storage is mounted, versions before Gingerbread build the app's external files
     * path by hand, and later ones ask the context for it. When it is not mounted, the internal
     * files directory is used, and only in that branch is the osmdroid base path moved there too.
     */
    String getStoragePath(){
        String storagePath;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
                storagePath = Environment
                        .getExternalStorageDirectory()
                        + "/Android/data/"+context.getPackageName()+"/files";
            else storagePath = context.getExternalFilesDir(null).getAbsolutePath();
        }else{
            storagePath = context.getFilesDir().getAbsolutePath();
            Configuration.getInstance().setOsmdroidBasePath(context.getFilesDir());
        }
        return storagePath;
    }

    public boolean checkKeyLimit(ApiResponse resp){
        // This matches the exact JSON text, so {"code":1004,"message":"Key limit has been
        // reached"} is detected, but the same object with a space after a colon or with its fields
        // in another order is not.
        if(resp.json.contains("\"code\":1004,\"message\":\"Key limit has been reached\"")){
            resp.errorMessage = "Key limit has been reached";
            analytics.logEvent("key_limit",null);
            return true;
        }
        return false;
    }

    public boolean checkStorage() throws Exception {
        // The method never returns false: unmounted storage shows a toast and throws, which stops
        // the constructor before the database is opened.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            Toast.makeText(context,context.getString(R.string.sd_error),Toast.LENGTH_LONG).show();
            throw new Exception();
        }
        return true;
    }

}
