/*
 * Edits a page's social links as a list of text fields, one per SocialEntry. Each row's EditText
 * has its own FormEditTextWatcher, which writes each text change into the entry at the row's
 * current position, so data holds what the user typed. getUI then turns data into a
 * SocialsSetContract of key/value pairs. onBindViewHolder fills the icon, hint, value and error
 * state from the entry.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.community.SocialsSetContract;
import com.bravelin.api.data.SocialEntry;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PageSocialsEditRecyclerAdapter
    extends BaseRecyclerAdapter<SocialEntry> {

    public static class SocialEntryViewHolder
        extends RecyclerView.ViewHolder {

        public final static int TYPE = 0;

        /**
         * One watcher per holder, reused across rebinds; only its target position changes.
         */
        private final FormEditTextWatcher mWatcher;
        public final EditText mText;
        public final ImageView mSocialIcon;
        public final View mErrorIcon;
        public final TextView mErrorText;

        public SocialEntryViewHolder (View view, View.OnClickListener listener, PageSocialsEditRecyclerAdapter adapter) {
            super(view);

            mWatcher = new FormEditTextWatcher(adapter);
            mText          = view.findViewById(R.id.text);
            mText.addTextChangedListener(mWatcher);

            mSocialIcon    = view.findViewById(R.id.text_social_icon);
            mErrorIcon     = view.findViewById(R.id.text_error_icon);
            mErrorText     = view.findViewById(R.id.text_error_text);

            ViewHelper.setClickListener(listener, mText);
        }

        /**
         * Tags the row and field with the position and retargets the watcher. onBindViewHolder
         * calls this before filling the text, so a change fired while binding goes to the entry
         * being shown, not the one the recycled holder showed before.
         */
        public void setTag (int position) {
            ViewHelper.setTag     (position, itemView, mText);
			if (mWatcher != null)
                mWatcher.setPosition(position);
		}

		/**
		 * Passing false makes the field clickable and focusable for typing; passing true turns
		 * editing off.
		 */
		public void setClickable (boolean clickable) {
            if (mText == null)
                return;

            mText.setClickable     (!clickable);
            mText.setFocusable     (!clickable);
            mText.setFocusableInTouchMode(!clickable);
        }

        /**
         * Prefers the entry's remote icon, requested through resizeSquare200 and scaled to
         * iconSize. Otherwise it uses the fallback drawable unless that is R.drawable.empty. With
         * neither, picasso stays null and the icon view is hidden.
         */
        public void setIcon(SocialEntry item, Settings settings) {
            RequestCreator picasso = null;

            if (!TextUtils.isEmpty(item.icon_src)) {
                picasso = Picasso.get()
                    .load    (Resizer.resizeSquare200(item.icon_src))
                    .noFade()
                    .resize  (settings.iconSize, settings.iconSize)
                    .centerCrop();
            } else {
                int iconId = item.getFallbackIconResourceId();
                if (iconId != R.drawable.empty) {
                    picasso = Picasso.get()
                        .load    (iconId)
                        .noFade()
                        .resize  (settings.iconSize, settings.iconSize)
                        .centerCrop();
                }
            }

            ViewHelper.setPicasso (mSocialIcon, picasso, false);
            ViewHelper.setVisible (mSocialIcon, picasso != null);
        }
    }

    private static class FormEditTextWatcher
        implements TextWatcher {

        private final PageSocialsEditRecyclerAdapter adapter;
        private int    position;

        public FormEditTextWatcher(PageSocialsEditRecyclerAdapter adapter) {
            this.adapter = adapter;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Null or empty text is stored as an empty string, never as null.
            String value = TextUtils.isEmpty(s) ? "" : s.toString();

            // Skips the write when no entry exists at the watcher's position.
            SocialEntry item = adapter.getItem(position);
            if (item == null)
                return;

            item.value = value;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Pixel sizes computed once per adapter; the icon is 24dp square.
     */
    public static class Settings {
        private final int iconSize;

        public Settings (Context context) {
            this.iconSize = Tools.dpToPx(24);
        }
    }

    private final View.OnClickListener listener;
    private final Settings settings;

    public PageSocialsEditRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        this.settings = new Settings(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-null entry uses the single row type; a null entry falls back to the base type.
        SocialEntry item = getItem(position);
        if (item != null)
            return SocialEntryViewHolder.TYPE;

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        switch (position) {
            case SocialEntryViewHolder.TYPE:
                View item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_view_row_social_entry, parent, false);
                return new SocialEntryViewHolder(item, listener, this);
        }

        return super.onCreateViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SocialEntryViewHolder) {
            SocialEntryViewHolder vh = (SocialEntryViewHolder) holder;
            SocialEntry item         = data.get(position);

            vh.setTag (position);

            vh.setIcon(item, settings);

            ViewHelper.setHint(vh.mText, item.hint);

            // The value comes from the entry that the watcher keeps updated, so a recycled row
            // shows what was typed into it earlier.
            ViewHelper.set         (vh.mText, item.value);

            ViewHelper.setVisible  (vh.mErrorIcon, item.hasError());
            ViewHelper.setOrHide   (vh.mErrorText, item.getError());

            vh.setClickable(false);
        }
    }

    /**
     * Builds the save request from the current field values, putting each non-null entry's key
     * with its value.
     */
    public SocialsSetContract getUI () {
        SocialsSetContract contract = new SocialsSetContract();

        for (SocialEntry item : data) {
            if (item == null)
                continue;

            contract.put (item.key, item.value);
        }

        return contract;
    }
}
