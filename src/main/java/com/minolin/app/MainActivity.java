/*
 * Hosts the main map screen. It builds one of three map backends into the mapplace container,
 * chosen by SettingsManager.mapType: a Yandex MapView for 1, an osmdroid MapView for 2, and a
 * mapsforge MapView for 3. It then routes menu, button and search actions to them through the
 * MapController2 held in mapProvider. State is shared with the other screens through
 * SettingsManager's static fields, mainly mapNeedsInit, mapName and onlineMode. onCreate only
 * raises mapNeedsInit; onResume then runs initMap and only afterwards showSearchResult, so the map
 * exists before a search result is centred on it. A screen that changes the map raises
 * mapNeedsInit again, and the map is rebuilt when this activity resumes.
 */
package com.minolin.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.oa.ng.minolin.tiles.ScaledBingMapTileSource;
import com.oa.ng.minolin.tiles.ScaledXYTileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, OnMapListener {
    MyLocationNewOverlay overlay;
    LastLocation lastLocation;

    /**
     * Set in onCreate; the search dialog callbacks reach the activity through this static
     * reference rather than through an enclosing-instance reference.
     */
    static MainActivity instance;
    AlertDialog dialog;
    OverlayManager overlayManager;
    TapOverlay2 objectsOverlay;
    Overlay resultsOverlay;
    ArrayList<Place> places;
    float renderedZoom;
    int w;
    int h;
    MyLocationListener locationListener;
    GeoPoint requestedBottomRight;
    GeoPoint requestedTopLeft;
    OverlayItem overlayItem;
    GeoPoint bottomRight, topLeft;
    GeoPoint startPoint, endPoint;
    Bitmap shownBitmap, renderedBitmap;
    boolean renderReady, lonShifted;
    Bitmap myLocationIcon;
    Bitmap bearingIcon;
    float shownZoom;
    Context appContext;
    MapOverlayRenderer mapOverlayRenderer;
    int shownHeight;
    int shownWidth;
    boolean progDialogShown = false;
    boolean noInternet = false;
    SettingsManager settingsManager;
    Drawable icon;
    org.osmdroid.views.MapView mapOsm;
    org.mapsforge.map.android.view.MapView mapsforgeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        instance = this;
        // Window features must be requested before any content is added, so this has to stay ahead
        // of setContentView.
        this.getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setProgressBarIndeterminate(true);
        appContext = this.getApplicationContext();
        settingsManager = SettingsManager.getInstance(appContext);
        // getInstance can return null here; the activity then closes before any layout or field is
        // set up, and nothing else in onCreate runs.
        if (settingsManager == null) {
            this.finish();
            return;
        }
        try {
            // Loads AsyncTask on the main thread
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
        SettingsManager.updateMode();
        setContentView(R.layout.activity_main);
        settingsManager.networkClient.attachAdView(this, R.id.adView);
        places = new ArrayList<>();
        Button historyButton = (Button) this.findViewById(R.id.show_history);
        historyButton.setOnClickListener(this);
        SearchResults result = new SearchResults();
        // The same SearchResults object is first filled by loadDownloadState and then handed to
        // showDownloadDialog, so the two calls must stay in this order.
        settingsManager.loadDownloadState(result);
        settingsManager.showDownloadDialog(this, result);
        lastLocation = new LastLocation(this);
        mapOverlayRenderer = new MapOverlayRenderer(this);
        // The map is not built in onCreate; this flag makes the onResume that follows call
        // initMap.
        SettingsManager.mapNeedsInit = true;
        ((ProgressBar) findViewById(R.id.toolbarProgressBar)).setIndeterminate(true);

    }

    /**
     * Acts only when the current intent carries "fromwikisearch" set to true, and consumes it so
     * the result is shown once. selectedResultIndex is used as an index into areas, so it must be
     * within the list's range.
     */
    void showSearchResult() {
        Bundle arg = getIntent().getExtras();
        if (arg == null) return;
        boolean fromSearchResults = arg.getBoolean("fromwikisearch");
        if (fromSearchResults == false) return;
        getIntent().removeExtra("fromwikisearch");
        PlaceItem p = settingsManager.areas.get(settingsManager.selectedResultIndex);
        findViewById(R.id.show_history).setVisibility(View.VISIBLE);

        mapProvider.setCenter(p.lat, p.lon);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The item offers the opposite of the current mode: while online it reads "offline" with
        // the offline icon, and the reverse.
        if (SettingsManager.onlineMode) {
            menu.findItem(R.id.mode).setTitle(getString(R.string.offline));
            menu.findItem(R.id.mode).setIcon(R.drawable.presence_offline);
        } else {
            menu.findItem(R.id.mode).setTitle(getString(R.string.online));
            menu.findItem(R.id.mode).setIcon(R.drawable.presence_online);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not matched below.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.layers) {
            openMapSelector();
        } else if (item.getItemId() == R.id.mode) {
            toggleOfflineMode();
        } else if (item.getItemId() == R.id.download) {
            openDownload();
        } else if (item.getItemId() == R.id.cust) {
            openCustom();
        } else if (item.getItemId() == R.id.exit) {
            confirmExit();
        } else if (item.getItemId() == R.id.search) {
            showSearchDialog();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.url) {
            openDescription();
        } else if (v.getId() == R.id.show_history) {
            Intent intent = new Intent(this, SearchRespActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.zoom_in && SettingsManager.mapType == 3) {
            mapsforgeView.getModel().mapViewPosition.zoomIn();
        } else if (v.getId() == R.id.zoom_out && SettingsManager.mapType == 3) {
            mapsforgeView.getModel().mapViewPosition.zoomOut();
        } else if (v.getId() == R.id.zoom_in) {
            mapOsm.getController().zoomIn();
        } else if (v.getId() == R.id.zoom_out) {
            mapOsm.getController().zoomOut();
        } else if (v.getId() == R.id.find_me || v.getId() == R.id.ymk_find_me) {
            centerOnMyLocation();
        }
    }
    PlaceInfoTask task;
    /**
     * Cached HTML in table tdescr, keyed by the place's id, is shown directly. Otherwise
     * the page is fetched from a URL built as the id followed by the language. Only one
     * PlaceInfoTask runs at a time, so taps while it runs do nothing.
     */
    public void openDescription() {
        Place t0 = AreaSelector.selected.area;
        if (t0 == null) return;
        long id = t0.id;
        String url;
        // The where clause is built from the numeric id, and only the first matching row's descr
        // column is read.
        Cursor c = settingsManager.database.query("tdescr", null, "id=" + id,
                null, null, null, null, null);
        if (c.moveToFirst()) {
            String html = c.getString(c.getColumnIndex("descr"));
            Intent iActivityInfo = new Intent(MainActivity.this, WebActivity.class);
            Bundle extras = new Bundle();
            extras.putString("content", html);
            iActivityInfo.putExtras(extras);
            startActivity(iActivityInfo);
        } else if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
            url = "http://minolin.org/" + String.valueOf(id) + "/" + SettingsManager.language
                    + "/";
            task = new PlaceInfoTask(url, this);
            task.execute();
        }
        // The cursor is closed on every path, since no branch above returns early.
        c.close();
    }

    public void openMapSelector() {
        // The saved position is restored by lastLocation.centerMap at the end of initMap, once the
        // chosen map has been rebuilt.
        lastLocation.saveLocation();
        /*Save CURRENT LOCATION FOR RECENTER*/
        Intent i2 = new Intent(this, MapSelActivity.class);
        startActivity(i2);

    }

    @Override
    public void onMapActionEvent(MapEvent mapEvent) {
        if (mapEvent.getMsg() != 2) {
            mapEvent.getMsg();
        }
    }


    public void toggleOfflineMode() {
        // Flips the flag; saveSettings stores it, and onPrepareOptionsMenu reads it to relabel the
        // mode item the next time the menu is shown.
        if (SettingsManager.onlineMode) SettingsManager.onlineMode = false;
        else SettingsManager.onlineMode = true;

        settingsManager.saveSettings();
        mapProvider.repaint();
    }

    /**
     * Opens the download screen for the area on screen and the current map, with the zoom range
     * from the current zoom to the map's highest.
     */
    public void openDownload() {
        // Pixel (0,0) is the top-left corner and (width, height) the bottom-right, so a and b
        // bound the visible area.
        GeoPoint a = mapProvider.pixelsToGeoPoint(0.0F, 0.0F);
        GeoPoint b = mapProvider.pixelsToGeoPoint(mapProvider.getWidth(), mapProvider.getHeight());
        // The highest zoom comes from whichever backend is active; any mapType other than 2 or 3
        // uses the Yandex controller.
        int max = SettingsManager.mapType == 2 ? mapOsm.getTileProvider().getTileSource().getMaximumZoomLevel()
                : SettingsManager.mapType == 3 ? mapsforgeView.getModel().mapViewPosition.getZoomLevelMax()
                : mapController.getZoomMax();
        Intent in = new Intent(this, DownlCustActivity.class);
        in.putExtra("lat1", a.getLat());
        in.putExtra("lon1", a.getLon());
        in.putExtra("lat2", b.getLat());
        in.putExtra("lon2", b.getLon());
        in.putExtra("mapname", SettingsManager.mapName);
        // The cast truncates the zoom; for example, 14.7 on screen with an osmdroid source whose
        // maximum is 19 sends min 14 and max 19.
        in.putExtra("min", (int) mapProvider.getZoomLevel());
        in.putExtra("max", max);
        startActivity(in);
    }

    public void openCustom() {
        Intent in2 = new Intent(this, CustActivity.class);
        startActivity(in2);
    }

    public void confirmExit() {
        AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
        adb.setTitle(getString(R.string.exit));
        adb.setMessage(getString(R.string.exit_question));
        adb.setCancelable(true);
        adb.setPositiveButton(getString(R.string.yes),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Killing the process skips the normal lifecycle callbacks, including
                        // onStop, so the location is saved explicitly first.
                        lastLocation.saveLocation();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        // A null listener means "no" just dismisses the dialog.
        adb.setNegativeButton(getString(R.string.no), null);
        adb.show();
    }

    MapController2 mapProvider;

    public void showSearchDialog() {
        GeoPoint a, b, c;

        AlertDialog.Builder bb = new AlertDialog.Builder(this);
        LayoutInflater i = getLayoutInflater();
        final View v = i.inflate(R.layout.searchdialog, null);
        bb.setView(v);
        final EditText e = (EditText) v.findViewById(R.id.search);
        final RadioButton r2 = (RadioButton) v.findViewById(R.id.radio_address);
        // The corners and the centre are taken when the dialog opens, not when OK is pressed, and
        // final copies are made so the anonymous listener can capture them.
        a = mapProvider.pixelsToGeoPoint(0.0F, 0.0F);
        b = mapProvider.pixelsToGeoPoint(mapProvider
                .getWidth(), mapProvider.getHeight());
        c = mapProvider.pixelsToGeoPoint(mapProvider
                .getWidth() / 2, mapProvider.getHeight() / 2);
        final GeoPoint ax = a, bx = b, cx = c;
        bb.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) MainActivity.instance
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View f = MainActivity.instance.getCurrentFocus();
                // When nothing has focus, a new View is used so that getWindowToken is not called
                // on null.
                if (f == null) f = new View(MainActivity.instance);
                imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
                String s = e.getText().toString();
                // An address search gets the visible box and the centre; a place search gets only
                // the centre.
                if (r2.isChecked()) {
                    new GeocodeTask(s, ax, bx, cx, MainActivity.instance)
                            .execute();
                } else {
                    new PlaceSearchTask(s, cx, MainActivity.instance)
                            .execute();
                }
            }
        });

        bb.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        bb.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (settingsManager.dialogShown) {
            dialog.hide();
            dialog.show();
        }
        // Set after onCreate, after a map is chosen in MapSelActivity, and still set when an
        // earlier initMap returned early for lack of permissions.
        if (SettingsManager.mapNeedsInit)
            initMap();
        // Runs after initMap, so mapProvider is set up for the new map before the result is
        // centred on it.
        showSearchResult();
    }

    @Override
    public void onStop() {
        // Saves the position on every stop, so the next initMap can recentre on it.
        lastLocation.saveLocation();
        super.onStop();
    }

    /**
     * Either 1 or 2, recomputed on each initMap and used both for tile pixel size and for the
     * scale parameter in the tile URLs.
     */
    int tileScale;

    /**
     * Both storage and fine location must be granted. Without them, the method only requests them
     * and returns with mapNeedsInit still set, so the map is built on the resume that follows the
     * permission dialog.
     */
    public void initMap() {
        if (hasPermissions() == false) {
            // The request code is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        ViewGroup placeHolder = (ViewGroup) findViewById(R.id.mapplace);
        // Clears the previous backend's view so that rebuilding after a map change does not stack
        // maps. A mapsforge view also closes its map file and tile cache.
        placeHolder.removeAllViews();
        if (mapsforgeView != null) {
            mapsforgeView.destroyAll();
            mapsforgeView = null;
        }
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        tileScale = 1;
        // Before Honeycomb the scale stays 1. From Honeycomb on, every density at DENSITY_HIGH or
        // above gets 2; for example, 320 dpi gives tileSize 512 and 160 dpi keeps 256.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (density >= DisplayMetrics.DENSITY_HIGH && density < DisplayMetrics.DENSITY_XHIGH) {
                tileScale = 2;
            } else if (density >= DisplayMetrics.DENSITY_XHIGH) {
                tileScale = 2;
            }

        }
        int tileSize = 256 * tileScale;
        if (SettingsManager.mapType == 1) {

            mapProvider = new MapAdapter(this);
            View view = View.inflate(appContext, R.layout.ymap, null);
            placeHolder.addView(view);
            yandexMapView = (MapView) findViewById(R.id.mapyandex);
            mapController = yandexMapView.getMapController();
            List layers = mapController.getListMapLayer();
            // Selects the first layer whose requestName equals mapName; when none matches, the
            // controller keeps its current layer.
            for (int i = 0; i < layers.size(); i++) {
                if (((MapLayer) layers.get(i)).requestName.equals(SettingsManager.mapName)) {
                    mapController.setCurrentMapLayer((MapLayer) layers.get(i));
                    break;
                }
            }
            mapController.addMapListener(this);
            mapController.showScaleView(true);

            overlayManager = mapController.getOverlayManager();
            objectsOverlay = new TapOverlay2(mapController, yandexMapView, this);
            {
                // The icon is decoded from a platform drawable and used for the one overlay item
                // placed at a fixed point below.
                Resources resources = getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(resources, android.R.drawable.alert_dark_frame);
                icon = new BitmapDrawable(resources, bitmap);
            }
            resultsOverlay = new Overlay(mapController);
            overlayManager.addOverlay(resultsOverlay);
            overlayItem = new OverlayItem(new GeoPoint(55.734029, 37.588499), icon);
            overlayItem.setPriority((byte) 5);
            objectsOverlay.addOverlayItem(overlayItem);

            yandexMapView.showZoomButtons(true);
            mapController.showJamsButton(false);
            objectsOverlay.setPriority((byte)3);
            overlayManager.addOverlay(objectsOverlay);
            overlayManager.getMyLocation().setEnabled(true);
            // The listener removes itself after the first location update; see MyLocationListener.
            locationListener = new MyLocationListener();
            overlayManager.getMyLocation().addMyLocationListener(locationListener);
            ImageButton ymk_find_me = (ImageButton) findViewById(R.id.ymk_find_me);
            ymk_find_me.setOnClickListener(this);
        } else if (SettingsManager.mapType == 2) {
            mapProvider = new OsmMapAdapter(this);
            placeHolder.addView(View.inflate(appContext, R.layout.gmap, null));
            mapOsm = (org.osmdroid.views.MapView) findViewById(R.id.osmmap);
            mapOsm.setMultiTouchControls(true);
            mapOsm.setBuiltInZoomControls(false);
            OSMSurfaceView mapOsmView = (OSMSurfaceView) findViewById(R.id.osmview);
            mapOsmView.set_activity(this);

            // Each branch matches one mapName. When none of them match, setTileSource is not
            // called and the view keeps the source it already has.
            if (SettingsManager.mapName.equals("bmap")) {
                // Loads the Bing key from the app's manifest metadata into osmdroid before the
                // Bing tile source is created.
                BingMapTileSource.retrieveBingKey(this);
                ScaledBingMapTileSource r = new ScaledBingMapTileSource(SettingsManager.mapName, SettingsManager.language, tileSize);
                r.setStyle("Road");
                mapOsm.setTileSource(r);
            }
            if (SettingsManager.mapName.equals("bsat")) {
                BingMapTileSource.retrieveBingKey(this);
                ScaledBingMapTileSource r = new ScaledBingMapTileSource(SettingsManager.mapName, SettingsManager.language, tileSize);
                r.setStyle("AerialWithLabels");
                mapOsm.setTileSource(r);
            }
            if ((SettingsManager.mapName.equals("gmap") || SettingsManager.mapName.equals("gsat"))) {
                String tileName;
                // The scale parameter asks the server for tiles drawn at tileScale, which matches
                // tileSize; the override then adds the tile coordinates as query parameters, so
                // x=5, y=3, z=4 gives the base URL followed by "&x=5&y=3&z=4".
                String[] baseUrl = {""};
                if (SettingsManager.mapName.equals("gmap")) {
                    baseUrl[0] = "https://mt0.google.com/vt/lyrs=m&scale=" + String.valueOf(tileScale);
                    tileName = "GMAPN";
                } else {
                    baseUrl[0] = "https://mt0.google.com/vt/lyrs=y&scale=" + String.valueOf(tileScale);
                    tileName = "GSATN";
                }
                mapOsm.setTileSource(new ScaledXYTileSource(tileName, 1, 20, tileSize, ".png", baseUrl) {
                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        return getBaseUrl()
                                + "&x=" + MapTileIndex.getX(pMapTileIndex)
                                + "&y=" + MapTileIndex.getY(pMapTileIndex)
                                + "&z=" + MapTileIndex.getZoom(pMapTileIndex);
                    }
                });
            }
            if ((SettingsManager.mapName.equals("osm"))) {
                // getBaseUrl returns one of these three hosts. The path is zoom/x/y plus ".png",
                // so zoom 4, x 5, y 3 gives base + "4/5/3.png", over zoom levels 0 to 19.
                String[] baseUrl = {"http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/"};
                Configuration.setConfigurationProvider(new OsmConfigProvider());

                mapOsm.setTileSource(new ScaledXYTileSource("OSM",
                        0, 19, tileSize, ".png", baseUrl) {
                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        return getBaseUrl()
                                + MapTileIndex.getZoom(pMapTileIndex)
                                + "/" + MapTileIndex.getX(pMapTileIndex) + "/"
                                + MapTileIndex.getY(pMapTileIndex)
                                + imageFilenameEnding();
                    }
                });
            }

            ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(mapOsm);
            mapOsm.getOverlayManager().add(myScaleBarOverlay);
            LocationProvider locationProvider = new LocationProvider(appContext);
            overlay = new MyLocationNewOverlay(locationProvider, mapOsm);
            myLocationIcon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.location);
            bearingIcon = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.arrow);
            // The first bitmap marks the position, and the second is the arrow drawn when a
            // bearing is known.
            overlay.setDirectionArrow(myLocationIcon, bearingIcon);
            overlay.enableMyLocation();

            // Following is off so the map stays where lastLocation.centerMap puts it, instead of jumping to
            // each fix.
            overlay.disableFollowLocation();
            overlay.setDrawAccuracyEnabled(true);
            overlay.runOnFirstFix(new Runnable() {

                @Override
                public void run() {
                }

            });

            mapOsm.getOverlayManager().add(overlay);
            // osmdroid draws overlays in the order added and passes touch events in reverse, so
            // the tap overlay, added last, is drawn on top and sees taps first.
            TapOverlay e = new TapOverlay(appContext, this);
            mapOsm.getOverlayManager().add(e);
            ImageButton zoom_in = (ImageButton) findViewById(R.id.zoom_in);
            zoom_in.setOnClickListener(this);
            ImageButton zoom_out = (ImageButton) findViewById(R.id.zoom_out);
            zoom_out.setOnClickListener(this);
            ImageButton find_me= (ImageButton) findViewById(R.id.find_me);
            find_me.setOnClickListener(this);
        } else if (SettingsManager.mapType == 3) {
            mapProvider = new MapsforgeMapAdapter(this);
            // Mapsforge's graphic factory has to exist before its MapView is inflated from the
            // layout on the next lines.
            AndroidGraphicFactory.createInstance(this.getApplication());

            placeHolder.addView(View.inflate(appContext, R.layout.mapsforge_map, null));
            OSMSurfaceView mapOsmView = (OSMSurfaceView) findViewById(R.id.osmview);
            mapOsmView.set_activity(this);
            mapsforgeView = (org.mapsforge.map.android.view.MapView) findViewById(R.id.mapsforge_map);
            mapsforgeView.setClickable(true);
            mapsforgeView.getMapScaleBar().setVisible(true);
            mapsforgeView.setBuiltInZoomControls(true);
            // The zoom is clamped to 10–20, and openDownload reads 20 as the highest zoom for this
            // backend.
            mapsforgeView.setZoomLevelMin((byte) 10);
            mapsforgeView.setZoomLevelMax((byte) 20);
            // The tile cache, named "mapcache", is sized from the display's tile size and the
            // frame buffer's overdraw factor.
            TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache", mapsforgeView.getModel().displayModel.getTileSize(), 1f,
                    mapsforgeView.getModel().frameBufferModel.getOverdrawFactor());
            // The map file is read from the root of external storage, which is why storage
            // permission is checked first.
            MapFile mapFile = new MapFile(new File(Environment.getExternalStorageDirectory(), "moscow.map"));
            TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapFile, mapsforgeView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.OSMARENDER);
            mapsforgeView.getLayerManager().getLayers().add(tileRendererLayer);
            MapsforgeOverlay placesLayer = new MapsforgeOverlay(this, mapsforgeView);
            mapsforgeView.getLayerManager().getLayers().add(placesLayer);
            // Built-in controls are turned off again after the setup above, leaving the layout's
            // own zoom buttons, wired below, as the zoom controls.
            mapsforgeView.setBuiltInZoomControls(false);
            ImageButton zoom_in = (ImageButton) findViewById(R.id.zoom_in);
            zoom_in.setOnClickListener(this);
            ImageButton zoom_out = (ImageButton) findViewById(R.id.zoom_out);
            zoom_out.setOnClickListener(this);
            ImageButton find_me= (ImageButton) findViewById(R.id.find_me);
            find_me.setOnClickListener(this);
        }
        // Runs only after a backend has been built and mapProvider assigned, so the saved position
        // lands on the new map.
        lastLocation.centerMap();

        ImageButton url = (ImageButton) findViewById(R.id.url);
        url.setOnClickListener(this);
        // Cleared only at the very end, so the early return for missing permissions leaves a
        // rebuild pending.
        SettingsManager.mapNeedsInit = false;
    }
    int refreshCount = 0;

    /**
     * Returns false at the first permission that is not granted; true only when both are granted.
     */
    private boolean hasPermissions() {
        int res = 0;
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

        for (String perms : permissions) {
            res = ContextCompat.checkSelfPermission(this, perms);
            if (!(res == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    public void centerOnMyLocation() {

        GeoPoint pt = mapProvider.getMyLocation();
        // A null position means no location fix yet; the user gets a toast and the map does not
        // move.
        if (pt == null) {
            Toast.makeText(appContext, getString(R.string.no_loc), Toast.LENGTH_LONG).show();
            return;
        }

        // Centres on the fix at zoom 17.
        mapProvider.moveTo(pt.getLat(), pt.getLon(), 17.0F, true);
    }

    public void refreshMap() {
        refreshCount++;
        mapProvider.repaint();

    }
    MapView yandexMapView;
    MapController mapController;

    @Override
    protected void onDestroy() {
        // Releases the mapsforge view together with its map file and tile cache, then clears
        // mapsforge's shared bitmap cache.
        if (mapsforgeView != null)
            mapsforgeView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before the following onResume, so storing the new intent here lets
        // showSearchResult read its extras.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only shows a toast. mapNeedsInit is still set, so the onResume that follows the
        // permission dialog builds the map.
        if (hasPermissions()) {
            Toast.makeText(appContext, getString(R.string.permission), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reacts only to the first Yandex location update: it sets that item's overlay priority to 0
     * and then unregisters itself.
     */
    class MyLocationListener implements OnMyLocationListener {

        public MyLocationListener() {

        }

        @Override
        public void onMyLocationChange(MyLocationItem myLocation) {
            myLocation.setPriority((byte) 0);
            overlayManager.getMyLocation().removeMyLocationListener(locationListener);
        }
    }

    /**
     * INVISIBLE hides the progress bar but keeps its space in the toolbar, so the layout does not
     * shift when loading starts or stops.
     */
    public void setLoading(boolean flag) {
        if (flag) {
            ((ProgressBar) findViewById(R.id.toolbarProgressBar)).setVisibility(View.VISIBLE);
        } else {
            ((ProgressBar) findViewById(R.id.toolbarProgressBar)).setVisibility(View.INVISIBLE);
        }
    }
}
