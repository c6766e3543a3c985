/*
 * Drives the main discovery screen: a single vertical list that mixes the user's own events,
 * curated event sections, interleaved ongoing highlights and paged venues, with a toolbar title
 * and a category strip kept in step with the scroll position. Loading goes through a shared
 * repository: onLoadMore asks for welcome, my-events and highlighted data first, then one venues
 * page per later call, and each answer comes back on the event bus to onData. onData stores the
 * answer and onDataBind rebuilds the whole adapter list from all stored data. Bus events are
 * received only between onResume and onPause.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.MainRecyclerAdapter;
import com.bravelin.adapters.MainScrollableListRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.EventsHighlightedV4Response;
import com.bravelin.api.contracts.EventsHighlightedV5Response;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VenuesHighlightedPagedResponse;
import com.bravelin.api.contracts.WelcomeResponse;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.VenueHighlighted;
import com.bravelin.api.data.community.Page;
import com.bravelin.chat.NetworkChangeReceiver;
import com.bravelin.community.CommunityStatusDatabase;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.community.CommunityStatusRepository;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusAPI;
import com.bravelin.status.StatusManager;
import com.bravelin.status.ViewedManager;
import com.bravelin.tools.CalendarHelper;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnChildAttachStateChangeListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.CuratedActivity;
import com.bravelin.view.activity.CuratedV1Activity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.MainActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PreferencesMusicActivity;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewPositionHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Fragment that owns the list, its pull-to-refresh and the toolbar TitleComponent, and that
 * handles every click and long click from the adapter's views. Many handlers read the data they
 * need from the clicked view's tag.
 */
