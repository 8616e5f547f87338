/*
 * Shows how many rows the tobject table holds and how large the database file is, and lets the
 * user empty the cache tables. Both values are read fresh from SettingsManager's shared database
 * when the screen is created and again after each clear.
 */
package com.minolin.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class CacheActivity extends AppCompatActivity  implements View.OnClickListener {
    SettingsManager appData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache);

        Button clearcache = findViewById(R.id.ClearCache);
        clearcache.setOnClickListener(this);

        appData = SettingsManager.getInstance(getApplicationContext());

        refreshInfo();
    }

    public void onClick(View v)
    {
        clearCache();
    }

    public void refreshInfo()
    {
        TextView objcount = findViewById(R.id.ObjectsCount);
        objcount.setText(getString(R.string.ObjectsCount) + " " + String.valueOf(countObjects()));

        TextView size = findViewById(R.id.DBSize);
        size.setText(getString(R.string.DBSize) + " " + getDbSizeText());
    }

    /**
     * Returns 0 when the query yields no row. The cursor is closed before returning.
     */
    private long countObjects() {
        String sql = "select count(*) as objcount from tobject;";
        Cursor c = appData.database.rawQuery(sql, null);
        long count=0;
        if(c.moveToFirst())
            count = c.getLong( c.getColumnIndex("objcount") );

        c.close();
        return count;
    }

    /**
     * Sizes are truncated by integer division, so 1536 bytes shows "1 Kbyte" and 5,000,000 bytes
     * shows "4 Mbyte".
     */
    private String getDbSizeText()
    {
        File dbfile = new File(appData.database.getPath());

        long size = dbfile.length();

        if(size < 1024)
            return String.valueOf(size) + " byte";
        else if (size < 1024*1024)
            return String.valueOf(size/1024) + " Kbyte";
        else
            return String.valueOf(size/1024/1024) + " Mbyte";
    }

    private void clearCache()
    {
        // A where clause of "1" and a null where clause both match every row, so all three tables
        // end up empty.
        appData.database.delete("tobject", "1", null);
        appData.database.delete("tdescr", null, null);
        appData.database.delete("ttiledownloaded", null, null);

        // VACUUM rebuilds the file so that freed pages are released, and the refreshInfo call
        // below then reports the smaller size.
        appData.database.execSQL("VACUUM");

        Toast.makeText(getApplicationContext(), R.string.CacheCleared, Toast.LENGTH_SHORT).show();

        refreshInfo();
    }

}
