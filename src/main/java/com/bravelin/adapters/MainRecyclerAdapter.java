/*
 * Feeds the main discovery screen's vertical RecyclerView from one mixed list of row objects: ads,
 * a my-events pager or its placeholder, category chips, section headers, and horizontal event,
 * tile and venue lists. getItemViewType maps each row's class to a holder TYPE. For sections it
 * also checks the presentation, and for ads whether they are upcoming and have a video.
 * onCreateViewHolder inflates the holder, and onBindViewHolder fills it, building a fresh inner
 * adapter for every horizontal list. Scroll, pager and paging state is saved per adapter position
 * in onViewRecycled, restored on the next bind, and emptied by clear(). Helpers such as
 * extractSections, removeDuplicates, moveWinGamesSection and the removeNotUpcoming family reshape
 * server data before it is shown.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.contracts.EventsHighlightedV4Response;
import com.bravelin.api.contracts.EventsHighlightedV5Response;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.VenueHighlighted;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.media3.Vid;
import com.bravelin.view.widget.media3.VideoViewHolder;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.viewpagerindicator.CirclePageIndicatorFull;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Rows are plain Objects in the inherited data list. A row whose class is not recognised, or an
 * event that is no longer upcoming, gets view type -1, and its holder is created by the base
 * adapter.
 */
public class MainRecyclerAdapter extends BaseRecyclerAdapter<Object>
{
	private static final int mAdEvery = 4;

	private final ArrayList<EventHighlighted> mAds = new ArrayList<>();
	/**
	 * Maps an adapter position to the page last shown by the my-events pager at that position. It
	 * is written in onViewRecycled, read when the row is bound again, and emptied by clear().
	 */
	private final HashMap<Integer, Integer> mViewPageStates = new HashMap<>();
	/**
	 * Layout-manager state of every horizontal list row, keyed by adapter position. All list
	 * holder types share this one map, so the key is the position and not the row's identity.
	 */
	private final HashMap<Integer, Parcelable> mScrollableListStates = new HashMap<>();
	/**
	 * State of the endless-scroll listeners of the paged list rows, keyed the same way and filled
	 * in onViewRecycled.
	 */
	private final HashMap<Integer, Parcelable> mListenersListStates = new HashMap<>();
	private final Activity activity;
	private final View.OnClickListener clickListener;
	private final View.OnLongClickListener longClickListener;
	private final VariablesResponse variables;
	private final String lang;

	/**
	 * Screen width minus 32 dp, used for ads, event photos and the inner list adapters. For
	 * example, a 1080 px screen at 3 px per dp gives 1080 - 96 = 984.
	 */
	private final int availableWidth;
	private final int screenHeightPx;
	private final int screenWidthPx;
	private final int toolbarHeight;
	private final int spaceNextItem;
	private final int eventViewRadius;
	private final int venuePhotoRadius;
	private final int venuePhotoSize;
	private final int venueViewRadius;
	/**
	 * One pool shared by every inner horizontal RecyclerView, so item views that leave one list
	 * can be reused by another list.
	 */
	private final RecyclerView.RecycledViewPool viewPool;
	private final int venueTitleRadius;
	private final int venueBackgroundLight;
	private final int venueTitleBackgroundLight;
	/**
	 * Smallest top offset for the my-events row: the toolbar height plus 12 dp.
	 */
	private final int myEventsMinPaddingTop;
	private final int myEventsIndicatorHeight;
	/**
	 * Target height of the my-events pager: the smaller of 80% of the screen width and
	 * availableWidth, plus 100 dp. At 1080 px and 3 px per dp this is min(864, 984) + 300 = 1164.
	 */
	private final float myEventDesiredHeight;
	/**
	 * Theme read at bind time and replaced by setUI; bound rows are not refreshed when it changes.
	 */
	private UITheme ui;

	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Ad bookkeeping, reset by removeNotUpcoming() and clear().
	 */
	private int mLastUsedAdIndex;
	private int mAdsShuffleCounter;
	private boolean mLastUsedAdFilled;
	/**
	 * Height the my-events row may fill, or -1 while unknown. It is resolved on the first bind of
	 * that row, or pushed in through setAvailableHeight.
	 */
	private int myEventsAvailableHeight;
	/**
	 * NOT_CHECKED means the my-events row has not been looked up yet. hasMyEvents replaces it with
	 * the looked-up index, and clear() puts it back.
	 */
	private int myEventsIndex = NOT_CHECKED;
	private static final int NOT_CHECKED = -2;
	/**
	 * Passed to each new my-events pager adapter; set by setServerTimeDifference and reset to 0 by
	 * clear().
	 */
	private int serverTimeDifference;

	/**
	 * Picks the header variant of alternate sections in onBindViewHolder; set through
	 * setSessionPresence.
	 */
	private boolean sessionExists;

	/**
	 * Pager adapter and holder of the most recently bound my-events row. getMyEvent,
	 * setAvailableHeight and updateCurrentUserMusicStyles use them, and clear() sets them to null.
	 */
	public MainMyEventsPagerAdapter mMyEventsAdapter;
	public MyEventsViewHolder mMyEventsHolder;
	/**
	 * Holder of the most recently bound categories row, kept so the selection can be changed
	 * without a rebind; null after clear().
	 */
	public CategoriesViewHolder mCategoriesHolder;

	/**
	 * The session user's music styles, handed to event rows and inner adapters so a shared style
	 * can be picked; replaced by updateCurrentUserMusicStyles.
	 */
	private Set<String> userMusicStyles = new HashSet<>();

	/**
	 * Derives every pixel size once from the activity's screen and density, and reads the theme,
	 * variables and language. The final sizes are never recomputed, so they reflect the screen at
	 * construction time.
	 */
	public MainRecyclerAdapter(Activity activity, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
		super(activity);
		this.activity = activity;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		// Starts with a default theme for the current dark-mode setting until setUI supplies
		// another.
		ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
		variables = AssetsManager.getVariablesSafe();
		lang = AppLanguage.getTwoLetter();

		availableWidth = ViewHelper.getScreenWidthPx(activity) - Tools.dpToPx(32);
		screenHeightPx = Tools.getScreenHeightPx(activity);
		screenWidthPx = Tools.getScreenWidthPx(activity);
		toolbarHeight = Tools.getToolbarHeight(activity);
		spaceNextItem = Tools.dpToPx(72);
		eventViewRadius = Tools.dpToPx(24);
		venuePhotoRadius = Tools.dpToPx(8);
		venuePhotoSize = Tools.dpToPx(56);
		venueViewRadius = Tools.dpToPx(12);
		viewPool = new RecyclerView.RecycledViewPool();
		userMusicStyles = Session.instance().getMusicStyles();
		venueTitleRadius = Tools.dpToPx(24);
		venueBackgroundLight = ContextCompat.getColor(activity, R.color.venue_neavy_1);
		venueTitleBackgroundLight = ContextCompat.getColor(activity, R.color.venue_neavy_2);
		myEventsMinPaddingTop = toolbarHeight + Tools.dpToPx(12);
		// -1 marks the height as not yet known, so the first my-events bind measures it.
		myEventsAvailableHeight = -1;
		myEventsIndicatorHeight = Tools.dpToPx(58);
		myEventDesiredHeight = Math.min(screenWidthPx * 0.80f, availableWidth) + Tools.dpToPx(100);
	}

