/*
 * Pages through photos full-screen by creating one PhotoFullFragment per Photo. Each fragment
 * receives the photo, the mode and the prize id as arguments. The adapter keeps the caller's list
 * itself rather than a copy, so changes made by either side are shared. Because getItemPosition
 * returns POSITION_NONE, every notifyDataSetChanged rebuilds all pages. Only clear notifies by
 * itself, so callers must notify after add, addAll or removeById.
 */
package com.bravelin.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bravelin.api.data.Photo;
import com.bravelin.view.fragment.PhotoFullFragment;

import java.util.ArrayList;

public class PhotoFullTabsPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * The same list instance that was passed to the constructor.
     */
    private ArrayList<Photo> mData;
    /**
     * Held while mutating the list and while reading it in getDataItem.
     */
    private Object mLock = new Object();
    private final String mMode;
    private final int mPrizeId;

    public PhotoFullTabsPagerAdapter(@NonNull FragmentManager fm, @Nullable String mode, @NonNull ArrayList<Photo> data, int prizeId)
    {
        super(fm);

        mMode = mode;
        mData = data;
        mPrizeId = prizeId;
    }

    @Override
    public Fragment getItem(int i)
    {
        Photo item = mData.get(i);
        return buildPhoto(item);
    }

    private Fragment buildPhoto(@NonNull Photo item)
    {
        final PhotoFullFragment photo = new PhotoFullFragment();

        // The capacity matches the three extras put below.
        final Bundle bundle = new Bundle(3);
        bundle.putSerializable("com.bravelin.extra.PHOTO", item);
        // mMode may be null.
        bundle.putSerializable("com.bravelin.extra.MODE", mMode);
        bundle.putInt("com.bravelin.extra.PRIZE", mPrizeId);
        photo.setArguments(bundle);

        return photo;
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    public void clear()
    {
        synchronized (mLock) {
            mData.clear();
        }

        notifyDataSetChanged();
    }

    public void add(Photo item)
    {
        synchronized (mLock) {
            mData.add(item);
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so insertions and removals appear at the right positions.
        return POSITION_NONE;
    }

    @Nullable
    public Photo getDataItem(int position)
    {
        synchronized (mLock) {
            if (mData.isEmpty()) {
                return null;
            }

            // An out-of-range position returns null instead of throwing, for example position 3 on
            // a three-item list.
            if (position < 0 || mData.size() <= position) {
                return null;
            }

            return mData.get(position);
        }
    }

    public void removeById(Integer id)
    {
        synchronized (mLock) {
            // The scan runs from the end and stops at the first hit, so only the last photo with a
            // matching id is removed.
            for (int i = mData.size() - 1; i >= 0; --i) {
                if (mData.get(i).id == id) {
                    mData.remove(i);
                    break;
                }
            }
        }
    }

    public void addAll(@Nullable ArrayList<Photo> photos)
    {
        // Null or empty input is ignored.
        if(photos == null || photos.isEmpty()) {
            return;
        }

        synchronized (mLock) {
            mData.addAll(photos);
        }
    }
}
