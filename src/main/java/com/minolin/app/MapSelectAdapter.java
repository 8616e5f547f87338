/*
 * Fills each map-choice row from a Record. The image, name and radio mark are set on every call
 * because rows come back recycled from earlier positions.
 */
package com.minolin.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per map: its preview image (Record.imageId), its name, and a mark on the current one
 * (Record.current).
 */
public class MapSelectAdapter extends ArrayAdapter<Record> {
    public MapSelectAdapter(Context context, int resource, ArrayList<Record> items) {
        // R.id.map_name tells ArrayAdapter which TextView gets the item's toString; getView then
        // overwrites it with rec.name.
        super(context, resource, R.id.map_name, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        Record rec = getItem(position);
        ((ImageView) v.findViewById(R.id.map_image)).setImageResource(rec.imageId);
        ((TextView) v.findViewById(R.id.map_name)).setText(rec.name);
        ((RadioButton) v.findViewById(R.id.map_flag)).setChecked(rec.current);
        return v;
    }
}
