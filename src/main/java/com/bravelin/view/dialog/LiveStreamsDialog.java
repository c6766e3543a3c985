/*
 * Lets the user pick one live stream of an event from a bottom drag list. Tapping a row stores it
 * as the selection and then replays a click on the ok button, so the base dialog confirms at once.
 * Callers read the choice with getSelection. setEvent and setSelections feed the adapter, which
 * exists from construction, so both can be called before the dialog is shown.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.EventLiveStreamsDialogRecyclerAdapter;
import com.bravelin.api.data.Event;
import com.bravelin.tools.font.FontHelper;

import java.util.Collection;

public class LiveStreamsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private EventLiveStreamsDialogRecyclerAdapter adapter;
    private RecyclerView recycler;
    private Event.LiveStream selection;
    private View ok;

    public LiveStreamsDialog(Activity activity){
        super(R.layout.dialog_live_streams_bottom, activity, R.string.dialog_title_livestreams, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
        adapter = new EventLiveStreamsDialogRecyclerAdapter(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        // The ok button is kept so onClick can reuse its click path after a row is chosen.
        ok=v.findViewById(R.id.ok_button);

        recycler=v.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);

        FontHelper.setTypefaceBold( (TextView)v.findViewById(R.id.title) );
        FontHelper.setTypefaceMedium((TextView)v.findViewById(R.id.cancel_button));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Views that map to no stream give null and stop here, so only a row tap sets the
        // selection and confirms.
        Event.LiveStream item = adapter.getItem(v);
        if (item == null) return;

        selection = item;

        onClick(ok);
    }// onClick

    public Event.LiveStream getSelection() {return selection;}

    public void setSelections(Collection<Event.LiveStream> selections) {
        if (adapter==null) return;

        // Clearing first makes each call replace the list rather than append to it.
        adapter.clear();
        adapter.addAll(selections);
        adapter.notifyDataSetChanged();
    }

    public void setEvent(Event event) {
        adapter.setEvent(event);
    }// setEvent

}// LiveStreamsDialog
