/*
 * Links an auto-complete view to a Google Places city adapter and turns a picked prediction into a
 * Place and its LatLng. connect starts a GoogleApiClient with the location API and installs this
 * object as the item-click, text-change and dismiss listener. A click reports the prediction at
 * once, then fetches the place by id, asking only for its coordinates. The asynchronous answer
 * reaches the place and LatLng handlers through onResult, or their onFailure on error. The
 * mTextChangedByHand flag makes a dismiss after typing with no pick report a null prediction.
 */
package com.bravelin.view.widget.autocomplete.implementations;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.bravelin.R;
import com.bravelin.adapters.autocomplete.GooglePlacesAutocompleteAdapter;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class GooglePlacesAutocompleteCity implements GoogleApiClient.OnConnectionFailedListener, AdapterView.OnItemClickListener,
        GoogleApiClient.ConnectionCallbacks, TextWatcher {

    /**
     * Fixed rectangle from south-west (50, 4) to north-east (54, 8). It is handed to the adapter
     * together with the city type filter.
     */
    public final static RectangularBounds BOUNDS_NETHERLANDS = RectangularBounds.newInstance(
                    new LatLng(50.0, 4.0), // SW bounds
                    new LatLng(54.0, 8.0)); // NE bounds

    /**
     * Built with this object as both connection callback and failure callback. It is connected in
     * connect, disconnected in disconnect, and exposed by getGoogleApiClient.
     */
    private final GoogleApiClient mGoogleApiClient;
    /**
     * A single Places client, shared by the adapter for predictions and by onItemClick for place
     * lookups.
     */
    private final PlacesClient mGeoDataClient;
    private final GooglePlacesAutocompleteAdapter mPlacesAdapter;

    private boolean mTextChangedByHand;
    private DoneHandler<LatLng> mHandlerLatLng;
    private DoneHandler<Place> mHandlerPlace;
    private DoneHandler<AutocompletePrediction> mHandlerPrediction;

    public GooglePlacesAutocompleteCity(Context context) {

        mGeoDataClient = Places.createClient(context);

        mGoogleApiClient = new GoogleApiClient.Builder(context, this, this)
                .addApi(LocationServices.API)
                .build();

        mPlacesAdapter = new GooglePlacesAutocompleteAdapter(context, mGeoDataClient,
                BOUNDS_NETHERLANDS,
                TypeFilter.CITIES);
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public void connect(AutoCompleteTextView v) {

        // Connects on every connect call. The connection callbacks below are empty, so nothing
        // here waits for the connection to finish.
        mGoogleApiClient.connect();

        v.setOnItemClickListener(this);
        v.setAdapter(mPlacesAdapter);
        v.addTextChangedListener(this);

        v.setOnDismissListener(() -> {
            // Typed text with no pick when the popup closes is reported to the prediction handler
            // as null.
            if (mTextChangedByHand) {
                if (mHandlerPrediction != null) {
                    mHandlerPrediction.onDone(null);
                }
            }
        });
    }

    public void setLatLngHandler(DoneHandler<LatLng> handler) {
        mHandlerLatLng = handler;
    }

    public void setPlaceHandler(DoneHandler<Place> handler) {
        mHandlerPlace = handler;
    }

    public void setPredictionHandler(DoneHandler<AutocompletePrediction> handler) {
        mHandlerPrediction = handler;
    }

    public void disconnect(AutoCompleteTextView v, boolean clearListeners) {

        // The API client is disconnected even when the view passed in is null.
        mGoogleApiClient.disconnect();

        // The prediction handler is kept; only the place and LatLng handlers are cleared.
        if (clearListeners) {
            mHandlerLatLng = null;
            mHandlerPlace = null;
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

    /**
     * Maps a Places status to a user message, or returns null for a network error so the caller
     * can skip showing it. For example, status message X gives the unknown-error string followed
     * by " (X)". A null status message is appended as "(null)".
     */
    public static String getErrorMessage(Context context, Status status) {

        final String rawStatus = status.getStatusMessage();

        if (TextUtils.equals(rawStatus, "NETWORK_ERROR")) {
            return null;
        }

        return context.getString(R.string.error_api_unknown) + " (" + rawStatus + ")";
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /* be aware! note that dismiss is also called after a item click, which is called after the textchanged is called */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        final AutocompletePrediction items = mPlacesAdapter.getItem(position);
        if (items == null) {
            return;
        }

        // Reset before reporting, so the dismiss that fires after this click sees no typed text
        // and does not send null.
        mTextChangedByHand = false;
        onItemClick(items);
    }

    public void onItemClick(AutocompletePrediction prediction) {

        if (prediction == null) {
            return;
        }

        // The prediction handler hears of the pick at once, before the place lookup starts.
        if (mHandlerPrediction != null) {
            mHandlerPrediction.onDone(prediction);
        }

        // Only LAT_LNG is requested, so only the coordinates are asked of the lookup.
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.LAT_LNG);

        final FetchPlaceRequest request = FetchPlaceRequest.builder(prediction.getPlaceId(), placeFields).build();

        // The listener reads the handler fields when it runs. If disconnect cleared them before
        // completion, no handler is notified.
        mGeoDataClient.fetchPlace(request).addOnCompleteListener(task -> {

            try {

                if (task.isSuccessful()) {

                    final FetchPlaceResponse response = task.getResult();
                    if (response == null) {
                        // A successful task with no response is routed to the catch block and
                        // treated as a failure.
                        throw new Throwable("FetchPlaceResponse is empty for place id: " + prediction.getPlaceId());
                    }

                    // RESULT
                    onResult(response.getPlace());

                } else {

                    // A failed task that carries no exception notifies no handler.
                    final Exception e = task.getException();
                    if (e != null) {
                        throw e;
                    }
                }

            } catch (Throwable e) {

                // Any failure is logged, and both the place handler and the LatLng handler get
                // onFailure(null).
                Timber.e(e, "Error getting autocomplete prediction API call.");

                if (mHandlerLatLng != null) {
                    mHandlerLatLng.onFailure(null);
                }

                if (mHandlerPlace != null) {
                    mHandlerPlace.onFailure(null);
                }
            }
        });
    }

    /**
     * Delivers a fetched Place. A null place fails both handlers. Otherwise the place handler gets
     * the place first, then the LatLng handler gets its coordinates, or onFailure if they are
     * missing.
     */
    public void onResult(Place place) {

        if (place == null) {

            if (mHandlerLatLng != null) {
                mHandlerLatLng.onFailure(null);
            }

            if (mHandlerPlace != null) {
                mHandlerPlace.onFailure(null);
            }
            return;
        }

        if (mHandlerPlace != null) {
            mHandlerPlace.onDone(place);
        }

        final LatLng latLng = place.getLatLng();
        if (latLng == null) {

            if (mHandlerLatLng != null) {
                mHandlerLatLng.onFailure(null);
            }
            return;
        }

        if (mHandlerLatLng != null) {
            mHandlerLatLng.onDone(latLng);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Set on every edit, including the text that replaces the input when a suggestion is
        // picked. onItemClick then clears it.
        mTextChangedByHand = true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public boolean isTextChangedByHand() {
        return mTextChangedByHand;
    }
}
