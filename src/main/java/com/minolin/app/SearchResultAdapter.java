/*
 * Binds each PlaceItem to a three-field row. ArrayAdapter inflates or recycles the row, and every
 * field is reset on each call.
 */
package com.minolin.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per search hit: title, tags, and distance in metres.
 */
public class SearchResultAdapter extends ArrayAdapter<PlaceItem> {
    public SearchResultAdapter(Context context, int resource, ArrayList<PlaceItem> items) {
        super(context, resource, R.id.item_title, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        PlaceItem item = getItem(position);
        ((TextView) v.findViewById(R.id.item_title)).setText(item.title);
        ((TextView) v.findViewById(R.id.item_tags)).setText(item.tags);
        ((TextView) v.findViewById(R.id.item_distance)).setText(item.distance + " m");
        return v;
    }
}
