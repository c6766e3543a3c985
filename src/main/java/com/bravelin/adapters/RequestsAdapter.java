/*
 * Shows recorded HTTP requests from a Realm collection as RecyclerView rows. onCreateViewHolder
 * inflates a row layout by view type and builds a RequestItemViewHolder, which looks up its child
 * views once and wires click forwarding. onBindViewHolder then fills the row through
 * bindNotification, using one shared RequestsAdapterSettings instance for its colours. Those
 * colours are resolved from resources once, when the adapter is constructed, so a bind only
 * compares strings and integers. Clicks on the row, the request body title and the response body
 * title all reach the single OnItemClickListener with the clicked view's id and the row's adapter
 * position.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.db.realm.requests.RequestRealm;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.widget.realm.RealmRecyclerViewAdapter;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;

import io.realm.OrderedRealmCollection;

public class RequestsAdapter extends RealmRecyclerViewAdapter<RequestRealm,
        RequestsAdapter.RequestItemViewHolder> {

    protected final LayoutInflater inflater;
    /**
     * Shared by the adapter and every holder it creates; the holders call it on clicks and it is
     * also passed into each bind.
     */
    protected final OnItemClickListener<Object> listener;
    protected final RequestsAdapterSettings settings;

    private final RecyclerView.RecycledViewPool viewPool;

    public RequestsAdapter(@NonNull final Context context,
                           @Nullable final OrderedRealmCollection<RequestRealm> notifications,
                           @NonNull final OnItemClickListener<Object> listener) {
        super(notifications, true);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;

        // Colour resources are resolved here once and then reused by every bind, instead of being
        // looked up per row.
        this.settings = new RequestsAdapterSettings(context);

        // One pool is created per adapter and handed to every view holder this adapter creates.
        viewPool = new RecyclerView.RecycledViewPool();
    }

    public RequestsAdapterSettings getSettings() {
        return settings;
    }

    @Override
    public RequestItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The view type selects the row layout: TYPE_REQUEST gets the request row and any other
        // value gets the empty row layout.
        @LayoutRes final int layout;
        if (viewType == RequestItemViewHolder.TYPE_REQUEST) {
            layout = R.layout.list_view_row_request;
        }
        else {
            layout = R.layout.list_view_row_empty;
        }

        final View view = inflater.inflate(layout, parent, false);

        // The same viewType is stored in the holder, so onBindViewHolder can tell later whether
        // its child views were looked up.
        return new RequestItemViewHolder(view, viewType, listener, viewPool);
    }

    @Override
    public void onBindViewHolder(final RequestItemViewHolder holder, final int position) {
        final RequestRealm item = getItem(position);
        // A null item leaves the holder showing whatever it was last bound to.
        if (item == null) {
            return;
        }
        // Only request holders have their child views looked up, so binding is skipped for any
        // other type.
        if (holder.viewType == RequestItemViewHolder.TYPE_REQUEST) {
            holder.bindNotification(item, settings, listener, inflater, this);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position reports TYPE_REQUEST, so each row is inflated from the request layout.
        return RequestItemViewHolder.TYPE_REQUEST;
    }

    /**
     * Holds the resolved colours for HTTP method names and response codes; getMethodColor and
     * getStatusColor map a request's values to one of these ints.
     */
    public static class RequestsAdapterSettings {
        private static final String METHOD_GET = "GET";
        private static final String METHOD_POST = "POST";
        private static final String METHOD_PUT = "PUT";
        private static final String METHOD_PATCH = "PATCH";
        private static final String METHOD_DELETE = "DELETE";
        private static final String METHOD_HEAD = "HEAD";
        private static final String METHOD_OPTIONS = "OPTIONS";

        public final int colorGet;
        public final int colorPost;
        public final int colorPut;
        public final int colorPatch;
        public final int colorDelete;
        public final int colorHead;
        public final int colorOptions;
        public final int colorBlack;
        public final int colorSuccess;
        public final int colorError;

        public RequestsAdapterSettings(final Context context) {
            this.colorGet = ContextCompat.getColor(context, R.color.green);
            this.colorPost = ContextCompat.getColor(context, R.color.orange);
            this.colorPut = ContextCompat.getColor(context, R.color.turquoise);
            this.colorPatch = ContextCompat.getColor(context, R.color.text_blue);
            this.colorDelete = ContextCompat.getColor(context, R.color.appic);
            this.colorHead = ContextCompat.getColor(context, R.color.green);
            this.colorOptions = ContextCompat.getColor(context, R.color.beige);
            this.colorBlack = ContextCompat.getColor(context, R.color.text_black);
            this.colorSuccess = ContextCompat.getColor(context, R.color.green);
            this.colorError = ContextCompat.getColor(context, R.color.red);
        }

        /**
         * Matching is exact and case-sensitive through TextUtils.equals, so "GET" gives colorGet
         * but "get", null or any unlisted method falls through to colorBlack.
         */
        public int getMethodColor(@Nullable final String method) {
            if (TextUtils.equals(METHOD_GET, method)) {
                return colorGet;
            }
            else if (TextUtils.equals(METHOD_POST, method)) {
                return colorPost;
            }
            else if (TextUtils.equals(METHOD_PUT, method)) {
                return colorPut;
            }
            else if (TextUtils.equals(METHOD_PATCH, method)) {
                return colorPatch;
            }
            else if (TextUtils.equals(METHOD_DELETE, method)) {
                return colorDelete;
            }
            else if (TextUtils.equals(METHOD_HEAD, method)) {
                return colorHead;
            }
            else if (TextUtils.equals(METHOD_OPTIONS, method)) {
                return colorOptions;
            }
            return colorBlack;
        }

        /**
         * A null code means no response is recorded and gets colorBlack. Otherwise only 200 to 299
         * count as success: 204 gives colorSuccess, while 304 or 500 give colorError.
         */
        public int getStatusColor(@Nullable final Integer status) {
            if (status == null) {
                return colorBlack;
            }
            return status >= 200 && status < 300 ? colorSuccess : colorError;
        }
    }

    /**
     * Caches the child views of one request row and forwards clicks; viewType is fixed at
     * construction and decides whether any lookups happen.
     */
    public static class RequestItemViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE_REQUEST = 1;
        public final int viewType;

        private View root;
        private View expand;
        private TextView method;
        private TextView url;
        private TextView status;
        private View requestHeadersTitle;
        private TextView requestHeaders;
        private View requestBodyTitle;
        private TextView requestBody;
        private View responseHeadersTitle;
        private TextView responseHeaders;
        private View responseBodyTitle;
        private TextView responseBody;

        public RequestItemViewHolder(final View itemView, final int viewType,
                                     final OnItemClickListener<Object> listener,
                                     final RecyclerView.RecycledViewPool viewPool) {
            super(itemView);
            this.viewType = viewType;

            // Holders of other types keep every child view field null and get no click listeners,
            // which is why binding is guarded by the type check.
            if (viewType != TYPE_REQUEST) {
                return;
            }

            root = itemView.findViewById(R.id.item);
            expand = itemView.findViewById(R.id.expand);
            method = itemView.findViewById(R.id.method);
            url = itemView.findViewById(R.id.url);
            status = itemView.findViewById(R.id.status);
            requestHeadersTitle = itemView.findViewById(R.id.request_headers_title);
            requestHeaders = itemView.findViewById(R.id.request_headers);
            requestBodyTitle = itemView.findViewById(R.id.request_body_title);
            requestBody = itemView.findViewById(R.id.request_body);
            responseHeadersTitle = itemView.findViewById(R.id.response_headers_title);
            responseHeaders = itemView.findViewById(R.id.response_headers);
            responseBodyTitle = itemView.findViewById(R.id.response_body_title);
            responseBody = itemView.findViewById(R.id.response_body);

            // Each listener passes the clicked view's id, so one listener can tell a row click
            // from a click on either body title; the position is read at click time, not when the
            // holder is created.
            ViewHelper.setClickListener(root, view -> listener.onItemClick(view.getId(), getBindingAdapterPosition(), null));

            ViewHelper.setClickListener(requestBodyTitle, view -> listener.onItemClick(view.getId(), getBindingAdapterPosition(), null));

            ViewHelper.setClickListener(responseBodyTitle, view ->
                  listener.onItemClick(view.getId(), getBindingAdapterPosition(), null));
        }

        public void bindNotification(@NonNull final RequestRealm item,
                                     @NonNull final RequestsAdapterSettings settings,
                                     @NonNull final OnItemClickListener<Object> listener,
                                     @NonNull final LayoutInflater inflater,
                                     @NonNull final RequestsAdapter adapter) {

            // The method text and its colour come from the same realmGet$method value, so an
            // unknown method is still shown, in black.
            ViewHelper.set(method, item.realmGet$method());
            ViewHelper.setTextColorInt(method, settings.getMethodColor(item.realmGet$method()));

            ViewHelper.set(url, item.realmGet$url());

            // A present code is turned into text, for example 404 becomes "404"; a missing code is
            // passed as an empty string to setOrHide, and its colour falls back to black through
            // getStatusColor.
            ViewHelper.setOrHide(status, item.realmGet$responseCode() != null ? "" + item.realmGet$responseCode() : "");
            ViewHelper.setTextColorInt(status, settings.getStatusColor(item.realmGet$responseCode()));

            ViewHelper.setOrHide(requestHeaders, item.realmGet$requestHeaders());
            // Each section title's visibility follows whether ViewHelper reports its content view
            // visible after setOrHide, so setOrHide must run first for each pair.
            ViewHelper.setVisible(requestHeadersTitle, ViewHelper.anyVisible(requestHeaders));

            ViewHelper.setOrHide(requestBody, item.realmGet$requestBody());
            ViewHelper.setVisible(requestBodyTitle, ViewHelper.anyVisible(requestBody));

            ViewHelper.setOrHide(responseHeaders, item.realmGet$responseHeaders());
            ViewHelper.setVisible(responseHeadersTitle, ViewHelper.anyVisible(responseHeaders));

            ViewHelper.setOrHide(responseBody, item.realmGet$responseBody());
            ViewHelper.setVisible(responseBodyTitle, ViewHelper.anyVisible(responseBody));
        }
    }
}
