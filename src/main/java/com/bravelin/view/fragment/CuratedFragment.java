/*
 * Shows a paged, pull-to-refresh list of highlighted events for one curated list, named by a key
 * or an id taken from the fragment arguments, with a filter panel that narrows the list by place
 * and distance, dates, music styles and tags. Pages are requested from DiscoverActivityRepository
 * through the endless scroll listener, and results come back as bus events to onData, which keeps
 * only those that belong to this screen, can shuffle them by seed, and appends them to the
 * adapter. TitleComponent runs the toolbar title and the four filter chips. FiltersComponent owns
 * the working SearchFilter and its editor views and hands it back through onDone, which hides the
 * panel, recolours the chips and restarts paging from page 0. The theme is rebuilt on each resume
 * and pushed to the adapter and both components on first use or when dark mode flips, and on each
 * pause a telemetry job records the time the list was visible, provided a session token exists.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.CuratedAdapter;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.TelemetryListContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchDateRange;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.contracts.search.SearchLocation;
import com.bravelin.api.contracts.search.SearchPresetsResponse;
import com.bravelin.api.contracts.search.SearchTag;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.UITheme;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.bus.BusProvider;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.TelemetryListsJob;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.Maison;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.search.SearchPresetsManager;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.CuratedActivity;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.dialog.wingame.WinGameTicketNoLocationDialog;
import com.bravelin.view.widget.TextThumbSeekBar;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import permissions.dispatcher.PermissionRequest;

/**
 * The fragment is its own API view, click handler, refresh listener, load-more listener and the
 * filter panel's completion handler, so list rows, toolbar chips, page loads and panel results all
 * come back into this class.
 */
public class CuratedFragment extends BaseFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, DoneHandler<SearchFilter> {

    private SwipeRefreshLayout mPullRefreshView;
    private RecyclerViewWithEmpty mRecycler;
    private View mRootResults;
    private View mEmpty;
    private TextView mEmptyTitle;
    private TextView mEmptyDescription;
    private CuratedAdapter mAdapter;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private PreCachingLinearLayoutManager mLayoutManager;
    /**
     * Replaced with a fresh empty list by initPaging, once when the view is created and again on
     * each refresh.
     */
    private ArrayList<EventHighlighted> mAds = new ArrayList<>();
    /**
     * Last theme applied. setUI compares its dark flag with a freshly built theme to decide
     * whether any views need recolouring.
     */
    private UITheme mUI;
    /**
     * Shuffle seed from the arguments. A value of 0 turns shuffling off in onData; any other value
     * reorders results that are flagged as shuffle.
     */
    private long mSeed;
    /**
     * List id from the arguments. It is used to match results only when mKey is empty, and with
     * mId <= 0 and no key the activity is finished at view creation.
     */
    private int mId;
    /**
     * List key from the arguments. It is sent with every page request and telemetry record and,
     * when non-empty, decides which bus results belong to this screen.
     */
    private String mKey;

    /**
     * Both helpers are built in onCreateView and stay null if the view returns early, which is why
     * later calls check them for null.
     */
    private TitleComponent mTitleComponent;
    private FiltersComponent mFilterComponent;

    /**
     * Wraps the toolbar. Tapping the title container finishes the activity and a long press
     * scrolls the list to the top. Clicks on the four filter chips go to the listener passed in,
     * and the chip colours show which parts of the filter are set.
     */
    private static class TitleComponent implements View.OnClickListener, View.OnLongClickListener {
        private Activity activity;
        private LinearLayoutManager layout;
        private LinearSmoothScroller scroller;
        private View containercontainer;
        private View container;
        private ImageView back;
        private TextView title;

        private TextView filterLocation;
        private TextView filterDate;
        private TextView filterMusic;
        private TextView filterTags;

        private UITheme ui;

        /**
         * With a null activity the constructor returns at once and leaves every field null, so
         * scrollTop returns false. The root view must not be null.
         */
        public TitleComponent(Activity activity, View root, LinearLayoutManager layout, View.OnClickListener clicker) {
            if (activity == null) return;
            this.activity = activity;
            this.layout = layout;

            containercontainer = root.findViewById(R.id.toolbar_title_container_container);
            container = root.findViewById(R.id.toolbar_title_container);
            // The same container gets both listeners, so a tap and a long press lead to different
            // actions.
            ViewHelper.setClickListener(this, container);
            ViewHelper.setLongClickListener(this, container);
            back = root.findViewById(R.id.back);
            title = root.findViewById(R.id.title);
            // SNAP_TO_START makes the smooth scroll end with item 0 aligned to the top edge,
            // rather than stopping as soon as it becomes visible.
            scroller = new LinearSmoothScroller(activity) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            filterLocation = root.findViewById(R.id.filter_location);
            filterDate = root.findViewById(R.id.filter_date);
            filterMusic = root.findViewById(R.id.filter_music_styles);
            filterTags = root.findViewById(R.id.filter_tags);
            // Chip clicks go to the given listener, which is the fragment, not to this component,
            // so the fragment chooses which panel section opens.
            ViewHelper.setClickListener(clicker, filterLocation, filterDate, filterMusic, filterTags);
        }

        @Override
        public void onClick(View v) {
            // Only the title container is handled here, and a tap closes the whole screen.
            switch (v.getId()) {
                case R.id.toolbar_title_container:
                    if (activity != null) activity.finish();
                    break;
            }
        }

        /**
         * Starts a smooth scroll to item 0 and returns true, or returns false when there is
         * nothing to scroll. The first completely visible position is -1 when no item is fully
         * shown and 0 when the list is already at the top, and both are below 1. For example,
         * position 5 starts a scroll while position 0 does not.
         */
        public boolean scrollTop() {
            if (layout == null) return false;
            if (scroller == null) return false;
            int firstPosition = layout.findFirstCompletelyVisibleItemPosition();
            if (firstPosition < 1) return false;
            scroller.setTargetPosition(0);
            layout.startSmoothScroll(scroller);
            return true;
        }

        @Override
        public boolean onLongClick(View v) {
            // The long press is consumed only when scrollTop really starts a scroll, so the
            // framework learns whether it was handled.
            switch (v.getId()) {
                case R.id.toolbar_title_container:
                    return scrollTop();
            }
            return false;
        }

        /**
         * A null or empty title falls back to the app name when the activity is known, and the
         * result is then passed to ViewHelper.setOrHide.
         */
        public void setTitle(String title) {
            if (TextUtils.isEmpty(title) && activity != null) {
                title = activity.getString(R.string.app_name);
            }
            ViewHelper.setOrHide(this.title, title);
        }

        /**
         * Location counts as set when either a place or a distance is present. A null filter shows
         * all four chips as inactive.
         */
        public void setFilter(SearchFilter filter) {
            toggleFilterItem(filterLocation, filter != null && (filter.hasLocation() || filter.hasDistance()));
            toggleFilterItem(filterDate, filter != null && filter.hasDate());
            toggleFilterItem(filterMusic, filter != null && filter.hasMusicStyle());
            toggleFilterItem(filterTags, filter != null && filter.hasTag());
        }

