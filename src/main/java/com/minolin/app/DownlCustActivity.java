/*
 * Sets up a tile download for the area passed in the intent extras. It checks the area's size,
 * offers map, text and image options and a zoom range, and shows the tile count for that range.
 * One SearchResults object, params, is shared by the checkbox handler, the seek bar listener and
 * the start button, and it is persisted through saveDownloadState before the download begins. When
 * a saved, interrupted download exists, the user is first asked whether to resume it. Resuming
 * skips the form and goes straight to the progress screen and the download service.
 */
package com.minolin.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.osmdroid.config.Configuration;

import com.oa.ng.minolin.tiles.TileCounter;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class DownlCustActivity extends AppCompatActivity implements View.OnClickListener {
    Context context;
    SettingsManager appData;
    /**
     * Replaced as a whole by loadParams, so any handler must read it again rather than keep a
     * reference to it.
     */
    SearchResults params;
    Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downlcustactivity);

        Button button = findViewById(R.id.buttonStart);
        button.setOnClickListener(this);

        context = getApplicationContext();

        appData = SettingsManager.getInstance(context);
        if(appData == null){
            finish();
            return;
        }

        // The extras are required even when a saved download will be resumed, because loadParams
        // reads them if the user declines.
        extras = getIntent().getExtras();
        if(extras == null){
            finish();
            return;
        }

        params = new SearchResults();
        appData.loadDownloadState(params);

        // A nonzero north after loadDownloadState marks a saved, interrupted download. A stored
        // north of exactly 0 counts as none. "Yes" resumes the saved download. "No" clears
        // taborteddownl and rebuilds the parameters from the intent extras.
        if(params.north != 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("");
            alertDialog.setMessage(getString(R.string.DownloadAbort));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startDownload();
                }});
            alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dropping the saved row means the next visit will not offer a resume.
                    appData.database.delete("taborteddownl", null, null);
                    loadParams();
                }});
            alertDialog.show();
        }
        else
            loadParams();
    }

    /**
     * Copies the new checked state into the params flag that matches the checkbox id. Only
     * custtext calls updateCheckboxes, because it gates custimg.
     */
    public void onCheckboxClicked(View view)
    {
        boolean checked = ((CheckBox) view).isChecked();

        switch(view.getId())
        {
            case R.id.custimg:
                params.customImage = checked;
                break;

            case R.id.custmap:
                params.customMap = checked;
                break;

            case R.id.custtext:
                params.customText = checked;
                updateCheckboxes();
                break;
        }
    }

    public void loadParams()
    {
        // A new object discards whatever loadDownloadState filled in during onCreate.
        params = new SearchResults();

        params.west = extras.getDouble("lon1");
        params.north = extras.getDouble("lat1");

        params.east = extras.getDouble("lon2");
        params.south = extras.getDouble("lat2");

        params.mapName  =  extras.getString("mapname");

        // Kept as locals because they stay fixed as the seek bar's bounds, while params.minZoom
        // and params.maxZoom follow the user's selection.
        int minZoom  =  extras.getInt("min");
        int maxZoom  =  extras.getInt("max");
        params.minZoom = minZoom;
        params.maxZoom = maxZoom;

        // GeoPoint takes latitude first, so topLeft is the north-west corner and bottomRight the
        // south-east corner.
        GeoPoint topLeft = new GeoPoint(params.north, params.west);
        GeoPoint bottomRight = new GeoPoint(params.south, params.east);

        // The text and image choices default to the values stored when the last download was
        // started.
        params.customMap   = true;
        params.customText  = SettingsManager.customText;
        params.customImage  = SettingsManager.customImage;

        params.fileName = generateFileName();

        // On an oversized area checkArea has already shown a toast, so the screen simply closes.
        if(!checkArea(topLeft, bottomRight))
        {
            finish();
            return;
        }

        // Only "gmap", "gsat" and "osm" keep the map option. Any other name forces customMap off,
        // disables its checkbox and leaves the mapno notice visible.
        if(!params.mapName.equals("gmap") && !params.mapName.equals("gsat") && !params.mapName.equals("osm"))
        {
            TextView yandex = findViewById(R.id.mapok);
            yandex.setVisibility(View.GONE);

            params.customMap = false;

            CheckBox cbmap = findViewById(R.id.custmap);
            cbmap.setEnabled(false);
        }
        else
        {
            TextView yandex = findViewById(R.id.mapno);
            yandex.setVisibility(View.GONE);
        }

        CheckBox cbmap = findViewById(R.id.custmap);
        cbmap.setChecked(params.customMap);

        CheckBox cbtext = findViewById(R.id.custtext);
        cbtext.setChecked(params.customText);

        CheckBox cbimg = findViewById(R.id.custimg);
        cbimg.setChecked(params.customImage);

        TextView fname = findViewById(R.id.downlname);
        fname.setText(params.fileName);

        // Must run after custtext is set, because it may force customImage back to false.
        updateCheckboxes();

        TextView minzoom = findViewById(R.id.minzoomt);
        minzoom.setText(String.valueOf(minZoom));

        TextView maxzoom = findViewById(R.id.maxzoomt);
        maxzoom.setText(String.valueOf(maxZoom));

        updateZoomInfo();

        // The user can only narrow the range passed in the extras, never widen it.
        RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(minZoom, maxZoom, context);

        seekBar.setSelectedMinValue(params.minZoom);
        seekBar.setSelectedMaxValue(params.maxZoom);

        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Each move rewrites params and recounts tiles through updateZoomInfo.
                params.minZoom = minValue;
                params.maxZoom = maxValue;

                updateZoomInfo();
            }
        });

        ViewGroup layout = findViewById(R.id.seekbar);
        layout.addView(seekBar);
    }

    /**
     * customImage can be true only while customText is true. Clearing customText also unchecks
     * and disables custimg and greys its label.
     */
    public void updateCheckboxes()
    {
        CheckBox cbimg = findViewById(R.id.custimg);
        TextView imgLabel = findViewById(R.id.custt2);

        cbimg.setEnabled(params.customText);

        if(!params.customText)
        {
            params.customImage = false;
            cbimg.setChecked(params.customImage);
            imgLabel.setTextColor(Color.GRAY);
        }
        else
            imgLabel.setTextColor(Color.WHITE);
    }

    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.buttonStart:
                EditText query = findViewById(R.id.downlname);
                // A name edited by the user replaces the generated one.
                params.fileName = query.getText().toString();

                // On a clash a toast is shown and the screen stays open so the name can be
                // changed.
                if (checkNameExists(params.fileName))
                    return;

                // Persisting params first lets a later onCreate offer to resume through
                // loadDownloadState.
                appData.saveDownloadState(params);

                // These choices become the defaults that loadParams applies next time.
                SettingsManager.customText  = params.customText;
                SettingsManager.customImage = params.customImage;
                appData.saveSettings();

                startDownload();
                break;
        }
    }

    public void startDownload()
    {
        Intent i = new Intent(this, ProgressDialog.class);
        startActivity(i);

        Intent intent = new Intent(this, DownloadServiceNew.class);
        startService(intent);

        // Finishing keeps the back button from returning to this form once the download has
        // started.
        finish();
    }

    /**
     * Returns true when the area is at most 60 km wide and 60 km tall, and otherwise shows a toast
     * and returns false. A negative longitude span wraps past the antimeridian, so A at 179 and B
     * at -179 gives -358 + 360 = 2 degrees.
     */
    public boolean checkArea(GeoPoint A, GeoPoint B)
    {
        double delta_lon;
        double delta_lat;

        delta_lon = B.getLon() - A.getLon();
        if(delta_lon < 0) {
            delta_lon += 360;
        }

        delta_lat = (A.getLat() - B.getLat());

        // degrees to kilometres
        delta_lon *= (111.31884502145034 * Math.cos(Math.toRadians(A.getLat())));
        delta_lat *= 111.31884502145034;

        int height = 60;
        int width  = 60;

        if(delta_lon > width || delta_lat > height)
        {
            String text = getString(R.string.max_area);

            // The four "@" placeholders are filled in order: the width limit, the height limit,
            // then the actual width and height truncated to whole kilometres.
            text = text.replaceFirst("@", String.valueOf(width));
            text = text.replaceFirst("@", String.valueOf(height));
            text = text.replaceFirst("@", String.valueOf((int)delta_lon));
            text = text.replaceFirst("@", String.valueOf((int)delta_lat));

            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
            return false;
        }

        return true;
    }

    public void updateZoomInfo()
    {
        // Counts tiles over the current zoom selection and bounding box, so the label follows
        // every seek bar move.
        int tiles = TileCounter.countTiles(params.minZoom, params.maxZoom, params.north, params.south, params.east, params.west);

        TextView tv = findViewById(R.id.zoom_info);
        String str = getString(R.string.zoom) + " " + getString(R.string.zoom_from)  + " " + params.minZoom + " " + getString(R.string.zoom_to)  + " " + params.maxZoom + " (" + getString(R.string.tiles) + " " +String.valueOf(tiles) + ")";
        tv.setText(str);
    }

    /**
     * Builds "Untitled_" plus the date in dd_MM_yyyy form, then appends _1, _2 and so on until no
     * matching .zip exists in the osmdroid base folder. If the plain name and _1 exist, the result
     * ends in _2.
     */
    public String generateFileName()
    {
        String filename;

        Calendar now = new GregorianCalendar();
        // Locale.ROOT keeps the digits and format the same whatever the device locale is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy", Locale.ROOT);
        filename = "Untitled_" + simpleDateFormat.format(now.getTime());

        String folder = Configuration.getInstance().getOsmdroidBasePath().getPath();

        String filepath;
        File file;
        int rnd = 0;

        do
        {
            if (rnd > 0)
                filepath = filename + "_" + String.valueOf(rnd);
            else
                filepath = filename;
            ++rnd;

            file = new File(folder + "/" + filepath + ".zip");
        } while (file.exists());

        return filepath;
    }

    /**
     * Returns true and shows a toast, with every "@" replaced by the name, when that .zip already
     * exists in the osmdroid base folder.
     */
    public boolean checkNameExists(String filename)
    {
        String folder = Configuration.getInstance().getOsmdroidBasePath().getPath();

        File file = new File(folder + "/" + filename + ".zip");

        if(!file.exists())
            return false;

        String text = getString(R.string.file_exist);

        text = text.replace("@", filename);

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();

        return true;
    }
}
