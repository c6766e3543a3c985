/*
 * Shows a list made of Header markers and PreferenceGroup items, where each group row is filled at
 * bind time with one TextView per displayed preference. Each preference row is tagged with its
 * adapter position and its preference name, so the shared click listener can use getPosition and
 * getKey and then call selectPreference. Selection state is read from and written to the
 * SettingsContract, and a preference counts as selected when its stored value is positive. Items
 * are loaded through clear and addAll, and neither one calls a notify method, so the caller has to
 * refresh the list afterwards.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Preference;
import com.bravelin.api.data.PreferenceGroup;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collection;

public class PreferencesMusicStylesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final View.OnClickListener listener;
    /**
     * Holds Header, PreferenceGroup or any other non-null object; any other type is shown as an
     * empty row.
     */
    private final ArrayList<Object> mData = new ArrayList<>();
    private final SettingsContract settings;
    private final LayoutInflater inflater;
    private final VariablesResponse variables;
    private final String lang;

    public PreferencesMusicStylesRecyclerAdapter(final Context context, SettingsContract settings, View.OnClickListener listener) {
        this.listener = listener;
        // The variables and the two-letter language are used by getDisplayName to label each
        // preference, and the language is read only once here.
        this.variables = AssetsManager.getVariablesSafe(context);
        this.settings = settings;
        this.lang = AppLanguage.getTwoLetter();
        // Used in onBindViewHolder to build the per-preference rows, while onCreateViewHolder
        // inflates from the parent's context.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem(int) returns null for an out-of-range position, which falls through to the empty
        // row type.
        final Object obj = getItem(position);
        if (obj instanceof PreferenceGroup) return PreferenceGroupViewHolder.TYPE;
        if (obj instanceof Header) return HeaderViewHolder.TYPE;
        return EmptyViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case HeaderViewHolder.TYPE:
                final View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_header_preferences_music_styles, parent, false);
                // The header and the group container also get the shared listener, so it must cope
                // with views that carry no preference key.
                ViewHelper.setClickListener(header, listener);
                return new HeaderViewHolder(header);
            case PreferenceGroupViewHolder.TYPE:
                final View itemGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_preferences_music_styles_group, parent, false);
                ViewHelper.setClickListener(itemGroup, listener);
                // The listener is passed in, but the holder constructor does not use it.
                return new PreferenceGroupViewHolder(itemGroup, listener);
        }
        final View empty = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_empty, parent, false);
        return new EmptyViewHolder(empty);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FontHelper.setTypeface(holder.itemView);
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
            final Header item = (Header) mData.get(position);

            // Lets getPosition resolve a header click; the title text itself comes from the
            // layout, and only its typeface is set here.
            headerHolder.itemView.setTag(position);

            FontHelper.setTypefaceMedium(headerHolder.mTitle);

        } else if (holder instanceof PreferenceGroupViewHolder) {
            final PreferenceGroupViewHolder itemHolder = (PreferenceGroupViewHolder)holder;
            // Holders are recycled, so the rows of the group bound last must be removed first, or
            // rows from several groups would pile up.
            itemHolder.mViewGroup.removeAllViews();
            final PreferenceGroup item = (PreferenceGroup) mData.get(position);
            final ArrayList<Preference> displayPreferences = item.getDisplayPreferences(settings);
            // A null list leaves the group container empty.
            if (displayPreferences == null) return;
            for (Preference preference : displayPreferences) {
                if (preference == null) continue;
                final TextView row = (TextView) inflater.inflate(R.layout.list_view_row_preferences_music_style, itemHolder.mViewGroup, false);
                // The plain tag carries the position for getPosition, and the tag keyed by
                // R.string.ok carries the preference name for getKey.
                row.setTag(position);
                row.setTag(R.string.ok, preference.name);
                ViewHelper.setClickListener(row, listener);

                ViewHelper.setOrHide(row, preference.getDisplayName(variables, lang));

                // For example, a stored value of 100 gives the highlighted background and light
                // text, while 0 or no value gives the gray style.
                final boolean isSelected = isPreferenceSelected(preference.name);
                ViewHelper.setBackgroundResource(row, (isSelected ? R.drawable.bg_appic_22dp_bottom_left : R.drawable.bg_gray_22dp_bottom_left));
                ViewHelper.setTextColor(row, isSelected ? R.color.text_light : R.color.gray_22);

                itemHolder.mViewGroup.addView(row);
            }
        }
    }

    /**
     * With no settings, every preference reads as unselected; otherwise the value must be non-null
     * and above zero.
     */
    public boolean isPreferenceSelected(String key) {
        if (settings == null) return false;
        final Integer preferenceValue = settings.getPreferenceValue(key);
        return (preferenceValue != null && preferenceValue > 0);
    }

    /**
     * Writes a new Preference holding only the name and 100 or 0; nothing happens when settings is
     * null.
     */
    public void selectPreference(String key, boolean value) {
        if (settings == null) return;
        final Preference response = new Preference();
        response.name = key;
        response.value = value ? PREFERENCE_SELECTED_VALUE : PREFERENCE_UNSELECTED_VALUE;
        settings.setPreference(response);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Views without a tag give RecyclerView.NO_POSITION, which getItem(int) turns into null.
     */
    public int getPosition(View v) {
        final Integer position = (Integer) v.getTag();
        return position != null ? position : RecyclerView.NO_POSITION;
    }

    public Object getItem(View v) {
        return getItem(getPosition(v));
    }

    /**
     * For example, with 3 items, positions 0 to 2 return an item, while -1 and 3 return null.
     */
    public Object getItem(int position) {
        return position >= 0 && mData.size() > position ? mData.get(position) : null;
    }

    public void clear() {
        mData.clear();
    }

    /**
     * A null or empty collection is ignored and null entries are skipped; items are appended after
     * any that are already there.
     */
    public void addAll(Collection<Object> collection) {
        if (collection == null || collection.isEmpty()) return;

        for (Object item : collection) {
            if (item == null) continue;
            mData.add(item);
        }
    }

    /**
     * Returns null for views without the keyed tag, such as the header and the group container.
     */
    public String getKey(View v) {
        return (String) v.getTag(R.string.ok);
    }

    /**
     * A marker with no fields; only its type is checked to choose the header row.
     */
    public static class Header {
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;
        public final TextView mTitle;

        public HeaderViewHolder(View view) {
            super(view);
            this.mTitle = view.findViewById(R.id.title);
        }
    }

    public static class PreferenceGroupViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;
        public final ViewGroup mViewGroup;

        public PreferenceGroupViewHolder(View view, View.OnClickListener listener) {
            super(view);
            mViewGroup = view.findViewById(R.id.item);

        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Used for any item that is neither a Header nor a PreferenceGroup.
         */
        public static final int TYPE = 3;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * selectPreference writes these values, and isPreferenceSelected treats any value above zero
     * as selected.
     */
    public static final int PREFERENCE_SELECTED_VALUE = 100;
    public static final int PREFERENCE_UNSELECTED_VALUE = 0;
}
