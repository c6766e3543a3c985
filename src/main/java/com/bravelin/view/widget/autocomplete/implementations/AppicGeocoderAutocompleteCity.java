/*
 * Wires an auto-complete view to a city adapter and reports the picked entry to two optional
 * callbacks: one gets the whole entry, the other gets its location. connect installs this object
 * as the item-click, text-change and dismiss listener. The mTextChangedByHand flag is set on every
 * text change and cleared on an item click. The dismiss listener reads it to tell typed but
 * unpicked text from a selection, and reports the unpicked case as a null entry. disconnect
 * detaches the adapter and the listeners from the view.
 */
package com.bravelin.view.widget.autocomplete.implementations;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.bravelin.adapters.autocomplete.AppicGeocoderAutocompleteAdapter;
import com.bravelin.api.data.Location;
import com.bravelin.api.data.UITheme;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;

public class AppicGeocoderAutocompleteCity implements AdapterView.OnItemClickListener, TextWatcher {

    private final AppicGeocoderAutocompleteAdapter mAdapter;

    /**
     * True from the last text change until a suggestion is picked. Read by the dismiss listener
     * and by isTextChangedByHand.
     */
    private boolean mTextChangedByHand;
    private DoneHandler<Location> mHandlerLatLng;
    private DoneHandler<AutocompleteCityEntry> mHandlerResult;

    public AppicGeocoderAutocompleteCity(Context context) {
        mAdapter = new AppicGeocoderAutocompleteAdapter(context);
    }

    public void connect(AutoCompleteTextView v) {

        v.setOnItemClickListener(this);
        v.setAdapter(mAdapter);
        v.addTextChangedListener(this);
        v.setOnDismissListener(() -> {
            // If the popup closes after typing with no pick, the result handler receives null, so
            // it can treat the text as unmatched.
            if (mTextChangedByHand) {
                if (mHandlerResult != null) {
                    mHandlerResult.onDone(null);
                }
            }
        });
    }

    public void setUI(UITheme theme) {
        if (mAdapter != null) {
            mAdapter.setUI(theme);
        }
    }

    public void setLatLngHandler(DoneHandler<Location> handler) {
        mHandlerLatLng = handler;
    }

    public void setPredictionHandler(DoneHandler<AutocompleteCityEntry> handler) {
        mHandlerResult = handler;
    }

    public void disconnect(AutoCompleteTextView v, boolean clearListeners) {

        // Only the location handler is cleared; the result handler stays set across a disconnect.
        if (clearListeners) {
            mHandlerLatLng = null;
        }

        if (v != null) {
            ViewHelper.setClickListener(v, null);
            v.setAdapter(null);
            v.setOnDismissListener(null);
        }
    }

    public void disconnect(AutoCompleteTextView v) {
        disconnect(v, true);
    }

    /* be aware! note that dismiss is also called after a item click, which is called after the textchanged is called */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        final AutocompleteCityEntry items = mAdapter.getItem(position);
        if (items == null) {
            return;
        }

        // Cleared before reporting, so the dismiss that follows this click does not send null.
        mTextChangedByHand = false;
        onItemClick(items);
    }

    /**
     * Lets a caller select an entry directly. The result handler runs before the location handler,
     * and a null entry does nothing.
     */
    public void onItemClick(AutocompleteCityEntry entry) {

        if (entry == null) {
            return;
        }

        if (mHandlerResult != null) {
            mHandlerResult.onDone(entry);
        }

        if (mHandlerLatLng != null) {
            mHandlerLatLng.onDone(entry.getLocation());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mTextChangedByHand = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public boolean isTextChangedByHand() {
        return mTextChangedByHand;
    }
}
