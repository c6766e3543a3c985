/*
 * Shows a bottom drag list of friends, with a title string and null message and button labels. The
 * adapter comes from the caller through setAdapter. setUI recolors both the dialog frame and the
 * rows from a UITheme.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.EventMapFriendsRecyclerAdapter;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class MapFriendsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private EventMapFriendsRecyclerAdapter adapter;
    private RecyclerView recycler;

    public MapFriendsDialog(Activity activity){
        super(R.layout.dialog_map_friends_bottom, activity, activity.getString(R.string.friends), null, null, null, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        recycler=v.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);

        FontHelper.setTypefaceBold( (TextView)v.findViewById(R.id.title) );
    }

    /**
     * Call this before the dialog is created, because onCreate is the only place the adapter is
     * handed to the recycler.
     */
    public void setAdapter(EventMapFriendsRecyclerAdapter adapter) {
        this.adapter=adapter;
    }

    @Override
    public void setUI(UITheme ui) {
        super.setUI(ui);

        ViewHelper.setTextColorInt(titleView, ui.getBackgroundTextColor());
        ViewHelper.setTintInt(backgroundView, ui.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(buttonsView, ui.getBackgroundColor());

        // The adapter may not be set yet. When it is, it gets the theme and a full rebind, so
        // existing rows pick up the new colors.
        if (adapter!=null) {
            adapter.setUI(ui);
            adapter.notifyDataSetChanged();
        }
    }// setUI

}// MapFriendsDialog
