/*
 * Supplies city suggestions from the geocoder service to an autocomplete text field. The Filter
 * built by getFilter runs on Android's filter worker thread and calls getAutocomplete, which sends
 * the lowercased, trimmed text through the Retrofit client and copies the returned entries.
 * publishResults then swaps mResultList on the UI thread and notifies the list. getCount, getItem
 * and getView read only mResultList, so the list stays empty until the first filtering pass
 * finishes. setUI is optional; without it, rows keep the layout's colours.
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
import com.bravelin.api.data.UITheme;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.apigeocoder.contracts.AutocompleteCityResponse;
import com.bravelin.apigeocoder.retrofit.AppicGeocoderClient;
import com.bravelin.apigeocoder.retrofit.AppicGeocoderServiceGenerator;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;

import java.util.ArrayList;
import java.util.Collection;

import retrofit2.Call;

import timber.log.Timber;

@SuppressWarnings({"unused"})
public class AppicGeocoderAutocompleteAdapter extends ArrayAdapter<AutocompleteCityEntry> implements Filterable {


    // Optional colour theme applied in getView; null leaves the row layout's own colours.
    private UITheme mUI;
    // Current suggestions, replaced whole by publishResults; null before the first query, which
    // getCount treats as zero rows.
    private ArrayList<AutocompleteCityEntry> mResultList;
    // Retrofit client created once in the constructor and reused for every query.
    private final AppicGeocoderClient mAPI;


    // =============================================================================================
    public AppicGeocoderAutocompleteAdapter(@NonNull Context context) {
        // The row layout must hold text1 and text2 TextViews, since getView looks both up;
        // super.getView first writes the item's toString into text1, which getView then
        // overwrites.
        super(context, R.layout.list_view_row_autocomplete_city, android.R.id.text1);
        this.mAPI = AppicGeocoderServiceGenerator.createService(AppicGeocoderClient.class);
    }


    public void setUI(UITheme UI) {
        this.mUI = UI;
    }


    @Override
    public int getCount() {
        if (mResultList == null) return 0;
        return mResultList.size();
    }


    @Override
    public AutocompleteCityEntry getItem(int position) {
        // Out-of-range positions return null instead of throwing, and so does any position while
        // the list is empty.
        if (position < 0 || position >= getCount()) return null;
        return mResultList.get(position);
    }


    @Override
    public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        final AutocompleteCityEntry entry = getItem(position);
        final TextView itemText1 = row.findViewById(android.R.id.text1);
        final TextView itemText2 = row.findViewById(android.R.id.text2);

        // The city name is wrapped in a b tag and parsed as HTML so the first line shows bold; the
        // second line joins the province and the translated country.
        itemText1.setText(Html.fromHtml(String.format("<b>%s</b>", getCityFirstLine(entry))));
        itemText2.setText(getCitySecondLine(entry));

        if (mUI != null) {
            ViewHelper.setTextColorInt(itemText1, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(itemText2, mUI.getBackgroundTextColor());
            ViewHelper.setBackgroundColorInt(row, mUI.getBackgroundColor());
        }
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
                results.values = new ArrayList<AutocompleteCityEntry>();
                results.count = 0;

                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    final ArrayList<AutocompleteCityEntry> result = getAutocomplete(constraint);
                    // getAutocomplete turns failures into an empty list, so a failed query reaches
                    // publishResults with count 0.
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

                // Example: three cities give count 3 and notifyDataSetChanged; zero cities or a
                // failed call give count 0 and notifyDataSetInvalidated.
                final boolean invalidate = results == null || results.count <= 0;
                activity.runOnUiThread(()->{
                    // Update the data on the UI thread; invalidate when nothing was found.
                    mResultList = (ArrayList<AutocompleteCityEntry>) results.values;
                    if (invalidate) notifyDataSetInvalidated();
                    else notifyDataSetChanged();
                });
            }


            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A chosen entry is written into the field as the bare city name, without the bold
                // markup used in the row.
                if (resultValue instanceof AutocompleteCityEntry)
                    return getCityFirstLine((AutocompleteCityEntry) resultValue);
                return super.convertResultToString(resultValue);
            }
        };
    }


    // =============================================================================================
    @Nullable
    public static String getCityFirstLine(AutocompleteCityEntry entry) {
        if (entry.city == null) return null;
        return entry.city;
    }


    @Nullable
    public static String getCitySecondLine(AutocompleteCityEntry entry) {
        // Tools.join receives the province and the translated country with ", " as the separator.
        return Tools.join(", ", new String[]{entry.province, entry.getCountryTranslation()});
    }


    // =============================================================================================
    @Nullable
    private ArrayList<AutocompleteCityEntry> getAutocomplete(CharSequence message) {
        final Call<AutocompleteCityResponse> response = getAutocompleteTask(message);
        try {
            // execute blocks until the HTTP call finishes, which is possible here because
            // performFiltering runs off the UI thread; any exception is logged and falls through
            // to the empty list.
            final AutocompleteCityResponse result = response.execute().body();
            assert result != null;
            return filterCity(result.data);

        } catch (Throwable e) {
            Timber.e(e);
        }

        return new ArrayList<>();
    }


    public static ArrayList<AutocompleteCityEntry> filterCity(@Nullable Collection<AutocompleteCityEntry> items) {
        final ArrayList<AutocompleteCityEntry> data = new ArrayList<>();
        // Null input gives an empty list; otherwise every entry is added unchanged to a new
        // ArrayList.
        if (items == null) return data;

        data.addAll(items);
        return data;
    }


    public Call<AutocompleteCityResponse> getAutocompleteTask(CharSequence message) {

        String str = "";
        // Null becomes an empty query; otherwise the text is lowercased with the default locale
        // and trimmed, so "  Paris " is sent as "paris".
        if (message != null)
            str = message.toString().toLowerCase().trim();

        return mAPI.autocompleteCity(str);
    }
}
