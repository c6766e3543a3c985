/*
 * Keeps one change listener on the current RealmResults while at least one RecyclerView uses the
 * adapter. mAttachedCount counts attachments: the first attachment adds the listener and the last
 * detachment removes it. updateData moves the listener to the new collection only while attached.
 * Item count and getItem treat a null or invalidated collection as empty.
 */
package com.bravelin.view.widget.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmResults;

/**
 * RecyclerView adapter over a live Realm collection. With autoUpdate, a RealmResults collection is
 * watched while the adapter is attached to a RecyclerView, and every change redraws the list.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final boolean mAutoUpdate;
    @Nullable
    private OrderedRealmCollection<T> mData;
    /**
     * Number of RecyclerViews the adapter is attached to; two lists sharing the adapter keep the
     * listener until both have detached.
     */
    private int mAttachedCount;
    /**
     * A single listener instance is reused, so removeChangeListener removes the same object that
     * was added.
     */
    private final RealmChangeListener<RealmResults<T>> mListener = results -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        mData = data;
        mAutoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (mAttachedCount++ == 0) {
            addListener(mData);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (--mAttachedCount == 0) {
            removeListener(mData);
        }
    }

    @Override
    public int getItemCount() {
        // An invalid collection, such as one whose Realm has been closed, shows as an empty list.
        return isDataValid() ? mData.size() : 0;
    }

    /**
     * The item at index, or null past the end of the data (rows the subclass adds) or when the data
     * is no longer valid.
     */
    @Nullable
    public T getItem(int index) {
        if (!isDataValid() || index < 0 || index >= mData.size()) {
            return null;
        }
        return mData.get(index);
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return mData;
    }

    /**
     * Shows another collection in place of the current one.
     */
    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        // While detached no listener exists, and the next attach adds one for the new data.
        if (mAttachedCount > 0) {
            removeListener(mData);
            addListener(data);
        }
        mData = data;
        // A full redraw, since the new collection has no relation to the old one.
        notifyDataSetChanged();
    }

    private boolean isDataValid() {
        return mData != null && mData.isValid();
    }

    @SuppressWarnings("unchecked")
    private void addListener(@Nullable OrderedRealmCollection<T> data) {
        // Only live RealmResults are observed. Other ordered collections such as RealmList are
        // shown but not watched, and invalid data is skipped.
        if (mAutoUpdate && data instanceof RealmResults && data.isValid()) {
            ((RealmResults<T>) data).addChangeListener(mListener);
        }
    }

    @SuppressWarnings("unchecked")
    private void removeListener(@Nullable OrderedRealmCollection<T> data) {
        // Mirrors addListener; when the old data has become invalid, no removal is attempted.
        if (mAutoUpdate && data instanceof RealmResults && data.isValid()) {
            ((RealmResults<T>) data).removeChangeListener(mListener);
        }
    }
}
