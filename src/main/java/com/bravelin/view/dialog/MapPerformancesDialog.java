/*
 * Shows an event's performances in a bottom drag list, optionally with a sponsor entry, and lets
 * the user pick one, follow one or open the sponsor link. Callers fill the adapter with
 * setSelections and setSponsor, which do not notify it, then call adapterNotifyDataSetChanged.
 * onCreate attaches the list and scrolls to the running performance. A row tap stores the
 * selection and confirms or cancels through the base dialog; follow taps go to the followHandler.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.EventMapPerformancesRecyclerAdapter;
import com.bravelin.api.data.HasSponsor;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;

import java.util.Collection;

public class MapPerformancesDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private EventMapPerformancesRecyclerAdapter adapter;
    private RecyclerView recycler;
    private Performances.Performance selection;
    /**
     * followHandler receives the performance whose follow or following button was tapped. It may
     * be null, in which case the row is still redrawn.
     */
    private final DoneHandler<Performances.Performance> followHandler;
    /**
     * The layout manager is kept so scrollToNow can move the list after onCreate installs it.
     */
    private LinearLayoutManager layoutManager;

    public MapPerformancesDialog(Activity activity, String title, DoneHandler<Performances.Performance> followHandler){
        super(R.layout.dialog_map_performances_bottom, activity, title, null, null, null, R.color.text_light, null);
        adapter = new EventMapPerformancesRecyclerAdapter( activity, this);
        this.followHandler = followHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        recycler=v.findViewById(R.id.recycler);
        recycler.setLayoutManager(layoutManager=new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);

        FontHelper.setTypefaceBold( (TextView)v.findViewById(R.id.title) );

        // This runs only here, so items added after the dialog is created do not move the list.
        scrollToNow();
    }

    // Scrolls to the first performance that is currently running, or to the top if none is
    private void scrollToNow() {
        // position starts at -1 because it is bumped before each check, which leaves it equal to
        // the index being tested. With items [sponsor, past, now] it ends at 2, since
        // non-performance items such as a sponsor still count toward the index.
        int position = -1;
        boolean found = false;
        for (Object o : adapter.getItems()) {
            position++;
            if (o instanceof Performances.Performance) {
                Performances.Performance p=(Performances.Performance)o;
                if (p.isNow()) {
                    found=true;
                    break;
                }
            }
        }
        // Without a match, the loop leaves position at the last index, or at -1 for an empty list,
        // so both cases reset to the top.
        if (!found) position=0;
        layoutManager.scrollToPosition(position);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.item:
                selection=(Performances.Performance) adapter.getItem(v);
                // A tap that maps to no performance cancels; otherwise the ok button path is
                // taken.
                if (selection==null)
                    onClick(R.id.cancel_button);
                else
                    onClick(R.id.ok_button);
                break;
            case R.id.follow:
            case R.id.following:
                Performances.Performance performance = (Performances.Performance) adapter.getItem(v);
                if (performance==null) return;
                if (followHandler!=null) followHandler.onDone(performance);
                // Only that row is redrawn, so its follow state can change. A negative position
                // skips the redraw.
                int position=adapter.getPosition(v);
                if (position<0) return;
                adapter.notifyItemChanged(position);
                break;
            case R.id.sponsor_button:
                final HasSponsor sponsor = (HasSponsor) adapter.getItem(v);
                if (sponsor==null) return;
                BaseActivity.startActivityFromUri(mActivity, sponsor.getSponsorButtonUrl());
                break;
        }
    }// onClick

    @Override
    public void setUI(UITheme ui) {
        super.setUI(ui);

        ViewHelper.setTextColorInt(titleView, ui.getBackgroundTextColor());
        ViewHelper.setTintInt(backgroundView, ui.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(buttonsView, ui.getBackgroundColor());

        if (adapter!=null) {
            adapter.setUI(ui);
            adapter.notifyDataSetChanged();
        }
    }// setUI

    public Performances.Performance getSelection() {return selection;}

    public void setSelections(Collection<Performances.Performance> selections) {
        // New items are appended to whatever the adapter already holds, including a sponsor added
        // earlier.
        if (selections==null || adapter==null) return;
        adapter.addAll(selections);
    }// setSelections

    public void setSponsor(HasSponsor sponsor) {
        if (sponsor==null || adapter==null) return;
        // Hides the title and appends the sponsor as an extra list item.
        ViewHelper.setVisible(titleView, false);
        adapter.add(sponsor);
    }// setSponsor

    public void adapterNotifyDataSetChanged(){
        if (adapter==null) return;
        adapter.notifyDataSetChanged();
    }

}// MapPerformancesDialog