	/**
	 * Must be set before any my-events holder is created. The listener is handed to the holder's
	 * constructor and added to its pager there, so a later call does not reach existing holders.
	 */
	public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener)
	{
		this.pageChangeListener = pageChangeListener;
	}

	/**
	 * Chooses the holder type from the row's class. An EventHighlighted row becomes a video ad
	 * when it has a video, a photo ad otherwise, and -1 when it is not upcoming. A V5 section
	 * picks the alternate layout when its presentation says so.
	 */
	@Override
	public int getItemViewType(int position)
	{
		Object item = data.get(position);
		if (item instanceof EventHighlighted)
		{
			EventHighlighted event = (EventHighlighted)item;
			if (!event.isUpcoming())
			{
				return -1; // not shown.
			}
			else if (event.hasVideo())
			{
				return AdVideoViewHolder.TYPE;
			}
			return AdPhotoViewHolder.TYPE;
		}
		else if (item instanceof MyEvents)
		{
			return MyEventsViewHolder.TYPE;
		}
		else if (item instanceof MyEventsPlaceholder)
		{
			return MyEventsPlaceholderViewHolder.TYPE;
		}
		else if (item instanceof SectionHeader)
		{
			return SectionHeaderViewHolder.TYPE;
		}
		else if (item instanceof EventsHighlightedV4Response.TileList)
		{
			return TileListViewHolder.TYPE;
		}
		else if (item instanceof EventsHighlightedV4Response.ScrollableList)
		{
			return ScrollableListViewHolder.TYPE;
		}
		else if (item instanceof Categories)
		{
			return CategoriesViewHolder.TYPE;
		}
		else if (item instanceof EventsHighlightedV5Response.Section)
		{
			EventsHighlightedV5Response.Section section = (EventsHighlightedV5Response.Section)item;
			return section.isPresentationAlternate()
				? ScrollableAlternateListFullViewHolder.TYPE
				: ScrollableListFullViewHolder.TYPE;
		}
		else if (item instanceof VenueHighlighted)
		{
			return ScrollableListVenueViewHolder.TYPE;
		}
		else if (item instanceof VenueSuggestions)
		{
			return ScrollableListVenueSuggestionsViewHolder.TYPE;
		}
		return -1;
	}

	/**
	 * Inflates each type's row layout with attachToRoot false, because the RecyclerView attaches
	 * the view itself. Ad and event rows get the shared click listener on the whole row. List rows
	 * receive the shared view pool and the screen width in px. Types not listed fall through to
	 * the base adapter.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
	{
		switch (viewType)
		{
			case MyEventsViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_my_events, parent, false);
				// pageChangeListener is read here, at creation, so the holder keeps whatever value
				// is set at this moment.
				return new MyEventsViewHolder(view, pageChangeListener);
			}
			case EventViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_event, parent, false);
				ViewHelper.setClickListener(view, clickListener);
				return new EventViewHolder(view, inflater, clickListener, ui);
			}
			case AdVideoViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_ad_video, parent, false);
				ViewHelper.setClickListener(view, clickListener);
				return new AdVideoViewHolder(view, eventViewRadius);
			}
			case AdPhotoViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_ad_photo, parent, false);
				ViewHelper.setClickListener(view, clickListener);
				return new AdPhotoViewHolder(view);
			}
			case MyEventsPlaceholderViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_my_events_placeholder, parent, false);
				return new MyEventsPlaceholderViewHolder(view, clickListener);
			}
			case SectionHeaderViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_venue_section_header, parent, false);
				return new SectionHeaderViewHolder(view);
			}
			case TileListViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_tile_list, parent, false);
				// The third argument is the screen width in px, which list holders pass to
				// setExtraLayoutSpace. It is not the spaceNextItem field.
				return new TileListViewHolder(view, viewPool, screenWidthPx);
			}
			case CategoriesViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_categories, parent, false);
				return new CategoriesViewHolder(view, inflater, clickListener);
			}
			case ScrollableListViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_scrollable_list, parent, false);
				return new ScrollableListViewHolder(view, viewPool, screenWidthPx);
			}
			case ScrollableListFullViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_full_scrollable_list, parent, false);
				return new ScrollableListFullViewHolder(view, viewPool, screenWidthPx, clickListener);
			}
			case ScrollableAlternateListFullViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_full_scrollable_alternate_list, parent, false);
				return new ScrollableAlternateListFullViewHolder(view, viewPool, screenWidthPx, clickListener);
			}
			case ScrollableListVenueViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_venue_scrollable_list, parent, false);
				return new ScrollableListVenueViewHolder(view, viewPool, screenWidthPx, clickListener, longClickListener);
			}
			case ScrollableListVenueSuggestionsViewHolder.TYPE:
			{
				View view = inflater.inflate(R.layout.list_view_row_main_highlighted_venue_suggestions_scrollable_list, parent, false);
				return new ScrollableListVenueSuggestionsViewHolder(view, viewPool, screenWidthPx, clickListener);
			}
			default:
			{
				return super.onCreateViewHolder(parent, viewType);
			}
		}
	}

	/**
	 * Dispatches on the holder class and casts data.get(position) to the row class that
	 * getItemViewType pairs with that holder, so the two methods must stay in step. Most rows tag
	 * their views with the position so the shared click listener can find the row. Horizontal
	 * lists restore saved scroll state after their new adapter is set.
	 */
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof AdPhotoViewHolder)
		{
			AdPhotoViewHolder ad = ((AdPhotoViewHolder)holder);
			EventHighlighted item = (EventHighlighted)data.get(position);

			// Both the row and the photo carry the position, so a click on either resolves to this
			// ad.
			ad.itemView.setTag(position);
			ad.mPhoto.setTag(position);

			// Rows with a known size pass 0 as the second argument. Rows without one pass a
			// default height of 10/27 of the width, e.g. 984 * 10 / 27 = 364 px with integer
			// division. The resulting heightInAspect sizes both the view and the Picasso resize
			// below.
			if (item.hasSize())
			{
				item.ensureHeightInAspect(availableWidth, 0);
			}
			else
			{
				item.ensureHeightInAspect(availableWidth, availableWidth * 10 / 27);
			}

			ViewHelper.setHeightPx(ad.mPhoto, item.heightInAspect);
			int backgroundRes = ui.isDark() ? R.drawable.bg_highlighted_list_gradient_dark : R.drawable.bg_highlighted_list_gradient_light;
			ViewHelper.setBackgroundResource(ad.itemView, backgroundRes);

			// The image is requested at aspect 1000, then resized to exactly the view's pixel box
			// and center-cropped, so the bitmap matches the height just set. All corners are
			// rounded with eventViewRadius.
			RequestCreator creator = Picasso.get().load(Resizer.resizeAspect1000(item.standard)).noFade();
			creator.placeholder(R.drawable.bg_placeholder_rounded_top_bottom_right);
			creator.resize(availableWidth, item.heightInAspect).centerCrop();
			creator.transform(new RoundedCornersTransformation(eventViewRadius, 0));

			ViewHelper.setPicasso(ad.mPhoto, creator, false);
		}
		else if (holder instanceof AdVideoViewHolder)
		{
			AdVideoViewHolder ad = ((AdVideoViewHolder)holder);
			EventHighlighted item = (EventHighlighted)data.get(position);

			ad.itemView.setTag(position);
			ad.mVideo.setTag(position);

			// Same sizing rule as photo ads; the video view gets its height before playback
			// starts.
			if (item.hasSize())
			{
				item.ensureHeightInAspect(availableWidth, 0);
			}
			else
			{
				item.ensureHeightInAspect(availableWidth, availableWidth * 10 / 27);
			}

			ViewHelper.setHeightPx(ad.mVideo, item.heightInAspect);
			int backgroundRes = ui.isDark() ? R.drawable.bg_highlighted_list_gradient_dark : R.drawable.bg_highlighted_list_gradient_light;
			ViewHelper.setBackgroundResource(ad.itemView, backgroundRes);

			// Playback starts on every bind, using the URI of the event now at this position.
			ad.mVideo.setVideoUri(item.getVideoUrl());
			ad.mVideo.startPlaying();
		}
		else if (holder instanceof EventViewHolder)
		{
			EventViewHolder event = ((EventViewHolder)holder);
			EventHighlighted item = (EventHighlighted)data.get(position);

			event.itemView.setTag(position);
			// setData runs first because it stores mEventId, which the heart popup reads when
			// opened.
			event.setData(item);
			// Reapplies the current theme to the holder's popup on every bind, so a theme set
			// through setUI reaches a row when it is rebound.
			event.setPopupUI(ui);
			// Unlike ads, the 10/27 height is passed whether or not the event has a known size.
			item.ensureHeightInAspect(availableWidth, availableWidth * 10 / 27);
			ViewHelper.setHeightPx(event.mPhoto, item.heightInAspect);

			RequestCreator creator = Picasso.get().load(Resizer.resizeAspect1000(item.getCoverUrl())).noFade();
			creator.placeholder(R.drawable.bg_placeholder_rounded_top);
			creator.resize(availableWidth, item.heightInAspect).centerCrop();
			// Only the top corners are rounded, matching the top-rounded placeholder.
			creator.transform(new RoundedCornersTransformation(eventViewRadius, 0, RoundedCornersTransformation.CornerType.TOP));
			ViewHelper.setPicasso(event.mPhoto, creator, false);
			event.setBadge(item, ui);

			ViewHelper.setOrHide(event.mName, item.name);
			ViewHelper.setOrHide(event.mHeart, getStatusIcon(item.getId()));

			// The translated music style shared with the user's styles leads the line, followed by
			// venue and city. The style is passed again as the text to color with R.color.appic.
			String musicStyle = item.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
			String address = Tools.join("  ", musicStyle, Tools.join(", ", item.getVenueName(), item.getCityName())).trim();
			ViewHelper.setTextOccurrences(event.mAddress, R.color.appic, -1, false, false, address, musicStyle);

			String startEndString = item.getStartEndString();
			ViewHelper.setOrHide(event.mDate, startEndString);

			// setInfo hides the info strip when the event has no info.
			event.setInfo(item, ui);
		}
		else if (holder instanceof MyEventsViewHolder)
		{
			MyEventsViewHolder myEvents = ((MyEventsViewHolder)holder);
			MyEvents mainMyEvents = (MyEvents)data.get(position);

			// Stored so onViewRecycled can key the pager page by this position, and so
			// setAvailableHeight can rebind the row.
			myEvents.mPosition = position;

			// calculate simulated header space
			if (myEventsAvailableHeight <= 0 && activity != null)
			{
				// The cast requires the activity to be a BaseActivity. A non-positive result from
				// it falls back to the full screen height.
				myEventsAvailableHeight = ((BaseActivity)activity).getNavBottomTopPx();
				if (myEventsAvailableHeight <= 0)
				{
					myEventsAvailableHeight = Tools.getScreenHeightPx(activity);
				}
			}
			// Example: 2000 px available, 72 dp = 216 px, a desired height of 1164 px and a 58 dp
			// = 174 px indicator. availableHeight is 1784, paddingTop is 1784 - 1164 - 174 = 446,
			// and the minimum height is 1164 + 174 = 1338.
			int availableHeight = myEventsAvailableHeight - spaceNextItem;
			int desiredHeight = (int)myEventDesiredHeight;
			int desiredHeightSmall = desiredHeight;
			int additionalPaddingTop = myEventsIndicatorHeight;
			int paddingTop = availableHeight - desiredHeightSmall - additionalPaddingTop;

			myEvents.itemView.setMinimumHeight(desiredHeightSmall + additionalPaddingTop);
			// The offset is only stored on the holder; it is not applied as view padding here.
			myEvents.paddingTop = paddingTop;

			// When the space left above the pager is below the minimum offset, the row fills
			// availableHeight minus the indicator instead. The offset is then pinned to the
			// minimum plus the indicator. For example, availableHeight 1200 gives a padding of
			// -138, so the minimum height becomes 1200 - 174 = 1026.
			if (myEvents.paddingTop < myEventsMinPaddingTop)
			{
				myEvents.itemView.setMinimumHeight(availableHeight - additionalPaddingTop);
				myEvents.paddingTop = myEventsMinPaddingTop + additionalPaddingTop;
			}

			mMyEventsHolder = myEvents;
			// A new pager adapter is built on every bind and replaces the one getMyEvent reads
			// from.
			mMyEventsAdapter = new MainMyEventsPagerAdapter(activity, mainMyEvents.events, myEvents.itemView.getContext(), clickListener, userMusicStyles, serverTimeDifference, ui);
			myEvents.mPager.setAdapter(mMyEventsAdapter);
			myEvents.mIndicator.setViewPager(myEvents.mPager);
			// Restores the page saved for this position, after the indicator has been attached to
			// the pager.
			myEvents.setState(mViewPageStates, position);
		}
		else if (holder instanceof MyEventsPlaceholderViewHolder)
		{
			MyEventsPlaceholderViewHolder placeholder = (MyEventsPlaceholderViewHolder)holder;
			MyEventsPlaceholder item = (MyEventsPlaceholder)data.get(position);

			// Marked non-recyclable, so RecyclerView does not hand this holder to other rows.
			placeholder.setIsRecyclable(false);
			// The action's string resource id doubles as its tag, so the click listener can tell
			// which action was tapped.
			placeholder.mAction.setTag(item.action);

			ViewHelper.setImageResource(placeholder.mIcon, item.icon);
			ViewHelper.setOrHide(placeholder.mTitle, item.title);
			ViewHelper.setOrHide(placeholder.mAction, item.action);
			ViewHelper.setBackgroundTintInt(placeholder.mAction, ui.getPrimaryColor());
			ViewHelper.setTextColorInt(placeholder.mAction, ui.getPrimaryTextColor());
		}
		else if (holder instanceof SectionHeaderViewHolder)
		{
			SectionHeader item = (SectionHeader)data.get(position);
			SectionHeaderViewHolder section = (SectionHeaderViewHolder)holder;

			section.setIsRecyclable(false);
			section.itemView.setTag(position);
			// Dark themes use the theme background; light themes use the fixed navy tint read in
			// the constructor.
			ViewHelper.setBackgroundTintInt(section.itemView, ui.isDark() ? ui.getBackgroundColor() : venueBackgroundLight);

			ViewHelper.setOrHide(section.mTitle, item.title);
			ViewHelper.setOrHide(section.mSubtitle, item.subtitle);
		}
		else if (holder instanceof TileListViewHolder)
		{
			EventsHighlightedV4Response.TileList item = (EventsHighlightedV4Response.TileList)data.get(position);
			TileListViewHolder list = ((TileListViewHolder)holder);

			list.itemView.setTag(position);
			list.mPosition = position;

			// A fresh inner adapter is made on each bind and filled with the whole TileList before
			// the saved scroll state for this position is restored.
			MainTileListRecyclerAdapter adapter = new MainTileListRecyclerAdapter(clickListener, inflater, availableWidth, eventViewRadius);
			adapter.addAll(item);
			list.setAdapter(adapter);
			list.setState(mScrollableListStates, position);
		}
		else if (holder instanceof ScrollableListViewHolder)
		{
			EventsHighlightedV4Response.ScrollableList item = (EventsHighlightedV4Response.ScrollableList)data.get(position);
			ScrollableListViewHolder list = ((ScrollableListViewHolder)holder);

			list.itemView.setTag(position);
			list.mPosition = position;

			// ui.isDark() is read at bind, so the inner list follows the theme current at that
			// moment.
			MainScrollableListRecyclerAdapter adapter = new MainScrollableListRecyclerAdapter(activity, clickListener, inflater, lang, availableWidth, eventViewRadius, userMusicStyles, ui.isDark());
			adapter.addAll(item.events);
			list.setAdapter(adapter);
			list.setState(mScrollableListStates, position);
		}
		else if (holder instanceof CategoriesViewHolder)
		{
			Categories item = (Categories)data.get(position);
			// Remembered so the chip selection can be changed later without a rebind.
			mCategoriesHolder = ((CategoriesViewHolder)holder);
			mCategoriesHolder.bind(item, ui);
		}
		else if (holder instanceof ScrollableListFullViewHolder)
		{
			EventsHighlightedV5Response.Section item = (EventsHighlightedV5Response.Section)data.get(position);
			ScrollableListFullViewHolder list = ((ScrollableListFullViewHolder)holder);

			list.itemView.setTag(position);
			// The see-all button carries the section key for the click listener.
			list.mButton.setTag(item.key);
			list.mPosition = position;
			list.setIsRecyclable(false);

			// A section with no events that will not load lazily shows a single SeeAll
			// placeholder, hides see-all and stops paging. Any other section forces paging on, so
			// its first page is fetched.
			boolean _shouldAdd = item.isEmpty() && !item.isLazy();
			// The first section gets the variant with a 64 dp top, others the plain gradient, each
			// in a dark and a light version.
			int backgroundRes = ui.isDark()
				? item._first ? R.drawable.bg_highlighted_list_gradient_dark_top_64dp : R.drawable.bg_highlighted_list_gradient_dark
				: item._first ? R.drawable.bg_highlighted_list_gradient_light_top_64dp : R.drawable.bg_highlighted_list_gradient_light;
			ViewHelper.setBackgroundResource(list.itemView, backgroundRes);
			// The last section gets a -24 dp bottom margin and a +24 dp bottom padding (72 px at 3
			// px per dp). The next row overlaps that strip while the list content stays clear of
			// it. Other sections set both to 0.
			ViewHelper.setMarginBottom(list.itemView, item._last ? -venueTitleRadius : 0);
			ViewHelper.setPaddingBottom(list.itemView, item._last ? venueTitleRadius : 0);

			ViewHelper.setOrHide(list.mTitle, item.name);
			ViewHelper.setOrHide(list.mSubtitle, item.subtitle);
			ViewHelper.setTextColorInt(list.mTitle, ui.getBackgroundTextColor());
			ViewHelper.setTextColorInt(list.mSubtitle, ui.getBackgroundTextColor());
			ViewHelper.setTextColorInt(list.mButton, ui.getBackgroundTextColor());

			MainScrollableListRecyclerAdapter adapter = new MainScrollableListRecyclerAdapter(activity, clickListener, inflater, lang, availableWidth, eventViewRadius, userMusicStyles, ui.isDark());
			adapter.addAllUnique(item.events);

			if (_shouldAdd)
			{
				MainScrollableListRecyclerAdapter.SeeAll empty = new MainScrollableListRecyclerAdapter.SeeAll();
				empty.full = true;
				empty.key = item.key;
				empty.title = item.getEmptyTitle();
				empty.subtitle = item.getEmptySubtitle();
				adapter.addUnique(empty);
				ViewHelper.setVisible(list.mButton, false);
			}

			// The key is set before setAdapter, whose posted first load calls requestCurated with
			// it.
			list.setKey(item.key);
			list.setAdapter(adapter, !_shouldAdd);
			list.setState(mScrollableListStates, position);
		}
		else if (holder instanceof ScrollableAlternateListFullViewHolder)
		{
			EventsHighlightedV5Response.Section item = (EventsHighlightedV5Response.Section)data.get(position);
			ScrollableAlternateListFullViewHolder list = ((ScrollableAlternateListFullViewHolder)holder);

			list.itemView.setTag(position);
			list.mPosition = position;
			list.setIsRecyclable(false);

			// Same first-section background rule as the plain full list.
			int backgroundRes = ui.isDark()
				? item._first ? R.drawable.bg_highlighted_list_gradient_dark_top_64dp : R.drawable.bg_highlighted_list_gradient_dark
				: item._first ? R.drawable.bg_highlighted_list_gradient_light_top_64dp : R.drawable.bg_highlighted_list_gradient_light;
			ViewHelper.setBackgroundResource(list.itemView, backgroundRes);

			backgroundRes = ui.isDark()
				? R.drawable.bg_highlighted_pink_gradient_dark_left_25dp
				: R.drawable.bg_highlighted_pink_gradient_light_left_25dp;
			ViewHelper.setBackgroundResource(list.mEmptyImageContainer, backgroundRes);

			ViewHelper.setTextColorInt(list.mButtonLogin, ui.getPrimaryTextColor());
			ViewHelper.setBackgroundTintInt(list.mButtonLogin, ui.getPrimaryColor());

			ViewHelper.setOrHide(list.mTitle, item.name);
			ViewHelper.setOrHide(list.mSubtitle, item.subtitle);

			MainScrollableListRecyclerAdapter adapter = new MainScrollableListRecyclerAdapter(activity, clickListener, inflater, lang, availableWidth, eventViewRadius, userMusicStyles, ui.isDark());
			adapter.addAllUnique(item.events);

			// Signed in with an empty, non-lazy section: the empty subtitle and image show,
			// without see-all. Signed in otherwise: the regular subtitle and see-all show, and the
			// image is hidden. Signed out: the anonymous subtitle, login button and its image
			// show.
			if (sessionExists)
			{
				if (item.isEmpty() && !item.isLazy())
				{
					// This runs after setOrHide above, so the resource subtitle replaces
					// item.subtitle.
					list.setAlternateSectionHeader(R.string.highlighted_section_empty_subtitle_wingames, false, false);
					list.setRightImage(R.drawable.ic_highlighted_empty_wingames);
				}
				else
				{
					list.setAlternateSectionHeader(R.string.highlighted_section_regular_subtitle_wingames, true, false);
					// R.drawable.empty is the value setRightImage treats as hide the image.
					list.setRightImage(R.drawable.empty);
				}
			}
			else
			{
				list.setAlternateSectionHeader(R.string.highlighted_section_anonymous_subtitle_wingames, false, true);
				list.setRightImage(R.drawable.ic_highlighted_anonymous_wingames);
			}

			list.setKey(item.key);
			// Paging is forced for lazy or non-empty sections; an empty, non-lazy section stops
			// its listener instead.
			list.setAdapter(adapter, item.isLazy() || !item.isEmpty());
			list.setState(mScrollableListStates, position);
		}
		else if (holder instanceof ScrollableListVenueViewHolder)
		{
			VenueHighlighted item = (VenueHighlighted)data.get(position);
			ScrollableListVenueViewHolder list = ((ScrollableListVenueViewHolder)holder);

			list.itemView.setTag(position);
			list.mPosition = position;
			list.setIsRecyclable(false);
			// Same dark/light rule as section headers: theme colors when dark, the constructor's
			// navy colors when light.
			ViewHelper.setBackgroundTintInt(list.itemView, ui.isDark() ? ui.getBackgroundColor() : venueBackgroundLight);
			ViewHelper.setBackgroundTintInt(list.mTitleContainer, ui.isDark() ? ui.getBackgroundGradientColor() : venueTitleBackgroundLight);

			// Venue thumbnails are requested square at 400, resized to 56 dp, center-cropped and
			// rounded on all corners with 8 dp.
			RequestCreator creator = Picasso.get().load(Resizer.resizeSquare400(item.thumbnail)).noFade();
			creator.placeholder(R.drawable.bg_white_64dp);
			creator.resize(venuePhotoSize, venuePhotoSize).centerCrop();
			creator.transform(new RoundedCornersTransformation(venuePhotoRadius, 0, RoundedCornersTransformation.CornerType.ALL));
			ViewHelper.setPicasso(list.mPhoto, creator, false);

			// The heart shows whether the venue page is followed and is tinted with the theme's
			// primary color.
			ViewHelper.setOrHide(list.mHeart, getStatusIcon(item.getUuid()));
			ViewHelper.setTintInt(list.mHeart, ui.getPrimaryColor());

			ViewHelper.setOrHide(list.mTitle, item.name);
			ViewHelper.setOrHide(list.mSubtitle, item.location == null ? null : item.location.getStreetCity());

			// Unlike the other event lists, the inner adapter always gets true as its last
			// argument.
			MainScrollableListRecyclerAdapter adapter = new MainScrollableListRecyclerAdapter(activity, clickListener, inflater, lang, availableWidth, eventViewRadius, userMusicStyles, true);
			adapter.addAllUnique(item.events);

			// A venue with no events that will not load lazily shows a MissingVenue placeholder
			// carrying its uuid, and paging stops. Otherwise the first page is requested.
			if (!item.hasEvents() && !item.isLazy())
			{
				MainScrollableListRecyclerAdapter.MissingVenue empty = new MainScrollableListRecyclerAdapter.MissingVenue();
				empty.full = true;
				empty.venue_uuid = item.getUuid();
				empty.title = R.string.highlighted_venues_empty_title;
				empty.icon = R.drawable.ic_venue_empty_calendar_75dp;
				adapter.addUnique(empty);
			}

			// setKey tags heart, photo, title and subtitle with the uuid and sets the key used by
			// requestVenue, before the load is posted.
			list.setKey(item.getUuid());
			list.setAdapter(adapter, item.isLazy() || item.hasEvents());
			list.setState(mScrollableListStates, position);
		}
		else if (holder instanceof ScrollableListVenueSuggestionsViewHolder)
		{
			VenueSuggestions item = (VenueSuggestions)data.get(position);
			ScrollableListVenueSuggestionsViewHolder list = ((ScrollableListVenueSuggestionsViewHolder)holder);

			list.itemView.setTag(position);
			// The search button carries the row position rather than a key.
			list.mButton.setTag(position);
			list.mPosition = position;
			ViewHelper.setBackgroundTintInt(list.itemView, ui.isDark() ? ui.getBackgroundColor() : venueBackgroundLight);
			ViewHelper.setBackgroundTintInt(list.mTitleContainer, ui.isDark() ? ui.getBackgroundGradientColor() : venueTitleBackgroundLight);

			ViewHelper.setBackgroundTintInt(list.mButton, ui.getPrimaryColor());
			ViewHelper.setTextColorInt(list.mButton, ui.getPrimaryTextColor());
			ViewHelper.setDrawableTintInt(list.mButton, ui.getPrimaryTextColor());

			// Venue suggestions use the venue list adapter with the 12 dp venue radius and have no
			// paging.
			MainScrollableVenueListRecyclerAdapter adapter = new MainScrollableVenueListRecyclerAdapter(clickListener, inflater, availableWidth, venueViewRadius);
			adapter.addAllUnique(item.venues);
			list.setKey(item.getUuid());
			list.setAdapter(adapter);
			list.setState(mScrollableListStates, position);
		}
	}

	/**
	 * Only stored: the value reaches the my-events pager when that row is next bound, and this
	 * call does not trigger a rebind.
	 */
	public void setServerTimeDifference(int difference)
	{
		serverTimeDifference = difference;
	}

	/**
	 * Attending takes precedence over interested; an event with neither gets the outline heart.
	 */
	public static int getStatusIcon(int eventId)
	{
		if (StatusManager.isEventAttending(eventId))
		{
			return R.drawable.ic_accepted;
		}
		else if (StatusManager.isEventInterested(eventId))
		{
			return R.drawable.ic_heart_filled;
		}
		return R.drawable.ic_heart_outline;
	}

	/**
	 * Pages are only followed or not, so this overload returns one of two icons and never the
	 * accepted one.
	 */
	public static int getStatusIcon(String uuid)
	{
		if (CommunityStatusManager.instance().isPageFollowed(uuid))
		{
			return R.drawable.ic_heart_filled;
		}
		return R.drawable.ic_heart_outline;
	}

	/**
	 * Saves scroll, pager and paging-listener state under the holder's stored data position before
	 * the holder goes back for reuse, so the next bind of that position can restore it. Holder
	 * types without state go straight to the base class.
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		if (holder != null)
		{
			if (holder instanceof MyEventsViewHolder)
			{
				MyEventsViewHolder myEvents = (MyEventsViewHolder)holder;
				mViewPageStates.put(myEvents.getDataPosition(), myEvents.getState());
			}
			else if (holder instanceof ScrollableListViewHolder)
			{
				ScrollableListViewHolder list = (ScrollableListViewHolder)holder;
				mScrollableListStates.put(list.getDataPosition(), list.getState());
			}
			else if (holder instanceof TileListViewHolder)
			{
				TileListViewHolder list = (TileListViewHolder)holder;
				mScrollableListStates.put(list.getDataPosition(), list.getState());
			}
			else if (holder instanceof ScrollableListFullViewHolder)
			{
				ScrollableListFullViewHolder list = (ScrollableListFullViewHolder)holder;
				mScrollableListStates.put(list.getDataPosition(), list.getState());
				// Paging-listener state is saved only for the three paged list types.
				mListenersListStates.put(list.getDataPosition(), list.getListenerState());
			}
			else if (holder instanceof ScrollableAlternateListFullViewHolder)
			{
				ScrollableAlternateListFullViewHolder list = (ScrollableAlternateListFullViewHolder)holder;
				mScrollableListStates.put(list.getDataPosition(), list.getState());
				mListenersListStates.put(list.getDataPosition(), list.getListenerState());
			}
			else if (holder instanceof ScrollableListVenueViewHolder)
			{
				ScrollableListVenueViewHolder list = (ScrollableListVenueViewHolder)holder;
				mScrollableListStates.put(list.getDataPosition(), list.getState());
				mListenersListStates.put(list.getDataPosition(), list.getListenerState());
			}
			else if (holder instanceof ScrollableListVenueSuggestionsViewHolder)
			{
				ScrollableListVenueSuggestionsViewHolder list = (ScrollableListVenueSuggestionsViewHolder)holder;
				mScrollableListStates.put(list.getDataPosition(), list.getState());
			}
		}
		super.onViewRecycled(holder);
	}

	/**
	 * Resets everything tied to the current rows after the base class empties the data. This
	 * covers ads, the my-events and categories references, the measured height, the cached index
	 * and every saved state map. The ad shuffle counter becomes -1 here, whereas
	 * removeNotUpcoming() sets it to 0.
	 */
	@Override
	public void clear()
	{
		super.clear();
		if (mAds != null)
		{
			mAds.clear();
		}
		mMyEventsAdapter = null;
		mMyEventsHolder = null;
		myEventsAvailableHeight = -1;
		myEventsIndex = NOT_CHECKED;
		mCategoriesHolder = null;
		mViewPageStates.clear();
		mAdsShuffleCounter = -1;
		mLastUsedAdFilled = false;
		mScrollableListStates.clear();
		mListenersListStates.clear();
		serverTimeDifference = 0;
	}

	/**
	 * Filters the list in place, keeping entries isNotPast accepts; a null list is ignored. It
	 * walks from the end so removals do not shift indices still to be visited.
	 */
	public void removeNotUpcomingHighlighted(ArrayList<EventHighlighted> events)
	{
		if (events != null)
		{
			Object item;
			for (int i = events.size() - 1; i >= 0; i--)
			{
				item = events.get(i);
				if (!isNotPast(item))
				{
					events.remove(i);
				}
			}
		}
	}

	/**
	 * Same filter for a mixed list; nulls and non-event entries are always kept.
	 */
	public void removeNotUpcoming(ArrayList<Object> events)
	{
		if (events != null)
		{
			Object item;
			for (int i = events.size() - 1; i >= 0; i--)
			{
				item = events.get(i);
				if (!isNotPast(item))
				{
					events.remove(i);
				}
			}
		}
	}

	/**
	 * Prunes the adapter's own rows. Nested event lists of V5 sections, the my-events row and
	 * venues are filtered with isNotPast, while a top-level event row is removed unless it is
	 * ongoing. Ad bookkeeping is reset first, and the whole list is redrawn at the end with
	 * notifyDataSetChanged.
	 */
	public void removeNotUpcoming()
	{
		mLastUsedAdIndex = 0;
		mLastUsedAdFilled = false;
		mAdsShuffleCounter = 0;

		int count = data.size();
		Object item;
		EventsHighlightedV5Response.Section section;
		MyEvents myEvents;
		VenueHighlighted venue;
		EventHighlighted event;
		// Walks backwards so data.remove(i) does not skip the following row.
		for (int i = count - 1; i >= 0; i--)
		{
			item = data.get(i);
			if (item instanceof EventsHighlightedV5Response.Section)
			{
				section = (EventsHighlightedV5Response.Section)item;
				removeNotUpcomingHighlighted(section.events);
			}
			else if (item instanceof MyEvents)
			{
				myEvents = (MyEvents)item;
				removeNotUpcomingHighlighted(myEvents.events);
			}
			else if (item instanceof VenueHighlighted)
			{
				venue = (VenueHighlighted)item;
				removeNotUpcomingHighlighted(venue.events);
			}
			else if (item instanceof EventHighlighted)
			{
				event = (EventHighlighted)item;
				if (event != null && !event.isOngoing())
				{
					data.remove(i);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Anything that is not an event is kept. An event counts as not past when it is highlighted or
	 * upcoming, so a highlighted event that is no longer upcoming is still kept.
	 */
	public boolean isNotPast(Object item)
	{
		if (item == null)
		{
			return true;
		}
		if (!(item instanceof EventHighlighted))
		{
			return true;
		}

		EventHighlighted event = (EventHighlighted)item;
		return event.isHighlighted() || event.isUpcoming();
	}

	/**
	 * Checks only top-level event rows, not events inside sections, lists or the my-events row.
	 */
	@Override
	public boolean contains(int id)
	{
		Object item;
		for (int i = data.size() - 1; i >= 0; i--)
		{
			item = data.get(i);
			if (item != null && item instanceof EventHighlighted && (((EventHighlighted)item).getId() == id))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The index is looked up once and cached until clear(); a negative value means there is no
	 * MyEvents row.
	 */
	public boolean hasMyEvents()
	{
		if (myEventsIndex == NOT_CHECKED)
		{
			myEventsIndex = indexOfInstance(MyEvents.class);
		}
		return myEventsIndex >= 0;
	}

	/**
	 * Resolves the page view with the inherited getPosition and returns that page's event from the
	 * last bound my-events pager. Returns null while no my-events row has been bound since
	 * construction or clear().
	 */
	public EventHighlighted getMyEvent(View pageView)
	{
		return getMyEvent(getPosition(pageView));
	}

	public EventHighlighted getMyEvent(int eventPosition)
	{
		return mMyEventsAdapter == null ? null : mMyEventsAdapter.getItem(eventPosition);
	}

	/**
	 * Only a changed height does any work. If a my-events holder with a non-negative position is
	 * known, that row is rebound, so its padding is recomputed from the new value.
	 */
	public void setAvailableHeight(int availableHeight)
	{
		if (myEventsAvailableHeight != availableHeight)
		{
			myEventsAvailableHeight = availableHeight;
			if (mMyEventsHolder != null && mMyEventsHolder.mPosition > -1)
			{
				notifyItemChanged(mMyEventsHolder.mPosition);
			}
		}
	}

	/**
	 * Moves the first V4 section flagged as win-games to index center, clamped to the list; other
	 * rows keep their order. Because the item is removed before it is reinserted, the clamp uses
	 * size - 1. With 5 rows, center 10 becomes 4; a section at 4 with center 1 moves to index 1.
	 * Nothing happens when no such section exists or it is already at center.
	 */
	public void moveWinGamesSection(ArrayList<Object> data, int center)
	{
		int position = -1;
		int count = data.size();
		Object item;
		for (int i = 0; i < count; i++)
		{
			item = data.get(i);
			if (item != null && item instanceof EventsHighlightedV4Response.Section && ((EventsHighlightedV4Response.Section)item).isWinGamesSection())
			{
				position = i;
				break;
			}
		}
		if (position >= 0)
		{
			count -= 1;
			center = Math.max(0, Math.min(center, count));
			if (position != center)
			{
				item = data.remove(position);
				data.add(center, item);
			}
		}
	}

	/**
	 * Flattens V4 sections and scrollable lists in place into the row objects the adapter renders.
	 * It walks from the end, so inserting several rows at i leaves earlier, unvisited indices
	 * unchanged. A section with two non-empty lists, tiles and a header becomes header, list,
	 * list, tile_lists. A section or list with nothing to show stays in place unchanged.
	 */
	public void extractSections(ArrayList<Object> data)
	{
		EventsHighlightedV4Response.Section section;
		ArrayList<Object> sectionItems;
		EventsHighlightedV4Response.ScrollableList list;
		ArrayList<Object> listItems;
		Object item;
		for (int i = data.size() - 1; i >= 0; i--)
		{
			item = data.get(i);
			if (item != null)
			{
				if (item instanceof EventsHighlightedV4Response.Section)
				{
					// 1. add section list title
					// 2. add section lists
					// 3. add tile lists
					section = (EventsHighlightedV4Response.Section)item;
					sectionItems = new ArrayList<>();
					if (section.hasScrollableLists())
					{
						for (EventsHighlightedV4Response.ScrollableList scrollableList : section.scrollable_lists)
						{
							if (scrollableList == null || scrollableList.isEmpty())
							{
								continue;
							}
							sectionItems.add(scrollableList);
						}
					}
					if (section.hasTiles())
					{
						// tile_lists is added as a single row.
						sectionItems.add(section.tile_lists);
					}
					// A header is only added when at least one row sits under it.
					if (!section.isHeaderEmpty() && !sectionItems.isEmpty())
					{
						sectionItems.add(0, new SectionHeader(section.title, section.subtitle, section.getId()));
					}
					if (!sectionItems.isEmpty())
					{
						data.remove(i);
						data.addAll(i, sectionItems);
					}
				}
				else if (item instanceof EventsHighlightedV4Response.ScrollableList)
				{
					// 1. add list title
					// 2. add list
					list = (EventsHighlightedV4Response.ScrollableList)item;
					listItems = new ArrayList<>();
					if (!list.isEmpty())
					{
						listItems.add(list);
					}
					// Same rule for a standalone list: a header only goes above a non-empty list.
					if (!list.isHeaderEmpty() && !listItems.isEmpty())
					{
						listItems.add(0, new SectionHeader(list.title, list.subtitle, list.getId()));
					}
					if (!listItems.isEmpty())
					{
						data.remove(i);
						data.addAll(i, listItems);
					}
				}
			}
		}
	}

	/**
	 * Collects every SectionHeader row, writes its current index in data into header.position, and
	 * returns the headers ordered by id rather than position. For example, ids 3 and 1 at rows 2
	 * and 7 come back as id 1 (position 7), then id 3 (position 2). Collections.sort is stable, so
	 * equal ids keep their row order.
	 */
	public ArrayList<SectionHeader> getHeaders()
	{
		ArrayList<SectionHeader> headers = new ArrayList<>();
		int count = data.size();
		Object item;
		if (count == 0)
		{
			return headers;
		}
		for (int i = 0; i < count; i++)
		{
			item = data.get(i);
			if (item != null && item instanceof SectionHeader)
			{
				SectionHeader header = (SectionHeader)item;
				header.position = i;
				headers.add(header);
			}
		}
		Collections.sort(headers, (o1, o2) -> Integer.compare(o1 == null ? -1 : o1.id, o2 != null ? o2.id : -1));
		return headers;
	}

	/**
	 * Reloads the user's styles from the session. Each top-level event row that is an event with
	 * music styles is told to recompute and, if asked, rebound. The new set is then forwarded to
	 * the my-events pager.
	 */
	public void updateCurrentUserMusicStyles(boolean notifyItemChanged)
	{
		userMusicStyles = Session.instance().getMusicStyles();

		Object item;
		EventHighlighted event;
		if (data != null)
		{
			for (int i = 0, count = data.size(); i < count; i++)
			{
				item = data.get(i);
				if (item == null)
				{
					continue;
				}
				if (!(item instanceof EventHighlighted))
				{
					continue;
				}
				event = (EventHighlighted)item;
				if (event == null || !event.isEvent())
				{
					continue;
				}
				if (!event.hasMusicStyles())
				{
					continue;
				}
				event.onUserMusicStylesChanged();
				if (notifyItemChanged)
				{
					notifyItemChanged(i);
				}
			}
		}
		if (mMyEventsAdapter != null)
		{
			mMyEventsAdapter.updateCurrentMusicStyles(userMusicStyles, notifyItemChanged);
		}
	}

	/**
	 * Header row produced by extractSections. getHeaders orders headers by id and fills position.
	 * getUuid returns _key, which is null unless a caller sets it.
	 */
	public static class SectionHeader implements HasUuid
	{
		public final String title;
		public final String subtitle;
		public boolean _first;
		public Integer _background = null;
		public String _key = null;
		public int position;
		public int id;

		public SectionHeader(String title, String subtitle, int id)
		{
			this.title = title;
			this.subtitle = subtitle;
			this.id = id;
		}

		@Override
		public String getUuid()
		{
			return _key;
		}
	}

	/**
	 * Appends to data each recommended event not already present in one of three places: the
	 * response's my_events (checked only when hasAttending), data itself, or the adapter's
	 * top-level event rows. Each accepted event is appended to data, so a later recommended event
	 * with the same id finds it there and is skipped.
	 */
	public void removeDuplicates(EventsHighlightedV4Response response, ArrayList<Object> data)
	{
		boolean contains;

		// adds recommended events that are neither in my-events nor already listed
		for (EventHighlighted recommended1 : response.recommended_events)
		{
			contains = false;
			if (response.hasAttending())
			{
				for (EventHighlighted myEvent : response.my_events)
				{
					if (myEvent.getId() == recommended1.getId())
					{
						contains = true;
						break;
					}
				}
			}
			if (!contains)
			{
				for (Object item : data)
				{
					if (item == null || !(item instanceof EventHighlighted))
					{
						continue;
					}
					if (((EventHighlighted)item).getId() == recommended1.getId())
					{
						contains = true;
						break;
					}
				}
			}
			if (!contains)
			{
				contains = contains(recommended1.getId());
			}

			if (!contains)
			{
				data.add(recommended1);
			}
		}
	}

	/**
	 * Read only when an alternate section is bound; rows already shown keep their header until
	 * rebound.
	 */
	public void setSessionPresence(boolean exists)
	{
		sessionExists = exists;
	}

	/**
	 * No rows are notified here; the new theme reaches each row when it is bound again.
	 */
	public void setUI(UITheme ui)
	{
		this.ui = ui;
	}

	/**
	 * Holds the my-events pager and its page indicator. The page-change listener is attached once
	 * in the constructor, and getState/setState carry the current page across recycling.
	 */
	public static class MyEventsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public static final int TYPE = 4;

		public final ViewPager mPager;
		public final CirclePageIndicatorFull mIndicator;
		public int additionalPaddingTop;
		public int paddingTop;
		public int mPosition;

		public MyEventsViewHolder(View itemView, ViewPager.OnPageChangeListener pageChangeListener)
		{
			super(itemView);
			mPager = itemView.findViewById(R.id.pager_events);
			mPager.addOnPageChangeListener(pageChangeListener);
			mIndicator = itemView.findViewById(R.id.indicator);
		}

		/**
		 * Steps the pager one page for the left and right ids, stopping at the first and last
		 * page; other ids are ignored. With no adapter the count is 0, so right never moves.
		 */
		@Override
		public void onClick(View v)
		{
			PagerAdapter adapter = mPager.getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			int position = mPager.getCurrentItem();
			switch (v.getId())
			{
				case R.id.left:
				{
					if (position > 0)
					{
						mPager.setCurrentItem(position - 1);
					}
					break;
				}
				case R.id.right:
				{
					if (position < (count - 1))
					{
						mPager.setCurrentItem(position + 1);
					}
					break;
				}
			}
		}


		/**
		 * Restores the page saved for position through the indicator, which onBindViewHolder
		 * attaches to mPager. A missing or null entry leaves the pager's page as it is.
		 */
		public void setState(HashMap<Integer, Integer> states, int position)
		{
			if (mPager == null)
			{
				return;
			}
			if (states == null)
			{
				return;
			}
			Integer state;
			if (states.containsKey(position))
			{
				state = states.get(position);
				if (state != null)
				{
					mIndicator.setCurrentItem(state);
				}
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}

		/**
		 * Current pager page, or 0 without a pager; onViewRecycled stores it.
		 */
		public int getState()
		{
			return mPager == null ? 0 : mPager.getCurrentItem();
		}
	}

	/**
	 * Builds a horizontal row of category chips from Categories and marks one as selected by key,
	 * scrolling it into view.
	 */
	public static class CategoriesViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 8;

		private final ViewGroup mCategoriesContainer;
		private final HorizontalScrollView mCategoriesScrollView;
		private final LayoutInflater mInflater;
		private final View.OnClickListener mListener;

		private Categories mData;

		public CategoriesViewHolder(View itemView, LayoutInflater inflater, View.OnClickListener listener)
		{
			super(itemView);
			mInflater = inflater;
			mListener = listener;
			mCategoriesScrollView = itemView.findViewById(R.id.categories);
			mCategoriesContainer = itemView.findViewById(R.id.categories_container);
		}

		/**
		 * Always removes the old chips first, so null or empty data leaves the row empty, and
		 * mData is only replaced when there is something to show. Categories whose text is empty
		 * are skipped. Each chip carries its key as a tag for the shared click listener.
		 */
		public void bind(Categories data, UITheme ui)
		{
			mCategoriesContainer.removeAllViews();
			if (data == null || data.items == null || data.items.isEmpty())
			{
				return;
			}
			mData = data;

			TextView categoryView;
			String name;
			String key;
			for (Category category : data.items)
			{
				name = category.getText();
				key = category.getKey();
				if (TextUtils.isEmpty(name))
				{
					continue;
				}
				categoryView = (TextView)mInflater.inflate(R.layout.list_view_row_main_categories_category, mCategoriesContainer, false);
				ViewHelper.set(categoryView, name);
				ViewHelper.setTag(key, categoryView);
				ViewHelper.setClickListener(mListener, categoryView);

				if (ui != null)
				{
					ViewHelper.setBackgroundTintInt(categoryView, ui.getBackgroundColor());
					ViewHelper.setTextColorInt(categoryView, ui.getBackgroundTextColor());
				}
				mCategoriesContainer.addView(categoryView);
			}
		}

		/**
		 * Without a theme, the chip uses fixed selected and unselected drawables and colors; with
		 * one, only tints and text colors change. Only a selected chip schedules a scroll.
		 */
		public void selectSingle(TextView categoryView, UITheme ui, boolean selected)
		{
			if (ui == null)
			{
				ViewHelper.setBackgroundResource(categoryView, selected ? R.drawable.bg_appic_24dp : R.drawable.bg_white_64dp);
				ViewHelper.setTextColor(categoryView, selected ? R.color.text_light : R.color.gray_22);
			}
			else
			{
				ViewHelper.setBackgroundTintInt(categoryView, selected ? ui.getPrimaryColor() : ui.getBackgroundColor());
				ViewHelper.setTextColorInt(categoryView, selected ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor());
			}

			if (selected)
			{
				scheduleSmoothScrollTo(categoryView);
			}
		}

		/**
		 * Does nothing without a view, before bind has stored data, or without a scroll view. The
		 * scroll runs 200 ms later and is skipped when isViewInside reports the chip inside the
		 * scroll view. Otherwise the chip is scrolled to start 16 dp from the left, e.g. a chip at
		 * 500 px at 3 px per dp scrolls to 452.
		 */
		private void scheduleSmoothScrollTo(final View toView)
		{
			if (toView == null)
			{
				return;
			}
			if (mData == null)
			{
				return;
			}
			if (mCategoriesScrollView == null)
			{
				return;
			}
			mCategoriesScrollView.postDelayed(() -> {
				if (mCategoriesScrollView == null)
				{
					return;
				}
				if (toView == null)
				{
					return;
				}
				if (ViewHelper.isViewInside(mCategoriesScrollView, toView, true))
				{
					return;
				}
				mCategoriesScrollView.smoothScrollTo(toView.getLeft() - Tools.dpToPx(16), 0);
			}, 200);
		}

		/**
		 * Walks every TextView chip, selecting the one whose tag equals key and deselecting the
		 * rest; the my-events key is never shown as selected. When no chip matched, the row
		 * scrolls back to the first chip.
		 */
		public void selectSingle(String key, UITheme ui)
		{
			View child;
			TextView category;
			String childKey;
			boolean found = false;
			View first = null;
			for (int i = 0, count = mCategoriesContainer.getChildCount(); i < count; i++)
			{
				child = mCategoriesContainer.getChildAt(i);
				if (child instanceof TextView)
				{
					if (first == null)
					{
						first = child;
					}
					category = (TextView)child;
					Object tag = category.getTag();
					if (tag instanceof String)
					{
						childKey = (String)tag;
						boolean selected = !TextUtils.equals(MyEvents.Key, childKey) && TextUtils.equals(childKey, key);
						found |= selected;
						selectSingle(category, ui, selected);
					}
				}
			}
			if (!found)
			{
				scheduleSmoothScrollTo(first);
			}
		}
	}

	/**
	 * Row wrapping the user's own events for the pager. Its fixed uuid is also the category key
	 * selectSingle never highlights, and the uuid MyEventsPlaceholder reports.
	 */
	public static class MyEvents implements HasUuid
	{
		public final static String Key = "my-events";

		public ArrayList<EventHighlighted> events;

		public MyEvents()
		{
			events = new ArrayList<>();
		}

		@Override
		public String getUuid()
		{
			return Key;
		}
	}

	/**
	 * Shown instead of the my-events pager. Icon, title and action are resource ids bound in
	 * onBindViewHolder.
	 */
	public static class MyEventsPlaceholder implements HasUuid
	{
		public int icon;
		public int title;
		public int action;
		public boolean isEmpty;
		public boolean isAnonymous;

		@Override
		public String getUuid()
		{
			return MyEvents.Key;
		}
	}

	/**
	 * Only the action view gets the click listener; its tag is set on each bind.
	 */
	public static class MyEventsPlaceholderViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 41;

		public final ImageView mIcon;
		public final TextView mTitle;
		public final TextView mAction;

		public MyEventsPlaceholderViewHolder(View itemView, View.OnClickListener listener)
		{
			super(itemView);
			mIcon = itemView.findViewById(R.id.icon);
			mTitle = itemView.findViewById(R.id.title);
			mAction = itemView.findViewById(R.id.action);
			ViewHelper.setClickListener(listener, mAction);
		}
	}

	public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 7;

		public final TextView mTitle;
		public final TextView mSubtitle;

		public SectionHeaderViewHolder(View itemView)
		{
			super(itemView);
			mTitle = itemView.findViewById(R.id.title);
			mSubtitle = itemView.findViewById(R.id.subtitle);
		}
	}

	/**
	 * The row's root view is itself the horizontal RecyclerView. It shares the adapter-wide view
	 * pool, takes no part in nested scrolling with the outer list, and has item change animations
	 * turned off through ViewHelper.
	 */
	public static class ScrollableListViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 6;

		private final RecyclerView mRecycler;
		private final PreCachingLinearLayoutManager mLayoutManager;
		public int mPosition;

		public ScrollableListViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool, int spaceNextItem)
		{
			super(itemView);
			int orientationHorizontal = RecyclerView.HORIZONTAL;
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), orientationHorizontal, false);
			mLayoutManager.setExtraLayoutSpace(spaceNextItem);
			mRecycler = (RecyclerView)itemView;
			mRecycler.setRecycledViewPool(viewPool);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);
		}

		public void setAdapter(MainScrollableListRecyclerAdapter adapter)
		{
			mRecycler.setAdapter(adapter);
		}

		/**
		 * Saved through the layout manager's own instance state and restored on the next bind of
		 * the same position.
		 */
		public Parcelable getState()
		{
			return mLayoutManager == null ? null : mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}
			mLayoutManager.onRestoreInstanceState(state);
		}

		/**
		 * Restores only when the map holds an entry for this position; otherwise the new layout
		 * manager keeps its default state.
		 */
		public void setState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setState(parcelables.get(dataPosition));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}
	}

	/**
	 * Category entry for a chip; getKey becomes the chip's tag.
	 */
	public static class Category
	{
		public String key;
		public String short_name;
		public String name;

		/**
		 * Falls back from short_name to name to key and returns null when all are empty. For
		 * example, an empty short_name and name "House" gives "House".
		 */
		public String getText()
		{
			if (!TextUtils.isEmpty(short_name))
			{
				return short_name;
			}
			else if (!TextUtils.isEmpty(name))
			{
				return name;
			}
			else if (!TextUtils.isEmpty(key))
			{
				return key;
			}
			return null;
		}

		public String getKey()
		{
			return key;
		}
	}

	/**
	 * Starts with an empty list; bind still handles items being null.
	 */
	public static class Categories
	{
		public boolean scrolled;
		public ArrayList<Category> items;

		public Categories()
		{
			items = new ArrayList<>();
		}
	}

	/**
	 * Same construction and state handling as ScrollableListViewHolder, but for a
	 * MainTileListRecyclerAdapter.
	 */
	public static class TileListViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 5;

		private final RecyclerView mRecycler;
		private final PreCachingLinearLayoutManager mLayoutManager;
		public int mPosition;

		public TileListViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool, int spaceNextItem)
		{
			super(itemView);
			int orientationHorizontal = RecyclerView.HORIZONTAL;
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), orientationHorizontal, false);
			mLayoutManager.setExtraLayoutSpace(spaceNextItem);
			mRecycler = (RecyclerView)itemView;
			mRecycler.setRecycledViewPool(viewPool);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);
		}

		public void setAdapter(MainTileListRecyclerAdapter adapter)
		{
			mRecycler.setAdapter(adapter);
		}

		public Parcelable getState()
		{
			return mLayoutManager == null ? null : mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}
			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setState(parcelables.get(dataPosition));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}
	}

	/**
	 * Horizontal event list with title, subtitle and an underlined see-all button. An
	 * EndlessRecyclerOnScrollListener pages it, and its load-more callback requests curated events
	 * for mKey and the page number.
	 */
	public static class ScrollableListFullViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 61;

		public final RecyclerView mRecycler;
		public final EndlessRecyclerOnScrollListener mScrollListener;
		public final TextView mTitle;
		public final TextView mSubtitle;
		public final TextView mButton;
		private final PreCachingLinearLayoutManager mLayoutManager;
		public int mPosition;
		private String mKey;
		public MainScrollableListRecyclerAdapter mAdapter;

		public ScrollableListFullViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool, int spaceNextItem, View.OnClickListener listener)
		{
			super(itemView);
			mTitle = itemView.findViewById(R.id.title);
			mSubtitle = itemView.findViewById(R.id.subtitle);
			mButton = itemView.findViewById(R.id.button_see_all);
			ViewHelper.setTextUnderlined(mButton);

			int orientationHorizontal = RecyclerView.HORIZONTAL;
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), orientationHorizontal, false);
			mLayoutManager.setExtraLayoutSpace(spaceNextItem);
			mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, new EndlessRecyclerOnScrollListener.OnLoadMoreListener() {
				@Override
				public void onLoadMore(int currentPage)
				{
					// mKey is read when the callback runs, so it follows the latest setKey.
					DiscoverActivityRepository.instance().requestCurated(mKey, null, currentPage, false);
				}

				@Override
				public void onFinishLoading(boolean success)
				{

				}
			});

			mRecycler = itemView.findViewById(R.id.recycler);
			mRecycler.setRecycledViewPool(viewPool);
			mRecycler.addOnScrollListener(mScrollListener);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);
			ViewHelper.setClickListener(mButton, listener);
		}

		public void setKey(String key)
		{
			mKey = key;
		}

		/**
		 * With forceRequestData, the listener is reset to page -1 and resumed, and load is posted
		 * to run later on the main thread rather than during bind. Without it, loading is stopped,
		 * so a placeholder-only list does not page.
		 */
		public void setAdapter(MainScrollableListRecyclerAdapter adapter, boolean forceRequestData)
		{
			mAdapter = adapter;
			if (mRecycler != null)
			{
				mRecycler.setAdapter(adapter);
				if (mScrollListener == null)
				{
					return;
				}
				if (forceRequestData)
				{
					mScrollListener.setPage(-1);
					mScrollListener.resumeLoading();
					mRecycler.post(() -> {
						if (mRecycler == null || mScrollListener == null)
						{
							return;
						}
						mScrollListener.load(mRecycler);
					});
				}
				else
				{
					mScrollListener.stopLoading(false);
				}
			}
		}

		public Parcelable getState()
		{
			return mLayoutManager == null ? null : mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}
			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setState(parcelables.get(dataPosition));
			}
		}

		/**
		 * State of the paging listener, saved by onViewRecycled next to the scroll state.
		 */
		public Parcelable getListenerState()
		{
			return mScrollListener == null ? null : mScrollListener.onSaveInstanceState();
		}

		public void setListenerState(Parcelable state)
		{
			if (mScrollListener == null)
			{
				return;
			}
			mScrollListener.onRestoreInstanceState(state);
		}

		public void setListenerState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setListenerState(parcelables.get(dataPosition));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}
	}

	/**
	 * Variant of the full list whose header fades as the list scrolls, with separate see-all and
	 * login buttons and an image on the right. Paging works as in ScrollableListFullViewHolder.
	 */
	public static class ScrollableAlternateListFullViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 611;

		public final RecyclerView mRecycler;
		public final EndlessRecyclerOnScrollListener mScrollListener;
		public final TextView mTitle;
		public final TextView mSubtitle;
		private final TextView mButtonSeeAll;
		private final TextView mButtonLogin;
		private final View mEmptyImageContainer;
		private final ImageView mEmptyImage;
		private final PreCachingLinearLayoutManager mLayoutManager;
		private final androidx.recyclerview.widget.RecyclerView.OnScrollListener mHeaderParalaxScrollListener;
		private final View mHeaderContainer;
		public int mPosition;
		private String mKey;
		public MainScrollableListRecyclerAdapter mAdapter;

		public ScrollableAlternateListFullViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool, int spaceNextItem, View.OnClickListener listener)
		{
			super(itemView);
			mHeaderContainer = itemView.findViewById(R.id.item_alternate_section_header);
			mTitle = itemView.findViewById(R.id.title);
			mSubtitle = itemView.findViewById(R.id.subtitle);
			mButtonSeeAll = itemView.findViewById(R.id.button_see_all);
			mButtonLogin = itemView.findViewById(R.id.button_login);
			mEmptyImageContainer = itemView.findViewById(R.id.empty_image_container);
			mEmptyImage = itemView.findViewById(R.id.empty_image);

			int orientationHorizontal = RecyclerView.HORIZONTAL;
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), orientationHorizontal, false);
			mLayoutManager.setExtraLayoutSpace(spaceNextItem);
			mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, new EndlessRecyclerOnScrollListener.OnLoadMoreListener() {
				@Override
				public void onLoadMore(int currentPage)
				{
					DiscoverActivityRepository.instance().requestCurated(mKey, null, currentPage, false);
				}

				@Override
				public void onFinishLoading(boolean success)
				{

				}
			});
			// Fades the header with the first item's position. The range is twice the header's
			// right margin, the maximum is the recycler's left padding, and the minimum is maximum
			// minus range. Each is measured once, on the first scroll. With margin 40 and padding
			// 100, a first item at left 60 gives 1 - 40 / 80 = 0.5 alpha. Once item 0 is not the
			// first visible, alpha is 0 and the header is hidden.
			mHeaderParalaxScrollListener = new androidx.recyclerview.widget.RecyclerView.OnScrollListener()
			{
				// the last applied offset is kept so the header is only updated when it changes
				private int scrollX;
				private float scrollXOffset = 1.0f;
				private int scrollXRange = -1;
				private int scrollXMin = -1;
				private int scrollXMax = -1;
				private float parallaxDoneForScrollXOffset = -1;

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					if (mHeaderContainer == null)
					{
						return;
					}
					if (mLayoutManager == null)
					{
						return;
					}
					int firstVisibleItemPosition;
					View child;
					if (scrollXRange == -1)
					{
						scrollXRange = ViewHelper.getMarginRight(mHeaderContainer) * 2;
					}
					if (scrollXMax == -1)
					{
						scrollXMax = mRecycler.getPaddingLeft();
					}
					if (scrollXMin == -1)
					{
						scrollXMin = scrollXMax - scrollXRange;
					}

					firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
					if (firstVisibleItemPosition == 0)
					{
						child = mLayoutManager.getChildAt(firstVisibleItemPosition);
						if (child == null)
						{
							return;
						}
						// Clamping at scrollXMin keeps the offset from dropping below 0 while item
						// 0 is still visible.
						scrollX = Math.max(child.getLeft(), scrollXMin);
						scrollXOffset = 1.0f - (float)(scrollXMax - scrollX) / scrollXRange;
					}
					else
					{
						scrollX = scrollXMin;
						scrollXOffset = 0;
					}

					if (parallaxDoneForScrollXOffset == scrollXOffset)
					{
						return;
					}
					ViewHelper.setAlpha(mHeaderContainer, scrollXOffset);
					ViewHelper.setVisible(mHeaderContainer, scrollXOffset > 0);

					parallaxDoneForScrollXOffset = scrollXOffset;
				}
			};

			mRecycler = itemView.findViewById(R.id.recycler);
			mRecycler.setRecycledViewPool(viewPool);
			mRecycler.addOnScrollListener(mScrollListener);
			// The fade listener is only added when the layout has a header container.
			if (mHeaderContainer != null)
			{
				mRecycler.addOnScrollListener(mHeaderParalaxScrollListener);
			}
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);
			ViewHelper.setClickListener(listener, mButtonSeeAll, mButtonLogin);
		}

		/**
		 * Also tags the see-all button with the key for the shared click listener.
		 */
		public void setKey(String key)
		{
			mKey = key;
			ViewHelper.setTag(key, mButtonSeeAll);
		}

		public void setAdapter(MainScrollableListRecyclerAdapter adapter, boolean forceRequestData)
		{
			mAdapter = adapter;
			if (mRecycler != null)
			{
				mRecycler.setAdapter(adapter);
				if (mScrollListener == null)
				{
					return;
				}
				if (forceRequestData)
				{
					mScrollListener.setPage(-1);
					mScrollListener.resumeLoading();
					mRecycler.post(() -> {
						if (mRecycler == null || mScrollListener == null)
						{
							return;
						}
						mScrollListener.load(mRecycler);
					});
				}
				else
				{
					mScrollListener.stopLoading(false);
				}
			}
		}

		public Parcelable getState()
		{
			return mLayoutManager == null ? null : mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}
			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setState(parcelables.get(dataPosition));
			}
		}

		public Parcelable getListenerState()
		{
			return mScrollListener == null ? null : mScrollListener.onSaveInstanceState();
		}

		public void setListenerState(Parcelable state)
		{
			if (mScrollListener == null)
			{
				return;
			}
			mScrollListener.onRestoreInstanceState(state);
		}

		public void setListenerState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setListenerState(parcelables.get(dataPosition));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}

		/**
		 * R.drawable.empty hides the image; any other resource is shown.
		 */
		public void setRightImage(int resource)
		{
			if (resource == R.drawable.empty)
			{
				ViewHelper.setVisible(mEmptyImage, false);
			}
			else
			{
				ViewHelper.setVisible(mEmptyImage, true);
				ViewHelper.setImageResource(mEmptyImage, resource);
			}
		}

		/**
		 * Sets the subtitle from a string resource and shows or hides see-all and login.
		 */
		public void setAlternateSectionHeader(int subtitleResource, boolean showSeeAll, boolean showLogin)
		{
			ViewHelper.set(mSubtitle, subtitleResource);
			ViewHelper.setVisible(mButtonSeeAll, showSeeAll);
			ViewHelper.setVisible(mButtonLogin, showLogin);
		}
	}

	/**
	 * Venue row: photo, name, address and follow heart above a horizontal list of the venue's
	 * events. It pages with requestVenue, using mKey and a new SearchFilter per page. Clicks and
	 * long clicks on heart, photo, title and subtitle go to the adapter-wide listeners.
	 */
	public static class ScrollableListVenueViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 62;

		public final RecyclerView mRecycler;
		public final EndlessRecyclerOnScrollListener mScrollListener;
		public final ImageView mPhoto;
		public final View mTitleContainer;
		public final TextView mTitle;
		public final TextView mSubtitle;
		public final ImageView mHeart;
		private final PreCachingLinearLayoutManager mLayoutManager;
		public int mPosition;
		private String mKey;
		public MainScrollableListRecyclerAdapter mAdapter;

		public ScrollableListVenueViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool, int spaceNextItem, View.OnClickListener listener, View.OnLongClickListener longClickListener)
		{
			super(itemView);
			mPhoto = itemView.findViewById(R.id.photo_venue);
			mTitleContainer = itemView.findViewById(R.id.title_venue_container);
			mTitle = itemView.findViewById(R.id.title_venue);
			mSubtitle = itemView.findViewById(R.id.subtitle_venue);
			mHeart = itemView.findViewById(R.id.venue_heart);
			int orientationHorizontal = RecyclerView.HORIZONTAL;
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), orientationHorizontal, false);
			mLayoutManager.setExtraLayoutSpace(spaceNextItem);
			mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, new EndlessRecyclerOnScrollListener.OnLoadMoreListener() {
				@Override
				public void onLoadMore(int currentPage)
				{
					DiscoverActivityRepository.instance().requestVenue(mKey, new SearchFilter(), currentPage, false);
				}

				@Override
				public void onFinishLoading(boolean success)
				{

				}
			});

			mRecycler = itemView.findViewById(R.id.recycler);
			mRecycler.setRecycledViewPool(viewPool);
			mRecycler.addOnScrollListener(mScrollListener);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);
			ViewHelper.setClickListener(listener, mHeart, mPhoto, mTitle, mSubtitle);
			ViewHelper.setLongClickListener(longClickListener, mHeart, mPhoto, mTitle, mSubtitle);
		}

		public void setKey(String key)
		{
			mKey = key;
			ViewHelper.setTag(key, mHeart, mPhoto, mTitle, mSubtitle);
		}

		public void setAdapter(MainScrollableListRecyclerAdapter adapter, boolean forceRequestData)
		{
			mAdapter = adapter;
			if (mRecycler != null)
			{
				mRecycler.setAdapter(adapter);
				if (mScrollListener == null)
				{
					return;
				}
				if (forceRequestData)
				{
					mScrollListener.setPage(-1);
					mScrollListener.resumeLoading();
					mRecycler.post(() -> {
						if (mRecycler == null || mScrollListener == null)
						{
							return;
						}
						mScrollListener.load(mRecycler);
					});
				}
				else
				{
					mScrollListener.stopLoading(false);
				}
			}
		}

		public Parcelable getState()
		{
			return mLayoutManager == null ? null : mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}
			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setState(parcelables.get(dataPosition));
			}
		}

		public Parcelable getListenerState()
		{
			return mScrollListener == null ? null : mScrollListener.onSaveInstanceState();
		}

		public void setListenerState(Parcelable state)
		{
			if (mScrollListener == null)
			{
				return;
			}
			mScrollListener.onRestoreInstanceState(state);
		}

		public void setListenerState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setListenerState(parcelables.get(dataPosition));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}
	}

	/**
	 * Horizontal list of suggested venues with a search button. Unlike the other list rows it has
	 * no paging listener, so setAdapter only attaches the adapter.
	 */
	public static class ScrollableListVenueSuggestionsViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 63;

		public final RecyclerView mRecycler;
		public final View mTitleContainer;
		public final TextView mButton;
		private final PreCachingLinearLayoutManager mLayoutManager;
		public int mPosition;
		private String mKey;
		public MainScrollableVenueListRecyclerAdapter mAdapter;

		public ScrollableListVenueSuggestionsViewHolder(View itemView, RecyclerView.RecycledViewPool viewPool, int spaceNextItem, View.OnClickListener listener)
		{
			super(itemView);
			mTitleContainer = itemView.findViewById(R.id.title_venue_container);
			mButton = itemView.findViewById(R.id.action_search_venues);

			int orientationHorizontal = RecyclerView.HORIZONTAL;
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), orientationHorizontal, false);
			mLayoutManager.setExtraLayoutSpace(spaceNextItem);

			mRecycler = itemView.findViewById(R.id.recycler);
			mRecycler.setRecycledViewPool(viewPool);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);
			ViewHelper.setClickListener(listener, mButton);
		}

		public void setKey(String key)
		{
			mKey = key;
		}

		public void setAdapter(MainScrollableVenueListRecyclerAdapter adapter)
		{
			mAdapter = adapter;
			if (mRecycler != null)
			{
				mRecycler.setAdapter(adapter);
			}
		}

		public Parcelable getState()
		{
			return mLayoutManager == null ? null : mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}
			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> parcelables, int dataPosition)
		{
			if (parcelables == null)
			{
				return;
			}
			if (parcelables.containsKey(dataPosition))
			{
				setState(parcelables.get(dataPosition));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}
	}

	/**
	 * The fixed uuid becomes the key of the suggestions row.
	 */
	public static class VenueSuggestions implements HasUuid
	{
		public ArrayList<VenueHighlighted> venues;

		public VenueSuggestions()
		{
			venues = new ArrayList<>();
		}

		@Override
		public String getUuid()
		{
			return "venue-suggestions";
		}
	}

	/**
	 * Photo ad row; onCreateViewHolder sets the click listener on the whole row.
	 */
	public static class AdPhotoViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 0;

		public final ImageView mPhoto;

		public AdPhotoViewHolder(View itemView)
		{
			super(itemView);
			mPhoto = itemView.findViewById(R.id.photo);
		}
	}

	/**
	 * Video ad row. The Vid gets the event corner radius once at creation and is exposed to the
	 * VideoViewHolder base through getVid.
	 */
	public static class AdVideoViewHolder extends VideoViewHolder
	{
		public static final int TYPE = 1;

		public final Vid mVideo;

		public AdVideoViewHolder(View itemView, float cornerRadius)
		{
			super(itemView);
			mVideo = itemView.findViewById(R.id.video);
			mVideo.setCornerRadius(cornerRadius);
		}

		@Override
		public Vid getVid()
		{
			return mVideo;
		}
	}

	/**
	 * Event card with photo, badge, name, address, date, heart and an optional info strip. Tapping
	 * the heart opens a popup with attending and interested actions. Their clicks pass through
	 * this holder, which dismisses the popup before forwarding them to the shared listener.
	 */
	public static class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public static final int TYPE = 2;

		public final TextView mName;
		public final ImageView mPhoto;
		public final View mBadge;
		public final TextView mBadgeText;
		public final TextView mAddress;
		public final TextView mDate;
		public final ImageView mHeart;
		private final View mInfoContainer;
		private final ImageView mInfoPhoto;
		private final TextView mInfoText;
		private final String mInfoTextArtistFormat;
		private final String mInfoTextFriendFormat;
		private final String mInfoTextMoreFormat;
		private final int mInfoPhotoSize;
		private final View.OnClickListener mListener;
		private final PopupWindow mPopup;
		private final View mPopupView;
		private final View mPopupAttending;
		private final TextView mPopupAttendingText;
		private final ImageView mPopupHeart;
		private final View mPopupSeparator;
		private final View mPopupInterested;
		private final TextView mPopupInterestedText;
		private final ImageView mPopupPlus;
		public int mEventId;

		private UITheme mUI;


		public EventViewHolder(View itemView, LayoutInflater inflater, View.OnClickListener listener, UITheme ui)
		{
			super(itemView);
			mListener = listener;
			mUI = ui;
			mName = itemView.findViewById(R.id.name);
			mPhoto = itemView.findViewById(R.id.photo);
			mBadge = itemView.findViewById(R.id.badge);
			mBadgeText = itemView.findViewById(R.id.badge_text);
			mAddress = itemView.findViewById(R.id.address);
			mDate = itemView.findViewById(R.id.date);
			mHeart = itemView.findViewById(R.id.heart);

			mInfoContainer = itemView.findViewById(R.id.info_container);
			mInfoPhoto = itemView.findViewById(R.id.info_photo);
			mInfoText = itemView.findViewById(R.id.info_text);

			mPopupView = inflater.inflate(R.layout.popup_attending, null);
			mPopupAttending = mPopupView.findViewById(R.id.attending);
			mPopupAttendingText = mPopupView.findViewById(R.id.attending_text);
			mPopupHeart = mPopupView.findViewById(R.id.heart);
			mPopupSeparator = mPopupView.findViewById(R.id.separator);
			mPopupInterested = mPopupView.findViewById(R.id.interested);
			mPopupInterestedText = mPopupView.findViewById(R.id.interested_text);
			mPopupPlus = mPopupView.findViewById(R.id.plus);

			// Focusable popup (last argument true) with 12 dp elevation.
			mPopup = new PopupWindow(mPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopup.setElevation(Tools.dpToPx(12));
			ViewHelper.setPopupDismissableInAndroidTill5(mPopup);

			ViewHelper.setClickListener(this, mPopupAttending, mPopupInterested);
			// Reads the current statuses each time the popup opens and stores them as booleans in
			// the text views' tags; setPopupUI reads those tags to color the labels.
			ViewHelper.setClickListener(mHeart, (view) -> {
				boolean isInterested = StatusManager.isEventInterested(mEventId);
				boolean isAttending = StatusManager.isEventAttending(mEventId);
				ViewHelper.setOrHide(mPopupHeart, isInterested ? R.drawable.ic_heart_filled_18dp : R.drawable.ic_heart_outline_18dp);
				ViewHelper.setOrHide(mPopupPlus, isAttending ? R.drawable.ic_accepted_18dp : R.drawable.ic_plus_18dp);
				ViewHelper.setTag(isInterested, mPopupInterestedText);
				ViewHelper.setTag(isAttending, mPopupAttendingText);
				setPopupUI(mUI);

				// shown left of and above the heart button; the horizontal offset depends on the language
				boolean nl = AppLanguage.isNL();
				// At 3 px per dp, the popup is offset -606 px when AppLanguage.isNL() is true and
				// -516 px otherwise, and -189 px vertically.
				int x = -Tools.dpToPx(nl ? 202 : 172);
				int y = -Tools.dpToPx(63);
				int gravity = Gravity.TOP | Gravity.RIGHT;

				PopupWindowCompat.showAsDropDown(mPopup, mHeart, x, y, gravity);
			});

			mInfoTextArtistFormat = inflater.getContext().getString(R.string.highlighted_artist_is_playing);
			mInfoTextFriendFormat = inflater.getContext().getString(R.string.highlighted_friend_is_going);
			mInfoTextMoreFormat = inflater.getContext().getString(R.string.more);
			mInfoPhotoSize = Tools.dpToPx(48);
		}

		/**
		 * Stores the theme and recolors the popup background, separator and icons. A label uses
		 * the primary color when its tag says the status is set, with false assumed before any tag
		 * exists.
		 */
		public void setPopupUI(UITheme ui)
		{
			mUI = ui;
			if (mUI == null)
			{
				return;
			}

			ViewHelper.setBackgroundTintInt(mPopupView, mUI.getBackgroundColor());
			ViewHelper.setBackgroundTintInt(mPopupSeparator, mUI.getBackgroundGradientColor());

			ViewHelper.setTintInt(mPopupHeart, mUI.getPrimaryColor());
			ViewHelper.setTintInt(mPopupPlus, mUI.getPrimaryColor());

			boolean interested = ViewHelper.getTagBoolean(mPopupInterestedText, false);
			ViewHelper.setTextColorInt(mPopupInterestedText, interested ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());

			boolean attending = ViewHelper.getTagBoolean(mPopupAttendingText, false);
			ViewHelper.setTextColorInt(mPopupAttendingText, attending ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());
		}

		/**
		 * Heart and interested carry the event object, while attending carries the id as an
		 * Integer, so the click listener gets different tag types for the two actions.
		 */
		public void setData(EventHighlighted event)
		{
			mEventId = event.getId();
			mHeart.setTag(event);
			mPopupInterested.setTag(event);
			mPopupAttending.setTag(mEventId);
		}

		/**
		 * The strip is visible only when the event has info, and ui must not be null past that
		 * check. Dark themes use theme color ints and light themes fixed color resources; unread
		 * info gets the accent background. The 48 dp photo is rounded with its full size as
		 * radius, so it is drawn as a circle.
		 */
		public void setInfo(EventHighlighted event, UITheme ui)
		{
			ViewHelper.setVisible(mInfoContainer, event != null && event.hasInfo());
			if (event == null || !event.hasInfo())
			{
				return;
			}

			RequestCreator creator = Picasso.get().load(Resizer.resizeSquare400(event._infoPhoto)).noFade();
			creator.placeholder(R.drawable.bg_gray_64dp);
			creator.resize(mInfoPhotoSize, mInfoPhotoSize).centerCrop();
			creator.transform(new RoundedCornersTransformation(mInfoPhotoSize, 0, RoundedCornersTransformation.CornerType.ALL));
			ViewHelper.setPicasso(mInfoPhoto, creator, false);

			if (ui.isDark())
			{
				int backgroundColor = event._infoUnread ? ui.getPrimaryColor() : ui.getBackgroundColor();
				int textColor = event._infoUnread ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor();

				ViewHelper.setTextColorInt(mInfoText, textColor);
				ViewHelper.setBackgroundColorInt(mInfoText, backgroundColor);
				ViewHelper.setTextOccurrencesColorInt(mInfoText, textColor, R.dimen.text_size_medium, true, false, getInfoText(event._infoName, event._infoType, event.getInfoSize()), getInfoTextMarks(event._infoName, event._infoType, event.getInfoSize()));
			}
			else
			{
				int backgroundColor = event._infoUnread ? R.color.appic : R.color.gray_f7;
				int textColor = event._infoUnread ? R.color.text_light : R.color.gray_22;

				ViewHelper.setTextColor(mInfoText, textColor);
				ViewHelper.setBackgroundColorRes(mInfoText, backgroundColor);
				ViewHelper.setTextOccurrences(mInfoText, textColor, R.dimen.text_size_medium, true, false, getInfoText(event._infoName, event._infoType, event.getInfoSize()), getInfoTextMarks(event._infoName, event._infoType, event.getInfoSize()));
			}
		}

		/**
		 * Builds the artist text for type 1 or the friend text for type 2 from the trimmed name;
		 * other types add no name phrase. When size is above 1, the more text with size minus one
		 * is appended. For example, name "A", type 2, size 3 gives the friend text for A, a space,
		 * and the more text with 2. Returns null for an empty name.
		 */
		private String getInfoText(String infoName, int infoType, int infoSize)
		{
			if (TextUtils.isEmpty(infoName))
			{
				return null;
			}

			String infoText = "";
			if (!TextUtils.isEmpty(infoName))
			{
				switch (infoType)
				{
					case 1:
					{
						infoText += String.format(Locale.ENGLISH, mInfoTextArtistFormat, infoName.trim());
						break;
					}
					case 2:
					{
						infoText += String.format(Locale.ENGLISH, mInfoTextFriendFormat, infoName.trim());
						break;
					}
				}
			}
			if (infoSize > 1)
			{
				// Locale.ENGLISH keeps the number formatting independent of the device locale.
				infoText += " " + String.format(Locale.ENGLISH, mInfoTextMoreFormat, infoSize - 1);
			}
			return infoText.trim();
		}

		/**
		 * Returns the parts to emphasise in that text: the trimmed name and the same more text, so
		 * they match what getInfoText inserted.
		 */
		private String[] getInfoTextMarks(String infoName, int infoType, int infoSize)
		{
			ArrayList<String> marks = new ArrayList<>();

			if (TextUtils.isEmpty(infoName))
			{
				return marks.toArray(new String[0]);
			}

			if (!TextUtils.isEmpty(infoName))
			{
				marks.add(infoName.trim());
			}
			if (infoSize > 1)
			{
				marks.add(String.format(Locale.ENGLISH, mInfoTextMoreFormat, infoSize - 1));
			}
			return marks.toArray(new String[0]);
		}

		/**
		 * Handles the popup's attending and interested clicks.
		 */
		@Override
		public void onClick(View view)
		{
			if (mPopup != null && mPopup.isShowing())
			{
				mPopup.dismiss();
			}
			if (mListener != null)
			{
				mListener.onClick(view);
			}
		}

		/**
		 * Live-stream events get "now live" while ongoing and "live stream" otherwise; other
		 * events pass R.string.empty. The container's visibility follows the flag setOrHide
		 * returns, and its background is set only when the badge shows and a theme is given.
		 */
		public void setBadge(EventHighlighted event, UITheme ui)
		{
			int visible;
			if (event.hasLiveStream())
			{
				visible = event.isOngoing() ? R.string.now_live : R.string.live_stream;
			}
			else
			{
				visible = R.string.empty;
			}
			boolean show = ViewHelper.setOrHide(mBadgeText, visible);
			if (show && ui != null)
			{
				int color = ui.isDark() ? R.drawable.bg_live_badge_dark : R.drawable.bg_live_badge;
				ViewHelper.setBackgroundResource(mBadge, color);
			}
			ViewHelper.setVisible(mBadge, show);
		}
	}
}
