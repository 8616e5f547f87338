/*
 * Colours each row of a list or spinner from its own item. The item string is parsed as a colour
 * and used for the text, and a grey background is added when that colour is bright. getView and
 * getDropDownView both pass their view through paint, so the closed spinner and its drop-down look
 * alike.
 */
package com.minolin.app;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Colour names, each written in its colour, on dark grey when the colour is light.
 */
public class ColorArrayAdapter extends ArrayAdapter<String> {

    public ColorArrayAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return paint((TextView) super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return paint((TextView) super.getDropDownView(position, convertView, parent), position);
    }

    TextView paint(TextView v, int position) {
        // Color.parseColor throws IllegalArgumentException on strings it cannot read, so every
        // item must be a colour it accepts, such as "#RRGGBB".
        int color = Color.parseColor(getItem(position));
        v.setTextColor(color);
        // The weights sum to 1000, so the threshold means an average brightness of 100 on the
        // 0–255 scale. White gives 255000 and counts as light; pure blue gives 29070 and does not.
        boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 100000;
        // Transparent is set explicitly because a recycled view may still carry the grey from an
        // earlier light item.
        v.setBackgroundColor(light ? Color.DKGRAY : Color.TRANSPARENT);
        return v;
    }
}
