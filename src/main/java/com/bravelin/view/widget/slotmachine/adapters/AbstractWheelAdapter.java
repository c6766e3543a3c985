/*
 * Partial WheelViewAdapter that returns null for empty items, so a wheel leaves positions outside
 * its range blank. It also keeps a list of data set observers that subclasses notify after
 * changing their data.
 */
package com.bravelin.view.widget.slotmachine.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for wheel adapters: no empty item, and keeps the registered data set observers.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter {
    private final List<DataSetObserver> mObservers = new ArrayList<>();

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Notifies the registered observers that the data set has changed.
     */
    protected void notifyDataChangedEvent() {
        // Observers are called over a copy of the list, so an observer may unregister itself
        // inside onChanged.
        for (DataSetObserver observer : new ArrayList<>(mObservers)) {
            observer.onChanged();
        }
    }
}
