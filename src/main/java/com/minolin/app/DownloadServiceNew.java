/*
 * Runs a multi-step offline download as a foreground Android service on its own worker thread:
 * optional map tiles, then places inside a saved bounding box, then optional descriptions and
 * photos. Progress lives in the shared SearchResults state, which each step updates and saveState
 * writes to one database row after each unit of work, so a restart reloads it and resumes at the
 * saved step and item. The places step surveys the box, splits any box reporting more than 10000
 * objects into quarters, queues the parts as page ranges, then fetches them 100 per page. Ending
 * the work, on success, error or cancel, goes through finishService, which reports to the UI,
 * stops the service and throws to unwind the worker; onDestroy then posts the final notification.
 */
package com.minolin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.osmdroid.config.Configuration;

import ru.yandex.yandexmapkit.utils.GeoPoint;

import com.oa.ng.minolin.tiles.TileCounter;

public class DownloadServiceNew extends Service {
    /**
     * Shared progress record: written by the worker thread and read by the UI-thread runnables
     * below; saveState persists it and loadDownloadState refills it on start.
     */
    final public SearchResults state = new SearchResults();
    final private IBinder binder = new LocalBinder();
    /**
     * The worker reads this only inside updateProgressDialog and after each request in fetchPage,
     * so a cancel takes effect at the next of those checks.
     */
    public boolean cancelled = false;
    /**
     * Last HTTP result; finishService copies its errorMessage into state.message, which decides
     * whether onDestroy shows an error.
     */
    public ApiResponse response;
    /**
     * Pages fetched so far in step 2, seeded from state.currentItem on resume; step 1 resets it to
     * zero and shows it against the tile count.
     */
    public  int progress;
    GeoPoint corner1;
    GeoPoint corner2;
    SettingsManager session;
    ArrayList<Place> pendingPlaces;
    Context context;
    long startTime;
    /**
     * Uptime of the previous request in fetchPage; zero means none yet, so the first request is
     * not delayed.
     */
    long lastRequestTime = 0;
    /**
     * Places and map steps count as two; doDownload adds one each for the text and image steps,
     * and the sum is shown as the step total.
     */
    int totalSteps = 2;
    int unusedCounterH=0;
    int unusedCounterI = 0;
    int unusedCounterJ = 0;
    int currentItem = 0;
    /**
     * Filled by extractPhotoUrls in step 4; state.currentItem is an index into it.
     */
    ArrayList<String> photoUrls = new ArrayList<>();
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    // notification id
    int notificationId = 1;
    ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Returned by onBind; it declares nothing, so a bound client gets no calls through it.
     */
    public class LocalBinder extends Binder {
    }
    /**
     * Always updates row id 1, which saveDownloadState wrote before the start, so only one saved
     * state exists and the columns not named here (flags, zooms, map and file name) are kept.
     * If serializing items fails, the row is still written without emptyblocks.
     */
    public static void saveState(SearchResults state, SQLiteDatabase db)
    {  ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("level", state.totalCount);
        values.put("current", state.currentItem);
        values.put("http_time", state.httpTime);
        values.put("parse_time", state.parseTime);
        values.put("save_time", state.saveTime);
        // The box is stored as lat1/lon1 = north/west and lat2/lon2 = south/east.
        values.put("lat1", state.north);
        values.put("lon1", state.west);
        values.put("lat2", state.south);
        values.put("lon2", state.east);
        values.put("step", state.step);
        values.put("finished", String.valueOf(state.finished));
        values.put("message", state.message);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bos);
            // The pending region list, including each region's next page in height, goes in as a
            // serialized blob so a restart can continue mid-region.
            out.writeObject(state.items);
            byte[] items = bos.toByteArray();
            values.put("emptyblocks", items);
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.update("taborteddownl", values, "id=?", new String[]{"1"});

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start gets a fresh response and a new worker thread; the intent is not read, so a
        // sticky restart behaves the same and resumes from the saved state.
        response = new ApiResponse();
        SettingsManager.downloadThread = new Thread(null, workerTask, "Background");
        SettingsManager.downloadThread.start();
        return Service.START_STICKY;
    }

    private Runnable workerTask = new Runnable(){
        public void run() {
            doDownload();
        }
    };

    private void doDownload()
    {   SettingsManager.downloadService  = this;
        context = this.getApplicationContext();
        session =  SettingsManager.getInstance(context);
        // Without settings the service stops before going foreground.
        if (session == null)
        {
            this.stopSelf();
            return;
        }
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("").setWhen(0);
    // notification touch
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification opens ProgressDialog with fromnot=true; FLAG_CANCEL_CURRENT
        // replaces any earlier pending intent with this one.
        Intent resultIntent = new Intent(this,  ProgressDialog.class);
        Bundle data = new Bundle();
        data.putBoolean("fromnot", true);
        resultIntent.putExtras(data);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,  PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        Notification notification =  notificationBuilder.build();
        notificationManager.notify(notificationId,notification);
        // Same id as the notify call above, so the foreground notification is the one
        // updateNotification later rewrites.
        startForeground(notificationId, notification);
        // Refills state from the saved row before the step checks below read state.step.
        session.loadDownloadState(state);
        session.loadSettings();
        if (SettingsManager.customImage)
            totalSteps++;
        if (SettingsManager.customText)
            totalSteps++;

        // Start of the elapsed time that finishService logs as download_time.
        startTime = SystemClock.uptimeMillis();
        try {
            // Steps run in order from the saved step onward, so a restart skips completed ones.
            // Step 1 runs only when state.customMap is set.
            if (state.step <= 1&&state.customMap) {
                downloadOsmMap();
            }
            if (state.step <= 2) {
                downloadPlaces();
            }
            if (SettingsManager.customText && state.step <= 3) {
                fetchDescriptions();
            }
            if (SettingsManager.customImage && state.step <= 4) {
                downloadImages();
            }
            // Reached only if no step called finishService, since that call throws.
            state.finished = true;
            saveState(state,session.database);
            updateProgressDialog();
            // finishService throws even on success; the empty catch is where the worker thread
            // ends.
            finishService();
        } catch (CustomException ex) {
        }
    }

    private void downloadOsmMap()
    throws CustomException
    {   progress = 0;
        state.totalCount = 0;
        state.step = 1;
        String osmBasePath = Configuration.getInstance().getOsmdroidBasePath().getPath()+"";
        state.totalCount =  TileCounter.countTiles(state.minZoom, state.maxZoom, state.north, state.south, state.east, state.west);
        updateProgressDialog();
        // Passes the OpenStreetMap tile URL pattern, a zip under the osmdroid base path named
        // after state.fileName, a tmp/OSM folder there, and the zoom range and box.
        TileCounter.downloadTiles("http://tile.openstreetmap.org/%d/%d/%d.png", osmBasePath + "/" + state.fileName + ".zip", osmBasePath + "/tmp/OSM/", 1, "", state.minZoom, state.maxZoom, state.north, state.south, state.east, state.west);
    }


    private void downloadPlaces()
        throws CustomException
{      corner1 = new GeoPoint(state.north,state.west);
       corner2 = new GeoPoint(state.south,state.east);
       TileCacheDb objectsDb = new TileCacheDb(session.database);
       pendingPlaces = new ArrayList<Place>();
    // An empty region list means a fresh step 2, so the box is surveyed and split into regions
    // first; otherwise the saved list is resumed.
    if (state.items.size()<=0)
        {   state.step = 2;
            state.currentItem = 0;
            // Surveying fetches page 1 of each box with 5 places, and those parsed places land in
            // pendingPlaces, saved right after.
            queueRegions(corner1.getLat(),corner1.getLon(),corner2.getLat(),corner2.getLon(),1);

            objectsDb.saveObjects(pendingPlaces,null);
            saveState(state,session.database);
            // The total is the number of queued pages, e.g. regions of 24 and 3 pages give 27.
            state.totalCount = countRemaining(state);
        }
        // Resumes the page counter from the saved value so the bar and notification continue where
        // they stopped.
        progress = state.currentItem;
        updateProgressDialog();
        while (state.items.size()>0) {
            MapRegion item = state.items.get(0);
            int pagesSinceSave = 0;
            for (int j = item.height; j <= item.width; j++) {
                     // Region fields are read back in the order queueRegions stored them: north,
                     // south, east and west hold lat1, lon1, lat2 and lon2. height..width is the
                     // page range still to fetch.
                     fetchPage(item.north, item.south, item.east, item.west, j,100);
                progress++;
                    pagesSinceSave++;
                    // Every 16 pages the places and state are saved with item.height set past page
                    // j, so a resumed run restarts this region at page j+1 and redoes at most 15
                    // pages.
                    if (pagesSinceSave > 15) {
                        objectsDb.saveObjects(pendingPlaces, null);
                        pagesSinceSave = 0;
                        state.currentItem = progress;
                        item.height = j + 1;
                        saveState(state, session.database);
                    }
                updateProgressDialog();
            }
            // The head region is removed only after its places are saved, then the shorter list is
            // persisted.
            objectsDb.saveObjects(pendingPlaces, null);
            state.items.remove(0);
            state.currentItem = progress;
            saveState(state, session.database);
        }
    }
    /**
     * Counts pages still to fetch over all queued regions: each contributes width - height + 1,
     * e.g. height 17 and width 24 give 8.
     */
    private  int countRemaining(SearchResults state)
    {    int totalCount = 0;
         for (int i=0;i< state.items.size();i++)
         {  MapRegion item = state.items.get(i);
             totalCount+=(item.width-item.height+1);
         }

        return totalCount;
    }

    /**
     * Step 3: for each object inside the box, fetches its url and stores the formatted page as its
     * description in tdescr, one row per transaction. state.currentItem is the cursor position,
     * saved after each row, so a rerun of step 3 skips rows already done, while entering from
     * another step restarts at zero. Returns true when done or when no object matches; errors end
     * through finishService.
     */
    public boolean fetchDescriptions()
        throws CustomException
    {
        Cursor pointCursor = queryObjects(1);
        String url;
        if (!pointCursor.moveToFirst())
        {   pointCursor.close();return true;}

        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(session.database, "tdescr");
        int idColumn = ih.getColumnIndex("id");
        int descrColumn = ih.getColumnIndex("descr");
        state.totalCount = pointCursor.getCount();
        if (state.step != 3) {
            state.step = 3;
            state.currentItem = 0;
        }
        // The saved number is a cursor position, so resuming relies on the query returning the
        // same rows in the same order.
        if (state.currentItem !=0)
            pointCursor.moveToPosition(state.currentItem);
        state.totalCount = pointCursor.getCount();
        updateProgressDialog();
       do {
            url = pointCursor.getString(pointCursor.getColumnIndex("url"));
            response = HttpHelper.fetch(url, "", "SendWiki:", "text", false, null);
           // finishService throws, so a fetch error ends the download here with its message kept
           // in response.
           if (!response.errorMessage.equals(""))
           {  pointCursor.close();ih.close();finishService();return true;}

            // The stored text is read from response.json after formatPage, and errorMessage is
            // checked again after it.
            PlaceInfoTask.formatPage(session.context, response, url);
           if (!response.errorMessage.equals(""))
           {pointCursor.close();ih.close();finishService();return true;}

            session.database.beginTransaction();
            // prepareForReplace makes execute run as INSERT OR REPLACE; the counter advances
            // before the commit and the state is saved after it.
            ih.prepareForReplace();
            ih.bind(idColumn, pointCursor.getInt(pointCursor.getColumnIndex("id")));
            ih.bind(descrColumn, response.json);
            ih.execute();
            state.currentItem++;

            session.database.setTransactionSuccessful();
            session.database.endTransaction();
            saveState(state,session.database);
            updateProgressDialog();
        } while (pointCursor.moveToNext());
        pointCursor.close();
        ih.close();
        return true;
    }

    /**
     * Collects photo URLs from the part of a description after the place-photos div: each match of
     * the src prefix loses its five characters src=" so the stored string starts at the URL and
     * stops before the next quote. Duplicates are kept, this method only appends, and a
     * description without the div adds nothing.
     */
    void extractPhotoUrls(String descr)
    {   int start = descr.indexOf("<div id=\"place-photos\"");
        if (start<0)
            return;
        descr = descr.substring(start);
        String delim = "src=\"http://photos.minolin.org";
        int index =0;
        while ((index = descr.indexOf(delim))>=0)
        {
            descr = descr.substring(index+5);
            int end = descr.indexOf("\"");
           String str = descr.substring(0,end);
            photoUrls.add(str);
            // Cutting at the closing quote moves the next search past this match.
            descr = descr.substring(end);
        }
    }
    /**
     * Step 4: rebuilds photoUrls from all stored descriptions inside the box, then downloads each
     * URL from state.currentItem onward and writes it under the storage path, saving state after
     * each file. Entering from another step restarts at zero; a rerun of step 4 continues at the
     * saved index.
     */
    boolean downloadImages()
    throws CustomException
    {
        Cursor pointCursor = queryObjects(2);
        if (!pointCursor.moveToFirst())
        {   pointCursor.close();return true;}
        do {
            extractPhotoUrls(pointCursor.getString(pointCursor.getColumnIndex("descr")));
        }while (pointCursor.moveToNext());
        pointCursor.close();
        if (state.step != 4) {
            state.step = 4;
            state.currentItem = 0;
        }
        state.totalCount = photoUrls.size();
        updateProgressDialog();
        while (state.currentItem <photoUrls.size())
        {
            response = HttpHelper.fetch(photoUrls.get(state.currentItem), "",
                                        "ImgDwnl:", "bin", false, null);
            if (response.errorMessage !="")
            {finishService();return true;}
                // The relative path starts at the slash after .org, e.g. a URL ending in
                // .org/p/1.jpg gives /p/1.jpg, appended to the storage path.
                String relPath = photoUrls.get(state.currentItem).substring(photoUrls.get(state.currentItem).indexOf(".org/")+4);
                String storagePath = session.getStoragePath();
                String filename = storagePath+ relPath;
                File file = new File(filename);
                // The canonical path must stay inside the storage folder; a file that resolves
                // elsewhere is not written, yet still counted as done.
                if (isInsideFolder(storagePath, file)) {
                    String directory = filename.substring(0,filename.lastIndexOf("/"));

                    File imageDir = new File(directory);
                    if (!imageDir.exists())
                        imageDir.mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(response.data);
                    }
                    catch (Exception ex)
                    {   response.errorMessage = ex.getMessage();
                        finishService();
                        return true;
                    }
                }

            state.currentItem++;
            saveState(state, session.database);
            updateProgressDialog();
        }
        return true;
    }
    /**
     * Compares canonical paths, which resolve .. and symbolic links; the trailing separator keeps
     * a sibling such as /a/bc from matching base /a/b, and any IOException counts as outside.
     */
    private static boolean isInsideFolder(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Builds an overlap filter from the saved box: an object matches when its north/south range
     * and west/east range intersect the box. Mode 1 returns id and url from tobject; any other
     * mode returns only descr for objects that have a tdescr row.
     */
    Cursor queryObjects( int mode) {
        GeoPoint screenCorner1 = new GeoPoint(state.north, state.west);
        GeoPoint screenCorner2 = new GeoPoint(state.south, state.east);
        double lat1 = screenCorner1.getLat();
        double lon1 = screenCorner1.getLon();
        double lat2 = screenCorner2.getLat();
        double lon2 = screenCorner2.getLon();

        double northBorderLatitude = lat1;
        double southBorderLatitude = lat2;
        int switched = 0;
        // When the west edge lies beyond ±90 longitude, negative longitudes move into 180..360 and
        // westp and eastp are compared instead, e.g. west 170, east -170 becomes 170..190.
        if (((90 < lon1) && (lon1 <= 180)) || ((-180 <= lon1) && (lon1 < -90))) {
            if (lon1 < 0) lon1 += 360d;
            if (lon2 < 0) lon2 += 360d;
            switched = 1;
        }


        String where;

        if (switched == 0)  where =
                "north >= " + String.valueOf(southBorderLatitude) + " and " +
                        "south <= " + String.valueOf(northBorderLatitude) + " and " +
                        "west  <= " + String.valueOf(lon2) + " and " +
                        "east  >= " + String.valueOf(lon1);
        else where =
                "north >= " + String.valueOf(southBorderLatitude) + " and " +
                        "south <= " + String.valueOf(northBorderLatitude) + " and " +
                        "westp  <= " + String.valueOf(lon2) + " and " +
                        "eastp  >= " + String.valueOf(lon1);

        Cursor table;
        String[] columnNames = new String[]{"id","url"};
        if (mode == 1)
            table = session.database.query("tobject", columnNames, where, null, null, null, null, null);
        else
        {
            String query = "select b.descr from tobject a INNER JOIN tdescr b ON a.id=b.id where " + where;
            table = session.database.rawQuery(query,null);
        }
        return table;
    }

    public boolean updateNotification()
    {
        // Text is the step of the total plus a counter for steps 1 to 3; step 1 counts with
        // progress, steps 2 and 3 with state.currentItem, and step 4 shows only the prefix.
        String message = getString(R.string.step)+" "+String.valueOf(state.step)+getString(R.string.from)+" "+String.valueOf(totalSteps)+". ";
        if (state.step == 1){
            message += getString(R.string.download_block)+" "+String.valueOf(progress)+"/"+String.valueOf(state.totalCount);
             }
        else
         if (state.step == 2)
           message +=  getString(R.string.download_text)+" "+String.valueOf(state.currentItem)+"/"+String.valueOf(state.totalCount);
        else
         if (state.step == 3)
           message +=  getString(R.string.download_image)+" "+String.valueOf(state.currentItem)+"/"+String.valueOf(state.totalCount);
        notificationBuilder.setContentText(message);
        notificationManager.notify(notificationId,notificationBuilder.build());
        return true;
    }
    /**
     * Saves state with the last response's error, closes ProgressDialog and shows the result
     * dialog on the UI thread, logs elapsed milliseconds, stops the service and always throws
     * CustomException, so callers never continue past it and the worker unwinds to doDownload's
     * catch. Needs ProgressDialog.instance set.
     */
    public void finishService()
throws CustomException
    {  long timing = SystemClock.uptimeMillis()-startTime;
        state.message = response.errorMessage;
        saveState(state,session.database);
        ProgressDialog.instance.runOnUiThread(new Runnable() {
            public void run()
            {   ProgressDialog.instance.finish();
                session.showDownloadDialog(MainActivity.instance,state);
            }
        });

        Bundle params = new Bundle();
        params.putLong("timing",timing);
        session.analytics.logEvent("download_time", params);
        this.stopSelf();
        throw new CustomException("stopped");
    }

    @Override
    public void onDestroy()
    {  super.onDestroy();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager.cancelAll();
        if (state.finished) {
            notificationBuilder.setSound(uri);
            notificationBuilder.setSmallIcon(R.drawable.download_finished);
            notificationBuilder.setContentText(getString(R.string.download_finished));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        else if (!state.message.equals(""))
        {   notificationBuilder.setSound(uri);
            notificationBuilder.setSmallIcon(R.drawable.download_error);
            notificationBuilder.setContentText(getString(R.string.error)+": "+state.message);
            notificationManager.notify(notificationId,notificationBuilder.build());
        }
        MainActivity.instance.refreshMap();
    }
    /**
     * Fetches one page of places in a box, with page and count appended to the area URL, parses
     * them into pendingPlaces and returns what parseFoundPlaces returns, which queueRegions uses
     * as the box's object count. Failed requests are retried; a sixth pass, a cancel, a key-limit
     * hit or a parse error ends through finishService.
     */
    public int fetchPage(double lat1, double lon1, double lat2, double lon2,int page,int count)
    throws CustomException
    {
        PlaceLoader loader = new PlaceLoader(MainActivity.instance);

        GeoPoint corner1 = new GeoPoint(lat1, lon1);
        GeoPoint corner2 = new GeoPoint(lat2, lon2);
        String url = loader.buildAreaUrl(context,corner1, corner2, false,  session);
            String num = "&page="+String.valueOf(page);
            url = url + num;
             String num2 = "&count="+String.valueOf(count);
           url = url + num2;
        int counter = 0;
        do {
            // The counter is checked before fetching, so at most five requests are sent per page.
            if (++counter > 5)
            {  finishService();
               return 0;
            }
            long sinceLastRequest = 0;
            // lastRequestTime is shared by all calls, e.g. a request 500 ms ago leads to a 1500 ms
            // sleep; an interrupted sleep is ignored.
            if (lastRequestTime !=0)
                sinceLastRequest = SystemClock.uptimeMillis() - lastRequestTime;
            // keep at least two seconds between requests
            if ((sinceLastRequest < 2000)&&(sinceLastRequest >0)) {
                try {
                    Thread.sleep(2000 - sinceLastRequest);
                } catch (InterruptedException ex) {
                }
            }
            lastRequestTime = SystemClock.uptimeMillis();
            response = HttpHelper.fetch(url,"","SendWiki:","text",true,null);
            if (cancelled)
            {   finishService();
                return 0;
            }
            if (session.checkKeyLimit(response))
            {finishService();
             return 0;
            }
        } while (!response.errorMessage.equals(""));

             try {
                int found = loader.parseFoundPlaces(response, pendingPlaces);
                return found;
               } catch (CustomException ex) {
                Log.v("PARSE",url);
                response.errorMessage = ex.getMessage();
           finishService();
           return 0;
            }
    }
    /**
     * Surveys a box with a 5-item request and queues it as a page range of 100 per page; a box
     * reporting more than 10000 objects is first split at its centre into four quarters, each
     * surveyed the same way one level deeper. The box keeps only objects its quarters did not
     * report, and the return value is the total it accounts for, so a parent subtracts exactly
     * what its children took.
     */
    public int queueRegions(double lat1, double lon1, double lat2, double lon2, int level)
    throws CustomException
    {
        int found = 0;
        double eastLon = lon2;
        // For a box crossing the antimeridian, with west greater than east, the east edge moves
        // past 180 so the midpoint falls inside the box, e.g. west 170, east -150 gives 210,
        // midpoint 190, mapped back to -170.
        if (lon1 > lon2) eastLon+=360;
        int totalcount = fetchPage(lat1,lon1,lat2,lon2,1,5);
        int totalcountA = 0,totalcountB = 0,totalcountC = 0,totalcountD = 0;
        int splitCount = 0;
        // areas with more than 10000 objects are split into four quarters
        if (totalcount>10000)
        {  double lat3 = (lat1 - lat2) / 2.0 + lat2;
           double lon3 = (eastLon - lon1) / 2.0 + lon1;
           double lon4 = lon3;
           if (lon4>180)
              lon4 = lon4-360;

               // Quarters in order: north-west, north-east, south-west, south-east, split at lat3
               // and lon4.
               totalcountA = queueRegions(lat1, lon1, lat3, lon4, level + 1);
               totalcountB = queueRegions(lat1, lon4, lat3, lon2, level + 1);
               totalcountC = queueRegions(lat3, lon1, lat2, lon4, level + 1);
               totalcountD = queueRegions(lat3, lon4, lat2, lon2, level + 1);
               splitCount = totalcountA+totalcountB+totalcountC+totalcountD;
           }
        Log.v("SCR","Level: "+String.valueOf(level));
        Log.v("SCR","Total: "+String.valueOf(totalcount));
        Log.v("SCR","Splited: "+String.valueOf(splitCount)+" "+String.valueOf(totalcountA)+" "+String.valueOf(totalcountB)+" "+String.valueOf(totalcountC)+" "+String.valueOf(totalcountD));
        // Only the rest not covered by the quarters stays with this box, e.g. 12000 reported and
        // 11990 in quarters leaves 10, queued as this whole box.
        totalcount = totalcount - splitCount;
            if (totalcount>0) {
                    MapRegion s = new MapRegion();
                    s.north = lat1;
                    s.south = lon1;
                    s.east = lat2;
                    s.west = lon2;
                    s.height = 1;
                    // Pages needed at 100 per page, rounded up: 2350 objects give 23 pages plus
                    // one for the remaining 50.
                    s.width = totalcount / 100;
                    if (totalcount % 100 > 0)
                        s.width++;
                    state.items.add(s);
            found = totalcount;
        }
        state.totalCount = countRemaining(state);
        updateProgressDialog();
       return (splitCount + found);
   }

    /**
     * Refreshes the notification, then acts on a pending cancel through finishService before
     * posting the dialog update to the UI thread. Steps 1 to 3 set the bar maximum to
     * state.totalCount, step 1 showing progress and steps 2 and 3 state.currentItem; step 4
     * changes only the title.
     */
    public void updateProgressDialog()
    throws CustomException
    {
        updateNotification();
        if (cancelled)
        {finishService(); return;}
        ProgressDialog.instance.runOnUiThread(new Runnable() {
            public void run()
            {
                ProgressDialog.instance.setTitle(getString(R.string.download_caption) + ". " + getString(R.string.step) + " "+String.valueOf(state.step)+" " + getString(R.string.from) + " " + String.valueOf(totalSteps));
                if (state.step == 1) {
                    ProgressDialog.instance.setProgressMax(state.totalCount);
                    ProgressDialog.instance.updateProgress(progress);
                    ProgressDialog.instance.setProgressText(ProgressDialog.instance.getString(R.string.level));
                    ProgressDialog.instance.setSecondRowVisible(false);
                    ProgressDialog.instance.setThirdRowVisible(false);
                } else if (state.step == 2) {
                    ProgressDialog.instance.setSecondRowVisible(false);
                    ProgressDialog.instance.setThirdRowVisible(false);
                    ProgressDialog.instance.setProgressMax(state.totalCount);
                    ProgressDialog.instance.updateProgress(state.currentItem);
                    ProgressDialog.instance.setProgressText(ProgressDialog.instance.getString(R.string.download_text));
                } else if (state.step == 3) {
                    ProgressDialog.instance.setSecondRowVisible(false);
                    ProgressDialog.instance.setThirdRowVisible(false);
                    ProgressDialog.instance.setProgressMax(state.totalCount);
                    ProgressDialog.instance.updateProgress(state.currentItem);
                    ProgressDialog.instance.setProgressText(ProgressDialog.instance.getString(R.string.download_image));
                }
            }
        });
    }

}
