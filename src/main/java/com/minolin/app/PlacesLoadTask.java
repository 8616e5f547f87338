/*
 * Loads places for the rectangle between two geo points in the background and stores them in the
 * tile cache database. SettingsManager.sourceMode picks the source: 0 uses PlaceLoader, 1 uses
 * TileLoader, and any other value loads nothing. The constructor switches the activity's loading
 * indicator on. When the background work ends, onPostExecute switches it off, shows any error,
 * records the requested bounds on the activity and refreshes the map. That last step also runs
 * when there is no network or nothing loaded.
 */
package com.minolin.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PlacesLoadTask extends
AsyncTask<Void, Void, Void> {

    ArrayList<Place> places;
    ArrayList<PlaceInfo> loadedTiles;
    TileCacheDb placeSaver;

    Context context;
    GeoPoint fromPoint,toPoint;

    MainActivity activity;

    int zoom;

    @Override
    protected void onProgressUpdate(Void... progress) {
        updateProgress(progress);
    }
    protected void updateProgress(Void... progress) {

    }

    /**
     * errorMessage is set only when fetchTiles throws CustomException; it stays null otherwise,
     * and the toast is skipped for null or empty text.
     */
    String errorMessage;

    @Override
    protected void onPostExecute(Void result) {
        finishLoading(result);
    }

    PlacesLoadTask(MainActivity activity,GeoPoint from,GeoPoint to){
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        // The points are copied into new GeoPoint objects, so later changes to the caller's
        // objects do not alter this request.
        this.fromPoint = new GeoPoint(from.getLat(),from.getLon());
        this.toPoint = new GeoPoint(to.getLat(),to.getLon());
        // The zoom comes from getZoomLevel (current zoom plus zoomOffset), truncated to int.
        this.zoom = (int) this.activity.mapProvider.getZoomLevel();
        this.placeSaver = new TileCacheDb(this.activity.settingsManager.database);
        // finishLoading posts the matching setLoading(false), so each task turns the indicator on
        // once and off once.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlacesLoadTask.this.activity.setLoading(true);
            }
        });

    }


    @Override
    protected Void doInBackground(Void... aVoid) {
        return loadPlaces(aVoid);
    }

    protected void finishLoading(Void result) {
        super.onPostExecute(result);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setLoading(false);
                if(errorMessage!=null&&!errorMessage.equals(""))
                    Toast.makeText(context,errorMessage,Toast.LENGTH_SHORT).show();
            }
        });

        // The bounds are stored even after a failed or skipped load, so requestedTopLeft and
        // requestedBottomRight describe the last request, not the last success.
        storeBounds();
    }

    protected Void loadPlaces(Void... params) {

        // With no active connection nothing is fetched, but onPostExecute still runs and
        // storeBounds still refreshes the map.
        if(!isNetworkAvailable())
            return null;
        if(SettingsManager.sourceMode==0){
            PlaceLoader placeLoader = new PlaceLoader(activity);
            places = placeLoader.fetchPlaces(fromPoint, toPoint, zoom);
        }else if(SettingsManager.sourceMode==1) {
            TileLoader tileLoader = new TileLoader(placeSaver);
            try {
                places = tileLoader.fetchTiles(fromPoint, toPoint, zoom);
            } catch (CustomException e) {
                errorMessage = e.getMessage();
            }
            // loadedTiles is read even when fetchTiles threw.
            loadedTiles = tileLoader.getTiles();
        }else
            return null;
        // places stays null when fetchTiles threw before returning, and in that case nothing is
        // saved. In mode 0, loadedTiles is still null when it is passed to saveObjects.
        if(places==null)
            return null;
        placeSaver.saveObjects(places,loadedTiles);

        return null;
    }

    void storeBounds(){
        activity.requestedTopLeft = fromPoint;
        activity.requestedBottomRight = toPoint;
        activity.refreshMap();
    }



    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network counts as available only if an active network exists and reports itself
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
