/*
 * Adapts a list of countries for a spinner. Each row, closed or in the dropdown, is a TextView
 * inflated from the given layout and shows the country name in Raleway Medium. getPosition finds a
 * country's index by its code, ignoring case.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bravelin.api.data.Country;
import com.bravelin.tools.Tools;
import com.bravelin.tools.font.Raleway;

import java.util.ArrayList;

public class CountrySpinnerAdapter extends ArrayAdapter<Country> {
    private final ArrayList<Country> items;
    private final LayoutInflater inflater;
    private final Context ctx;
    private final int rowLayoutId;

    public CountrySpinnerAdapter(Context context, int rowLayout, ArrayList<Country> objects) {
        super(context, rowLayout, objects);
        this.rowLayoutId = rowLayout;
        this.ctx = context;
        this.items = objects;
        this.inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a new view on every call and ignores convertView. The row layout's root must be a
     * TextView, or the cast fails.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) inflater.inflate(this.rowLayoutId, parent, false);
        tv.setText(this.items.get(position).name);
        tv.setTypeface(Raleway.getInstance().getMedium(ctx.getAssets()));
        // Zero padding is set only on the closed spinner view; dropdown rows keep the layout's
        // padding.
        tv.setPadding(0, 0, 0, 0);
        tv.setTag(position);
        return tv;
    }

    /**
     * The counter goes up before the null check, so null entries still take up an index. Example:
     * [null, FR] with code "fr" returns 1. Returns -1 when no country matches.
     */
    public int getPosition(CharSequence code) {
        int position = -1;
        for (Country c : this.items) {
            position++;
            if (c == null) {
                continue;
            }
            if (Tools.equalsIgnoreCase(c.code, code)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Same as getCustomView but keeps the layout's padding, for dropdown rows.
     */
    public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) inflater.inflate(this.rowLayoutId, parent, false);
        tv.setText(this.items.get(position).name);
        tv.setTypeface(Raleway.getInstance().getMedium(ctx.getAssets()));
        tv.setTag(position);
        return tv;
    }
}
