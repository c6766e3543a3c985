/*
 * Drives a RecyclerView picker for music styles whose rows, held in mData, are Header objects (a
 * filter bar with all, favourites and custom buttons), PreferenceGroup objects (a group header
 * plus one toggleable view per style) or anything else, which renders as an empty row. The picked
 * style keys live in the `selected` set, and MusicStylesManager supplies the known styles and the
 * session user's favourites. Clicks on group headers, the unselect-all link and the filter buttons
 * arrive at this adapter's onClick, which changes the set, calls notifyDataSetChanged and then
 * forwards the click to the outer listener. Rebinding derives every checked state from the set:
 * item alpha, each group's checkbox, and the header's checked filter through
 * detectFilterSelection. Item views are wired to the outer listener instead, which can read a
 * style key with getKey and change the set with setSelected.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Preference;
import com.bravelin.api.data.PreferenceGroup;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue", "RedundantSuppression"})
public class MusicStylesPickerRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    // Passed to PreferenceGroup.getDisplayPreferences while binding, so it decides which
    // preferences a group row shows.
    private final SettingsContract settings;
    private final VariablesResponse variables;
    private final LayoutInflater inflater;
    private final MusicStylesManager musicStylesManager;

    // Currently picked style keys. setSelected(Collection), addSelected and selectGroup only admit
    // styles that musicStylesManager knows, while setSelected(String, boolean) adds whatever key
    // it is given.
    private final HashSet<String> selected;

    private final String unselectAllText;
    private final SetCheckedFunc<TextView> setCheckedHeader;
    private final View.OnClickListener listener;
    private final String lang;
    private final SetCheckedFunc<TextView> setCheckedItem;

    // Rows in display order; add and addAll skip null entries, so every position holds a non-null
    // object.
    private final ArrayList<Object> mData = new ArrayList<>();

    public static class Header {
    }

    // Row for any data object that is neither a Header nor a PreferenceGroup, inflated from
    // list_view_row_empty.
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public final static int TYPE = 3;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Adapter position whose group shows the unselect-all link; the three-argument constructor
    // passes -1, which matches no position, so the link stays hidden there.
    private final int unselectAllPosition;

    // Group row: a header that toggles the whole group, an unselect-all link, and a container that
    // onBindViewHolder refills with one view per preference. Header and link clicks go to the
    // listener passed in, which is the adapter itself.
    public static class PreferenceGroupViewHolder extends RecyclerView.ViewHolder {

        public final static int TYPE = 1;

        public final TextView mHeader;
        public final TextView mUnselectAll;
        public final ViewGroup mViewGroup;

        public PreferenceGroupViewHolder(View itemView, View.OnClickListener listener, String unselectAllText) {
            super(itemView);
            mHeader = itemView.findViewById(R.id.item_header);
            mViewGroup = itemView.findViewById(R.id.item);
            mUnselectAll = itemView.findViewById(R.id.action_unselect_all);
            // The text is parsed as HTML so that markup inside the string resource renders.
            ViewHelper.setOrHide(mUnselectAll, Html.fromHtml(unselectAllText));
            ViewHelper.setClickListener(listener, mHeader, mUnselectAll);
        }
    }

    private final int headerLayout;
    private final int groupLayout;
    private final int itemLayout;

    // Filter bar with three mutually exclusive buttons. Each button's checked state is kept in its
    // tag, written by the SetCheckedFunc and read back by getChecked.
    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final static int TYPE = 0;

        public final TextView mTitle;

        public final Button mFilterAll;
        public final Button mFilterFavourite;
        public final Button mFilterCustom;

        private final View.OnClickListener mListener;
        private final SetCheckedFunc mSetChecked;

        public HeaderViewHolder(View itemView,
                                View.OnClickListener listener,
                                SetCheckedFunc setChecked) {
            super(itemView);
            mListener = listener;
            mTitle = itemView.findViewById(R.id.title);
            mFilterAll = itemView.findViewById(R.id.filter_all);
            mFilterFavourite = itemView.findViewById(R.id.filter_favourite);
            // The favourites filter is shown only while a session exists, which matches
            // detectFilterSelection offering favourites only in that case.
            ViewHelper.setVisible(mFilterFavourite, Session.instance().exists());
            mFilterCustom = itemView.findViewById(R.id.filter_custom);

            ViewHelper.setClickListener(this, mFilterAll, mFilterFavourite, mFilterCustom);
            mSetChecked = setChecked;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.filter_all:
                case R.id.filter_custom:
                case R.id.filter_favourite:
                    setChecked(view);
                    if (mListener != null) {
                        mListener.onClick(view);
                    }
                    break;
            }
        }

        /**
         * Returns the first button whose tag is Boolean true, tested in the order all, favourite,
         * custom. It returns null when no button carries such a tag, for example with a
         * SetCheckedFunc that writes no tag.
         */
        public View getChecked() {
            if (isChecked(mFilterAll)) {
                return mFilterAll;
            }

            if (isChecked(mFilterFavourite)) {
                return mFilterFavourite;
            }

            if (isChecked(mFilterCustom)) {
                return mFilterCustom;
            }

            return null;
        }

        private boolean isChecked(View view) {
            Boolean checked = (Boolean) ViewHelper.getTag(view);
            return checked != null && checked;
        }

        /**
         * Null falls back to the all filter. Each button is passed true only when its id matches,
         * so one button is drawn checked; with a null SetCheckedFunc nothing changes.
         */
        public void setChecked(View checked) {
            if (checked == null) {
                checked = mFilterAll;
            }

            if (mSetChecked != null) {
                mSetChecked.apply(mFilterAll, checked.getId() == mFilterAll.getId());
                mSetChecked.apply(mFilterFavourite, checked.getId() == mFilterFavourite.getId());
                mSetChecked.apply(mFilterCustom, checked.getId() == mFilterCustom.getId());
            }
        }
    }

    // Strategy for drawing a view as checked or unchecked; filter buttons and style items each get
    // their own.
    public abstract static class SetCheckedFunc<T extends View> {

        public abstract void apply(T view, boolean checked);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        if (object instanceof PreferenceGroup) {
            return PreferenceGroupViewHolder.TYPE;
        } else if (object instanceof Header) {
            return HeaderViewHolder.TYPE;
        } else {
            return EmptyViewHolder.TYPE;
        }
    }

    // Holds the full style list and the session user's favourites and answers questions about a
    // selection; all comparisons use equals on the style keys.
    public static class MusicStylesManager {

        public final ArrayList<String> allMusicStyles;
        public final ArrayList<String> userMusicStyles;
        private final VariablesResponse variables;

        public MusicStylesManager(PreferencesResponse preferences, VariablesResponse variables) {
            this.variables = variables;
            // Built with a new default SettingsContract, not the adapter's settings.
            this.allMusicStyles = preferences.getAllMusicStyles(new SettingsContract());

            this.userMusicStyles = new ArrayList<>();
            // Session favourites keep their stored order but are kept only if they appear in
            // allMusicStyles, so selectFavourite never brings in unknown keys.
            final LinkedHashSet<String> userMusicStyles = Session.instance().getMusicStyles();
            if (userMusicStyles != null) {
                for (String style : userMusicStyles) {
                    if (exists(style)) {
                        this.userMusicStyles.add(style);
                    }
                }
            }
        }

        public boolean exists(String musicStyle) {
            return allMusicStyles.contains(musicStyle);
        }

        public boolean isNoneSelected(Collection<String> selected) {
            return selected == null || selected.isEmpty();
        }

        /**
         * Needs a non-null collection. Size equality plus containsAll: with all=[rock, jazz],
         * {rock, jazz} passes while {rock} fails on size.
         */
        public boolean isAllSelected(Collection<String> selected) {
            return selected.size() == allMusicStyles.size()
                    && selected.containsAll(allMusicStyles);
        }

        /**
         * At least one favourite is required, so an empty selection never counts as favourites.
         * With favourites [rock, jazz], {rock, jazz} is true, while {rock, jazz, pop} fails the
         * size check.
         */
        public boolean isFavouritesSelected(Collection<String> selected) {
            return selected.size() == userMusicStyles.size()
                    && userMusicStyles.size() > 0
                    && selected.containsAll(userMusicStyles);
        }

        /**
         * Labels are tried in order: none gives null, then favourites, then all, then custom when
         * it is non-empty. Only after those are the selected keys translated for the current
         * language and joined. Favourites is tested before all, so if the favourites equal every
         * style the favourites label wins.
         */
        public String getMusicStylesDisplay(Collection<String> selected,
                                             String separator,
                                             String favourites,
                                             String all,
                                             String custom) {

            // This null check runs first, so the later checks, which call size on the collection,
            // always receive a non-null one.
            if (isNoneSelected(selected)) {
                return null;
            }

            if (isFavouritesSelected(selected)) {
                return favourites;
            }

            if (isAllSelected(selected)) {
                return all;
            }

            if (!TextUtils.isEmpty(custom)) {
                return custom;
            }

            final String lang = AppLanguage.getTwoLetter();
            final ArrayList<String> displayList = new ArrayList<>(selected.size());
            BaseResponse.translateMusicStyles(variables, lang, selected, displayList);
            // Null, not an empty string, when the translation produced no entries.
            if (displayList.isEmpty()) {
                return null;
            }
            return Tools.join(separator, displayList);
        }
    }

    public MusicStylesManager getManager() {
        return musicStylesManager;
    }

    // The selection starts empty and there are no rows until add or addAll is called; the
    // unselect-all text is read from resources once, here.
    public MusicStylesPickerRecyclerAdapter(
            Context context,
            PreferencesResponse preferences,
            VariablesResponse variables,
            SettingsContract settings,
            String lang,
            LayoutInflater inflater,
            View.OnClickListener listener,
            int headerLayout,
            int groupLayout,
            int itemLayout,
            SetCheckedFunc<TextView> setCheckedHeader,
            SetCheckedFunc<TextView> setCheckedItem,
            int unselectAllPosition) {
        this.listener = listener;
        this.variables = variables;
        this.settings = settings;
        this.musicStylesManager = new MusicStylesManager(preferences, variables);
        this.lang = lang;
        this.inflater = inflater;
        selected = new HashSet<>();
        this.headerLayout = headerLayout;
        this.groupLayout = groupLayout;
        this.itemLayout = itemLayout;
        this.setCheckedHeader = setCheckedHeader;
        this.setCheckedItem = setCheckedItem;
        this.unselectAllPosition = unselectAllPosition;
        this.unselectAllText = context.getString(R.string.unselect_all_underlined);
    }

    // Supplies variables from AssetsManager, a default SettingsContract, the current two-letter
    // language and an inflater built from the context.
    public MusicStylesPickerRecyclerAdapter(
            Context context,
            PreferencesResponse preferences,
            View.OnClickListener listener,
            int headerLayout, int groupLayout, int itemLayout,
            SetCheckedFunc<TextView> setCheckedHeader,
            SetCheckedFunc<TextView> setCheckedItem,
            int unselectAllPosition) {
        this(context, preferences,
                AssetsManager.getVariablesSafe(context),
                new SettingsContract(),
                AppLanguage.getTwoLetter(),
                LayoutInflater.from(context),
                listener, headerLayout, groupLayout,
                itemLayout, setCheckedHeader, setCheckedItem, unselectAllPosition);
    }

    // Uses the music-style dialog layouts, the teal filter styling and -1 for unselectAllPosition.
    public MusicStylesPickerRecyclerAdapter(
            Context context,
            PreferencesResponse preferences,
            View.OnClickListener listener) {
        this(context, preferences, listener,
                R.layout.list_view_header_dialog_music_styles,
                R.layout.list_view_row_dialog_music_styles_group,
                R.layout.list_view_row_dialog_music_style,
                new SetCheckedFunc<TextView>() {
                    // Picks a left, middle or right background by button id, then stores the
                    // checked flag as the view tag that HeaderViewHolder.getChecked reads. Views
                    // with any other id get only the tag and the text colour.
                    @Override
                    public void apply(TextView view, boolean checked) {
                        if (view == null) {
                            return;
                        }

                        switch (view.getId()) {
                            case R.id.filter_all:
                                ViewHelper.setBackgroundResource(view, checked
                                        ? R.drawable.btn_bg_venue_teal_dark_16dp_left
                                        : R.drawable.btn_bg_transparent_venue_teal_dark_16dp_left);
                                break;
                            case R.id.filter_favourite:
                                ViewHelper.setBackgroundResource(view, checked
                                        ? R.drawable.btn_bg_venue_teal_dark
                                        : R.drawable.btn_bg_transparent_venue_teal_dark);
                                break;
                            case R.id.filter_custom:
                                ViewHelper.setBackgroundResource(view, checked
                                        ? R.drawable.btn_bg_venue_teal_dark_16dp_right
                                        : R.drawable.btn_bg_transparent_venue_teal_dark_16dp_right);
                                break;
                        }
                        view.setTag(checked);
                        ViewHelper.setTextColor(view, checked ? R.color.text_light : R.color.venue_teal_dark);
                    }
                },
                new SetCheckedFunc<TextView>() {
                    @Override
                    public void apply(TextView view, boolean checked) {
                        // Unselected items are drawn at half opacity.
                        view.setAlpha(checked ? 1f : 0.5f);
                    }
                },
                -1);
    }

    // Last bound header holder, null until the header row is bound; detectFilterSelection and
    // getHeaderSelection depend on it.
    private HeaderViewHolder mHeader;
    // Optional theme. When it is null, binding leaves colours untouched and the header title only
    // gets the medium typeface; it applies only to rows bound after setUI.
    private UITheme ui;

    public void setUI(UITheme ui) {
        this.ui = ui;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case HeaderViewHolder.TYPE:
                View headerView = inflater.inflate(headerLayout, parent, false);
                // The adapter is the header's listener, so filter clicks reach onClick through
                // HeaderViewHolder.onClick.
                return new HeaderViewHolder(headerView, this, setCheckedHeader);

            case PreferenceGroupViewHolder.TYPE:
                View groupView = inflater.inflate(groupLayout, parent, false);
                // The whole group row is wired to the outer listener, while its header and
                // unselect-all link are wired to this adapter.
                ViewHelper.setClickListener(groupView, listener);
                return new PreferenceGroupViewHolder(groupView, this, unselectAllText);
        }

        View emptyView = inflater.inflate(R.layout.list_view_row_empty, parent, false);
        return new EmptyViewHolder(emptyView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // Stored before detectFilterSelection is called on the next lines, because that method
            // reads the filter buttons from mHeader.
            mHeader = (HeaderViewHolder) holder;
            final Header header = (Header) mData.get(position);
            mHeader.itemView.setTag(position);
            mHeader.setChecked(detectFilterSelection());

            if (ui != null) {
                ViewHelper.setTextColorInt(mHeader.mTitle, ui.getBackgroundTextColor());
            } else {
                FontHelper.setTypefaceMedium(mHeader.mTitle);
            }
            return;
        }

        if (holder instanceof PreferenceGroupViewHolder) {
            final PreferenceGroupViewHolder groupHolder = (PreferenceGroupViewHolder) holder;

            if (ui != null) {
                ViewHelper.setBackgroundColorInt(groupHolder.itemView, ui.getBackgroundColor());
                ViewHelper.setTextColorInt(groupHolder.mUnselectAll, ui.getBackgroundTextColor());
            }
            // The link shows only on the group at unselectAllPosition.
            ViewHelper.setVisible(groupHolder.mUnselectAll, position == unselectAllPosition);

            // Holders are recycled, so the previous group's item views must be removed or they
            // would pile up with the new ones.
            groupHolder.mViewGroup.removeAllViews();
            final PreferenceGroup group = (PreferenceGroup) mData.get(position);
            final ArrayList<Preference> preferences = group.getDisplayPreferences(settings);
            // Starts true and is ANDed once per item, so a group with no non-null preferences
            // shows its checkbox as on.
            boolean isInputSelectedAll = true;
            if (preferences != null) {
                for (Preference preference : preferences) {
                    if (preference == null) {
                        continue;
                    }

                    final TextView itemView = (TextView) inflater.inflate(itemLayout, groupHolder.mViewGroup, false);
                    // Items carry their group's position, not their own, so getItem on an item
                    // view returns its PreferenceGroup.
                    itemView.setTag(position);
                    // the preference key is kept under the R.string.ok tag, read back by getKey()
                    itemView.setTag(R.string.ok, preference.name);
                    ViewHelper.setClickListener(itemView, listener);
                    ViewHelper.setOrHide(itemView, preference.getDisplayName(variables, lang));
                    FontHelper.setTypeface(itemView);

                    final boolean isPreferenceSelected = isSelected(preference.name);
                    isInputSelectedAll &= isPreferenceSelected;
                    setCheckedItem.apply(itemView, isPreferenceSelected);

                    groupHolder.mViewGroup.addView(itemView);
                }
            }

            // Without a theme the group header gets its title, checkbox and tag but no colours.
            if (groupHolder.mHeader == null) {
                return;
            }
            {
                // The group position lets onClick's getItem find this group when its header is
                // tapped.
                ViewHelper.setTag(position, groupHolder.mHeader);
                ViewHelper.setOrHide(groupHolder.mHeader, group.getDisplayName(variables));
                ViewHelper.setDrawableStart(groupHolder.mHeader, isInputSelectedAll
                        ? R.drawable.ic_check_box_on
                        : R.drawable.ic_check_box_off);
                if (ui == null) {
                    return;
                }
                ViewHelper.setDrawableTintInt(groupHolder.mHeader, isInputSelectedAll
                        ? ui.getPrimaryColor()
                        : ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(groupHolder.mHeader, isInputSelectedAll
                        ? ui.getPrimaryColor()
                        : ui.getBackgroundTextColor());
            }
        }
    }

    // Null until a header row has been bound.
    public View getHeaderSelection() {
        if (mHeader == null)
            return null;

        return mHeader.getChecked();
    }

    // Favourites win only while a session is open, then all; otherwise custom, so the result is
    // never null. After the custom filter clears the selection, the empty set fails favourites
    // (which needs at least one style) and fails all whenever the full list is non-empty, giving
    // custom. mHeader must already be set.
    public View detectFilterSelection() {
        boolean isSessionOpen = Session.instance().exists();

        if (isSessionOpen && musicStylesManager.isFavouritesSelected(selected)) {
            return mHeader.mFilterFavourite;
        }

        if (musicStylesManager.isAllSelected(selected)) {
            return mHeader.mFilterAll;
        }

        return mHeader.mFilterCustom;
    }

    public boolean isAllSelected() {
        return musicStylesManager.isAllSelected(selected);
    }

    public boolean isFavouritesSelected() {
        return musicStylesManager.isFavouritesSelected(selected);
    }

    public boolean isNoneSelected() {
        return musicStylesManager.isNoneSelected(selected);
    }

    public void selectAll() {
        setSelected(musicStylesManager.allMusicStyles);
    }

    public void selectFavourite() {
        setSelected(musicStylesManager.userMusicStyles);
    }

    // Toggles the group: if every known style in it is already selected they are all deselected,
    // otherwise all are selected.
    public void selectGroup(PreferenceGroup group) {
        if (group == null) {
            return;
        }

        addSelected(group.preferences, !isSelected(group.preferences));
    }

    // Styles missing from the full list are skipped.
    public void addSelected(Collection<String> preferences, boolean selected) {
        if (preferences == null || preferences.isEmpty()) {
            return;
        }

        for (String musicStyle : preferences) {
            if (!musicStylesManager.exists(musicStyle)) {
                continue;
            }

            setSelected(musicStyle, selected);
        }
    }

    // Replaces the whole selection; null leaves it empty, and unknown styles are dropped.
    public void setSelected(Collection<String> musicStyles) {
        selected.clear();
        if (musicStyles != null) {
            for (String musicStyle : musicStyles) {
                if (!musicStylesManager.exists(musicStyle)) {
                    continue;
                }
                selected.add(musicStyle);
            }
        }
    }

    public void selectNone() {
        selected.clear();
    }

    // Returns the adapter's own set rather than a copy, so it reflects later changes.
    public Collection<String> getSelected() {
        return selected;
    }

    public boolean isSelected(String musicStyle) {
        return selected.contains(musicStyle);
    }

    // Unknown styles are ignored, so a collection whose keys are all unknown counts as selected.
    // Null or empty returns false.
    public boolean isSelected(Collection<String> preferences) {
        if (preferences == null) {
            return false;
        }

        if (preferences.isEmpty()) {
            return false;
        }

        for (String musicStyle : preferences) {
            if (!musicStylesManager.exists(musicStyle)) {
                continue;
            }

            if (!selected.contains(musicStyle)) {
                return false;
            }
        }
        return true;
    }

    // Unlike the collection-based setters, this does not check the key against the known styles.
    public void setSelected(String musicStyle, boolean selected) {
        if (selected) {
            this.selected.add(musicStyle);
        } else {
            this.selected.remove(musicStyle);
        }
    }

    // Assumes the header is the first row.
    public void refreshFilters() {
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public int getPosition(View v) {
        // The tag must be an Integer; an untagged view gives -1, which getItem turns into null.
        Integer tag = (Integer) v.getTag();
        return tag == null ? -1 : tag;
    }

    public Object getItem(View view) {
        return getItem(getPosition(view));
    }

    public Object getItem(int position) {
        if (position < 0 || mData.size() <= position) {
            return null;
        }
        return mData.get(position);
    }

    public void clear() {
        mData.clear();
    }

    public void addAll(Collection<Object> objectCollection) {
        if (objectCollection == null || objectCollection.isEmpty()) {
            return;
        }

        for (Object object : objectCollection) {
            if (object == null) {
                continue;
            }

            mData.add(object);
        }
    }

    public void add(Header header) {
        if (header == null) {
            return;
        }

        mData.add(header);
    }

    public void add(PreferenceGroup music) {
        if (music == null) {
            return;
        }
        mData.add(music);
    }

    // Returns the preference name on item views and null on views that were never given that tag.
    public String getKey(View view) {
        return (String) view.getTag(R.string.ok);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Each handled id changes the selection and then refreshes every row; the custom filter
        // clears the selection just as unselect-all does. The outer listener is called afterwards,
        // except when a group header's tag does not lead to a PreferenceGroup, which returns
        // early.
        @IdRes int id = v.getId();
        switch (id) {
            case R.id.item_header:
                Object object = getItem(v);
                if (object instanceof PreferenceGroup) {
                    selectGroup((PreferenceGroup) object);
                    notifyDataSetChanged();
                } else {
                    return;
                }
                break;
            case R.id.action_unselect_all:
                selectNone();
                notifyDataSetChanged();
                break;
            case R.id.filter_all:
                selectAll();
                notifyDataSetChanged();
                break;
            case R.id.filter_custom:
                selectNone();
                notifyDataSetChanged();
                break;
            case R.id.filter_favourite:
                selectFavourite();
                notifyDataSetChanged();
                break;
        }

        if (listener != null) {
            listener.onClick(v);
        }
    }
}
