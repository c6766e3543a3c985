/*
 * Supplies city suggestions from the TomTom search service to an autocomplete text field. The
 * Filter from getFilter runs getAutocomplete on a worker thread, which asks the IDX_SET_CITY index
 * set for up to 10 results, biased to the session's home location when that location is valid.
 * filterCity then keeps only municipality and municipality-subdivision places that have an
 * address. publishResults replaces mResultList on the UI thread, and getCount, getItem and getView
 * read that list. The getPoi helpers give other row text for points of interest and fall back to
 * the address fields.
 */
package com.bravelin.adapters.autocomplete;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.R;
import com.bravelin.api.tomtom.contracts.SearchResponse;
import com.bravelin.api.tomtom.data.Place;
import com.bravelin.api.tomtom.retrofit.TomTomClient;
import com.bravelin.api.tomtom.retrofit.TomTomServiceGenerator;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collection;

import retrofit2.Call;

import timber.log.Timber;

@SuppressWarnings("UnusedReturnValue")
public class TomTomAutocompleteAdapter extends ArrayAdapter<Place> implements Filterable {


    /**
     * Index-set value that getAutocomplete passes to the search.
     */
    public static final String IDX_SET_CITY = "Geo";
    /**
     * Comma-separated index-set list for wider searches; getAutocomplete does not use it, but
     * callers of getAutocompleteTask can pass it.
     */
    public static final String IDX_SET_POI_AND_CITY = "POI,PAD,Addr,Geo,Str";


    /**
     * Places from the last finished query; null until then, which getCount reports as zero rows.
     */
    private ArrayList<Place> mResultList;
    /**
     * Read once from the Session at construction; it may be null, and getAutocompleteTask then
     * sends no coordinates.
     */
    private final LocationBase mLocation;
    private final TomTomClient mAPI;


    // =============================================================================================
    public TomTomAutocompleteAdapter(@NonNull Context context) {
        super(context, R.layout.list_view_row_autocomplete_city, android.R.id.text1);

        final Session session = Session.instance();
        this.mLocation = session.getHomeLocation();
        this.mAPI = TomTomServiceGenerator.createService(TomTomClient.class);
    }


    @Override
    public int getCount() {
        if (mResultList == null) return 0;
        return mResultList.size();
    }


    @Override
    public Place getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= getCount()) return null;
        return mResultList.get(position);
    }


    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        final Place entry = getItem(position);
        final TextView itemText1 = row.findViewById(android.R.id.text1);
        final TextView itemText2 = row.findViewById(android.R.id.text2);

        // The first line shows the free-form address in bold and the second shows the country;
        // both are null when the place has no address.
        itemText1.setText(Html.fromHtml(String.format("<b>%s</b>", getCityFirstLine(entry))));
        itemText2.setText(getCitySecondLine(entry));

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
                final FilterResults results = new FilterResults();
                results.values = new ArrayList<Place>();
                results.count = 0;

                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    final ArrayList<Place> result = getAutocomplete(constraint);
                    // getAutocomplete returns an empty list rather than null on failure, so a
                    // failed call ends here with count 0.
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

                // Example: four kept cities give count 4 and notifyDataSetChanged; none kept, or a
                // failed call, give count 0 and notifyDataSetInvalidated.
                final boolean invalidate = results == null || results.count <= 0;
                activity.runOnUiThread(()->{
                    // Update the data on the UI thread; invalidate when nothing was found.
                    mResultList = (ArrayList<Place>) results.values;
                    if (invalidate) notifyDataSetInvalidated();
                    else notifyDataSetChanged();
                });
            }


            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof Place)
                    return getCityFirstLine((Place) resultValue);
                return super.convertResultToString(resultValue);
            }
        };
    }


    // =============================================================================================
    @Nullable
    public static String getCityFirstLine(@NonNull Place entry) {
        if (entry.address == null) return null;
        return entry.address.freeformAddress;
    }


    @Nullable
    public static String getCitySecondLine(@NonNull Place entry) {
        if (entry.address == null) return null;
        return entry.address.country;
    }


    @SuppressWarnings("unused")
    @Nullable
    public static String getPoiFirstLine(@NonNull Place entry) {
        // Without a poi block, this falls back to the same address line as getCityFirstLine.
        if (entry.poi == null) {
            if (entry.address == null) return null;
            return entry.address.freeformAddress;
        }
        return entry.poi.name;
    }


    @SuppressWarnings("unused")
    @Nullable
    public static String getPoiSecondLine(@NonNull Place entry) {
        // With a poi, the second line is the free-form address; without one, it falls back to the
        // country, as getCitySecondLine does.
        if (entry.poi == null) {
            if (entry.address == null) return null;
            return entry.address.country;
        }
        if (entry.address == null) return null;
        return entry.address.freeformAddress;
    }


    // =============================================================================================
    @Nullable
    private ArrayList<Place> getAutocomplete(CharSequence query) {
        // Fixed to the city index set and 10 results; filterCity may return fewer because it drops
        // hits that are not municipalities.
        final Call<SearchResponse> response = getAutocompleteTask(query, IDX_SET_CITY, 10);
        try {
            // execute blocks until the HTTP call finishes, which is possible here because the
            // filter runs off the UI thread; any exception is logged and falls through to the
            // empty list.
            final SearchResponse result = response.execute().body();
            assert result != null;
            return filterCity(result.results);

        } catch (Throwable e) {
            Timber.e(e);
        }

        return new ArrayList<>();
    }


    public static ArrayList<Place> filterCity(@Nullable Collection<Place> items) {
        final ArrayList<Place> data = new ArrayList<>();
        if (items == null) return data;

        // Example: the input [null, a street result, a municipality without an address, a
        // municipality with an address] keeps only the last entry; a null collection gives an
        // empty list.
        for (Place place : items) {
            if (place == null) continue;
            if ((!place.isEntityTypeMunicipality()) && (!place.isEntityTypeMunicipalitySubdivision())) continue;
            if (place.address == null) continue;

            data.add(place);
        }
        return data;
    }


    public Call<SearchResponse> getAutocompleteTask(CharSequence query, String indexSet, int limit) {

        // The language is read from AppLanguage.getExtended on every call.
        final String lang = AppLanguage.getExtended();
        Double longitude = null;
        Double latitude = null;
        // Coordinates are sent only when the home location exists and passes isValidLonLat;
        // otherwise both are passed as null.
        if (mLocation != null && mLocation.isValidLonLat()) {
            longitude = mLocation.lon;
            latitude = mLocation.lat;
        }
        // query must be non-null because toString is called on it; the other fixed arguments are
        // the same on every request.
        return mAPI.search(
                query.toString(),
                limit,
                true,
                1,
                1,
                indexSet,
                lang,
                longitude,
                latitude
        );
    }
}
