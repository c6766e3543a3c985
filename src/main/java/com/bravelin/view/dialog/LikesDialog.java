/*
 * Shows a bottom drag dialog listing pages, built on BottomDragGenericDialog with the likes
 * layout. The constructor creates the adapter with this dialog as its click listener. onCreate
 * attaches the adapter to the recycler, setSelections replaces its rows, and a tap on a row opens
 * that page in PageActivity.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.LikesRecyclerAdapter;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.PageActivity;

import java.util.Collection;

public class LikesDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private final Activity activity;
    private LikesRecyclerAdapter adapter;
    private RecyclerView recycler;

    public LikesDialog(Activity activity){
        super(R.layout.dialog_likes_bottom, activity, R.string.appic_exclamation, R.string.empty, R.string.empty, R.string.close, R.color.text_light, null);
        // The adapter is created here rather than in onCreate, so setSelections can fill it before
        // the dialog is shown.
        adapter = new LikesRecyclerAdapter(activity, this);
        this.activity=activity;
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

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only row taps open a page, and the base class sees every click first. adapter.getItem
        // maps the tapped view back to its Page, and a null result means nothing is opened.
        if (v.getId()==R.id.item && activity!=null) {
            Page page = adapter.getItem(v);
            if (page==null) return;

            PageActivity.startActivity(activity, page.getUuid());
        }
    }// onClick

    public void setSelections(Collection<Page> selections) {
        if (adapter==null) return;

        // Clearing first makes each call replace the list rather than append to it.
        adapter.clear();
        adapter.addAll(selections);
        adapter.notifyDataSetChanged();
    }

}// LikesDialog
