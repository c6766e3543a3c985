/*
 * Shows the music-styles onboarding step as a RecyclerView with an optional header followed by
 * preference groups, each drawn as a row of tappable style chips. Selection state is not kept in
 * the adapter: each chip reads its state from the SettingsContract when bound, and
 * selectPreference writes a new value back to it. Every chip is tagged with its row position and
 * its preference name, so the single click listener can look up both through getItem(View) and
 * getKey. clear and addAll do not notify the adapter.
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

import java.util.ArrayList;
import java.util.Collection;

public class OnboardingMusicStylesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final View.OnClickListener listener ;
    private final SettingsContract settings ;
    private final VariablesResponse variables ;
    private final String lang ;
    private final ArrayList<Object> mData = new ArrayList<> () ;
    private final LayoutInflater inflater ;

    public OnboardingMusicStylesRecyclerAdapter (Context context, SettingsContract settings, View.OnClickListener listener)
    {
        this.listener = listener ;

        this.variables = AssetsManager.getVariablesSafe (context) ;
        this.settings = settings ;
        // Two-letter language code used when picking each preference's display name.
        lang = AppLanguage.getTwoLetter () ;

        // Kept for inflating chips into group rows during binding.
        inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) ;
    }

    @Override
    public int getItemViewType (int position)
    {
        // Out-of-range positions give null and fall to the blank row type.
        Object item = getItem (position) ;
        if (item instanceof PreferenceGroup)
            return PreferenceGroupViewHolder.TYPE ;
        if (item instanceof Header)
            return HeaderViewHolder.TYPE ;
        return EmptyViewHolder.TYPE ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        // create a new view
        View view ;

        switch (viewType)
        {
            case HeaderViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_header_onboarding_music_styles, parent, false) ;
                ViewHelper.setClickListener (view, listener) ;
                return new HeaderViewHolder (view) ;

            case PreferenceGroupViewHolder.TYPE: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_row_onboarding_music_styles_group, parent, false) ;
                return new PreferenceGroupViewHolder (view) ;

            // Any other type, including EmptyViewHolder.TYPE, gets a blank row, so this method
            // never returns null.
            default: view = LayoutInflater.from (parent.getContext ())
                    .inflate (R.layout.list_view_row_empty, parent, false) ;
                return new EmptyViewHolder (view) ;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder (final RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof HeaderViewHolder)
        {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder ;
            Header item = (Header) mData.get (position) ;

            viewHolder.itemView.setTag (position) ;
        }
        else if (holder instanceof PreferenceGroupViewHolder)
        {
            PreferenceGroupViewHolder viewHolder = (PreferenceGroupViewHolder) holder ;
            // Recycled holders still hold chips from an earlier group, so they are removed before
            // this group's chips are added.
            viewHolder.mViewGroup.removeAllViews () ;
            PreferenceGroup item = (PreferenceGroup) mData.get (position) ;
            ArrayList<Preference> preferences = item.getDisplayPreferences (settings) ;

            // A null preference list leaves the group row with no chips.
            if (preferences != null)
                for (Preference preference : preferences)
                {
                    if (preference == null)
                        continue ;

                    TextView preferenceView = (TextView) inflater.inflate (R.layout.list_view_row_onboarding_music_style, viewHolder.mViewGroup, false) ;
                    // The plain tag holds the row position for getItem(View), and the tag under
                    // the R.string.ok key holds the preference name for getKey.
                    preferenceView.setTag (position) ;
                    preferenceView.setTag (R.string.ok, preference.name) ;
                    ViewHelper.setClickListener (preferenceView, listener) ;

                    ViewHelper.setOrHide (preferenceView, preference.getDisplayName(variables, lang)) ;
                    // Selected chips get the filled background and light text; the others get the
                    // outline and gray text.
                    boolean selected = isPreferenceSelected (preference.name) ;
                    ViewHelper.setBackgroundResource (preferenceView, selected ? R.drawable.bg_appic_64dp : R.drawable.bg_black_outline_64dp) ;
                    ViewHelper.setTextColor (preferenceView, selected ? R.color.text_light : R.color.gray_22) ;

                    viewHolder.mViewGroup.addView (preferenceView) ;
                }
        }
        else if (holder instanceof EmptyViewHolder)
        {
            // Do nothing
        }
    }

    /**
     * A preference counts as selected only when its stored value is above 0; missing settings or
     * no value for the name count as unselected.
     */
    public boolean isPreferenceSelected (String name)
    {
        if (settings == null)
            return false ;
        Integer value = settings.getPreferenceValue (name) ;
        return value != null && value > PREFERENCE_UNSELECTED_VALUE ;
    }

    public static final int PREFERENCE_UNSELECTED_VALUE = 0 ;
    /**
     * Stored for a chosen style; any value above 0 reads as selected, so 100 is selected and 0 is
     * not.
     */
    public static final int PREFERENCE_SELECTED_VALUE = 100 ;

    /**
     * Writes a fresh Preference holding only name and value. Nothing is notified, so the row must
     * be rebound before the chip shows its new state. With no settings it does nothing.
     */
    public void selectPreference (String name, boolean select)
    {
        if (settings == null)
            return ;
        Preference preference = new Preference () ;
        preference.name = name ;
        preference.value = select ? PREFERENCE_SELECTED_VALUE : PREFERENCE_UNSELECTED_VALUE ;
        settings.setPreference (preference) ;
    }

    public SettingsContract getPreferences ()
    {
        return settings ;
    }

    // Primitive functions
    @Override
    public int getItemCount ()
    {
        return mData.size () ;
    }

    public int getPosition (View view)
    {
        // Reads the default tag, which binding sets on the header row and on each chip, so a chip
        // resolves to its whole group.
        Integer position = (Integer) view.getTag () ;
        return (position == null) ? -1 : position ;
    }

    public Object getItem (View view)
    {
        return getItem (getPosition (view)) ;
    }

    public Object getItem (int position)
    {
        if (position < 0 || mData.size () <= position)
            return null ;
        return mData.get (position) ;
    }

    public void clear ()
    {
        mData.clear () ;
    }

    public void addAll (Collection<Object> items)
    {
        // Null items are skipped and nothing is notified.
        if (items == null || items.isEmpty ())
            return ;

        for (Object item : items)
        {
            if (item == null)
                continue ;
            mData.add (item) ;
        }
    }

    public String getKey (View view)
    {
        // Returns the preference name stored on a chip, or null for a view without that keyed tag.
        return (String) view.getTag (R.string.ok) ;
    }

    // Data class
    public static class Header
    {
    }

    // ViewHolder
    public static class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView mTitle ;

        public HeaderViewHolder (View itemView)
        {
            super (itemView) ;

            mTitle = itemView.findViewById (R.id.title) ;
        }

        public static final int TYPE = 0 ;
    }

    public static class PreferenceGroupViewHolder extends RecyclerView.ViewHolder
    {
        public final ViewGroup mViewGroup ;

        public PreferenceGroupViewHolder (View itemView)
        {
            super (itemView) ;

            this.mViewGroup = itemView.findViewById (R.id.item) ;
        }

        public static final int TYPE = 1 ;
    }

    // ViewHolder
    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public EmptyViewHolder (View itemView)
        {
            super (itemView) ;
        }

        /**
         * The value only has to differ from 0 and 1; onCreateViewHolder reaches this holder
         * through its default branch.
         */
        public static final int TYPE = 3 ;
    }
}
