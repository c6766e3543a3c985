/*
 * Backs an autocomplete dropdown with product suggestions fetched from the server. The Filter
 * calls getAPI from performFiltering, which Android runs on a background thread, with the typed
 * text. getAPI makes a blocking Retrofit call using the session token captured at construction.
 * publishResults then replaces resultList and notifies the widget. getView shows each suggestion's
 * name, highlights the text given to setHighlightText when one is set, and applies the theme's
 * text color when setUI has supplied a theme.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.contracts.shop.ProductAutocompleteResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v1.ProductAutocomplete;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import timber.log.Timber;

public class ProductAutocompleteAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * Read once in the constructor, so a token that changes later in the session is not seen by
     * this adapter instance.
     */
    private final String mToken;
    private final LayoutInflater mInflater;

    private UITheme mUI;
    /**
     * Null when no highlight is wanted; setHighlightText turns empty input into null so the check
     * in getView handles both alike.
     */
    private String mHighlightText;

    /**
     * Replaced only in publishResults, which Filter runs on the UI thread, so getCount, getItem
     * and getView read it from one thread.
     */
    private List<ProductAutocomplete> resultList = new ArrayList<>();

    public ProductAutocompleteAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mToken = Session.instance().getToken();
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public ProductAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across successive filter results.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row is reused as is; a new row is inflated only when none is supplied.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_view_row_autocomplete_product, parent, false);
        }

        TextView text = v.findViewById(R.id.name);

        // With a highlight term, the name is rendered through setTextOccurrences with HTML enabled
        // and both occurrence colors transparent; otherwise plain text is set, with "-" passed as
        // the fallback argument.
        if (!TextUtils.isEmpty(mHighlightText)) {
            ViewHelper.setTextOccurrences(
                    /* textView: */ text,
                    /* occurrenceColor: */ Color.TRANSPARENT, Color.TRANSPARENT,
                    /* html: */ true, false,
                    /* text: */ getItem(position).name, mHighlightText
            );
        }
        else {
            ViewHelper.set(text, getItem(position).name,"-");
        }

        // The theme color is applied only after setUI has given a non-null theme; otherwise the
        // row keeps whatever color it already has.
        if (mUI != null) {
            ViewHelper.setTextColorInt(text, mUI.getBackgroundTextColor());
        }

        return v;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();

                // A null constraint leaves count at 0 and values null, which publishResults treats
                // as no results.
                if (charSequence != null) {
                    final List<ProductAutocomplete> result = getAPI(mContext, charSequence.toString());
                    filterResults.values = result;
                    filterResults.count = result.size();
                }

                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // An empty or missing result keeps the previous suggestions in resultList and only
                // invalidates the data set.
                if (results != null && results.count > 0) {
                    resultList.clear();
                    resultList.addAll((List<ProductAutocomplete>) results.values);
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }

            }

        };

    }

    /**
     * Blocks on call.execute(), so it must only run off the main thread, as it does inside
     * performFiltering. It returns an empty list when context is null, the body is null or an
     * IOException is thrown; otherwise it returns response.results directly.
     */
    private List<ProductAutocomplete> getAPI(final Context context, final String query) {

        if (context == null) {
            return new ArrayList<>();
        }

        List<ProductAutocomplete> result = new ArrayList<>();

        // A new service is created for each query, using the stored token.
        final AppicClient request = AppicServiceGenerator.createService(AppicClient.class, mToken);

        Call<ProductAutocompleteResponse> call = request.getProductsAutocomplete(query);

        try {

            ProductAutocompleteResponse response = call.execute().body();

            if (response != null) {
                result = ((List<ProductAutocomplete>) response.results);
            }

        }
        catch (IOException e) {
            Timber.e(e, "Getting autocomplete products.");
        }

        return result;

    }

    public void setHighlightText(CharSequence highlightText) {
        mHighlightText = TextUtils.isEmpty(highlightText) ? null : highlightText.toString();
    }

    public void setUI(UITheme value) {
        mUI = value;
    }

}
