package com.minolin.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per search hit: title, tags, and distance in metres.
 */
public class SearchResultAdapter extends ArrayAdapter<PlaceItem> {
    int resource;

    public SearchResultAdapter(Context context, int resource, ArrayList<PlaceItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        PlaceItem item = getItem(position);
        ((TextView) v.findViewById(R.id.item_title)).setText(item.title);
        ((TextView) v.findViewById(R.id.item_tags)).setText(item.tags);
        ((TextView) v.findViewById(R.id.item_distance)).setText(item.distance + " m");
        return v;
    }
}
