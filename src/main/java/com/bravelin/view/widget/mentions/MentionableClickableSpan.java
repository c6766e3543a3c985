/*
 * Binds a mentioned item to a clickable span. Each constructor sets one tap target and leaves the
 * other null, and onClick tries the handler first. The colour rule is applied in updateDrawState
 * every time the span is drawn.
 */
package com.bravelin.view.widget.mentions;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.bravelin.R;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;

/**
 * Clickable span over a mention name in a shown text. A tap hands the mentioned item to the
 * handler (onDone) or to the item click listener (as a click on R.id.link). The name is drawn in
 * the given colour (0 keeps the text colour), without underline.
 */
public class MentionableClickableSpan<T> extends ClickableSpan {
    private final DoneHandler<Object> mHandler;
    private final OnItemClickListener<Object> mItemClickListener;
    private final T mItem;
    private final int mColor;

    /**
     * With this constructor, taps go only to handler.onDone.
     */
    public MentionableClickableSpan(DoneHandler<Object> handler, T item, int color) {
        mHandler = handler;
        mItemClickListener = null;
        mItem = item;
        mColor = color;
    }

    public MentionableClickableSpan(OnItemClickListener<Object> listener, T item, int color) {
        mHandler = null;
        mItemClickListener = listener;
        mItem = item;
        mColor = color;
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (mHandler != null) {
            mHandler.onDone(mItem);
        } else if (mItemClickListener != null) {
            // The position passed is -1 because a span has no list row; R.id.link is the view id
            // the listener receives for this click.
            mItemClickListener.onItemClick(R.id.link, -1, mItem);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Because 0 is the "no colour" marker, fully transparent cannot be chosen as the mention
        // colour.
        if (mColor != 0) {
            ds.setColor(mColor);
        }
        // Always clears the underline that ClickableSpan draws by default.
        ds.setUnderlineText(false);
    }
}
