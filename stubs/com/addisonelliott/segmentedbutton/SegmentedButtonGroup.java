// Replaces com.addisonelliott.segmentedbutton.SegmentedButtonGroup (SegmentedButton, served by no
// registry): a horizontal LinearLayout whose children are the segments. The selected segment is
// the one at getPosition() and is marked selected (for selector drawables and colours); tapping a
// segment while the group is enabled selects it and tells the listener. setPosition selects
// without calling the listener.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position;
    private OnPositionChangedListener listener;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(v -> {
            int index = indexOfChild(v);
            if (isEnabled() && index != position) {
                setPosition(index, true);
                if (listener != null) {
                    listener.onPositionChanged(index);
                }
            }
        });
        updateSelection();
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * The animate flag is ignored here, so the selection changes at once; the library's group
     * slides its selection indicator across when animate is true.
     */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        updateSelection();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }
}