public class DiscoverFragment extends BaseFragment implements APIActivity,
		View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		EndlessRecyclerOnChildAttachStateChangeListener.OnLoadMoreListener,
		View.OnLongClickListener
{
	/**
	 * True from onCreateView until the first highlighted (tab 0) answer arrives. While it is set,
	 * onLoadMore always restarts at page 0, so early load-more calls repeat the first-page
	 * requests instead of asking for venues.
	 */
	private boolean mAfterOnCreate;
	/**
	 * Load step counter for onLoadMore: 0 means the first-page requests, 1 and up mean the venues
	 * page of that number, and -100 means paging has stopped until initPaging resets it.
	 */
	private int page = 0;

	private SwipeRefreshLayout mPullRefreshView;
	private RecyclerView mRecycler;
	private MainActivity.OnPageChangeAndScrollListenerMainActivity mAdapterPageChangeListener;
	private EndlessRecyclerOnChildAttachStateChangeListener mEndlessListener;
	private PreCachingLinearLayoutManager mLayoutManager;
	private RecyclerViewPositionHelper mRecyclerPositionHelper;
	private DoneHandler<Void> mCategoriesChangedHandler;
	private DoneHandler<Boolean> mTitleCategoriesVisibilityChangedHandler;

	/**
	 * Last answers per request type. onDataBind rebuilds the list from all of them together, and
	 * onRefresh clears them all before reloading.
	 */
	private WelcomeResponse mDataWelcome;
	private EventsHighlightedV4Response mDataMy;
	private EventsHighlightedV5Response mDataHighlighted;
	private VenuesHighlightedPagedResponse mDataVenues;

	private MainRecyclerAdapter mAdapter;
	private TitleComponent mTitleComponent;
	private UITheme mUI;

	public static DiscoverFragment instance(Bundle args)
	{
		return new DiscoverFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		// Resetting here means a recreated view starts loading from the first page again, even if
		// an earlier view had stopped paging.
		initPaging();

		final View view = inflater.inflate(R.layout.fragment_discover, container, false);
		final Activity activity = getActivity();

		// Everything below needs MainActivity for its page-change listener, so any other host gets
		// the bare inflated layout with no list set up.
		if (activity == null || !(activity instanceof MainActivity)) return view;

		int toolbarHeight = Tools.getToolbarHeight(activity);
		int actionbarHeight = Tools.getActionbarHeight();
		final int heightToRecycleInvisible = Tools.getDisplayContentHeightPx(activity);

		mAdapter = new MainRecyclerAdapter(activity, this, this);
		mAdapter.setSessionPresence(Session.instance().exists());

		mLayoutManager = new PreCachingLinearLayoutManager(activity);
		// Asks the layout manager to lay out one extra screen height beyond the visible area, so
		// rows below the fold are already built when scrolled to.
		mLayoutManager.setExtraLayoutSpace(heightToRecycleInvisible);

		// Called when the list scrolls into another category. After 100 ms it reads the first
		// visible row and derives a category key from it: any venue row maps to "venues", the same
		// key the venues header gets in onDataBind, and other rows use their own uuid. Rows
		// without a uuid leave the selection unchanged.
		mCategoriesChangedHandler = new DoneHandler<Void>() {
			@Override
			public void onDone(Void data) {
				if (mRecyclerPositionHelper == null || mAdapter == null)
					return;

				// small delay for views to synchronize update
				if (mRecycler == null) return;
				mRecycler.postDelayed(() -> {
					if (mRecyclerPositionHelper == null || mAdapter == null)
						return;
					final int firstVisibleItem = mRecyclerPositionHelper.findFirstVisibleItemPosition();
					// findFirstVisibleItemPosition gives -1 when nothing is laid out yet, so
					// position 0 is used instead.
					final int adapterPosition = (firstVisibleItem < 0 ? 0 : firstVisibleItem);
					final Object object = mAdapter.getItem(adapterPosition);
					String uuid = null;
					if (object instanceof VenueHighlighted)
						uuid = "venues";
					else if (object instanceof HasUuid)
						uuid = ((HasUuid) object).getUuid();
					if (!TextUtils.isEmpty(uuid))
						selectCategory(uuid);
				}, 100);
			}

			@Override
			public void onFailure(Throwable t)
			{

			}
		};
		mTitleCategoriesVisibilityChangedHandler = new DoneHandler<Boolean>()
		{
			@Override
			public void onDone(Boolean visible)
			{
				if (mTitleComponent != null)
					mTitleComponent.toggleCategories(visible);
			}

			@Override
			public void onFailure(Throwable t)
			{

			}
		};

		// MainActivity builds the scroll listener that drives the category strip's visibility and
		// selection through the two handlers above; the same object is handed to the adapter and
		// added as a scroll listener on the recycler.
		mAdapterPageChangeListener = ((MainActivity) activity).getOnPageChangeListener(
			mAdapter,
			mLayoutManager,
			mTitleCategoriesVisibilityChangedHandler,
			mCategoriesChangedHandler,
			toolbarHeight
		);
		mAdapter.setPageChangeListener(mAdapterPageChangeListener);

		// recycler
		mRecycler = view.findViewById(R.id.recycler);
		mRecycler.addItemDecoration(new PaddingDecoration(toolbarHeight, actionbarHeight));
		mRecycler.addOnScrollListener(mAdapterPageChangeListener);
		mRecycler.setHasFixedSize(true);
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		// Calls onLoadMore on this fragment when the end of the list comes into view.
		mEndlessListener = new EndlessRecyclerOnChildAttachStateChangeListener(mRecycler, this);

		// pull refresh view
		mPullRefreshView = view.findViewById(R.id.pull);
		// Places the refresh spinner below the toolbar: it starts at one toolbar height and is
		// pulled down to at most two.
		mPullRefreshView.setProgressViewOffset(false, toolbarHeight, toolbarHeight * 2);
		mPullRefreshView.setColorSchemeColors(
			ContextCompat.getColor(activity, R.color.appic),
			Color.BLACK
		);
		mPullRefreshView.setProgressBackgroundColorSchemeColor(
			ContextCompat.getColor(activity, R.color.appic_toolbar_bg)
		);
		mPullRefreshView.setOnRefreshListener(this);

		// title
		mTitleComponent = new TitleComponent(
			activity,
			mAdapter, mLayoutManager,
			mRecycler,
			inflater
		);
		// Helper for first-visible lookups, built with a 200 dp value in pixels;
		// mCategoriesChangedHandler needs it and returns early while it is null.
		mRecyclerPositionHelper = RecyclerViewPositionHelper.createHelper(mRecycler, Tools.dpToPx(200));

		// Runs the category handler once so the strips get a selection as soon as the view exists;
		// with no items yet it finds no uuid and changes nothing.
		mCategoriesChangedHandler.onDone(null);
		mAfterOnCreate = true;

		setUI();
		return view;
	}

	/**
	 * Rebuilds the default theme for the current dark-mode setting, but pushes it to the adapter,
	 * spinner and title only when the dark flag differs from the stored theme. The first call
	 * always pushes because mUI is still null; a later onResume with an unchanged mode pushes
	 * nothing.
	 */
	private void setUI()
	{
		Context context = getContext();
		if (context == null) return;

		UITheme uiNew = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
		boolean themeChanged = (mUI == null || mUI.isDark() != uiNew.isDark());
		mUI = uiNew;

		if (themeChanged)
		{
			if (mAdapter != null)
				mAdapter.setUI(uiNew);
			if (mPullRefreshView != null)
				mPullRefreshView.setColorSchemeColors(uiNew.getPrimaryColor(), Color.BLACK);
			if (mTitleComponent != null)
				mTitleComponent.setUI(uiNew);
		}
	}

	private void initPaging()
	{
		page = 0;
	}

	/**
	 * -100 is the value onLoadMore checks to return at once, so no more venue pages are requested
	 * after an error or an empty page.
	 */
	private void stopPaging()
	{
		page = -100;
	}

	@Override
	public void showProgress(boolean show)
	{
		if (mPullRefreshView != null && !show)
			mPullRefreshView.setRefreshing(false);
	}

	@Override
	public void showUnknownAPIError()
	{
		showAPIError(R.string.error_api_unknown);
	}

	@Override
	public void showAPIError(final String error)
	{
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(@StringRes int errorResId)
	{
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		Toast.makeText(activity, errorResId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setProgressText(@StringRes int titleResId)
	{
	}

	@Override
	public void showAPIError(@StringRes int titleResId, int subtitleResId)
	{
		showAPIError(getString(titleResId), getString(subtitleResId));
	}

	/**
	 * Both parts are shown in one toast, joined with a single space.
	 */
	@Override
	public void showAPIError(String title, String subtitle)
	{
		showAPIError(Tools.join(" ", new String[]{title, subtitle}));
	}

	@Override
	public void onClick(View v)
	{
		Activity activity = getActivity();
		if (activity == null)
			return;

		final int id = v.getId();
		switch (id)
		{
			// Venue rows carry the whole VenueHighlighted object in their tag, while the photo,
			// title and subtitle views below carry only the venue uuid as a String.
			case R.id.item_venue:
				Object venueObject = v.getTag();
				if (venueObject != null && venueObject instanceof VenueHighlighted)
					PageActivity.startActivity(activity, ((VenueHighlighted) venueObject).getUuid());
				return;
			case R.id.photo_venue:
			case R.id.title_venue:
			case R.id.subtitle_venue:
				Object objectVenue = v.getTag();
				if (objectVenue != null && objectVenue instanceof String)
					PageActivity.startActivity(activity, (String) objectVenue);
				return;
			// Opens the venue page through the intent starter, with the final flag set to true and
			// the other options left empty or false.
			case R.id.venue_heart:
				Object objectVenueWithEvent = v.getTag();
				if (objectVenueWithEvent != null && objectVenueWithEvent instanceof String) {
					String venueUuid = (String) objectVenueWithEvent;

					activity.startActivity(IntentStarterActivity.getPageStartIntent(
							activity,
							venueUuid,
							null,
							false,
							null,
							false,
							false,
							null,
							true
					));
				}
				return;

			// Each search shortcut starts from the default filter and adds one result type, so the
			// search opens limited to venues, artists or users.
			case R.id.action_search_venues:
				SearchFilter filterVenues = SearchActivity.getDefaultFilter();
				filterVenues.types.add("venue");
				SearchActivity.startActivity(activity, filterVenues);
				return;
			case R.id.button_artists:
				SearchFilter filterArtists = SearchActivity.getDefaultFilter();
				filterArtists.types.add("artist");
				SearchActivity.startActivity(activity, filterArtists);
				return;
			case R.id.button_friends:
				SearchFilter filterUsers = SearchActivity.getDefaultFilter();
				filterUsers.types.add("user");
				SearchActivity.startActivity(activity, filterUsers);
				return;
			case R.id.action_calendar_add:
				CalendarHelper.addWithLink(activity, mAdapter.getMyEvent(v));
				return;
			case R.id.item_my_event:
				lunchHighlighted(activity, mAdapter.getMyEvent(v));
				return;
			case R.id.item_category:
				mTitleComponent.onClick(v);
				return;
			// The placeholder's action button is tagged with the string resource id of its own
			// label, which tells which placeholder it belongs to: the anonymous one sends the user
			// to log in through logout, and the empty one scrolls to position 2, the first row
			// after the my-events envelope and the categories row.
			case R.id.action:
				Object itemObject = v.getTag();
				if (itemObject == null || !(itemObject instanceof Integer))
					return;
				final int actionResId = (int) itemObject;
				switch (actionResId) {
					case R.string.highlighted_my_events_action_anonymous:
						LoginActivity.logout(activity);
						break;

					case R.string.highlighted_my_events_action_empty:
						if (mTitleComponent != null) {
							mTitleComponent.scrollToPosition(2);
						}
						break;
				}
				return;
			case R.id.button_music_styles:
				// Music style preferences need a session; authorize runs the handler once the user
				// is logged in.
				LoginActivity.authorize(activity, new SuccessHandler()
				{
					@Override
					public void onSuccess()
					{
						PreferencesMusicActivity.startActivity(activity);
					}
				});
				return;
			case R.id.item_event:
				Object eventObject = v.getTag();
				if (eventObject == null || !(eventObject instanceof EventHighlighted))
					return;
				lunchHighlighted(activity, (EventHighlighted) eventObject);
				return;
			case R.id.item_tile:
				Object listObject = v.getTag();
				if (listObject == null || !(listObject instanceof EventsHighlightedV4Response.Tile))
					return;
				lunchList((EventsHighlightedV4Response.Tile) listObject);
				return;
			case R.id.item:
				Object highlightedObject = mAdapter.getItem(v);
				if (highlightedObject == null || !(highlightedObject instanceof EventHighlighted))
					return;
				lunchHighlighted(activity, (EventHighlighted) highlightedObject);
				return;
			// Interested and heart buttons share one path: the tagged event is toggled through
			// toggleInterested, and on success the whole adapter is redrawn so every copy of that
			// event shows the new state.
			case R.id.interested:
			case R.id.heart:
				Object heartObject = v.getTag();
				if (heartObject == null || !(heartObject instanceof EventHighlighted))
					return;

				EventHighlighted heartHighlighted = (EventHighlighted) heartObject;
				toggleInterested(activity, heartHighlighted, new DoneHandler<EventHighlighted>() {
					@Override
					public void onDone(EventHighlighted data) {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(Throwable t) {

					}
				});
				return;
			// The attending button's tag is the numeric event id, not the event object.
			case R.id.attending:
				Object attendingObject = v.getTag();
				if (attendingObject == null || !(attendingObject instanceof Integer))
					return;

				int eventId = (int) attendingObject;
				toggleAttending(activity, eventId, new DoneHandler<Integer>() {
					@Override
					public void onDone(Integer data) {
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(Throwable t) {

					}
				});
				return;
			// The see-all button's tag is a section key; the section found under it in the adapter
			// provides its shuffle seed, so the curated screen can use the same order the section
			// uses.
			case R.id.button_see_all:
				Object sectionObject = v.getTag();
				if (sectionObject == null || !(sectionObject instanceof String))
					return;
				String key = (String) sectionObject;
				if (TextUtils.isEmpty(key))
					return;
				Object object = mAdapter.getByUuid(key);
				if (object == null || !(object instanceof EventsHighlightedV5Response.Section))
					return;
				EventsHighlightedV5Response.Section section = (EventsHighlightedV5Response.Section) object;
				CuratedActivity.startActivity(activity, key, null, section._seed);
				return;

			case R.id.button_login:
				LoginActivity.logout(activity);
				return;
			// Scrolls to the row after the my-events envelope, leaving a 10 dp offset from the
			// top.
			case R.id.down:
				mLayoutManager.scrollToPositionWithOffset(1, Tools.dpToPx(10));
				return;

			// Reporting a missing event needs a session. The report is queued as a background job
			// carrying the session token, the "missing_event" type and the dialog text, and the
			// thank-you toast shows right away rather than after the job runs.
			case R.id.report_button:
				LoginActivity.authorize(activity, new SuccessHandler() {
					@Override
					public void onSuccess()
					{
						if (activity == null) return;

						final ReportProblemDialog dialogReport = new ReportProblemDialog(activity, null);
						dialogReport.setListener(new SuccessHandler() {
							@Override
							public void onSuccess()
							{
								if (activity == null || dialogReport == null) return;

								ReportContract report = new ReportContract();
								report.comment = dialogReport.getText();
								JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(
										Session.instance().getToken(),
										"missing_event",
										report
								));
								Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
							}
						});
						dialogReport.show();
					}
				});
				return;

			default:
				return;
		}
	}

	/**
	 * Long presses on any venue element ask whether to open the venue location, and return true so
	 * the plain click does not also fire.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		Activity activity = getActivity();
		if (activity == null)
			return false;

		switch (v.getId()) {
			case R.id.venue_heart:
			case R.id.photo_venue:
			case R.id.title_venue:
			case R.id.subtitle_venue:
				ConfirmDialog dialog = new ConfirmDialog(activity,
						activity.getString(R.string.highlighted_venues_open_location_title),
						""
				);
				dialog.setUI(mUI);
				dialog.setOkButton(R.string.yes);
				dialog.setCancelButton(R.string.cancel);
				dialog.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						// The tag is read again inside the dialog callback and resolved to the
						// venue in the adapter, so nothing happens if that venue has left the list
						// in the meantime.
						Object object = v.getTag();
						if (object == null || !(object instanceof String))
							return;
						object = mAdapter.getByUuid((String) object);
						if (object == null || !(object instanceof VenueHighlighted))
							return;

						VenueHighlighted venue = (VenueHighlighted) object;
						// Venues without coordinates are ignored silently; a toast appears only
						// when navigation to known coordinates cannot be started.
						if (venue.location != null && venue.location.hasLocation()) {
							if (!LocationHelper.startNavigation(activity, venue.location.getLatitude(), venue.location.getLongitude(), venue.name)) {
								if (activity != null)
									Toast.makeText(activity, R.string.error_no_maps_app, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				dialog.show();
				return true;
		}
		return false;
	}

	/**
	 * Static so other screens can reuse it. After login it sends the opposite of the current
	 * interested state to the server and, only when that succeeds, flips the local status to match
	 * and calls the handler with the returned event. Ids of zero or less are ignored.
	 */
	public static void toggleInterested(Context activity, EventHighlighted highlighted, DoneHandler<EventHighlighted> handler)
	{
		if (activity == null || highlighted == null) return;

		final Integer id = highlighted.getId();
		if (id <= 0) return;

		LoginActivity.authorize(activity, new SuccessHandler()
		{
			@Override
			public void onSuccess()
			{
				// The state is captured before the request, so the local update sets exactly the
				// inverse of what was shown when the user tapped.
				final boolean wasInterested = StatusManager.isEventInterested(id);
				new EventMainActivity.Helper<EventHighlighted>().attemptSetFollow(
					activity,
					highlighted, false,
					wasInterested, 0,
					new DoneHandler<EventHighlighted>()
					{
						@Override
						public void onDone(EventHighlighted data)
						{
							if (activity == null)
								return;
							StatusManager.getInstance().toggleEventInterested(
								id, Session.instance().getId(),
								!wasInterested, false
							);

							if (handler != null)
								handler.onDone(data);
						}

						@Override
						public void onFailure(Throwable t)
						{
							if (handler != null)
								handler.onFailure(t);
						}
					}
				);
			}
		});
	}

	/**
	 * Static toggle for attending an event, run after login. An attending user is checked out and
	 * any other user is checked in; only when that call succeeds is the local status flipped and
	 * the handler given the id.
	 */
	public static void toggleAttending(final Activity activity, final Integer id, final DoneHandler<Integer> handler)
	{
		if (activity == null || id == null || id <= 0)
			return;

		LoginActivity.authorize(activity, new SuccessHandler()
		{
			@Override
			public void onSuccess()
			{
				final boolean wasAttending = StatusManager.isEventAttending(id);

				SuccessHandler performHandler = new SuccessHandler()
				{
					@Override
					public void onSuccess()
					{
						if (activity == null)
							return;

						StatusManager.getInstance().toggleEventAttending(activity, id, Session.instance().getId(), !wasAttending, false);

						// The notification permission prompt is offered only when the user has
						// just joined, not when leaving.
						if (!wasAttending)
							NotificationsPermissionManager.showIfNeeded(activity, "event_join");
						if (handler != null)
							handler.onDone(id);
					}
				};

				// Check-out is given no activity and check-in is given the current one; both end
				// in performHandler.
				if (wasAttending)
					BaseActivity.attemptCheckOut(null, id, null, null, performHandler);
				else
					BaseActivity.attemptCheckIn(activity, id, null, performHandler);
			}
		});
	}

	private void lunchList(EventsHighlightedV4Response.Tile tile)
	{
		if (tile == null)
			return;
		CuratedV1Activity.startActivity(getContext(), tile.getId(), tile.key);
	}

	/**
	 * Opens a highlighted item. Events are recorded as viewed first. A non-empty deeplink is
	 * tried; when it does not launch and the item is an event, the event screen opens by id. A
	 * non-event whose deeplink fails opens nothing, and any exception falls back to the event
	 * screen.
	 */
	public static void lunchHighlighted(final Activity activity, EventHighlighted highlighted)
	{
		if (activity == null || highlighted == null)
			return;
		if (highlighted.isEvent())
			ViewedManager.instance().add(highlighted);

		try {
			boolean launched = false;
			if (!TextUtils.isEmpty(highlighted.deeplink))
				launched = BaseActivity.startActivityFromUri(activity, Uri.parse(highlighted.deeplink));

			if (!launched && highlighted.isEvent())
				EventMainActivity.startActivity(activity, highlighted.getId(), null, null);
		} catch (Throwable t) {
			Timber.e(t);
			EventMainActivity.startActivity(activity, highlighted.getId(), null, null);
		}
	}

	/**
	 * The title shows the offline text whenever no connection is present, otherwise the stored
	 * welcome text.
	 */
	public void refreshWelcome()
	{
		if (mTitleComponent != null)
			mTitleComponent.setWelcome(
				mDataWelcome,
				!Connectivity.hasAny(getContext())
			);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setUI();

		// Session and music styles may have changed while the screen was away, and events that are
		// no longer upcoming are dropped without a reload.
		if (mAdapter != null) {
			mAdapter.setSessionPresence(Session.instance().exists());
			mAdapter.updateCurrentUserMusicStyles(false);
			mAdapter.removeNotUpcoming();
		}

		// Registering here and unregistering in onPause means bus answers that arrive while the
		// fragment is paused are not delivered to it.
		DiscoverActivityRepository.instance().getBus().register(this);

		CommunityStatusManager.instance().getFromAPI();
		refreshWelcome();
		// Each resume advances the load sequence: right after creation it repeats the first-page
		// requests, later it asks for the next venues page, and after paging has stopped it does
		// nothing.
		onLoadMore();
	}

	@Override
	public void onPause()
	{
		DiscoverActivityRepository.instance().getBus().unregister(this);
		super.onPause();
	}

	/**
	 * Community status changed, so the related artist or friend line of every event in the
	 * highlighted sections is recomputed with force set.
	 */
	@Subscribe
	public void onStatusChanged(CommunityStatusRepository.RequestViewUpdate event)
	{
		if (event == null)
			return;
		if (mDataHighlighted != null && mDataHighlighted.results != null) {
			for (EventsHighlightedV5Response.Section section : mDataHighlighted.results) {
				if (section == null || section.events == null)
					continue;
				ensureInfoLoaded(section.events, true);
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Only status updates that cover all events trigger a redraw; single-event updates are ignored
	 * here.
	 */
	@Subscribe
	public void onEventStatusUpdate(StatusAPI.RequestEventStatusViewUpdate event)
	{
		if (event == null || !event.isAll())
			return;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onSessionChanged(LoginResponse response)
	{
		if (mAdapter == null)
			return;
		mAdapter.setSessionPresence(Session.instance().exists());
		mAdapter.updateCurrentUserMusicStyles(true);
	}

	@Subscribe
	public void onMusicStylesChanged(SettingsContract response)
	{
		if (mAdapter == null)
			return;
		mAdapter.updateCurrentUserMusicStyles(true);
	}

	/**
	 * Single entry point for every repository answer, told apart by tabId. The spinner is stopped
	 * first in every case, including a null request. Errors on tabs 2, 0 and 4 show a toast and
	 * re-enable the page-change listener that onRefresh disabled.
	 */
	@Subscribe
	public void onData(DiscoverActivityRepository.ListChangedRequest request)
	{
		if (mPullRefreshView != null)
			mPullRefreshView.setRefreshing(false);

		if (request == null)
			return;

		// my events
		if (request.tabId == 2)
		{
			if (request.hasError() || request.resultMy == null)
			{
				showUnknownAPIError();
				if (mAdapterPageChangeListener != null) mAdapterPageChangeListener.setInactive(false);
				return;
			}
			mDataMy = request.resultMy;
			onDataBind();
		}
		// highlighted sections
		else if (request.tabId == 0)
		{
			// The first highlighted answer ends the post-creation phase, so the next onLoadMore
			// moves on to venues pages instead of restarting at page 0.
			mAfterOnCreate = false;
			showProgress(false);
			if (request.hasError() || request.result == null)
			{
				showUnknownAPIError();
				if (mAdapterPageChangeListener != null) mAdapterPageChangeListener.setInactive(false);
				return;
			}
			// Shuffled before it is stored, with false passed, so the stored sections keep the
			// order used in the next bind.
			request.result.ensureShuffled(false);
			mDataHighlighted = request.result;
			onDataBind();
		}
		// venues page
		else if (request.tabId == 4)
		{
			if (request.hasError())
			{
				showUnknownAPIError();
				if (mAdapterPageChangeListener != null) mAdapterPageChangeListener.setInactive(false);
				stopPaging();
				return;
			}
			// Venue pages accumulate: each page is merged into the stored lists by addAllUnique,
			// so a venue that comes back on two pages appears once. A missing or empty page ends
			// paging.
			if (mDataVenues == null) mDataVenues = new VenuesHighlightedPagedResponse();
			if (request.resultVenues != null) {
				Tools.addAllUnique(mDataVenues.suggestions, request.resultVenues.suggestions);
				Tools.addAllUnique(mDataVenues.results, request.resultVenues.results);
			}
			if (request.resultVenues == null || request.resultVenues.isEmpty())
				stopPaging();
			onDataBind();
		}
		// more events of a section
		else if (request.tabId == 1)
		{
			if (!TextUtils.isEmpty(request.key))
			{
				// Loading more events inside one horizontal section: the section is found in the
				// main adapter by its key, and nothing is done if that row is not a section.
				final int position = mAdapter.indexOfUuid(request.key);
				Object object = mAdapter.getItem(position);
				EventsHighlightedV5Response.Section section = null;
				if (object instanceof EventsHighlightedV5Response.Section)
					section = (EventsHighlightedV5Response.Section) object;

				if (section != null)
				{
					ArrayList<EventHighlighted> results = new ArrayList<>();
					if (request.resultCurated != null && !request.resultCurated.isEmpty()) {
						ensureInfoLoaded(request.resultCurated.results, false);
						results.addAll(request.resultCurated.results);
					}

					section.ensureShuffled(false);
					// New events are ordered by the section's own seed, so the same page always
					// lands in the same order, and are added both to the section data and to the
					// visible row's inner adapter.
					results = BaseResponse.shuffleBySeed(results, section._seed);
					section.addAll(results);

					// The inner list is only updated when the row is currently bound; an
					// off-screen row relies on the section data updated above.
					RecyclerView.ViewHolder holderRaw = mRecycler.findViewHolderForAdapterPosition(position);
					if (holderRaw instanceof MainRecyclerAdapter.ScrollableListFullViewHolder)
					{
						MainRecyclerAdapter.ScrollableListFullViewHolder holder = (MainRecyclerAdapter.ScrollableListFullViewHolder) holderRaw;
						// An empty page means the end of this section: loading stops and a see-all
						// tile is appended. If the row is still empty the tile is full-width with
						// the empty texts and the row's own button is hidden; otherwise it is a
						// normal see-all tile under items already shown.
						if (results.isEmpty())
							holder.mScrollListener.stopLoading(false);
						ViewHelper.setVisible(holder.mButton, true);

						holder.mAdapter.addAllUnique(results);
						if (results.isEmpty())
						{
							MainScrollableListRecyclerAdapter.SeeAll button = new MainScrollableListRecyclerAdapter.SeeAll();
							button.key = section.key;
							if (holder.mAdapter.isEmpty())
							{
								button.full = true;
								button.title = section.getEmptyTitle();
								button.subtitle = section.getEmptySubtitle();
								ViewHelper.setVisible(holder.mButton, false);
							}
							else
							{
								button.full = false;
								button.title = section.getSeeAllTitle();
								button.subtitle = section.getSeeAllSubtitle();
							}
							holder.mAdapter.addUnique(button);
						}

						holder.mAdapter.notifyDataSetChanged();
						holder.mScrollListener.setLoaded(holder.mRecycler);
					}
					else if (holderRaw instanceof MainRecyclerAdapter.ScrollableAlternateListFullViewHolder)
					{
						MainRecyclerAdapter.ScrollableAlternateListFullViewHolder holder = (MainRecyclerAdapter.ScrollableAlternateListFullViewHolder) holderRaw;
						if (results.isEmpty())
							holder.mScrollListener.stopLoading(false);

						holder.mAdapter.addAllUnique(results);
						// The alternate row shows three header states: anonymous users get the
						// anonymous subtitle and image; logged-in users with no events at all get
						// the empty subtitle and image; logged-in users with events get the
						// regular subtitle, plus a see-all tile once a page comes back empty.
						if (Session.instance().exists())
						{
							if (results.isEmpty()) {
								if (holder.mAdapter.getItemCountOfInstance(EventHighlighted.class) == 0) {
									holder.setAlternateSectionHeader(R.string.highlighted_section_empty_subtitle_wingames, false, false);
									holder.setRightImage(R.drawable.ic_highlighted_empty_wingames);
								}
								else
								{
									holder.setAlternateSectionHeader(R.string.highlighted_section_regular_subtitle_wingames, true, false);
									holder.setRightImage(R.drawable.empty);
									MainScrollableListRecyclerAdapter.SeeAll button = new MainScrollableListRecyclerAdapter.SeeAll();
									button.key = section.key;
									button.title = section.getSeeAllTitle();
									button.subtitle = section.getSeeAllSubtitle();
									holder.mAdapter.addUnique(button);
								}
							}
							else {
								holder.setAlternateSectionHeader(R.string.highlighted_section_regular_subtitle_wingames, true, false);
								holder.setRightImage(R.drawable.empty);
							}
						}
						else
						{
							holder.setAlternateSectionHeader(R.string.highlighted_section_anonymous_subtitle_wingames, false, true);
							holder.setRightImage(R.drawable.ic_highlighted_anonymous_wingames);
						}

						holder.mAdapter.notifyDataSetChanged();
						holder.mScrollListener.setLoaded(holder.mRecycler);
					}
				}
			}
		}
		// more events of a venue
		else if (request.tabId == 5)
		{
			if (!TextUtils.isEmpty(request.key))
			{
				// Loading more events for one venue row follows the section path above but uses
				// the venue's seed and ends with a missing-venue tile.
				final int position = mAdapter.indexOfUuid(request.key);
				Object object = mAdapter.getItem(position);
				VenueHighlighted venue = null;
				if (object instanceof VenueHighlighted)
					venue = (VenueHighlighted) object;

				if (venue != null)
				{
					ArrayList<EventHighlighted> results = new ArrayList<>();
					if (request.resultCurated != null && !request.resultCurated.isEmpty()) {
						ensureInfoLoaded(request.resultCurated.results, false);
						request.resultCurated.ensureShuffled(false);
						results.addAll(request.resultCurated.results);
					}

					venue.ensureShuffled(false);

					results = BaseResponse.shuffleBySeed(results, venue._seed);
					venue.addAll(results);

					RecyclerView.ViewHolder holderRaw = mRecycler.findViewHolderForAdapterPosition(position);
					if (holderRaw instanceof MainRecyclerAdapter.ScrollableListVenueViewHolder)
					{
						MainRecyclerAdapter.ScrollableListVenueViewHolder holder = (MainRecyclerAdapter.ScrollableListVenueViewHolder) holderRaw;
						if (results.isEmpty())
							holder.mScrollListener.stopLoading(false);

						holder.mAdapter.addAllUnique(results);
						// The end tile's title and icon depend on whether the venue row received
						// any event: an empty row gets the empty-calendar variant full-width,
						// otherwise the last-item variant.
						if (results.isEmpty())
						{
							MainScrollableListRecyclerAdapter.MissingVenue missingVenue = new MainScrollableListRecyclerAdapter.MissingVenue();
							missingVenue.full = holder.mAdapter.isEmpty();
							missingVenue.venue_uuid = venue.getUuid();
							missingVenue.title = (holder.mAdapter.isEmpty() ? R.string.highlighted_venues_empty_title : R.string.highlighted_venues_last_title);
							missingVenue.icon = (holder.mAdapter.isEmpty() ? R.drawable.ic_venue_empty_calendar_75dp : R.drawable.ic_venue_empty_missing_75dp);
							holder.mAdapter.addUnique(missingVenue);
						}

						holder.mAdapter.notifyDataSetChanged();
						holder.mScrollListener.setLoaded(holder.mRecycler);
					}
				}
			}
		}
		// welcome text
		else if (request.tabId == 3)
		{
			mDataWelcome = request.resultWelcome;
			refreshWelcome();
		}
	}

	/**
	 * Rebuilds the whole adapter list from the stored answers, in this order: the my-events
	 * envelope, the categories row, every highlighted section with ongoing highlights interleaved,
	 * then the venues header, venues and suggestions. The categories row gets one entry for my
	 * events, one per section and one for venues when they are shown. Returns without change when
	 * the fragment has no context.
	 */
	private void onDataBind()
	{
		final Context context = getContext();
		if (context == null) return;
		boolean loggedIn = Session.instance().exists();
		ArrayList<Object> items = new ArrayList<>();

		HasUuid myEnvelope;
		MainRecyclerAdapter.Categories categories = new MainRecyclerAdapter.Categories();
		// The envelope is an anonymous placeholder when logged out, an empty placeholder when
		// logged in with no events, or the real event list; its uuid becomes the first category
		// key.
		if (!loggedIn) {
			MainRecyclerAdapter.MyEventsPlaceholder placeholder = new MainRecyclerAdapter.MyEventsPlaceholder();
			placeholder.icon = R.drawable.ic_highlighted_my_events_anonymous_106dp;
			placeholder.title = R.string.highlighted_my_events_title_anonymous;
			placeholder.action = R.string.highlighted_my_events_action_anonymous;
			placeholder.isAnonymous = true;
			myEnvelope = placeholder;
		} else if (mDataMy == null || mDataMy.my_events == null || mDataMy.my_events.isEmpty()) {
			MainRecyclerAdapter.MyEventsPlaceholder placeholder = new MainRecyclerAdapter.MyEventsPlaceholder();
			placeholder.icon = R.drawable.ic_highlighted_my_events_empty_106dp;
			placeholder.title = R.string.highlighted_my_events_title_empty;
			placeholder.action = R.string.highlighted_my_events_action_empty;
			placeholder.isEmpty = true;
			myEnvelope = placeholder;
		} else {
			MainRecyclerAdapter.MyEvents myEvents = new MainRecyclerAdapter.MyEvents();
			myEvents.events = mDataMy.my_events;
			myEnvelope = myEvents;
		}
		items.add(myEnvelope);

		MainRecyclerAdapter.Category myCategory = new MainRecyclerAdapter.Category();
		myCategory.key = myEnvelope.getUuid();
		myCategory.name = context.getString(R.string.my_festivals_section_header);
		myCategory.short_name = context.getString(R.string.my_festivals);
		categories.items.add(myCategory);

		items.add(categories);

		if (mDataHighlighted != null)
		{
			// The server time difference is passed on to the adapter before sections are bound.
			mAdapter.setServerTimeDifference(mDataHighlighted.getServerTimeDifference());
			if (mDataHighlighted.hasResults())
			{
				// Sections are marked first or last by identity with the first and last list
				// entries, so exactly those two rows get the top and bottom styling.
				EventsHighlightedV5Response.Section topSection = mDataHighlighted.results.get(0);
				EventsHighlightedV5Response.Section lastSection = mDataHighlighted.results.get(mDataHighlighted.results.size() - 1);
				for (EventsHighlightedV5Response.Section section : mDataHighlighted.results) {
					if (section == null) continue;
					final boolean isTop = (section == topSection);
					final boolean isLast = (section == lastSection);
					section._first = isTop;
					section._last = isLast;
					ensureInfoLoaded(section.events, false);
					items.add(section);

					MainRecyclerAdapter.Category category = new MainRecyclerAdapter.Category();
					category.key = section.key;
					category.name = section.name;
					category.short_name = section.short_name;
					categories.items.add(category);
				}

				// Inserts ongoing highlights from index 4 onward, every third index, re-reading
				// the size after each insert. With the envelope, categories and five sections
				// (size 7), one goes in at 4 and one at 7, giving env, cat, s1, s2, h1, s3, s4,
				// h2, s5, and index 10 then ends the loop. It also ends once the data has no
				// further ongoing object.
				if (mDataHighlighted.hasHighlightedObjects()) {
					int sectionSize = 4;
					EventHighlighted previous = null;
					// interleave ongoing highlighted objects every third position
					for (int i = sectionSize, l = items.size(); i < l; i = i + 3) {
						previous = mDataHighlighted.getOngoingHighlightedObjectAfter(previous);
						if (previous == null)
							break;
						items.add(i, previous);
						l = items.size();
					}
				}
			}
		}

		// The venues block appears when there are venue results or suggestions; its header uses
		// the key "venues", which the category handler in onCreateView maps venue rows to.
		if (mDataVenues != null && (!mDataVenues.isEmpty() || mDataVenues.hasSuggestions()))
		{
			MainRecyclerAdapter.SectionHeader firstSectionHeader = new MainRecyclerAdapter.SectionHeader(
				context.getString(R.string.highlighted_venues_title),
				context.getString(R.string.highlighted_venues_subtitle),
				-1
			);
			firstSectionHeader._first = true;
			firstSectionHeader._background = R.drawable.bg_gradient_venues_section;
			firstSectionHeader._key = "venues";
			items.add(firstSectionHeader);

			MainRecyclerAdapter.Category category = new MainRecyclerAdapter.Category();
			category.key = firstSectionHeader.getUuid();
			category.name = firstSectionHeader.title;
			category.short_name = context.getString(R.string.my_venues);
			categories.items.add(category);

			if (!mDataVenues.isEmpty()) {
				for (VenueHighlighted venue : mDataVenues.results) {
					if (venue == null) continue;
					ensureInfoLoaded(venue.events, false);
					items.add(venue);
				}
			}
			if (mDataVenues.hasSuggestions())
			{
				MainRecyclerAdapter.VenueSuggestions suggestions = new MainRecyclerAdapter.VenueSuggestions();
				suggestions.venues = mDataVenues.suggestions;
				items.add(suggestions);
			}
		}

		// The adapter is cleared and refilled on every bind, so each answer redraws the full list,
		// and the category strip is rebound afterwards from the new categories row.
		mAdapter.clear();
		mAdapter.addAllUnique(items);
		mAdapter.notifyDataSetChanged();
		if (mAdapterPageChangeListener != null) mAdapterPageChangeListener.setInactive(false);

		if (mTitleComponent != null)
			mTitleComponent.bindCategories();
	}

	/**
	 * Marks the event's related info as read, only when it is still unread and has a positive
	 * source id.
	 */
	public static void handleInfoSeen(EventHighlighted event)
	{
		if (event == null || !event._infoUnread
			|| event._infoSourceId == null
			|| event._infoSourceId.intValue() <= 0
		)
			return;
		DiscoverActivityRepository.instance().setReadRelated(event);
	}

	/**
	 * Fills each event's related-info fields from the local community status store: a random
	 * artist page when the event has artists, otherwise a random friend page, with type 1 for
	 * artist and 2 for user. Already loaded events are skipped unless force is true. When no page
	 * is found every field is cleared, so stale info never survives a reload.
	 */
	public static void ensureInfoLoaded(ArrayList<EventHighlighted> events, boolean force)
	{
		if (events == null || events.isEmpty())
			return;
		for (EventHighlighted event : events) {
			if (event == null)
				continue;
			if (!force && event._infoLoaded)
				continue;

			Page object = null;
			int type = 0;
			if (event.hasArtists())
			{
				object = CommunityStatusDatabase.instance().getRandom(
					event.artists,
					"artist",
					DiscoverActivityRepository.instance().getReadRelated(1, event.id)
				);
				type = 1;
			}
			else if (event.hasFriends())
			{
				object = CommunityStatusDatabase.instance().getRandom(
					event.friends,
					"user",
					DiscoverActivityRepository.instance().getReadRelated(2, event.id)
				);
				type = 2;
			}

			if (object != null)
			{
				event._infoType = type;
				event._infoSourceId = object.source_id;
				event._infoName = object.name;
				event._infoPhoto = object.getProfilePhoto();
				// Unread means the repository has no read mark for this event and source id.
				event._infoUnread = !DiscoverActivityRepository.instance().isReadRelated(event, object.source_id);
			} else {
				event._infoType = 0;
				event._infoSourceId = null;
				event._infoName = null;
				event._infoPhoto = null;
				event._infoUnread = false;
			}
			event._infoLoaded = true;
		}
	}

	/**
	 * Pull-to-refresh: resets paging, disables the page-change listener until a bind or an error
	 * re-enables it, empties the list and all stored answers, then starts the load sequence again
	 * from page 0.
	 */
	@Override
	public void onRefresh()
	{
		CommunityStatusManager.instance().getFromAPI();
		mPullRefreshView.setRefreshing(true);

		initPaging();
		if (mAdapterPageChangeListener != null)
			mAdapterPageChangeListener.setInactive(true);
		if (mTitleComponent != null)
			mTitleComponent.onRefresh();
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mDataWelcome = null;
		mDataMy = null;
		mDataHighlighted = null;
		mDataVenues = null;
		onLoadMore();
	}

	@Subscribe
	public void onConnectivityChanged(NetworkChangeReceiver.InternetConnectionStatus status)
	{
		if (mTitleComponent != null)
			mTitleComponent.setWelcome(mDataWelcome, (status != NetworkChangeReceiver.InternetConnectionStatus.CONNECTED));
	}

	/**
	 * Called by the endless listener, by onResume and by onRefresh.
	 */
	@Override
	public void onLoadMore()
	{
		// paging stopped
		if (page == -100) return;

		if (mAfterOnCreate) page = 0;

		// Page 0 sends the welcome (3), my events (2) and highlighted (0) requests; each later
		// page number asks for that venues page. Since the counter goes up after each call, the
		// first call after creation is page 0 and the next is venues page 1.
		if (page == 0) {
			// welcome, my events, highlighted
			DiscoverActivityRepository.instance().request(3, true);
			DiscoverActivityRepository.instance().request(2, true);
			DiscoverActivityRepository.instance().request(0, true);
		} else if (page >= 1) {
			DiscoverActivityRepository.instance().requestVenues(page, true);
		}
		page++;
	}

	/**
	 * Toolbar shortcut that smoothly scrolls the list back to the top; returns false when no
	 * scroll was started.
	 */
	public boolean onOptionsItemSelected(int itemId)
	{
		switch (itemId) {
			case R.id.action_highlighted:
				if (mTitleComponent == null)
					return false;
				return mTitleComponent.scrollTop();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_search:
				SearchActivity.startActivity(getActivity(), SearchActivity.getDefaultFilter());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Selects the key in both category strips: the one inside the list, when the adapter has a
	 * bound holder for it, and the copy in the toolbar.
	 */
	private void selectCategory(String key)
	{
		if (mAdapter == null || TextUtils.isEmpty(key)) return;
		MainRecyclerAdapter.CategoriesViewHolder holder = mAdapter.mCategoriesHolder;
		if (holder != null)
			holder.selectSingle(key, mUI);
		if (mTitleComponent != null)
			mTitleComponent.selectCategory(key);
	}

	public boolean onBackPressed()
	{
		return false;
	}

	/**
	 * Toolbar-side helper: it shows the welcome text in the activity's toolbar title, keeps a copy
	 * of the categories strip there, and scrolls the list to a section when a category is tapped.
	 * Its views are looked up on the activity, not in the fragment layout.
	 */
	public static class TitleComponent implements View.OnClickListener,
	View.OnLongClickListener
	{
		private Activity activity;
		private View container;
		private TextView title;
		private MainRecyclerAdapter adapter;
		private LinearLayoutManager layout;
		private RecyclerView recycler;
		private LinearSmoothScroller scroller;
		private WelcomeResponse welcome;
		private MainRecyclerAdapter.CategoriesViewHolder categories;
		private UITheme ui;

		public TitleComponent(Activity activity, MainRecyclerAdapter adapter, LinearLayoutManager layout, RecyclerView recycler, LayoutInflater inflater)
		{
			if (activity == null) return;

			this.activity = activity;
			this.adapter = adapter;
			this.recycler = recycler;
			this.layout = layout;

			container = activity.findViewById(R.id.toolbar_title_container);
			ViewHelper.setClickListener(this, container);
			ViewHelper.setLongClickListener(this, container);

			title = activity.findViewById(R.id.toolbar_title);
			categories = new MainRecyclerAdapter.CategoriesViewHolder(activity.findViewById(R.id.categories), inflater, this);

			// Smooth scroller used for section jumps and for scrolling to the top. It snaps a
			// target to the start edge and then adds 112 dp to the distance, so the target row
			// settles 112 dp below the top instead of flush with it.
			scroller = new LinearSmoothScroller(activity) {
				@Override
				public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference)
				{
					return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference) + Tools.dpToPx(112);
				}

				@Override
				protected void onStart()
				{
					super.onStart();
				}

				@Override
				protected int getVerticalSnapPreference()
				{
					return LinearSmoothScroller.SNAP_TO_START;
				}
			};
		}

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				// Tapping the title opens the welcome text's deeplink, if a welcome answer has
				// arrived.
				case R.id.toolbar_title_container:
					if (welcome != null)
						BaseActivity.startActivityFromUri(activity, welcome.deeplink);
					return;
				case R.id.item_category:
					Object object = v.getTag();
					if (object == null || !(object instanceof String))
						return;
					scrollToSectionKey((String) object);
					return;
			}
		}

		@Override
		public boolean onLongClick(View v)
		{
			switch (v.getId()) {
				case R.id.toolbar_title_container:
					return scrollTop();
			}
			return false;
		}

		/**
		 * Keys not found in the adapter give a negative index and are ignored.
		 */
		public void scrollToSectionKey(String key)
		{
			final int position = adapter.indexOfUuid(key);
			if (position < 0)
				return;
			scrollToPosition(position);
		}

		public void scrollToPosition(final int position)
		{
			// when at the very top with my events shown, first scroll down a bit, then to the target once idle
			if (layout.findFirstCompletelyVisibleItemPosition() == 0 && position != 0 && adapter.hasMyEvents()) {
				// The listener removes itself after the first idle state and starts the real
				// scroll then, so the two scrolls do not overlap.
				recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						if(newState == RecyclerView.SCROLL_STATE_IDLE && scroller != null && layout != null && recycler != null) {
							scroller.setTargetPosition(position);
							layout.startSmoothScroll(scroller);
							recycler.removeOnScrollListener(this);
						}
						super.onScrollStateChanged(recyclerView, newState);
					}
				});
				// The first step only moves to position 2, past the envelope and the categories
				// row.
				layout.smoothScrollToPosition(recycler, null, 2);
			} else {
				scroller.setTargetPosition(position);
				layout.startSmoothScroll(scroller);
			}
		}

		/**
		 * Returns false when already at the top or when nothing is fully visible yet, so the
		 * caller knows whether a scroll happened.
		 */
		public boolean scrollTop()
		{
			if (layout == null)
				return false;
			if (scroller == null)
				return false;
			final int last = layout.findFirstCompletelyVisibleItemPosition();
			if (last < 1) // this also means that when adapter is still not ready (-1) => do nothing
				return false;
			scroller.setTargetPosition(0);
			layout.startSmoothScroll(scroller);
			return true;
		}

		/**
		 * The offline text takes precedence over any welcome text; otherwise the welcome text is
		 * shown with its highlighted words in the primary color, and the app name is shown when
		 * there is no welcome text. Without a theme, fixed colors from resources are used.
		 */
		public void setWelcome(WelcomeResponse welcome, boolean offline)
		{
			this.welcome = welcome;

			int color = ui == null ? ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_black) : ui.getBackgroundTextColor();
			ViewHelper.setTextColorInt(title, color);

			if (offline)
			{
				ViewHelper.set(title, R.string.highlighted_welcome_offline);
			}
			else if (welcome != null && !TextUtils.isEmpty(welcome.text))
			{
				int highlightColor = ui == null ? ContextCompat.getColor(BaseApplication.getAppContext(), R.color.appic) : ui.getPrimaryColor();
				ViewHelper.setTextOccurrencesColorInt(
					title, highlightColor,
					R.dimen.text_size_semi, true, false,
					welcome.text,
					welcome.highlighted == null ? new String[0] : welcome.highlighted.toArray(new String[0])
				);
			}
			else
				ViewHelper.set(title, R.string.app_name);
		}

		public void refreshPopup()
		{
		}

		public void onRefresh() {
		}

		/**
		 * Binds the toolbar strip with the same Categories object the adapter holds, so both
		 * strips list identical entries; nothing happens before the list contains a categories
		 * row.
		 */
		public void bindCategories()
		{
			if (categories == null)
				return;
			final int position = adapter.indexOfInstance(MainRecyclerAdapter.Categories.class);
			if (position < 0)
				return;
			MainRecyclerAdapter.Categories entity = (MainRecyclerAdapter.Categories) adapter.getItem(position);
			categories.bind(entity, ui);
		}

		public void toggleCategories(boolean visible)
		{
			ViewHelper.setVisible(categories.itemView, visible);
		}

		public void selectCategory(String uuid)
		{
			if (categories == null)
				return;
			categories.selectSingle(uuid, ui);
		}

		/**
		 * Only the background tint is updated here; the new theme is used for the next bind and
		 * selection.
		 */
		public void setUI(UITheme ui)
		{
			this.ui = ui;
			if (ui != null && categories != null) {
				ViewHelper.setBackgroundTintInt(categories.itemView, ui.getBackgroundColor());
			}
		}
	}
}
