/*
 * Shows notification preferences as one settings row with push switches, an optional row of
 * category filter chips, and then one row per Page with a notification switch. The rows come from
 * the data list, which ensureOrder rebuilds from three fields: settings, categories and pages.
 * Callers fill those fields with setSettings, setCategories and addPages, and then call
 * ensureOrder before the list is refreshed. Every click goes to one shared listener, and the
 * clicked views are tagged with their adapter position so the listener can find the item. A
 * category click goes through Categories.onClick, and notifyCategoriesChanged then rebinds only
 * that row.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class PreferencesNotificationsAdapter extends BaseRecyclerAdapter<Object> {

    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    /**
     * Holds pixel sizes computed once, instead of converting dp on every bind.
     */
    private final Settings settingsAdapter;
    /**
     * Only ensureOrder synchronizes on this lock; clear and addPages change the same lists without
     * it.
     */
    private Object mLock = new Object();
    private Categories categories;
    /**
     * Public and changed directly by addPages and clear, but shown only after the next ensureOrder
     * copies it into data.
     */
    public ArrayList<Page> pages = new ArrayList<>();
    private SettingsContract settings;

    public PreferencesNotificationsAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.settingsAdapter = new Settings();
    }

    public static class Settings {
        /**
         * The image is 50dp square and the corner radius is 25dp, half the width, so every page
         * photo is drawn as a circle.
         */
        private final int width = Tools.dpToPx(50);
        private final int radius = Tools.dpToPx(25);
    }

    @Override
    public int getItemViewType(int position) {
        // Types this adapter does not know are left to the base class, both here and in
        // onCreateViewHolder.
        final Object obj = data.get(position);
        if (obj instanceof Page) return PageViewHolder.TYPE;
        else if (obj instanceof SettingsContract) return SettingsViewHolder.TYPE;
        else if (obj instanceof Categories) return CategoriesViewHolder.TYPE;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case PageViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_page_with_switch, parent, false);
                // For page rows the whole row view gets the listener, while the settings and
                // categories holders attach it to their own child views.
                ViewHelper.setClickListener(view, listener);
                return new PageViewHolder(view);

            case SettingsViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_preferences_notifications, parent, false);
                return new SettingsViewHolder(view, listener);

            case CategoriesViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_page_categories, parent, false);
                return new CategoriesViewHolder(view, listener);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PageViewHolder) {
            final PageViewHolder itemHolder = (PageViewHolder) holder;
            final Page item = (Page) data.get(position);

            // The position tag lets the listener map a click on the row back to its Page.
            itemHolder.setTag(position);

            // Asks Resizer for a 250 square version of the profile photo, then scales it to 50dp,
            // center-crops it and rounds it with a radius equal to half the size.
            final RequestCreator picassoBuilder =  Picasso.get().load(Resizer.resizeSquare250(item.getProfilePhoto()))
                    .noFade()
                    .resize(settingsAdapter.width, settingsAdapter.width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(settingsAdapter.radius, 0, settingsAdapter.width, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(itemHolder.photo, picassoBuilder, false);


            ViewHelper.setOrHide(itemHolder.name, item.name);

            ViewHelper.setOrHide(itemHolder.type, Page.getTypeDisplayName(item.type));

            // The switch is on when the page has any notification enabled.
            itemHolder.check.setChecked(item.hasAnyNotification());


        } else if (holder instanceof SettingsViewHolder) {
            final SettingsViewHolder itemHolder = (SettingsViewHolder) holder;

            final SettingsContract item = (SettingsContract) data.get(position);

            itemHolder.setTag(position);

            // Each switch mirrors a field of push_notifications; the master switch is set first
            // because the next step reads it.
            itemHolder.category_push_all_switch.setChecked(item.push_notifications.push_notifications_allowed);
            itemHolder.category_push_events_switch.setChecked(item.push_notifications.events);
            itemHolder.category_push_win_games_switch.setChecked(item.push_notifications.win_games);
            itemHolder.category_push_society_switch.setChecked(item.push_notifications.society);
            // The category switches are visible only while the master push switch is on.
            ViewHelper.setVisible(itemHolder.categories_container, itemHolder.category_push_all_switch.isChecked());

        } else if (holder instanceof CategoriesViewHolder) {
            final CategoriesViewHolder itemHolder = (CategoriesViewHolder) holder;

            final Categories item = (Categories) data.get(position);

            // Exactly one chip ends up highlighted. For example, a selected value of "venue"
            // lights only Venues, while null, an empty string or an unknown value lights only All.
            final String selected = item == null ? null : item.getSelected();
            final boolean isAll = TextUtils.isEmpty(selected);
            itemHolder.select(itemHolder.mCategoryPeople, !isAll && TextUtils.equals(selected, Categories.PEOPLE));
            itemHolder.select(itemHolder.mCategoryArtists, !isAll && TextUtils.equals(selected, Categories.ARTISTS));
            itemHolder.select(itemHolder.mCategoryEvents, !isAll && TextUtils.equals(selected, Categories.EVENTS));
            itemHolder.select(itemHolder.mCategoryConcepts, !isAll && TextUtils.equals(selected, Categories.CONCEPTS));
            itemHolder.select(itemHolder.mCategoryMusicStyles, !isAll && TextUtils.equals(selected, Categories.MUSIC_STYLES));
            itemHolder.select(itemHolder.mCategoryVenues, !isAll && TextUtils.equals(selected, Categories.VENUES));

            // All is highlighted when nothing is selected or when the value matches none of the
            // six constants, so a stray value can never leave every chip unselected.
            itemHolder.select(itemHolder.mCategoryAll, isAll ||
                    (!TextUtils.equals(selected, Categories.PEOPLE) &&
                            !TextUtils.equals(selected, Categories.ARTISTS) &&
                            !TextUtils.equals(selected, Categories.EVENTS) &&
                            !TextUtils.equals(selected, Categories.CONCEPTS) &&
                            !TextUtils.equals(selected, Categories.MUSIC_STYLES) &&
                            !TextUtils.equals(selected, Categories.VENUES)));

        }


    }

    public Categories getCategories() {
        return categories;
    }

    /**
     * Returns false while no Categories object exists, and true once it exists with nothing
     * selected.
     */
    public boolean isCategoryAll() {
        return categories == null ? false : TextUtils.isEmpty(categories.getSelected());
    }

    /**
     * Creates the Categories object only once, so calling this again keeps the current selection.
     */
    public void setCategories() {
        if (categories != null)
            return;
        categories = new Categories();
    }

    public static class Categories {

        public static final String PEOPLE = "user";
        public static final String ARTISTS = "artist";
        public static final String EVENTS = "event";
        public static final String CONCEPTS = "concept";
        /**
         * getSelected returns these values; note that MUSIC_STYLES holds "category".
         */
        public static final String MUSIC_STYLES = "category";
        public static final String VENUES = "venue";

        private String selected;

        public String getSelected() {
            return selected;
        }

        /**
         * Maps a clicked chip id to its constant; any other id, including category_all, resets the
         * selection to null, which means All.
         */
        public void onClick(int id) {
            switch (id) {
                case R.id.category_people:
                    selected = PEOPLE;
                    break;
                case R.id.category_artists:
                    selected = ARTISTS;
                    break;
                case R.id.category_events:
                    selected = EVENTS;
                    break;
                case R.id.category_concepts:
                    selected = CONCEPTS;
                    break;
                case R.id.category_music_styles:
                    selected = MUSIC_STYLES;
                    break;
                case R.id.category_venues:
                    selected = VENUES;
                    break;
                default:
                    selected = null;
                    break;
            }
        }
    }

    /**
     * Finds the position of the Categories entry in data, so it should be called after ensureOrder
     * has put categories in the list.
     */
    public void notifyCategoriesChanged() {
        this.notifyItemChanged(indexOfInstance(Categories.class));
    }

    /**
     * Rebuilds data in a fixed order: settings, then categories, then pages. Clearing first means
     * repeated calls never duplicate rows; a null settings or categories field just drops that
     * row.
     */
    public void ensureOrder() {
        synchronized (mLock) {
            data.clear();
            if (settings != null)
                data.add(settings);
            if (categories != null)
                data.add(categories);
            if (pages != null)
                data.addAll(pages);
        }
    }

    @Override
    public void clear() {
        super.clear();
        pages.clear();
        settings = null;
    }

    /**
     * A non-empty type keeps only pages of that type, while a null or empty type keeps every
     * non-null page. Each kept page is marked as followed and added to the pages field rather than
     * to the parameter of the same name.
     */
    public void addPages(ArrayList<Page> pages, String type) {
        for (Page page : pages) {
            if (page == null || (!TextUtils.isEmpty(type) && !page.isType(type))) {
                continue;
            }
            page.is_followed = true;
            this.pages.add(page);
        }
    }

    public static class CategoriesViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 3;

        public TextView mCategoryAll;
        public TextView mCategoryPeople;
        public TextView mCategoryArtists;
        public TextView mCategoryEvents;
        public TextView mCategoryConcepts;
        public TextView mCategoryMusicStyles;
        public TextView mCategoryVenues;

        public CategoriesViewHolder(View view, View.OnClickListener listener) {
            super(view);
            this.mCategoryAll = view.findViewById(R.id.category_all);
            this.mCategoryPeople = view.findViewById(R.id.category_people);
            this.mCategoryArtists = view.findViewById(R.id.category_artists);
            this.mCategoryEvents = view.findViewById(R.id.category_events);
            this.mCategoryConcepts = view.findViewById(R.id.category_concepts);
            this.mCategoryMusicStyles = view.findViewById(R.id.category_music_styles);
            this.mCategoryVenues = view.findViewById(R.id.category_venues);

            // Starts with All highlighted until the first bind sets the real selection.
            select(mCategoryAll, true);
            ViewHelper.setClickListener(listener, mCategoryAll);
            ViewHelper.setClickListener(listener, mCategoryPeople);
            ViewHelper.setClickListener(listener, mCategoryArtists);
            ViewHelper.setClickListener(listener, mCategoryEvents);
            ViewHelper.setClickListener(listener, mCategoryConcepts);
            ViewHelper.setClickListener(listener, mCategoryMusicStyles);
            ViewHelper.setClickListener(listener, mCategoryVenues);
        }

        public void select(TextView textView, boolean selected) {
            ViewHelper.setBackgroundResource(textView, (selected ? R.drawable.bg_notification_category_selected : R.drawable.bg_notification_category));
            ViewHelper.setTextColor(textView, selected ? R.color.text_light : R.color.gray_22);
        }

        /**
         * Reads selection from the current text color, which select sets to text_light only for a
         * selected chip; an id not found in this row gives false.
         */
        public boolean isSelected(int id) {
            final TextView textView = itemView.findViewById(id);
            if (textView == null) return false;
            final int textColor = ContextCompat.getColor(textView.getContext(), R.color.text_light);
            return textView.getCurrentTextColor() == textColor;
        }
    }

    public static class SettingsViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 2;
        public final View category_push_all;
        public final SwitchCompat category_push_all_switch;
        public final View categories_container;
        public final View category_push_events;
        public final SwitchCompat category_push_events_switch;
        public final View category_push_win_games;
        public final SwitchCompat category_push_win_games_switch;
        public final View category_push_society;
        public final SwitchCompat category_push_society_switch;

        public SettingsViewHolder(View view, View.OnClickListener listener) {
            super(view);

            this.category_push_all = view.findViewById(R.id.category_push_all);
            this.category_push_all_switch = view.findViewById(R.id.category_push_all_switch);

            this.categories_container = view.findViewById(R.id.categories_container);

            this.category_push_events = view.findViewById(R.id.category_push_events);
            this.category_push_events_switch = view.findViewById(R.id.category_push_events_switch);

            this.category_push_win_games = view.findViewById(R.id.category_push_win_games);
            this.category_push_win_games_switch = view.findViewById(R.id.category_push_win_games_switch);

            this.category_push_society = view.findViewById(R.id.category_push_society);
            this.category_push_society_switch = view.findViewById(R.id.category_push_society_switch);

            // The row containers get the listener, not the switches inside them.
            ViewHelper.setClickListener(listener, category_push_all, category_push_events, category_push_society, category_push_win_games);
        }

        public void setTag(int position) {
            // Tags the item view and all four rows with the position, so a click on any of them
            // can be mapped back to the settings item.
            ViewHelper.setTag(position, itemView, category_push_all, category_push_events, category_push_society, category_push_win_games);
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;
        public final ImageView photo;
        public final TextView name;
        public final TextView type;
        public final SwitchCompat check;

        public PageViewHolder(View view) {
            super(view);

            this.photo = view.findViewById(R.id.photo);
            this.name = view.findViewById(R.id.name);
            this.type = view.findViewById(R.id.type);
            this.check = view.findViewById(R.id.check);
        }

        public void setTag(int position) {
            // Only the row view is tagged, and it is also the view that carries the listener.
            ViewHelper.setTag(position, itemView);
        }
    }

    /**
     * Only stored here; the row appears or changes after the next ensureOrder and refresh.
     */
    public void setSettings(SettingsContract settings) {
        this.settings = settings;
    }

    public void notifySettingsChanged() {
        // Rebinds only the settings row, which assumes ensureOrder has already added settings to
        // data.
        notifyItemChanged(indexOfInstance(SettingsContract.class));
    }
}
