/*
 * Connects an auto-complete view to a place adapter and passes the picked Place, and its position
 * as a Location, to two optional handlers. Selection is synchronous: the adapter's item already
 * holds the position, so no lookup follows the click. The mTextChangedByHand flag is set by every
 * edit and cleared by a click, which makes a dismiss after typing report a null Place.
 */
package com.bravelin.view.widget.autocomplete.implementations;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.bravelin.adapters.autocomplete.TomTomAutocompleteAdapter;
import com.bravelin.api.data.Location;
import com.bravelin.api.tomtom.data.Place;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;

public class TomTomPlaceAutocompleteCity implements AdapterView.OnItemClickListener, TextWatcher {

    private final TomTomAutocompleteAdapter mPlacesAdapter;

    /**
     * Set by onTextChanged, including the edit made when a suggestion replaces the text.
     * onItemClick clears it afterwards.
     */
    private boolean mTextChangedByHand;
    private DoneHandler<Location> mHandlerLatLng;
    private DoneHandler<Place> mHandlerResult;

    public TomTomPlaceAutocompleteCity(Context context) {
        mPlacesAdapter = new TomTomAutocompleteAdapter(context);
    }

    public void connect(AutoCompleteTextView v) {

        v.setOnItemClickListener(this);
        v.setAdapter(mPlacesAdapter);
        v.addTextChangedListener(this);
        v.setOnDismissListener(() -> {
            if (mTextChangedByHand) {
                if (mHandlerResult != null) {
                    mHandlerResult.onDone(null);
                }
            }
        });
    }

    public void setLatLngHandler(DoneHandler<Location> handler) {
        mHandlerLatLng = handler;
    }

    public void setPredictionHandler(DoneHandler<Place> handler) {
        mHandlerResult = handler;
    }

    public void disconnect(AutoCompleteTextView v, boolean clearListeners) {

        // mHandlerResult survives disconnect; only the location handler is dropped.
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

        // A position with no item is ignored and leaves the flag set, so the later dismiss still
        // reports null.
        final Place items = mPlacesAdapter.getItem(position);
        if (items == null) {
            return;
        }

        mTextChangedByHand = false;
        onItemClick(items);
    }

    /**
     * Runs the result handler, then the location handler with place.position. A null place does
     * nothing.
     */
    public void onItemClick(Place place) {

        if (place == null) {
            return;
        }

        if (mHandlerResult != null) {
            mHandlerResult.onDone(place);
        }

        if (mHandlerLatLng != null) {
            mHandlerLatLng.onDone(place.position);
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

    /**
     * Lets callers check, once the popup closes, whether the text was typed rather than picked.
     */
    public boolean isTextChangedByHand() {
        return mTextChangedByHand;
    }
}
