// Replaces com.daimajia.swipe.interfaces.SwipeAdapterInterface (AndroidSwipeLayout, served by no
// registry): an adapter whose rows hold a SwipeLayout with this id.
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {
    int getSwipeLayoutResourceId(int position);
}
