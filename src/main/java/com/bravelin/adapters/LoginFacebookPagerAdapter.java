/*
 * Supplies three fixed slides by inflating a layout for each position and attaching it directly to
 * the container. The inflated view itself is the page key, so destroyItem detaches that same view
 * and isViewFromObject matches by identity.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bravelin.R;

public class LoginFacebookPagerAdapter extends PagerAdapter {


    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view;
        // Positions 0 and 1 each get their own slide; every other position, including 2, falls
        // back to the third layout.
        switch( position ) {
            case 0:
                // attachToRoot is false because the view is added explicitly after the switch.
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_login_facebook_slide_1, container, false);
                break;
            case 1:
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_login_facebook_slide_2, container, false);
                break;
            default:
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_login_facebook_slide_3, container, false);
                break;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }


    @Override
    public int getCount() {

        return 3;
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {

        return view == object;
    }


}
