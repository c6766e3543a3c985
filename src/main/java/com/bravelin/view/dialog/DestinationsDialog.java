/*
 * Bottom dialog that lists pages in a vertical RecyclerView, with a close button and no ok label.
 * The adapter is created in the constructor, so callers can fill it with setSelections or
 * addSelectionIfNotExists either before or after the dialog is created. Tapping a row opens that
 * page's screen through PageActivity, using the page uuid.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.DestinationsRecyclerAdapter;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.PageActivity;

import java.util.Collection;

public class DestinationsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    /**
     * Kept so row taps can launch PageActivity from this activity.
     */
    private final Activity activity;
    private RecyclerView recycler;
    private DestinationsRecyclerAdapter adapter;

    public DestinationsDialog(Activity activity) {
        super(R.layout.dialog_destinations_bottom, activity, R.string.posted_in, R.string.empty, R.string.empty, R.string.close, R.color.text_light, null);
        this.adapter = new DestinationsRecyclerAdapter(activity, this);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        recycler = root.findViewById(R.id.recycler);
        // Attaches the adapter built in the constructor, so items added before onCreate appear as
        // soon as the list is laid out.
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setAdapter(adapter);

        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Rows report clicks with view id R.id.item; the adapter maps the tapped view back to its
        // Page, and a null result opens nothing.
        if (v.getId() == R.id.item) {
            if (activity != null) {
                Page page = adapter.getItem(v);
                if (page != null) {
                    PageActivity.startActivity(activity, page.getUuid());
                }
            }
        }
    }

    /**
     * Replaces the whole list: the old items are cleared before the new collection is added, then
     * every row is redrawn.
     */
    public void setSelections(Collection<Page> selections) {
        if (adapter == null) return;
        adapter.clear();
        adapter.addAll(selections);
        // pintar
        adapter.notifyDataSetChanged();
    }

    /**
     * A null page is ignored; avoiding duplicates is left to the adapter's addUnique.
     */
    public void addSelectionIfNotExists(Page selectedPage) {
        if (selectedPage == null) return;
        if (adapter == null) return;
        adapter.addUnique(selectedPage);
    }
}