        /**
         * Active chips take the primary colour with primary text and icon tint, and inactive ones
         * take the background colours. The ui field must already be set through setUI.
         */
        private void toggleFilterItem(TextView view, boolean enabled) {
            ViewHelper.setBackgroundTintInt(view, enabled ? ui.getPrimaryColor() : ui.getBackgroundColor());
            ViewHelper.setTextColorInt(view, enabled ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor());
            ViewHelper.setDrawableTintInt(view, enabled ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor());
        }

        /**
         * The theme is stored even when it is null, so later chip toggles see that same value. The
         * back icon, title and card are recoloured only for a non-null theme.
         */
        public void setUI(UITheme ui) {
            this.ui = ui;
            if (ui == null) return;
            ViewHelper.setTintInt(back, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(title, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(containercontainer, ui.isDark() ? R.drawable.bg_page_card_dark : R.drawable.bg_page_card);
        }
    }

    /**
     * Edits a working SearchFilter inside the filter panel: a location field with city
     * autocomplete and a distance seek bar, date presets with from and to pickers, a music style
     * picker, and tag chips. Every change is written straight into mFilter, and all sections are
     * then redrawn through setFilterData. Apply, the panel title or back hand mFilter to
     * mListener. Presets arrive over the event bus while the component is registered between
     * onResume and onPause.
     */
    private static class FiltersComponent implements View.OnClickListener, DoneHandler<AutocompleteCityEntry>, DatePickerDialog.OnDateSetListener {
        private final CuratedActivity mActivity;
        private final CuratedFragment mFragment;
        private final LayoutInflater mInflater;
        /**
         * The working filter, which the fragment also reads for its page requests. Most edit paths
         * first replace a null value with the default filter before writing.
         */
        private SearchFilter mFilter;
        /**
         * Latest presets from the bus. They are passed to ensureDatePresetName after manual date
         * edits and stay null until the first presets arrive.
         */
        private SearchPresetsResponse mPresets;
        private UITheme ui;
        /**
         * Receives mFilter when the panel is applied, closed with back, or has its dates cleared.
         */
        private final DoneHandler<SearchFilter> mListener;

        // location
        private final TextView mLocationTitle;
        private final ImageView mNearClear;
        private final ImageView mNearLocate;
        private final AutoCompleteTextView mNearText;
        /**
         * Geocoder autocomplete attached to mNearText. Picking a suggestion calls onDone with the
         * chosen city.
         */
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;
        private final TextView mRangeTitle;
        /**
         * The progress of this seek bar is an index into SearchFragment.DISTANCES, not a distance
         * itself.
         */
        private final TextThumbSeekBar mRangeSeekBar;

        // date
        private final TextView mDatesTitle;

        /**
         * Container of the date preset row. It is shown only when the presets contain date ranges.
         */
        private final View mDateFilters;
        /**
         * Preset buttons, each tagged with its SearchDateRange so that clicks and selectDatePreset
         * can read the range back from the view.
         */
        private final ViewGroup mDateFiltersList;
        private final TextView mStartDateTitle;
        private final ImageView mStartDateClear;
        private final TextView mStartDate;
        private final TextView mEndDateTitle;
        private final ImageView mEndDateClear;
        private final TextView mEndDate;
        private final TextView mDatesClear;

        // music styles
        private final PreferencesResponse mPreferences;
        private final VariablesResponse mVariables;
        private final String mLang;
        private final MusicStylesPickerRecyclerAdapter mMusicStylesAdapter;
        private final RecyclerView mMusicStylesRecyclerFull;

        // tags
        private final View mTagsFull;
        /**
         * Tag chips rebuilt from the presets, each tagged with its SearchTag.
         */
        private final ViewGroup mTagsFullList;

        // misc
        private final View mFocusThief;
        private final View mFooterSubcontainer;
        private final TextView mApplyButton;
        private final View mTitleContainerContainer;
        private final View mTitleContainer;
        private final ImageView mTitleBack;
        private final TextView mTitleText;

        /**
         * Results area that swaps places with the filter panel in toggleFilter. The fields below
         * are the panel sections that toggleFilter shows or hides one by one.
         */
        private final View mContainerContent;
        private final View mContainerFilters;
        private final View mContainerFiltersLocationDate;
        private final View mContainerFiltersLocation;
        private final View mContainerFiltersDate;
        private final View mContainerFiltersFrom;
        private final View mContainerFiltersTo;
        private final View mContainerFiltersMusic;
        private final View mContainerFiltersTags;

        //region LOCATION HELPERS
        private static int getRangeProgress(SearchFilter filter) {
            double distance = filter.getDistance();
            if (distance <= 0) distance = -1;
            for (int i = 0; i < SearchFragment.DISTANCES.length; i++) {
                if (SearchFragment.DISTANCES[i] == distance) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Writes the distance at the given index back into the filter. The index must lie within
         * the table, which the seek bar's maximum of length - 1 guarantees for its own values.
         */
        private void updateRange(int progress) {
            mFilter.setDistance(SearchFragment.DISTANCES[progress]);
        }

        /**
         * Keeps place and distance consistent. A distance without a city takes the signed-in
         * user's city and coordinates from the session, and a filter with hasLocation true but no
         * distance gets a distance of 10; for example, a filter with a city and a null distance
         * leaves with 10. This runs on every setFilterData and when the seek bar is released.
         */
        private void fixFilterLocationDistance(SearchFilter filter) {
            if (filter == null) return;

            if (filter.hasDistance() && !filter.hasCity() && mActivity != null) {
                LoginResponse me = Session.instance().get();
                // With no session user, the distance stays without a city.
                if (me != null) {
                    filter.setCity(me.getCity());
                    filter.setLon(me.getLon());
                    filter.setLat(me.getLat());
                }
            }

            if (filter.hasLocation() && !filter.hasDistance()) {
                filter.setDistance(10d);
            }
        }

        /**
         * Autocomplete result handler. A null entry resets the location to an empty
         * SearchLocation; otherwise the entry's coordinates, city, country and translated country
         * name are copied in. The sections are then redrawn and the keyboard dropped.
         */
        @Override
        public void onDone(AutocompleteCityEntry data) {
            if (mFilter == null) {
                mFilter = SearchFragment.getDefaultFilter();
            }
            if (data == null) {
                mFilter.location = new SearchLocation();
            } else {
                mFilter.setLat(data.lat);
                mFilter.setLon(data.lon);
                mFilter.setCity(data.city);
                mFilter.setCountry(data.country);
                mFilter.setCountry_name(data.getCountryTranslation());
            }
            setFilterData();
            clearFocus();
        }

        /**
         * Applies a position found by the fragment's onLocate. Unlike the autocomplete path, a
         * null location sets the location to null rather than to an empty object.
         */
        public void setFilterLocation(ILocation location) {
            if (mFilter == null) {
                mFilter = SearchFragment.getDefaultFilter();
            }
            if (location == null) {
                // clear location
                mFilter.location = null;
            } else {
                mFilter.setCity(location.getCity());
                mFilter.setCountry(location.getCountry());
                mFilter.setCountry_name(location.getCountry_name());
                mFilter.setLat(location.getLat());
                mFilter.setLon(location.getLon());
            }
            setFilterData();
            clearFocus();
        }

        /**
         * When disable is true, the autocomplete is detached while the text is written and
         * reattached afterwards, so the programmatic change happens while the field is not
         * connected to it. A null location writes an empty string.
         */
        private void updateNearText(String location, boolean disable) {
            if (disable) {
                // disconnect
                mCityAutocomplete.disconnect(mNearText, false);
            }
            // set/clear location text
            ViewHelper.set(mNearText, location, "");
            if (disable) {
                // connect
                mCityAutocomplete.connect(mNearText);
            }
        }

        /**
         * Clears the city, country and coordinates but keeps the distance. The clear button resets
         * the distance itself.
         */
        private void clearFilterLocation() {
            if (mFilter == null) return;
            mFilter.setCity(null);
            mFilter.setCountry_name(null);
            mFilter.setCountry(null);
            mFilter.setLon(null);
            mFilter.setLat(null);
        }
        //endregion

        //region DATES HELPERS
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            if (mFilter == null) return;
            boolean isFrom = TextUtils.equals(view.getTag(), "from");
            Calendar calendar = isFrom ? mFilter.getDateFromCalendar() : mFilter.getDateToCalendar();
            if (calendar == null) calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (isFrom) {
                mFilter.setDateFrom(calendar, false);
            } else {
                mFilter.setDateTo(calendar, false);
            }
            mFilter.ensureDatePresetName(mPresets);
            setFilterData();
        }

        /**
         * Highlights every preset whose from and to strings both equal the filter's. If none
         * match, all presets are shown unselected, and two presets with the same range would both
         * light up.
         */
        public void selectDatePreset() {
            if (mFilter == null || mDateFiltersList == null) return;

            String from = mFilter.date_from;
            String to = mFilter.date_to;

            int childCount = mDateFiltersList.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view = mDateFiltersList.getChildAt(i);
                if (view == null) continue;

                boolean selected = false;

                Object rawTag = view.getTag();
                if (rawTag != null && rawTag instanceof SearchDateRange) {
                    SearchDateRange tag = (SearchDateRange) rawTag;
                    if (TextUtils.equals(from, tag.date_from) &&
                            TextUtils.equals(to, tag.date_to)) {
                        selected = true;
                    }
                }

                // Each child is cast to TextView, so the list must hold only the preset views
                // added in setPresets.
                selectDatePreset((TextView) view, selected);
            }
        }

        /**
         * Does nothing until a theme is set. Dark themes keep one drawable and change its tint,
         * while light themes switch between the filled and the outlined drawable.
         */
        private void selectDatePreset(TextView view, boolean selected) {
            if (ui == null) return;

            if (ui.isDark()) {
                ViewHelper.setBackgroundResource(view, R.drawable.bg_appic_8dp);
                ViewHelper.setBackgroundTintInt(view, selected ? ui.getPrimaryColor() : ui.getBackgroundGradientColor());
            } else {
                ViewHelper.setBackgroundResource(view, selected ? R.drawable.bg_appic_8dp : R.drawable.bg_black_outline_10dp);
            }
            ViewHelper.setTextColorInt(view, selected ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor());
        }
        //endregion

        //region MUSIC STYLES HELPERS
        private void selectMusicStyles(boolean forReset) {
            // refresh data with prefs
            mMusicStylesAdapter.clear();
            mMusicStylesAdapter.addAll(new ArrayList<>(mPreferences));

            if (mFilter != null && mFilter.hasMusicStyle()) {
                mMusicStylesAdapter.setSelected(mFilter.music_styles);
            } else {
                mMusicStylesAdapter.selectNone();
            }

            // refresh view
            mMusicStylesAdapter.notifyDataSetChanged();
        }

        /**
         * Returns an empty set when every style is selected, so choosing all ends up stored the
         * same way as choosing none: callers write null into music_styles.
         */
        public HashSet<String> getSelected() {
            if (mMusicStylesAdapter.isAllSelected()) {
                return new HashSet<>();
            }
            return new HashSet<>(mMusicStylesAdapter.getSelected());
        }
        //endregion

        //region TAGS HELPERS
        private TextView buildTag(LayoutInflater inflater, SearchTag tag, ViewGroup parent, boolean selected) {
            TextView item = (TextView) inflater.inflate(R.layout.list_view_row_search_tag, parent, false);
            ViewHelper.setTag(tag, item);
            ViewHelper.setOrHide(item, tag.getDisplayName());
            ViewHelper.setClickListener(item, this);
            selectTag(item, selected, tag.getColorInt());
            return item;
        }

        /**
         * Recolours every chip according to mFilter.hasTag for its key. Children without a
         * SearchTag are skipped.
         */
        public void selectTags() {
            if (mFilter == null || mTagsFullList == null) return;
            int count = mTagsFullList.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = mTagsFullList.getChildAt(i);
                if (item == null) continue;
                Object rawTag = item.getTag();
                if (rawTag == null || !(rawTag instanceof SearchTag)) continue;
                SearchTag tag = (SearchTag) rawTag;
                selectTag((TextView) item, mFilter.hasTag(tag.key), tag.getColorInt());
            }
        }

        /**
         * Selected chips use the tag's own colour, and unselected ones use Tools.getColorOpaqueTo
         * with 0.30f applied to that same colour.
         */
        private void selectTag(TextView item, boolean selected, int color) {
            ViewHelper.setBackgroundTintInt(item, selected ? color : Tools.getColorOpaqueTo(color, 0.30f));
        }
        //endregion

        public FiltersComponent(final CuratedActivity activity, final CuratedFragment fragment, View root, LayoutInflater inflater, Bundle savedInstanceState, SearchFilter filter, DoneHandler<SearchFilter> listener) {
            mActivity = activity;
            mFragment = fragment;
            mInflater = inflater;
            mListener = listener;
            if (filter == null) {
                filter = buildFilter(null);
            }
            mFilter = filter;

            // A filter saved by a recreated fragment wins over the one taken from the arguments.
            onLoadInstanceState(savedInstanceState);

            mFocusThief = root.findViewById(R.id.focus_thief);

            // location
            mLocationTitle = root.findViewById(R.id.filter_title_location);
            mNearClear = root.findViewById(R.id.near_clear);
            mNearLocate = root.findViewById(R.id.locate_button);
            mNearText = root.findViewById(R.id.near);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear, mNearLocate));
            // Pressing Enter geocodes the typed city. Coordinates are cleared first so that
            // hasLocation reflects only this lookup, and then LocationHelper.fillLatLonFromCity
            // fills them in. Other actions, keys or a null event return false so the default
            // handling runs. A failed lookup shows a toast and leaves the typed city in the
            // filter.
            mNearText.setOnEditorActionListener((view, actionId, event) -> {
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if (mFilter == null) return false;
                mFilter.setLat(null);
                mFilter.setLon(null);
                mFilter.setCity(mNearText.getText().toString());
                LocationHelper.fillLatLonFromCity(view.getContext(), mFilter);
                if (!mFilter.hasLocation()) {
                    Toast.makeText(view.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    setFilterData();
                    clearFocus();
                }
                return true;
            });
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            mCityAutocomplete.setPredictionHandler(this);
            mCityAutocomplete.connect(mNearText);
            mRangeTitle = root.findViewById(R.id.filter_title_distance);
            mRangeSeekBar = root.findViewById(R.id.range);
            // The maximum is the last index of DISTANCES, so the progress always stays a valid
            // index.
            mRangeSeekBar.setMax(SearchFragment.DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            // The distance is updated on every progress change, while fixFilterLocationDistance
            // runs only when the drag ends.
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mFilter == null) return;
                    updateRange(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mFilter == null) return;
                    updateRange(seekBar.getProgress());
                    fixFilterLocationDistance(mFilter);
                }
            });
            // The thumb label shows the distance at the current index, formatted by
            // SearchFilter.getDistanceDisplay.
            mRangeSeekBar.setTextFormatter(new TextThumbSeekBar.ProgressTextFormatter() {
                @Override
                public String format(int progress) {
                    return SearchFilter.getDistanceDisplay(SearchFragment.DISTANCES[progress]);
                }
            });
            mRangeSeekBar.getTextPaint().setColor(ContextCompat.getColor(mActivity, R.color.gray_22));
            mRangeSeekBar.getTextPaint().setTypeface(Maison.getInstance().getRegular(mActivity.getAssets()));
            mRangeSeekBar.setTextOffsetY(Tools.dpToPx(14));
            ViewHelper.setProgressColor(mRangeSeekBar, R.color.appic);
            // Writes the starting index's distance back into the filter, so a distance that is not
            // in the table becomes DISTANCES[0].
            updateRange(mRangeSeekBar.getProgress());

            // date
            mDatesTitle = root.findViewById(R.id.filter_title_date);
            mDateFilters = root.findViewById(R.id.date_filters_container);
            mDateFiltersList = root.findViewById(R.id.date_filters);
            mStartDateTitle = root.findViewById(R.id.filter_title_date_start);
            mStartDateClear = root.findViewById(R.id.from_clear);
            mStartDate = root.findViewById(R.id.from);
            mStartDate.addTextChangedListener(new ClearTextWatcher(mStartDateClear));
            mEndDateTitle = root.findViewById(R.id.filter_title_date_end);
            mEndDateClear = root.findViewById(R.id.to_clear);
            mEndDate = root.findViewById(R.id.to);
            mEndDate.addTextChangedListener(new ClearTextWatcher(mEndDateClear));
            mDatesClear = root.findViewById(R.id.action_clear_dates);

            // music styles
            mPreferences = AssetsManager.getPreferencesSafe(mActivity);
            mVariables = AssetsManager.getVariablesSafe(mActivity);
            mLang = AppLanguage.getTwoLetter();
            // Builds the style picker. Its click handler keeps mFilter.music_styles in step with
            // the picker. A group header click only copies the current selection. A style row
            // click toggles that style, redraws its row, refreshes the adapter's filters and then
            // copies the selection.
            mMusicStylesAdapter = new MusicStylesPickerRecyclerAdapter(mActivity, mPreferences, mVariables, new SettingsContract(), mLang, mInflater, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.subitem:
                        case R.id.item_header:
                            // Header clicks share this case but copy the selection and leave
                            // before the row toggle code runs.
                            if (v.getId() == R.id.item_header) {
                                HashSet<String> musicStyles = getSelected();
                                if (mFilter != null)
                                    mFilter.music_styles = musicStyles == null || musicStyles.isEmpty() ? null : new ArrayList<>(musicStyles);
                                break;
                            }

                            int position = FiltersComponent.this.mMusicStylesAdapter.getPosition(v);

                            String purpose = FiltersComponent.this.mMusicStylesAdapter.getKey(v);
                            // Rows without a key are ignored.
                            if (purpose == null || purpose.isEmpty())
                                break;

                            boolean selected = FiltersComponent.this.mMusicStylesAdapter.isSelected(purpose);
                            FiltersComponent.this.mMusicStylesAdapter.setSelected(purpose, !selected);
                            FiltersComponent.this.mMusicStylesAdapter.notifyItemChanged(position);

                            FiltersComponent.this.mMusicStylesAdapter.refreshFilters();

                            SearchFilter filter = new SearchFilter();
                            filter.music_styles = new ArrayList<>(FiltersComponent.this.mMusicStylesAdapter.getSelected());

                            // An empty selection, which includes the all-selected case, is stored
                            // as null.
                            HashSet<String> musicStyles = getSelected();
                            if (mFilter != null)
                                mFilter.music_styles = musicStyles == null || musicStyles.isEmpty() ? null : new ArrayList<>(musicStyles);
                            break;
                    }
                }
            }, R.layout.list_view_row_empty, R.layout.list_view_row_search_universal_music_styles_full_group_v2, R.layout.list_view_row_search_universal_music_style_full_v2, null, new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                // Colours style rows the same way date preset buttons are coloured. Rows stay
                // unstyled until a theme is set.
                @Override
                public void apply(TextView view, boolean isChecked) {
                    if (view == null) return;

                    if (ui == null) return;

                    if (ui.isDark()) {
                        ViewHelper.setBackgroundResource(view, R.drawable.bg_appic_8dp);
                        ViewHelper.setBackgroundTintInt(view, isChecked ? ui.getPrimaryColor() : ui.getBackgroundGradientColor());
                    } else {
                        ViewHelper.setBackgroundResource(view, isChecked ? R.drawable.bg_appic_8dp : R.drawable.bg_black_outline_10dp);
                    }
                    ViewHelper.setTextColorInt(view, isChecked ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor());
                }
            }, -1);
            mMusicStylesRecyclerFull = root.findViewById(R.id.recycler_music_styles_full);
            mMusicStylesRecyclerFull.setHasFixedSize(true);
            mMusicStylesRecyclerFull.setLayoutManager(new LinearLayoutManager(mActivity));
            mMusicStylesRecyclerFull.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
            mMusicStylesRecyclerFull.setAdapter(mMusicStylesAdapter);
            mMusicStylesRecyclerFull.setNestedScrollingEnabled(true);
            ViewHelper.disableItemChangeAnimations(mMusicStylesRecyclerFull, false);
            selectMusicStyles(true);

            mTagsFull = root.findViewById(R.id.tags_full_container);
            mTagsFullList = root.findViewById(R.id.tags_full);

            mFooterSubcontainer = root.findViewById(R.id.filter_actions_subcontainer);
            mApplyButton = root.findViewById(R.id.action_apply);

            mTitleContainerContainer = root.findViewById(R.id.filters_toolbar_title_container_container);
            mTitleContainer = root.findViewById(R.id.filters_toolbar_title_container);
            mTitleBack = root.findViewById(R.id.filters_back);
            mTitleText = root.findViewById(R.id.filters_title);

            mContainerContent = root.findViewById(R.id.results_content_container);
            mContainerFilters = root.findViewById(R.id.filters_content_container);
            mContainerFiltersLocationDate = root.findViewById(R.id.filters_general_scroll);
            mContainerFiltersLocation = root.findViewById(R.id.location_container);
            // The date section is the preset container itself, and the music and tag sections are
            // their lists, so toggleFilter shows these views directly.
            mContainerFiltersDate = mDateFilters;
            mContainerFiltersFrom = root.findViewById(R.id.from_container);
            mContainerFiltersTo = root.findViewById(R.id.to_container);
            mContainerFiltersMusic = mMusicStylesRecyclerFull;
            mContainerFiltersTags = mTagsFull;

            // The from and to fields act as buttons that open date pickers in onClick rather than
            // taking typed text.
            ViewHelper.setClickListener(this, mNearClear, mNearLocate, mStartDateClear, mStartDate, mEndDateClear, mEndDate, mDatesClear, mApplyButton, mTitleContainer);
            setFilterData(true, false, true);
        }

        /**
         * The theme is stored even when null, but the panel is recoloured only for a non-null one.
         * Date presets are reselected and the style picker redrawn so that items already built
         * pick up the new colours.
         */
        public void setUI(UITheme ui) {
            this.ui = ui;
            if (ui == null) return;

            ViewHelper.setBackgroundColorInt(mContainerFilters, ui.getBackgroundColor());
            ViewHelper.setTintInt(mTitleBack, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mTitleText, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(mTitleContainerContainer, ui.isDark() ? R.drawable.bg_page_card_dark : R.drawable.bg_page_card);

            ViewHelper.setTextColorInt(mLocationTitle, ui.getBackgroundTextColor());
            if (mCityAutocomplete != null) mCityAutocomplete.setUI(ui);
            ViewHelper.setBackgroundResource(mNearText, ui.isDark() ? R.drawable.bg_input_v4_dark : R.drawable.bg_input_v2, true);
            if (mNearText != null) mNearText.setDropDownBackgroundResource(ui.isDark() ? R.drawable.bg_venue_neavy_2_12dp : R.drawable.bg_gray_8dp);
            ViewHelper.setTextColorInt(mNearText, ui.getBackgroundTextColor());
            ViewHelper.setHintColorInt(mNearText, ui.getBackgroundTextColorOpaque());
            ViewHelper.setTintInt(mNearClear, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(mNearLocate, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mRangeTitle, ui.getBackgroundTextColor());
            ViewHelper.setProgressColorInt(mRangeSeekBar, ui.getPrimaryColor());
            if (mRangeSeekBar != null) mRangeSeekBar.getTextPaint().setColor(ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mDatesTitle, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mStartDateTitle, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(mStartDate, ui.isDark() ? R.drawable.bg_input_v4_dark : R.drawable.bg_input_v2 , true);
            ViewHelper.setTextColorInt(mStartDate, ui.getBackgroundTextColor());
            ViewHelper.setHintColorInt(mStartDate, ui.getBackgroundTextColorOpaque());
            ViewHelper.setTintInt(mStartDateClear, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mEndDateTitle, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(mEndDate, !ui.isDark() ?  R.drawable.bg_input_v2 : R.drawable.bg_input_v4_dark, true);
            ViewHelper.setTextColorInt(mEndDate, ui.getBackgroundTextColor());
            ViewHelper.setHintColorInt(mEndDate, ui.getBackgroundTextColorOpaque());
            ViewHelper.setTintInt(mEndDateClear, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundTintInt(mDatesClear, ui.getPrimaryColor());
            ViewHelper.setTextColorInt(mDatesClear, ui.getPrimaryTextColor());
            selectDatePreset();

            if (mMusicStylesAdapter != null) {
                mMusicStylesAdapter.setUI(ui);
                mMusicStylesAdapter.notifyDataSetChanged();
            }

            // The footer uses the theme background in dark mode and a fixed toolbar colour in
            // light mode.
            ViewHelper.setBackgroundColorInt(mFooterSubcontainer, ui.isDark() ? ui.getBackgroundColor() : ContextCompat.getColor(mActivity, R.color.appic_toolbar_bg));
            ViewHelper.setBackgroundTintInt(mApplyButton, ui.getPrimaryColor());
            ViewHelper.setTextColorInt(mApplyButton, ui.getPrimaryTextColor());
        }

        /**
         * Only a restored state replaces the filter, and buildFilter falls back to the default
         * filter if the bundle lacks one.
         */
        private void onLoadInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState == null) return;

            mFilter = buildFilter(savedInstanceState);
        }

        /**
         * Saves the working filter under the same DATA key that the arguments use, so buildFilter
         * can read either bundle.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("com.bravelin.extra.DATA", mFilter);
        }

        /**
         * Reads a SearchFilter under the DATA key from either the fragment arguments or saved
         * state. It returns the default filter when the bundle, the key or the value is missing.
         */
        public static SearchFilter buildFilter(Bundle data) {
            SearchFilter filter = null;
            if (data != null && data.containsKey("com.bravelin.extra.DATA")) {
                filter = (SearchFilter) data.getSerializable("com.bravelin.extra.DATA");
            }
            if (filter == null) {
                filter = SearchFragment.getDefaultFilter();
            }
            return filter;
        }

        /**
         * Replaces the working filter without redrawing any views.
         */
        public void onFilter(SearchFilter filter) {
            mFilter = filter;
        }

        /**
         * Preset events reach setPresets only while the component is registered, from resume to
         * pause.
         */
        public void onResume() {
            BusProvider.instance().register(this);
        }

        public void onPause() {
            BusProvider.instance().unregister(this);
        }

        /**
         * When the panel is visible, back applies the current filter the way the apply button does
         * and reports it as handled. If the panel is hidden, or there is no listener, it returns
         * false and the activity handles back.
         */
        public boolean onBackPressed() {
            if (ViewHelper.anyVisible(mContainerFilters)) {
                clearFocus();
                setFilterData(false, false, true);
                if (mListener != null) {
                    mListener.onDone(mFilter);
                    return true;
                }
            }
            return false;
        }

        @Subscribe
        public void setPresets(SearchPresetsResponse presets) {
            if (presets == null) return;

            mPresets = presets;

            if (mActivity == null || mFilter == null) return;

            // date
            if (presets != null && presets.date_presets != null && !presets.date_presets.isEmpty()) {
                ViewHelper.setVisible(mDateFilters, true);
                mDateFiltersList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                for (SearchDateRange datePreset : presets.date_presets) {
                    TextView item = (TextView) inflater.inflate(R.layout.list_view_row_date_filter_v2, mDateFiltersList, false);
                    ViewHelper.setTag(datePreset, item);
                    ViewHelper.setOrHide(item, datePreset.preset_name);
                    ViewHelper.setClickListener(item, this);
                    mDateFiltersList.addView(item);
                }
                selectDatePreset();
            } else {
                ViewHelper.setVisible(mDateFilters, false);
            }

            // music styles
            selectMusicStyles(true);

            // tags
            mTagsFullList.removeAllViews();
            // The tag chips were cleared just above, so presets without tags leave no chips. Tags
            // with an empty key are skipped.
            if (presets != null && presets.tags != null && !presets.tags.isEmpty()) {
                for (SearchTag tag : presets.tags) {
                    if (tag == null || TextUtils.isEmpty(tag.key)) continue;
                    boolean selected = mFilter != null && mFilter.hasTag(tag.key);
                    TextView item = buildTag(mInflater, tag, mTagsFullList, selected);
                    mTagsFullList.addView(item);
                }
            }
        }

        // region FILTERS
        private void clearFocus() {
            // Focus moves to the focus thief before the keyboard is hidden, so no text field keeps
            // it.
            mFocusThief.requestFocus();
            BaseActivity.hideKeyboard(mActivity);
        }

        /**
         * Plain redraw used after single edits.
         */
        private void setFilterData() {
            setFilterData(false, false, false);
        }

        /**
         * Redraws every section from mFilter in a fixed order. Place and distance are fixed first
         * so that the field and the seek bar show the result, and the seek bar index is written
         * back as the distance. Presets are then highlighted, and fixDates runs before the date
         * fields, styles and tags are drawn.
         */
        private void setFilterData(boolean initializing, boolean clearMusicStyles, boolean useDefaults) {
            if (mFilter == null) return;

            // fix city and range filters
            fixFilterLocationDistance(mFilter);

            // near
            updateNearText(mFilter.getCity(), true);
            // range
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            // Snaps the distance to a table entry: a distance missing from DISTANCES becomes
            // DISTANCES[0].
            updateRange(mRangeSeekBar.getProgress());
            // date presets
            selectDatePreset();
            // fixDates runs after the presets are highlighted, so the highlight compares the date
            // strings as they were before this call.
            mFilter.fixDates();
            ViewHelper.set(mStartDate, mFilter.getDateFromCalendar(), BaseApplication.PlaneDateFormat, "");
            ViewHelper.set(mEndDate, mFilter.getDateToCalendar(), BaseApplication.PlaneDateFormat, "");
            // music styles
            selectMusicStyles(useDefaults);
            // tags
            selectTags();
        }

        /**
         * Type -1 returns to the results and shows the bottom toolbar. Types 0 to 3 open the
         * location, date, music style or tag section, each showing only its own views, with
         * location and date sharing one scroll container and the title named after the section.
         * Any other value opens the panel with every section hidden and the generic title.
         */
        public void toggleFilter(int type) {
            if (type == -1) {
                ViewHelper.setVisible(mContainerContent, true);
                ViewHelper.setVisible(mContainerFilters, false);
                if (mActivity != null) mActivity.toggleBottomToolbar(true);
                return;
            }
            ViewHelper.setVisible(mContainerContent, false);
            ViewHelper.setVisible(mContainerFilters, true);
            if (mActivity != null) mActivity.toggleBottomToolbar(false);
            ViewHelper.setVisible(mContainerFiltersLocation, type == 0);
            ViewHelper.setVisible(mContainerFiltersDate, type == 1);
            ViewHelper.setVisible(mContainerFiltersFrom, type == 1);
            ViewHelper.setVisible(mContainerFiltersTo, type == 1);
            ViewHelper.setVisible(mContainerFiltersMusic, type == 2);
            ViewHelper.setVisible(mContainerFiltersTags, type == 3);

            ViewHelper.setVisible(mContainerFiltersLocationDate, type == 0 || type == 1);
            int title = R.string.filters;
            switch (type) {
                case 0:
                    title = R.string.location;
                    break;
                case 1:
                    title = R.string.date;
                    break;
                case 2:
                    title = R.string.genre;
                    break;
                case 3:
                    title = R.string.tags;
                    break;
            }
            ViewHelper.set(mTitleText, title);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Clear removes the place and the distance together.
                case R.id.near_clear:
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    break;

                // The location request goes through the generated permissions dispatcher, which
                // calls the fragment's onLocate once location permission is granted.
                case R.id.locate_button:
                    if (mFragment == null) break;
                    CuratedFragmentPermissionsDispatcher.onLocateWithPermissionCheck(mFragment);
                    break;

                // A chip click toggles its tag key in the filter, and the chips are then
                // recoloured.
                case R.id.tag:
                    SearchTag tag = (SearchTag) ViewHelper.getTag(v, SearchTag.class);
                    mFilter.toggleTag(tag.key);
                    setFilterData();
                    clearFocus();
                    break;

                // Tapping the active preset again, or a preset with no name, clears both dates and
                // the preset name. Any other preset copies its range and its name. For example,
                // tapping the preset named in date_preset_name turns the dates off.
                case R.id.date_filter:
                    SearchDateRange datePreset = (SearchDateRange) ViewHelper.getTag(v, SearchDateRange.class);
                    if (mFilter == null) {
                        mFilter = SearchFragment.getDefaultFilter();
                    }
                    if (datePreset == null || TextUtils.isEmpty(datePreset.preset_name) || TextUtils.equals(mFilter.date_preset_name, datePreset.preset_name)) {
                        mFilter.setFrom(null);
                        mFilter.setTo(null);
                        mFilter.date_preset_name = null;
                    } else {
                        mFilter.setFrom(datePreset.date_from);
                        mFilter.setTo(datePreset.date_to);
                        mFilter.date_preset_name = datePreset.preset_name;
                    }
                    setFilterData();
                    clearFocus();
                    break;

                // Opens a picker set to the current start date, or today, tagged "from" so that
                // onDateSet edits the start. When a start date exists, cancel is relabelled as
                // clear, and cancelling removes the start date and redraws.
                case R.id.from:
                    if (mActivity == null) break;
                    clearFocus();
                    Calendar from = mFilter.getDateFromCalendar();
                    if (from == null) from = Calendar.getInstance();
                    DatePickerDialog fromDialog = DatePickerDialog.newInstance(this, from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
                    fromDialog.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    fromDialog.setFirstDayOfWeek(Calendar.MONDAY);
                    fromDialog.show(mActivity.getSupportFragmentManager(), "from");
                    if (mFilter.getDateFromCalendar() != null) {
                            fromDialog.setCancelText(R.string.clear);
                            fromDialog.setOnCancelListener((dialogInterface) -> {
                                if (mFilter == null) return;
                                mFilter.setFrom(null);
                            mFilter.ensureDatePresetName(mPresets);
                                setFilterData();
                            });
                    }
                    break;

                // Clears only the start date and recomputes the preset name.
                case R.id.from_clear:
                    if (mFilter == null) break;
                    mFilter.setFrom(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    break;

                // Same as the start picker but for the end date, tagged "to".
                case R.id.to:
                    if (mActivity == null) break;
                    clearFocus();
                    Calendar to = mFilter.getDateToCalendar();
                    if (to == null) to = Calendar.getInstance();
                    DatePickerDialog toDialog = DatePickerDialog.newInstance(this, to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
                    toDialog.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    toDialog.setFirstDayOfWeek(Calendar.MONDAY);
                    toDialog.show(mActivity.getSupportFragmentManager(), "to");
                    if (mFilter.getDateToCalendar() != null) {
                            toDialog.setCancelText(R.string.clear);
                            toDialog.setOnCancelListener((dialogInterface) -> {
                                if (mFilter == null) return;
                                mFilter.setTo(null);
                            mFilter.ensureDatePresetName(mPresets);
                                setFilterData();
                            });
                    }
                    break;

                // Clears only the end date and recomputes the preset name.
                case R.id.to_clear:
                    if (mFilter == null) break;
                    mFilter.setTo(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    break;

                // Clears both dates and, unlike the single clears, hands the filter to the
                // listener at once. Here the listener is the fragment, whose onDone closes the
                // panel and reloads.
                case R.id.action_clear_dates:
                    if (mFilter == null) break;
                    mFilter.setFrom(null);
                    mFilter.setTo(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;

                // Apply and the panel title both finish editing: the filter is redrawn and handed
                // to the listener.
                case R.id.action_apply:
                case R.id.filters_toolbar_title_container:
                    clearFocus();
                    setFilterData(false, false, true);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
            }
        }
        //endregion

        @Override
        public void onFailure(Throwable e) {

        }
    }

    /**
     * Copies only the id, key, filter and seed into fresh arguments. A missing id or seed becomes
     * 0, and a missing key or filter becomes null. data must not be null.
     */
    public static CuratedFragment instance(Bundle data) {
        CuratedFragment fragment = new CuratedFragment();
        Bundle newData = new Bundle();
        newData.putInt("com.bravelin.extra.ID", data.getInt("com.bravelin.extra.ID", 0));
        newData.putString("com.bravelin.extra.KEY", data.getString("com.bravelin.extra.KEY"));
        newData.putSerializable("com.bravelin.extra.DATA", data.getSerializable("com.bravelin.extra.DATA"));
        newData.putLong("com.bravelin.extra.SEED", data.getLong("com.bravelin.extra.SEED", 0));
        fragment.setArguments(newData);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the results list and both components. If the arguments give neither a positive id
        // nor a key, the activity is finished and the bare layout is returned, leaving the
        // adapter, the scroll listener and both components null.
        initPaging();
        View root = inflater.inflate(R.layout.fragment_curated, container, false);
        Activity activity = getActivity();
        if (activity == null) return root;

        Bundle bundle = getArguments();
        if (bundle != null) {
            mId = bundle.getInt("com.bravelin.extra.ID");
            mKey = bundle.getString("com.bravelin.extra.KEY");
            mSeed = bundle.getLong("com.bravelin.extra.SEED", 0);
        }
        // Either a positive id or a non-empty key is required. For example, id 0 with a null key
        // closes the screen.
        if (mId <= 0 && TextUtils.isEmpty(mKey)) {
            activity.finish();
            return root;
        }

        mAdapter = new CuratedAdapter(this);
        // 8 dp is the item padding and the refresh spinner's start offset, and twice that value is
        // its end offset.
        int offset = Tools.dpToPx(8);
        int actionBarHeight = Tools.getActionbarHeight();

        mRootResults = root.findViewById(R.id.results_content_container);
        mEmpty = root.findViewById(R.id.empty);
        mEmptyTitle = root.findViewById(R.id.empty_title);
        mEmptyDescription = root.findViewById(R.id.empty_description);

        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));

        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this, 1);

        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.addItemDecoration(new PaddingDecoration(offset, actionBarHeight));
        mRecycler.setHasFixedSize(true);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mRecycler.setEmptyView(mEmpty);
        mRecycler.setEmptyDelay(500);

        mPullRefreshView = root.findViewById(R.id.pull);
        mPullRefreshView.setProgressViewOffset(false, offset, offset * 2);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefreshView.setOnRefreshListener(this);

        // The cast assumes the host is a CuratedActivity. The filter comes from the arguments, or
        // from saved state inside the component, and the current result of
        // SearchPresetsManager.scheduleGet is applied at once; setPresets ignores a null result.
        mFilterComponent = new FiltersComponent((CuratedActivity) activity, this, root, inflater, savedInstanceState, FiltersComponent.buildFilter(getArguments()), this);
        mFilterComponent.setPresets(SearchPresetsManager.instance().scheduleGet());
        mTitleComponent = new TitleComponent(activity, root, mLayoutManager, this);

        // setUI runs before setFilter because the chip colours need the theme that the title
        // component receives from it. mUI is still null here, so the theme is always applied.
        setUI();
        mTitleComponent.setFilter(mFilterComponent.mFilter);
        return root;
    }

    /**
     * Builds a default theme for the current dark mode setting and pushes it to views only on
     * first use or when dark versus light has changed. Resuming in the same mode stores the new
     * theme but recolours nothing.
     */
    private void setUI() {
        Context context = getContext();
        if (context == null) return;
        UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        boolean changed = mUI == null || mUI.isDark() != ui.isDark();

        mUI = ui;

        if (!changed) return;

        if(mAdapter!= null) mAdapter.setUI(mUI);
        if (mPullRefreshView != null) mPullRefreshView.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);
        if (mTitleComponent != null) mTitleComponent.setUI(mUI);
        if (mFilterComponent != null) mFilterComponent.setUI(mUI);
        ViewHelper.setBackgroundColorInt(mRootResults, ui.isDark() ? ui.getBackgroundColor() : ContextCompat.getColor(context, R.color.appic_bg));
        ViewHelper.setTextColorInt(mEmptyTitle, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyDescription, ui.getBackgroundTextColor());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is triggered through the scroll listener in a posted task, after the
        // current pass of the message queue.
        if (mRecycler != null) mRecycler.post(() -> {
            mScrollListener.load(mRecycler);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter is saved before the base class saves its state, under the DATA key that the
        // component reads back on restore.
        if (mFilterComponent != null) mFilterComponent.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private void initPaging() {
        mAds = new ArrayList<>();
    }

    @Override
    public void showProgress(boolean visible) {
        if (mPullRefreshView != null && !visible) mPullRefreshView.setRefreshing(false);
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int error) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int title, int contract_message) {
        // Both resources are resolved to strings and joined with a space into one toast.
        showAPIError(getString(title), getString(contract_message));
    }

    @Override
    public void showAPIError(String title, String contract_message) {
        showAPIError(Tools.join(" ", new String[]{title, contract_message}));
    }

    @Override
    public void setProgressText(int text) {
        // nothing to do
    }

    /**
     * Handles list clicks from the adapter and clicks on the toolbar chips. An item tap opens the
     * event. Heart or interested toggles interest on the event stored in the view tag, and
     * attending toggles by an integer tag; both redraw the whole list on success and ignore
     * failures. The chips map to panel types 0 to 3 for toggleFilter.
     */
    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        switch (v.getId()) {
            case R.id.item:
                Object data = mAdapter.getItem(v);
                if (data == null || !(data instanceof EventHighlighted)) break;
                DiscoverFragment.lunchHighlighted(activity, (EventHighlighted) data);
                break;

            case R.id.interested:
            case R.id.heart:
                data = v.getTag();
                if (data == null || !(data instanceof EventHighlighted)) break;
                DiscoverFragment.toggleInterested(activity, (EventHighlighted) data, new DoneHandler<EventHighlighted>() {
                    @Override
                    public void onFailure(Throwable e) {
                    }

                    @Override
                    public void onDone(EventHighlighted data) {
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    }
                });
                break;

            case R.id.attending:
                data = v.getTag();
                if (data == null || !(data instanceof Integer)) break;
                DiscoverFragment.toggleAttending(activity, (Integer) data, new DoneHandler<Integer>() {
                    @Override
                    public void onFailure(Throwable e) {
                    }

                    @Override
                    public void onDone(Integer data) {
                        if (mAdapter != null) mAdapter.notifyDataSetChanged();
                    }
                });
                break;

            case R.id.filter_location:
            case R.id.filter_date:
            case R.id.filter_music_styles:
            case R.id.filter_tags:
                if (mFilterComponent == null) break;
                int type = 0;
                switch (v.getId()) {
                    case R.id.filter_location:
                        type = 0;
                        break;
                    case R.id.filter_date:
                        type = 1;
                        break;
                    case R.id.filter_music_styles:
                        type = 2;
                        break;
                    case R.id.filter_tags:
                        type = 3;
                        break;
                }
                mFilterComponent.toggleFilter(type);
                break;
        }
    }

    @Override
    public void onResume() {
        // Starts the visibility timer, re-checks the theme in case dark mode changed while paused,
        // registers the filter component and the fragment on their buses, requests community
        // status, and refreshes the adapter's copy of the user's music styles.
        startTimeSpent();
        super.onResume();

        setUI();
        if (mFilterComponent != null) mFilterComponent.onResume();

        DiscoverActivityRepository.instance().getBus().register(this);
        CommunityStatusManager.instance().getFromAPI();

        if (mAdapter != null) {
            mAdapter.updateCurrentUserMusicStyles(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Unregisters from the bus first. sendStatEvent reads getTimeSpent before stopTimeSpent is
        // called.
        DiscoverActivityRepository.instance().getBus().unregister(this);

        if (mFilterComponent != null) mFilterComponent.onPause();

        sendStatEvent();

        super.onPause();
        stopTimeSpent();
    }

    /**
     * Queues one background telemetry record holding the current time in ISO format, this list's
     * key and the time visible. Nothing is sent without a context or a session token.
     */
    @Override
    public void sendStatEvent() {
        if (getContext() == null) return;

        String token = Session.instance().getToken();
        if (TextUtils.isEmpty(token)) return;

        TelemetryListContract model = new TelemetryListContract();
        model.records = new ArrayList<>();
        TelemetryListContract.TelemetryListRecord model_record = new TelemetryListContract.TelemetryListRecord();
        model_record.date = APIClient.DateTimeISOFormat.format(Calendar.getInstance().getTime());
        model_record.key = mKey;
        model_record.time_visible_ms = getTimeSpent();
        model.records.add(model_record);

        JobManagerProvider.getInstance().provide().addJobInBackground(new TelemetryListsJob(model, token));
    }

    /**
     * A new session makes the adapter reload the current user's music styles.
     */
    @Subscribe
    public void onSessionChanged(LoginResponse response) {
        if (mAdapter != null) mAdapter.updateCurrentUserMusicStyles(true);
    }

    @Subscribe
    public void onMusicStylesChanged(SettingsContract response) {
        // A settings change does the same as a session change.
        if (mAdapter != null) mAdapter.updateCurrentUserMusicStyles(true);
    }

    @Subscribe
    public void onData(DiscoverActivityRepository.ListChangedRequest data) {
        // Handles a page result from the repository bus. Errors and a missing curated result show
        // a toast and stop. Otherwise non-null events are collected, shuffled by mSeed when the
        // result allows it, and appended after the current items, and a title in the result
        // replaces the toolbar title.
        if (data == null) return;
        if (data.tabId != 1) return;
        // Only tab 1 is handled. With a non-empty mKey a result belongs to this screen only when
        // its key equals mKey and it was asked with a filter, as this screen's own pages are (the
        // main screen's sections ask for pages of the same keys without one); without a key, only
        // when its id equals mId.
        if (TextUtils.isEmpty(mKey) ? data.id != mId : !TextUtils.equals(data.key, mKey) || data.filter == null) return;

        if (getContext() == null || getActivity() == null) return;

        // Any result that matches this screen, even an error, ends the refresh spinner.
        showProgress(false);

        if (data.hasError()) {
            showUnknownAPIError();
            return;
        }

        ArrayList<EventHighlighted> items = new ArrayList<>();

        if (data.resultCurated != null) {
            if (!data.resultCurated.isEmpty()) {
                DiscoverFragment.ensureInfoLoaded(data.resultCurated.results, false);
                for (EventHighlighted event : data.resultCurated.results) {
                    if (event == null) continue;
                    items.add(event);
                }
                // A seed of 0 leaves the server order untouched.
                if (mSeed != 0 && data.resultCurated.isShuffle()) {
                    items = BaseResponse.shuffleBySeed(items, mSeed);
                }
            }
            if (!TextUtils.isEmpty(data.resultCurated.title) && mTitleComponent != null) mTitleComponent.setTitle(data.resultCurated.title);
        } else {
            showUnknownAPIError();
            return;
        }

        // A page with no events stops endless paging.
        if (items.isEmpty()) {
            mScrollListener.stopLoading(false);
        }

        mAdapter.zipWithAds(items, 0);
        // The insert range starts at the old item count, and count is taken after zipWithAds has
        // run on the new items. For example, with 20 rows shown and 10 items in the page,
        // positions 20 to 29 are notified; remaining ads are then filled in.
        int start = mAdapter.getItemCount();
        int count = items.size();
        mAdapter.addAll(items);
        mAdapter.notifyItemRangeInserted(start, count);
        mAdapter.fillDataWithRemainingAdsAndNotify();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public void onFinishLoading(boolean emptyList) {
    }

    @Override
    public void onFailure(Throwable e) {
    }

    @Override
    public void onRefresh() {
        // Restarts paging from page 0: the scroll listener is reset and resumed, the ad list and
        // the adapter are emptied, and setLoaded is then called on the empty list, as at the end
        // of onData.
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Search opens with a default filter, not with this list's filter.
            SearchActivity.startActivity(getActivity(), SearchActivity.getDefaultFilter());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onBackPressed() {
        // True only when the filter panel took the back press by applying its filter.
        return mFilterComponent != null && mFilterComponent.onBackPressed();
    }

    /**
     * Used for every page request. It falls back to the default filter when the component or its
     * filter is missing.
     */
    private SearchFilter getFilter() {
        if (mFilterComponent != null && mFilterComponent.mFilter != null) return mFilterComponent.mFilter;
        return SearchFragment.getDefaultFilter();
    }

    @Override
    public void onLoadMore(int page) {
        // Requests the given page of this key with the current filter, and the result arrives
        // later in onData. getFilter supplies a filter, which onData's key match needs in order to
        // accept the result.
        DiscoverActivityRepository.instance().requestCurated(mKey, getFilter(), page, false);
    }

    @Override
    public void onDone(SearchFilter data) {
        // Filter panel result: closes the panel, recolours the chips for the new filter and
        // reloads from page 0. The data is the component's own mFilter, which getFilter reads for
        // the new pages.
        if (mFilterComponent != null) mFilterComponent.toggleFilter(-1);
        if (mTitleComponent != null) mTitleComponent.setFilter(data);
        onRefresh();
    }

    /**
     * Runs after the dispatcher confirms location permission. If no position can be found, a
     * dialog is shown whose confirm opens the GPS settings, with a toast when they cannot be
     * opened. Otherwise the position becomes the filter's place.
     */
    public void onLocate() {
        Context context = getContext();
        if (context == null) return;
        LocationBase location = new LocationBase();
        if (!LocationHelper.fillLocation(context, true, location)) {
            new WinGameTicketNoLocationDialog(context, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (context != null && !LocationHelper.startGPSSettings(context)) {
                        Toast.makeText(context, R.string.error_no_gps_settings, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure() {

                }
            }).show();
            return;
        }

        if (mFilterComponent != null) mFilterComponent.setFilterLocation(location);
    }

    /**
     * The permission callbacks delegate to the host, which must be a BaseActivity.
     */
    public void showRationaleForLocation(PermissionRequest request) {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    public void showDeniedForLocation() {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    public void showNeverAskForLocation() {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the dispatcher, so that a grant continues to onLocate.
        CuratedFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
