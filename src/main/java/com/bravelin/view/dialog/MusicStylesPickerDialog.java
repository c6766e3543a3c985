/*
 * Full-screen dialog that lists music styles and lets the user toggle them, reporting the picked
 * keys to a DoneHandler. The constructor loads the preferences and builds the adapter, so
 * setSelected can be called before the dialog is shown. onCreate inflates the layout, attaches the
 * adapter to the recycler and fills it with a header row followed by every preference entry. The
 * dialog is also passed to the adapter as a click listener, so button and row clicks all reach
 * onClick, which dispatches on the view id. OK sends the selection and Cancel reports failure, and
 * both dismiss the dialog.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;

import java.util.ArrayList;
import java.util.Collection;

public class MusicStylesPickerDialog extends AlertDialog implements View.OnClickListener {
    private final LayoutInflater inflater;

    private final PreferencesResponse mPreferences;
    private LinearLayoutManager mLayoutManager;
    private MusicStylesPickerRecyclerAdapter mAdapter;
    private RecyclerView mRecycler;
    private Activity activity;

    private View root;

    private DoneHandler<Collection<String>> handler;

    /**
     * Uses a fullscreen no-title theme. The adapter is built here rather than in onCreate, so
     * selection calls made between construction and show() already have an adapter to act on.
     */
    public MusicStylesPickerDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPreferences = AssetsManager.getPreferencesSafe(getContext());
        mAdapter = new MusicStylesPickerRecyclerAdapter(getContext(), mPreferences, this);
    }

    public void setHandler(DoneHandler<Collection<String>> handler) {
        this.handler = handler;
    }

    protected View getRoot() {
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Inflated with no parent because the view is handed to AlertDialog through setView below.
        root = inflater.inflate(R.layout.dialog_music_styles_picker, null);
        FontHelper.setTypeface(root);

        ImageView bgImageView = root.findViewById(R.id.bg_image);

        ViewTreeObserver vto = bgImageView.getViewTreeObserver();
        // The listener is not removed, so the background is set again on every global layout pass
        // of the image's view tree.
        vto.addOnGlobalLayoutListener(() -> ViewHelper.setPicassoFullScreen(bgImageView, R.drawable.bg_blured));

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecycler = root.findViewById(R.id.recycler);

        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // The adapter gets a mixed list: a Header object at position 0, then every preference
        // entry in its original order.
        ArrayList<Object> list = new ArrayList<>();
        list.add(new MusicStylesPickerRecyclerAdapter.Header());
        list.addAll(mPreferences);
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();

        ViewHelper.setClickListener(root.findViewById(R.id.ok_button), this);

        // The content view and window size are set before super.onCreate, because AlertDialog
        // builds its content from the view given to setView during its own onCreate.
        setView(root);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // When every style is selected, an empty list is sent instead of the full set.
                // This matches setSelected, where a null or empty list selects all.
                if (handler != null)
                    handler.onDone(mAdapter.isAllSelected() ? new ArrayList<>() : mAdapter.getSelected());
                dismiss();
                break;
            case R.id.cancel_button:
                if (handler != null)
                    handler.onFailure(null);
                dismiss();
                break;
            case R.id.subitem:
                // A null or empty key leaves the row unchanged. Otherwise the key flips, only that
                // row is redrawn, and refreshFilters lets the adapter update its header filters.
                int position = mAdapter.getPosition(v);
                String key = mAdapter.getKey(v);
                if (!TextUtils.isEmpty(key)) {
                    mAdapter.setSelected(key, !mAdapter.isSelected(key));
                    mAdapter.notifyItemChanged(position);
                    mAdapter.refreshFilters();
                }
                break;
        }
    }

    @Override
    public void show() {
        // Showing is skipped when ViewHelper reports the owning activity as finishing.
        if (ViewHelper.isActivityFinishing(activity)) {
            return;
        }

        super.show();
    }

    /**
     * Null or empty input selects every style rather than none, so an empty result from the OK
     * handler round-trips to "all".
     */
    public void setSelected(ArrayList<String> users) {
        if (users != null && !users.isEmpty()) {
            mAdapter.setSelected(users);
        } else {
            mAdapter.selectAll();
        }
    }

    /**
     * Returns null when the adapter has no header selection. filter_all, filter_custom and
     * filter_favourite map to their labels, and any other view id maps to R.string.empty.
     */
    public String getHeaderSelection() {
        View v = mAdapter.getHeaderSelection();
        if (v == null) {
            return null;
        }
        int id;
        switch (v.getId()) {
            case R.id.filter_all:
                id = R.string.all;
                break;
            case R.id.filter_custom:
                id = R.string.custom;
                break;
            case R.id.filter_favourite:
                id = R.string.favourite;
                break;
            default:
                id = R.string.empty;
                break;
        }
        return v.getContext().getString(id);
    }
}
