/*
 * Shows the signed-in user's notification preferences: push-notification switches plus a paged
 * list of followed pages, filtered by category. onResume registers on the event bus and calls
 * onRefresh. onRefresh clears the list, reloads settings on a background thread through load, and
 * resets the endless scroll listener, whose onLoadMore requests followed pages that come back as
 * FollowedEvents in onData. Settings are one SettingsContract shared by mSettings, the Session and
 * the adapter. Each switch flips a flag in it and saves it through the static
 * attemptSaveNotificationSettings. After a successful save, settings are reloaded and applied on
 * the UI thread through returnRes.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PreferencesNotificationsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.bus.BusProvider;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

/**
 * Implementing APIActivity lets the fragment pass itself to the static save method, which reports
 * progress and errors back through these callbacks.
 */
public class PreferencesNotificationsFragment extends BaseFragment implements APIActivity,
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
		EndlessRecyclerOnScrollListener.OnLoadMoreListener {

	/**
	 * Passed with each followed-pages request in onLoadMore, so onData can drop FollowedEvents
	 * that other screens asked for.
	 */
	public static final String CORRELATION = "PreferencesNotificationsFragment";

	public static PreferencesNotificationsFragment instance() {
		return new PreferencesNotificationsFragment();
	}
	
	public PreferencesNotificationsFragment() {
		super();
	}
	
	// life cycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_preferences_notifications, container, false);
		
		final FragmentActivity activity = getActivity();
		// Without an activity the bare inflated layout is returned and none of the fields below
		// are set.
		if (activity == null) return result;
		
		// create the API service
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        
    	// current user
		mYou = Session.instance().getUuid();
        
		// adapter
		mAdapter = new PreferencesNotificationsAdapter(activity, this);
        // The session's settings object is kept as mSettings and handed to the adapter, so the
        // switch handlers in onClick change the same instance.
        mSettings = Session.instance().getSettings();
		mAdapter.setSettings(mSettings);
        mAdapter.setCategories();
		mAdapter.ensureOrder();
        
        // pre-measure dimensions
        int toolbarHeight = getToolbarHeight();
        
        // RecycleView
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // One screen height of extra layout space lets the manager lay out rows that are still
        // offscreen ahead of scrolling.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        
        // events
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        // title
        mTitleComponent = new TitleComponent(activity, result, mLayoutManager);
 
        // recycler view
        mRecycler = result.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        
        // refresh
        mPullRefresh = result.findViewById(R.id.pull);
        // The spinner starts just below the 40dp toolbar and ends 40dp lower, so it moves from
        // 40dp to 80dp.
        mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        
        return result;
	}

	// settings
	private SettingsContract mSettings;

	@Override
	public void showProgress(boolean on) {
		// Only hiding is handled; the spinner is shown only by the user's pull gesture.
		if ((mPullRefresh != null) && (!on)) {
			mPullRefresh.setRefreshing(false);
		}
	}
	
	@Override
	public void showUnknownAPIError() {
		showAPIError(R.string.error_api_unknown);
	}

	@Override
	public void showAPIError(String message) {
		final Activity activity = getActivity();
		if (activity == null) return;
		
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(int errResId) {
		final Activity activity = getActivity();
		if (activity == null) return;
		
		Toast.makeText(activity, errResId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(int prefixResId, int suffixResId) {
		showAPIError(getString(prefixResId), getString(suffixResId));
	}

	@Override
	public void showAPIError(String prefixMessage, String suffixMessage) {
		// Joins the two parts with one space, so "Error" and "timeout" become "Error timeout".
		showAPIError(Tools.join(" ", new String[] { prefixMessage, suffixMessage }));
	}
	
    @Override
	public void onClick(final View view) {
    	// get activity
    	final Activity activity = getActivity();
    	if (activity == null) return;
    	
    	switch (view.getId()) {
    	
    		case R.id.category_events:
    		case R.id.category_venues:
    		case R.id.category_artists:
    		case R.id.category_people:
    		case R.id.category_music_styles:
    		case R.id.category_concepts:
    		case R.id.category_all:
    			// A category tap lets the Categories object change its selection from the view id.
    			// onRefresh then clears and reloads the list under the new filter.
    			PreferencesNotificationsAdapter.Categories categories = mAdapter.getCategories();
    			if (categories == null) break;
    			categories.onClick(view.getId());
				mAdapter.notifyCategoriesChanged();
    			// reset pages
    			onRefresh();
    			break;
    			
			case R.id.item:
				// adapter position
    			final int position = mAdapter.getPosition(view);
    			// A negative position means the tapped view has no adapter position, so it is
    			// ignored.
    			if (position < 0) break;
    			// get tapped object
    			final Page page = (Page) mAdapter.getItem(position);
    			if (page == null) break;
				// follow page
				PageFragment.follow(activity, page, new DoneHandler<Page>() {
					@Override
					public void onDone(Page returnedPage) {
						if (returnedPage == null) return;

						page.is_followed = returnedPage.is_followed;
						page.settings = returnedPage.settings;

						if (!returnedPage.isFollowed()) {
							// remove from adapter (and list) if not followed
							mAdapter.removeAt(position);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.notifyItemChanged(position);
						}

						// The notification permission prompt is offered only for a page that is
						// followed and has at least one notification type on.
						if (returnedPage.isFollowed() && returnedPage.hasAnyNotification()) {
							NotificationsPermissionManager.showIfNeeded(activity, "space_following");
						}
					}
					@Override
					public void onFailure(Throwable error) {
						PreferencesNotificationsFragment.this.showUnknownAPIError();
					}
				});
				break;

			// Each push switch follows the same steps: flip one flag, store the settings in the
			// Session, refresh the adapter's settings rows, then save with finishAfter false. With
			// false there is no saving spinner and the screen stays open after success.
			case R.id.category_push_all:
				mSettings.push_notifications.push_notifications_allowed = !mSettings.push_notifications.push_notifications_allowed;
				Session.instance().setSettings(mSettings);
				mAdapter.setSettings(mSettings);
				mAdapter.notifySettingsChanged();
				attemptSaveNotificationSettings(false);
				break;

			case R.id.category_push_events:
				mSettings.push_notifications.events = !mSettings.push_notifications.events;
				Session.instance().setSettings(mSettings);
				mAdapter.setSettings(mSettings);
				mAdapter.notifySettingsChanged();
				attemptSaveNotificationSettings(false);
				break;

			case R.id.category_push_society:
				mSettings.push_notifications.society = !mSettings.push_notifications.society;
				Session.instance().setSettings(mSettings);
				mAdapter.setSettings(mSettings);
				mAdapter.notifySettingsChanged();
				attemptSaveNotificationSettings(false);
				break;

			case R.id.category_push_win_games:
				mSettings.push_notifications.win_games = !mSettings.push_notifications.win_games;
				Session.instance().setSettings(mSettings);
				mAdapter.setSettings(mSettings);
				mAdapter.notifySettingsChanged();
				attemptSaveNotificationSettings(false);
				break;

    	}
    }

    // settings
	protected APIClientResponseHandler API_LOAD_SETTINGS = new APIClientResponseHandler(
		new TextHttpResponseHandler() {
		// Any failure to load settings closes the whole activity, after LoginActivity has had a
		// chance to handle the status code.
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// activity
			final Activity activity = getActivity();
			if (activity == null) return;

			// error
			showProgress(false);
			if (!LoginActivity.handleAPIErrors(activity, statusCode, false)) showUnknownAPIError();

			// complete
			activity.finish();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			// activity
			final Activity activity = getActivity();
			if (activity == null) return;

			// check if the response is valid or an error
			LoginResponse response;
			try {
				// The settings come back inside the LoginResponse of the auth-check call made by
				// load.
				response = LoginResponse.fromJson(responseString, LoginResponse.class);
			} catch (JsonSyntaxException e) {
				APIClient.logAPIException("v1/auth/check", null, null, responseString, e);
				showUnknownAPIError();
				// complete
				activity.finish();
				return;
			}

			// check for errors..
			if (response.hasErrors()) {
				// Server-side errors are shown in brackets after the generic message, and the
				// activity is closed.
				showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
				// complete
				activity.finish();
				return;
			}

			// get results
			if (response != null) mSettings = response.settings;
			// Fills in empty defaults so that returnRes and the switch handlers can always read
			// push_notifications.
			if (mSettings == null) mSettings = new SettingsContract();
			if (mSettings.push_notifications == null) mSettings.push_notifications = new SettingsContract.PushNotifications();

			// update UI
			activity.runOnUiThread(returnRes);
		}
	});
    /**
     * Posted with runOnUiThread from the load callback, so the adapter is changed on the UI
     * thread. ensureOrder runs after setSettings, before the full redraw.
     */
    private Runnable returnRes = () -> {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			this.mAdapter.setSettings(mSettings);
			this.mAdapter.ensureOrder();
			this.mAdapter.notifyDataSetChanged();

			// Offers the general permission prompt only once loaded settings say push
			// notifications are allowed.
			if (mSettings != null && mSettings.push_notifications != null && mSettings.push_notifications.push_notifications_allowed) {
				NotificationsPermissionManager.showIfNeeded(activity, "general", true);
			}
		}
	};
	
    /**
     * Started on a new Thread by onRefresh and after each non-finishing save. It reads getActivity
     * at run time, which may differ from when the thread was started.
     */
    private Runnable load = () -> APIClient.check(getActivity(), Session.instance().getToken(), API_LOAD_SETTINGS);

	/**
	 * Sends data to the server. On success it stores data in the Session and passes the same
	 * object to onDone. Every failure path calls onFailure: with the throwable on HTTP failure,
	 * the parse exception on bad JSON, and null when the response reports errors. A null
	 * apiActivity or activity means nothing is sent and no callback fires.
	 */
	public static void attemptSaveNotificationSettings(final APIActivity apiActivity, final SettingsContract data, final DoneHandler<SettingsContract> doneHandler) {
		if (apiActivity == null) return;
		final Activity activity = apiActivity.getActivity();
		if (activity == null) return;

		// load
		APIClient.setNotificationsSettings(activity, Session.instance().getToken(), data, new APIClientResponseHandler(new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (activity == null) return;

				// error
				apiActivity.showProgress(false);
				if (!LoginActivity.handleAPIErrors(activity, statusCode, false)) apiActivity.showUnknownAPIError();
				if (doneHandler != null) doneHandler.onFailure(throwable);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				if (activity == null) return;

				// parse
				BaseResponse response;
				try {
					response = BaseResponse.fromJson(responseString, BaseResponse.class);
				} catch (JsonSyntaxException e) {
					// The sent settings JSON is logged with the raw response to help diagnose the
					// parse failure.
					APIClient.logAPIException("rest-api/v1/users/me/push_notification_settings", null, data.toJson(), responseString, e);
					apiActivity.showUnknownAPIError();
					if (doneHandler != null) doneHandler.onFailure(e);
					return;
				}

				// check for errors..
				if (response.hasErrors()) {
					apiActivity.showAPIError(activity.getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
					if (doneHandler != null) doneHandler.onFailure(null);
					return;
				}

				// update
				Session.instance().setSettings(data);
				if (doneHandler != null) doneHandler.onDone(data);
			}
		}));
	}

    /**
     * With finishAfter true, a saving spinner is shown, and success shows a toast and closes the
     * activity. With false, success hides progress and reloads settings. A failure closes the
     * activity in both modes.
     */
    private void attemptSaveNotificationSettings(final boolean finishAfter) {
    	// Does nothing until settings have been loaded and defaulted.
    	if (mSettings == null || mSettings.push_notifications == null) return;
		// activity
		final APIActivity apiActivity = getAPIActivity();
		if (apiActivity == null) return;

		// show spinner
		if (finishAfter) {
			apiActivity.setProgressText(R.string.preference_progress_saving);
			apiActivity.showProgress(true);
		}

    	// load
		attemptSaveNotificationSettings(apiActivity, mSettings, new DoneHandler<SettingsContract>() {
			@Override
			public void onDone(SettingsContract data) {
				final Activity activity = getActivity();
				if (activity == null) return;

				if (finishAfter) {
					Toast.makeText(activity, R.string.preference_saved, Toast.LENGTH_SHORT).show();
					// complete
					activity.finish();
				} else {
					// done
					showProgress(false);
					// reload settings
					new Thread(null, load).start();
				}
			}
			@Override
			public void onFailure(Throwable error) {
				final Activity activity = getActivity();
				if (activity == null) return;
				// complete
				activity.finish();
			}
		});
	}

	// back navigation is not handled here
	public boolean onBackPressed() {
        // Returning false leaves back navigation to the host.
        return false;
	}
	
	// progress
	@Override
	public void setProgressText(int textResId) {
	}

	@Override
	public void onFinishLoading(boolean wasEmpty) {
	}

	// life cycle
	@Override
	public void onResume() {
		// time spent
		startTimeSpent();
		// super
		super.onResume();
        // bus
        BusProvider.instance().register(this);
        // initial data
        onRefresh();
	}
    
    /**
     * Unregisters from the bus before super.onPause, mirroring onResume, which registers after
     * super and before onRefresh so that events from the first load are received.
     */
    @Override
	public void onPause() {
    	// bus
        BusProvider.instance().unregister(this);
		// super
		super.onPause();
	}

    // toolbar
    private int getToolbarHeight() {
    	// Fixed 40dp. It is used only to place the refresh spinner below the toolbar.
    	return Tools.dpToPx(40);
    }

    // refresh
	@Override
	public void onRefresh() {
		// Stops any pull-to-refresh spinner right away; the refresh does not wait for the reload.
		showProgress(false);

		// reload settings
		new Thread(null, load).start();
	
		// reset page
		mScrollListener.setPage(-1);
		// Page -1 plus resumeLoading restarts paging from the start, so earlier stopLoading calls
		// no longer block further loads.
		mScrollListener.resumeLoading();
		// clear adapter
		mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        // Marks the reset as loaded after the adapter is cleared, so the listener can request the
        // first page of the empty list.
        mScrollListener.setLoaded(mRecycler);
	}	
	
    /**
     * Bus callback for followed-pages results. It is received only while the fragment is
     * registered between onResume and onPause.
     */
    @Subscribe
	public void onData(CommunityRepository.FollowedEvent event) {
		showProgress(false);

		// listen to the events of the current profile..
		if (event == null) return;
		// Only events for the current user's uuid and this fragment's correlation tag are applied.
		if (!event.isUuid(mYou)) return;
		if (!event.isCorrelation(CORRELATION)) return;
				
		// get activity
		final FragmentActivity activity = getActivity();
    	if (activity == null) return;
		
    	// update UI
    	showProgress(false);

    	// is error?
		if ((!event.hasError())&&(event.hasResult())) {
			// stop loading
			if ((event.result == null)||(event.result.isEmpty())||(!event.result.hasNext())) mScrollListener.stopLoading(event.result.isEmpty());
	    	// ok
        	if ((event.result != null)&&(!event.result.isEmpty())) {
        		// New pages are added under the category selected now, then reordered and redrawn
        		// before the listener is marked loaded again.
        		mAdapter.addPages(event.result.results, mAdapter.getCategories().getSelected());
        		mAdapter.ensureOrder();
				mAdapter.notifyDataSetChanged();
        		mScrollListener.setLoaded(mRecycler);		
        	}
		} else {
			showUnknownAPIError();
			// On error, paging is stopped and marked as not empty.
			mScrollListener.stopLoading(false);
		}	
    }
		
    /**
     * Called by the scroll listener with the page to fetch. The request is tagged with CORRELATION
     * and the selected category, or a null category if there is no adapter yet.
     */
    @Override
	public void onLoadMore(int page) {
		// load data
		CommunityRepository.instance().requestFollowedByMe(mYou, mAdapter == null ? null : mAdapter.getCategories().getSelected(), page, CORRELATION, true);
	}
    
    // adapter
	private PreferencesNotificationsAdapter mAdapter;
	private SwipeRefreshLayout mPullRefresh;
	
	// layout and scroll listener
	private PreCachingLinearLayoutManager mLayoutManager;
	private EndlessRecyclerOnScrollListener mScrollListener;
	private RecyclerView mRecycler;
	private AppicClient mService;
	/**
	 * The session user's uuid, used both to request followed pages and to filter the
	 * FollowedEvents that come back.
	 */
	private String mYou;
	
	// title
	private TitleComponent mTitleComponent;
    
    /**
     * Makes the list title clickable; tapping it jumps the list back to the first row.
     */
    private static class TitleComponent implements View.OnClickListener {
    	
    	// activity
    	private Activity activity;
    	
    	// layout
    	private LinearLayoutManager layoutManager;
    	
    	// views
    	private View root;
    	private TextView title;
 	
		public TitleComponent(final Activity activity, final View frame, final LinearLayoutManager layoutManager) {
	    	// With a null activity all fields stay null, and onClick then returns early.
	    	if (activity == null) return;
			this.activity = activity;
			this.layoutManager = layoutManager;
			// views
			this.root = frame.findViewById(R.id.title_container);
			this.title = root.findViewById(R.id.title);
			// ..events
			ViewHelper.setClickListener(this, title);
		}
		
		@Override
		public void onClick(View view) {
			// activity
			if (activity == null) return;
			// on click
			switch (view.getId()) {

			case R.id.title:
				// Scrolls so that row 0 sits flush with the top of the list.
				if (layoutManager != null) layoutManager.scrollToPositionWithOffset(0, 0);
				break;
			}
		}
    }
}
