/*
 * Supplies Google Places autocomplete predictions to an autocomplete text field. The Filter from
 * getFilter runs getAutocomplete on the filter worker thread. It builds a
 * FindAutocompletePredictionsRequest from the query, the bounds bias and the type filter, then
 * blocks on the resulting Task for up to 60 seconds. publishResults replaces mResultList on the UI
 * thread, and getCount, getItem and getView read only that list. The caller supplies the
 * PlacesClient, and setBounds changes the bias only for requests built after the call.
 */
package com.bravelin.adapters.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

@SuppressWarnings("UnusedReturnValue")
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {



    /**
     * Predictions from the last finished query; null until then, which getCount reports as zero
     * rows.
     */
    private List<AutocompletePrediction> mResultList;
    private PlacesClient mPlacesClient;  // A controller for autocomplete requests to the Google Places API.
    /**
     * Location bias, read each time getAutocompleteTask builds a request.
     */
    private RectangularBounds mBounds;
    private TypeFilter mPlaceTypeFilter;

    /**
     * Shared span passed to getPrimaryText and getSecondaryText, which apply it to the parts of
     * the text that matched the query.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);


    // =============================================================================================
    public GooglePlacesAutocompleteAdapter(@NonNull Context context, PlacesClient placesClient, RectangularBounds bounds, TypeFilter placeTypeFilter) {
        super(context, R.layout.list_view_row_autocomplete_city, android.R.id.text1);
        this.mPlacesClient = placesClient;
        this.mBounds = bounds;
        this.mPlaceTypeFilter = placeTypeFilter;
    }


    public void setBounds(RectangularBounds mBounds) {
        this.mBounds = mBounds;
    }


    @Override
    public int getCount() {
        if (mResultList == null) return 0;
        return mResultList.size();
    }


    @Override
    public AutocompletePrediction getItem(int position) {
        // Out-of-range positions, including any position while the list is empty, return null
        // instead of throwing.
        if (position < 0 || position >= getCount()) return null;
        return mResultList.get(position);
    }


    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        final AutocompletePrediction autocompletePrediction = getItem(position);
        final TextView itemText1 = row.findViewById(android.R.id.text1);
        final TextView itemText2 = row.findViewById(android.R.id.text2);

        // Both lines use the styled text, so the matched characters show bold on each line.
        itemText1.setText(autocompletePrediction.getPrimaryText(STYLE_BOLD));
        itemText2.setText(autocompletePrediction.getSecondaryText(STYLE_BOLD));

        FontHelper.setTypeface(row);
        return row;
    }


    // =============================================================================================
    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {


            @NonNull
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = new ArrayList<AutocompletePrediction>();
                results.count = 0;

                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    final List<AutocompletePrediction> result = getAutocomplete(constraint);
                    // getAutocomplete returns null on failure, so this check keeps the empty list
                    // and the count of 0 set above.
                    if (result != null) {
                        // The API successfully returned results.
                        results.values = result;
                        results.count = result.size();
                    }
                }

                return results;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast requires the adapter's context to be an Activity; any other context
                // type throws ClassCastException here.
                final Activity activity = (Activity)getContext();
                if (activity == null) return;

                // Example: five predictions give count 5 and notifyDataSetChanged; zero
                // predictions or a failed call give count 0 and notifyDataSetInvalidated.
                final boolean invalidate = results == null || results.count <= 0;
                activity.runOnUiThread(()->{
                    // Update the data on the UI thread; invalidate when nothing was found.
                    mResultList = (List<AutocompletePrediction>) results.values;
                    if (invalidate) notifyDataSetInvalidated();
                    else notifyDataSetChanged();
                });
            }


            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction)
                    return ((AutocompletePrediction) resultValue).getPrimaryText(null);
                return super.convertResultToString(resultValue);
            }
        };
    }


    // =============================================================================================
    @Nullable
    private List<AutocompletePrediction> getAutocomplete(CharSequence message) {

        // message must be non-null because toString is called on it; performFiltering calls this
        // only after its null check.
        final Task<FindAutocompletePredictionsResponse> response = getAutocompleteTask(message.toString());
        try {
            // Tasks.await blocks this worker thread until the Places call completes, fails or
            // passes 60 seconds; it may not be called on the main thread, which holds because
            // Filter runs performFiltering on a worker.
            final FindAutocompletePredictionsResponse predictions = Tasks.await(response, 60, TimeUnit.SECONDS);

            List<AutocompletePrediction> result = predictions.getAutocompletePredictions();

            Timber.i("Query completed. Received " + result.size() + " predictions.");
            return result;

        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // Execution failure, interruption and timeout each end with a short error message and
            // a log entry, and the method returns null.
            Toast.makeText(getContext(), R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
            Timber.e(e, "Error getting autocomplete prediction API call.");
        }

        return null;
    }


    public Task<FindAutocompletePredictionsResponse> getAutocompleteTask(String query) {

        Timber.d("Getting autocomplete for %s", query);
        // Each request carries its own new session token instead of sharing one across keystrokes.
        final AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        // mBounds and mPlaceTypeFilter are read here, so a setBounds call affects the next query
        // that is built.
        final FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest
                .builder()
                .setLocationBias(mBounds)
                .setTypeFilter(mPlaceTypeFilter)
                .setSessionToken(token)
                .setQuery(query)
                .build();

        return mPlacesClient.findAutocompletePredictions(request);
    }
}
