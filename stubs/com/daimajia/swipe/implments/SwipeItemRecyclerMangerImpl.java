// Replaces com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl (AndroidSwipeLayout, served by
// no registry): keeps the open positions of a RecyclerView adapter (one at a time in Single mode)
// and the SwipeLayouts handed to it or bound with their rows, and closes them on request; changed
// rows are re-bound.
package com.daimajia.swipe.implments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl implements SwipeItemMangerInterface {

    private final RecyclerView.Adapter<?> adapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new LinkedHashSet<>();
    private final Set<SwipeLayout> shownLayouts = new LinkedHashSet<>();

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    // Takes a bound row's SwipeLayout: shown open only when its position is held open, and a swipe
    // that opens it is held (in Single mode closing the others).
    public void bindView(View target, int position) {
        SwipeLayout layout = target.findViewById(((SwipeAdapterInterface) adapter).getSwipeLayoutResourceId(position));
        if (layout == null) {
            return;
        }
        shownLayouts.add(layout);
        layout.setOnReleaseListener(open -> {
            if (open && mode == Attributes.Mode.Single) {
                closeAllExcept(layout);
                openPositions.clear();
            }
            if (open) {
                openPositions.add(position);
            } else {
                openPositions.remove(position);
            }
        });
        if (openPositions.contains(position)) {
            layout.open();
        } else {
            layout.close();
        }
    }

    @Override
    public void openItem(int position) {
        if (mode == Attributes.Mode.Single) {
            for (Integer open : new ArrayList<>(openPositions)) {
                closeItem(open);
            }
        }
        if (openPositions.add(position)) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void closeItem(int position) {
        if (openPositions.remove(position)) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout shown : shownLayouts) {
            if (shown != layout) {
                shown.close();
            }
        }
        shownLayouts.add(layout);
    }

    @Override
    public void closeAllItems() {
        for (SwipeLayout shown : shownLayouts) {
            shown.close();
        }
        for (Integer open : new ArrayList<>(openPositions)) {
            closeItem(open);
        }
    }

    @Override
    public List<Integer> getOpenItems() {
        return new ArrayList<>(openPositions);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return new ArrayList<>(shownLayouts);
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        shownLayouts.clear();
        adapter.notifyDataSetChanged();
    }
}
