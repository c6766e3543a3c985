/*
 * Hosts an event's timetable as day tabs in a pager, with a filter toggle, sharing, a menu drawer
 * and a way to report a missing or incorrect timetable. onCreate builds the views and an adapter
 * with no event yet. Each onResume registers on the events bus and requests the event, and the
 * reply in onData is what fills the adapter and decides between the tabs and the empty state.
 * setUI recolours the screen from the event's theme, falling back to the default theme until data
 * arrives. Report and share actions go through LoginActivity.authorize before any dialog opens.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import com.bravelin.R;
import com.bravelin.adapters.EventTimetableTabsPagerAdapter;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.session.Session;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.EventTimetableMoreDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.ReportTimetablePresenceDialog;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.widget.performances.CustomUnderlinedTabsHelper;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class EventTimetableActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = EventTimetableActivity.class.getName();

	/**
	 * Read from the launch intent; any value below 1 makes onCreate finish the activity.
	 */
	private int mEventId;
	/**
	 * Set after one report is queued in this activity instance, so a second tap only shows the
	 * thanks toast; it is not persisted.
	 */
	private boolean mReportSent;
	/**
	 * True until the first successful data load, so the jump to today's tab happens once and later
	 * reloads keep the user's chosen tab.
	 */
	private boolean mFirst = true;
	private UITheme mUI;
	/**
	 * True when the loaded event has no performances or no timetable days; it picks the empty
	 * layout and which report flow runs.
	 */
	private boolean mEmpty;
	private Event mEvent;

	private ImageView mFilterButton;
	private ImageView mShareButton;
	private TextView mEmptyTitle;
	private ArrayList<View> mEmptyItems;
	private TextView mReportButtonText;
	private View mReportButton;
	private ImageView mMoreButton;
	private TabLayout mTabs;

	private EventTimetableTabsPagerAdapter mAdapter;
	private CustomUnderlinedTabsHelper mCustomTabsHelper;
	private EventMainFragment.MenuWidget mMenuWidget;

	/**
	 * A null event puts 0 in the extra, which onCreate then rejects and finishes.
	 */
	public static void startActivity(final Activity activity, final Event event)
	{
		Intent intent = new Intent(activity, EventTimetableActivity.class);
		intent.putExtra("com.bravelin.extra.EVENTID", event == null ? 0 : event.getId());
		activity.startActivity(intent);

		TransitionsHelper.setNone(activity);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setupWhiteActionBar();

		// Without extras there is no event id to show, so the activity closes at once.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			{ finish(); return; }

		Activity activity = getActivity(); if (activity == null) return;

		setContentView(R.layout.activity_event_timetable);

		// toolbars
		toggleBottomToolbar(false);
		hideTopToolbar();
		setTitle(R.string.title_activity_timetable);

		// UI
		mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
		// The title container is hidden in landscape.
		ViewHelper.setVisible(findViewById(R.id.toolbar_title_container), !Tools.isScreenHorizontal(this));

		// event id
		mEventId = extras.getInt("com.bravelin.extra.EVENTID", -1);
		if (mEventId < 1)
			{ finish(); return; }

		// views
		mFilterButton = findViewById(R.id.filter_button);
		mShareButton = findViewById(R.id.share_button);
		mEmptyTitle = findViewById(R.id.empty_timetable_title);
		mEmptyItems = ViewHelper.findViewsByTag((ViewGroup) findViewById(R.id.empty), "item");
		mReportButtonText = findViewById(R.id.report_button_text);
		mReportButton = findViewById(R.id.report_button);
		mMoreButton = findViewById(R.id.more_button);

		// menu drawer
		mMenuWidget = new EventMainFragment.MenuWidget(activity, this, mEvent, mEventId, findViewById(R.id.drawers), this);

		mPager = findViewById(R.id.pager);
		mTabs = findViewById(R.id.tabs);

		// Builds the pager with no event data; updateTabs refills it once onData delivers the
		// event.
		setTabs();

		// clicks
		ViewHelper.setClickListener(this, mFilterButton, mShareButton, mReportButton, mMoreButton);
	}

	private void setUI(Event event)
	{
		Activity activity = getActivity(); if (activity == null) return;

		// Uses the event's own theme when it has one, otherwise the default light or dark theme,
		// so this is safe to call before any data is loaded.
		mUI = event == null || event.ui == null ? UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false)) : event.ui;
		BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
		mUI.setBackground(mDrawers);

		// texts
		ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
		ViewHelper.setTintInt(mFilterButton, mUI.getBackgroundTextColor());
		ViewHelper.setTintInt(mShareButton, mUI.getBackgroundTextColor());
		ViewHelper.setTintInt(mMoreButton, mUI.getBackgroundTextColor());
		ViewHelper.setTextColorInt(mEmptyTitle, mUI.getBackgroundTextColor());
		// The placeholder items in the empty layout are found by tag in onCreate and tinted one by
		// one here.
		if (mEmptyItems != null)
			for (View view : mEmptyItems)
				ViewHelper.setBackgroundTintInt(view, mUI.getBackgroundTextColor());
		ViewHelper.setTextColorInt(mReportButtonText, mUI.getPrimaryTextColor());
		ViewHelper.setDrawableTintInt(mReportButtonText, mUI.getPrimaryTextColor());

		// colors
		ViewHelper.setBackgroundTintInt(mReportButton, mUI.getPrimaryColor());
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Reapplies the current theme on every resume, with the default theme on the first pass
		// because mEvent is null.
		setUI(mEvent);

		// Registration must come before the request so the reply reaches onData; onPause
		// unregisters to stop deliveries while paused.
		EventsRepository.instance().getBus().register(this);

		// Requests the event tagged with this class's TAG; onData ignores replies made for other
		// callers.
		EventsRepository.instance().requestEvent(mEventId, false, TAG);
		ChatEventBadgeManager.instance().fetch(mEventId);
	}

	@Override protected void onPause()
	{
		EventsRepository.instance().getBus().unregister(this);

		super.onPause();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();

		TransitionsHelper.setNone(this);
	}

	@Subscribe public void onData(EventsRepository.EventDataChangedRequest request)
	{
		// Drops replies for other event ids, other callers, errors or null results, so only a
		// usable event updates the screen.
		if (request == null || request.id != mEventId || !request.isCaller(TAG) || request.hasError() || request.result == null)
			return;

		// Stores the event first so setEventData and the stats methods read the new value.
		setUI(mEvent = request.result);
		setEventData();
	}

	@Subscribe public void onData(ChatBadgeEventResponse response)
	{
		if (response == null || response.getId() != mEventId)
			return;

		if (mMenuWidget != null)
			mMenuWidget.setChatBadge(response.getId(), response.hasUnread());
	}

	@Subscribe public void onData(NotificationReceived received)
	{
		if (received == null) return;

		if (mMenuWidget != null)
			mMenuWidget.setNotificationsBadgeCheck(mEventId);
	}

	@Subscribe public void onData(NotificationsAPI.RequestNotificationsViewUpdate request)
	{
		if (request == null) return;

		if (mMenuWidget != null)
			mMenuWidget.setNotificationsBadge(mEventId);
	}

	/**
	 * Switches between the timetable views and the empty layout, and refreshes the tabs only when
	 * there is something to show.
	 */
	private void setEventData()
	{
		if (mEvent == null) return;

		mMenuWidget.setEvent(mEvent);
		mMenuWidget.setMenu(R.id.menu_timetable);

		mEmpty = !mEvent.hasPerformances() || !mEvent.hasTimetableDays();
		ViewHelper.setVisible(mMoreButton, !mEmpty);
		ViewHelper.setVisible(mPager, !mEmpty);
		ViewHelper.setVisible(mTabs, !mEmpty);
		ViewHelper.setVisible(mFilterButton, !mEmpty);
		ViewHelper.setVisible(mShareButton, !mEmpty);
		ViewHelper.setVisible(findViewById(R.id.empty), mEmpty);

		if (!mEmpty)
			updateTabs();
	}

	/**
	 * Tabs are shown only when there are at least two; with one page the strip is hidden and no
	 * styling helper is attached.
	 */
	private void setTabs()
	{
		if (mPager == null) return;

		// adapter
		mAdapter = new EventTimetableTabsPagerAdapter(getSupportFragmentManager(), mPager, mEvent);
		// Keeps two pages on each side alive so nearby days are not rebuilt on swipe.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mAdapter);

		mTabs.setupWithViewPager(mPager);
		//  tabs styling
		int count = mTabs.getTabCount();
		if (count > 1)
		{
			attachTabHelper(0);
			// Opens on today's day, or the next day that has a timetable.
			mPager.setCurrentItem(mAdapter.getCurrentDayOrNextDayTabIndex());
		}
		ViewHelper.setVisible(mTabs, count > 1);
	}

	private void updateTabs()
	{
		if (mAdapter == null || mPager == null || mTabs == null) return;

		// The adapter gets the loaded event and may now have a different number of days, so tab
		// visibility and styling are recalculated.
		mAdapter.setEvent(mEvent);
		ViewHelper.setVisible(mTabs, mAdapter.getCount() > 1);
		// Rebuilds the tab styling for the current page because the tab views are recreated when
		// the adapter's content changes.
		attachTabHelper(mPager.getCurrentItem());

		if (mFirst)
		{
			mFirst = false;

			if (mTabs.getTabCount() > 1)
				mPager.setCurrentItem(mAdapter.getCurrentDayOrNextDayTabIndex());
		}
	}

	/**
	 * Creates a new helper each time, so tab text colours follow the theme in mUI at the moment of
	 * the call.
	 */
	private void attachTabHelper(int currentItem)
	{
		mCustomTabsHelper = new CustomUnderlinedTabsHelper(mTabs, mPager, mAdapter, R.dimen.text_size_semi, mUI.getBackgroundTextColor(), mUI.getBackgroundTextColor(), R.layout.tab_item_new_underlined, false, currentItem);
	}

	@Override public void onRestart()
	{
		super.onRestart();
	}

	@Override public void onClick(View v)
	{
		// menu
		if (mMenuWidget != null) mMenuWidget.handleClick(v.getId(), v);

		switch (v.getId())
		{
			case R.id.share_button:
			{
				EventTimetableMoreDialog more = new EventTimetableMoreDialog(this);
				final Activity activity = this;
				more.setListener(new SuccessHandler()
				{
					@Override public void onSuccess()
					{
						// Both options require login and open an invite for this event; they
						// differ only in the sharing context string, personal or general
						// timetable.
						switch (more.getSelection())
						{
							case R.id.option_1: // personal
								LoginActivity.authorize(activity, new SuccessHandler()
								{
									@Override public void onSuccess()
									{
										if (activity == null) return;

										InviteDialog invite = new InviteDialog(activity);
										invite.setObjectId(mEventId);
										invite.setSharingContext("personal_timetable");
										invite.show();
									}
								});
								break;

							case R.id.option_2: // general
								LoginActivity.authorize(activity, new SuccessHandler()
								{
									@Override public void onSuccess()
									{
										if (activity == null) return;

										InviteDialog invite = new InviteDialog(activity);
										invite.setObjectId(mEventId);
										invite.setSharingContext("general_timetable");
										invite.show();
									}
								});
								break;
						}
					}
				});
				more.show();
				break;
			}

			case R.id.filter_button:
				if (mAdapter == null) return;
				// Flips between all performances and only the selected ones, and the star icon
				// shows the mode now in effect.
				mAdapter.toggleOnlySelected(!mAdapter.getOnlySelected());
				ViewHelper.setOrHide(mFilterButton, mAdapter.getOnlySelected() ? R.drawable.ic_performance_star_full : R.drawable.ic_performance_star_empty);
				break;

			// The more and report buttons share one flow; after a report is queued both only show
			// the thanks toast.
			case R.id.more_button:
			case R.id.report_button:
				if (mReportSent) { Toast.makeText(this, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show(); return; }

				final Activity activity = this;
				LoginActivity.authorize(this, new SuccessHandler()
				{
					@Override public void onSuccess()
					{
						if (mEvent == null) return;

						final ReportContract data = new ReportContract();
						data.event_id = mEventId;

						// With an empty timetable the user first picks a reason in a presence
						// dialog, then adds a comment, and the job is sent as timetable_available;
						// otherwise the reason is fixed to incorrect and the job is
						// timetable_incorrect.
						if (mEmpty)
						{
							final ReportTimetablePresenceDialog dialogPresence = new ReportTimetablePresenceDialog(getActivity());
							dialogPresence.setListener(new SuccessHandler()
							{
								@Override public void onSuccess()
								{
									if (dialogPresence == null) return;
									data.reason = dialogPresence.getSelection();

									final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
									dialog.setListener(new SuccessHandler()
									{
										@Override public void onSuccess()
										{
											if (activity == null || dialog == null) return;
											data.comment = dialog.getText();

											// The report is queued as a background job with the
											// session token instead of being sent on the UI
											// thread.
											JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "timetable_available", data));
											mReportSent = true;
											toggleEmptySent(true);

											Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
										}
									});
									dialog.show();
								}
							});
							dialogPresence.show();
						}
						else
						{
							data.reason = "incorrect";
							final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
							dialog.setListener(new SuccessHandler()
							{
								@Override public void onSuccess()
								{
									if (activity == null || dialog == null) return;
									data.comment = dialog.getText();

									JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "timetable_incorrect", data));
									mReportSent = true;
									toggleEmptySent(true);

									Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
								}
							});
							dialog.show();
						}
					}
				});
				break;
		}
	}

	/**
	 * After a report the empty title turns into a thanks message and the report button is dimmed
	 * to half opacity.
	 */
	private void toggleEmptySent(boolean sent)
	{
		ViewHelper.setOrHide(mEmptyTitle, sent ? R.string.thanks_for_passing_on : R.string.empty_timetable_title);
		if (mReportButton != null) mReportButton.setAlpha(sent ? 0.5f : 1f);
	}

	/**
	 * Stats are sent on pause only once an event has loaded.
	 */
	@Override public boolean isSendingStatsOnPause() { return mEvent != null; }

	@Override public StatViewEvent getStatEvent()
	{
		StatViewEvent event = super.getStatEvent();
		// Tags the view stat with the event id, or 0 when no event has loaded yet.
		if (event != null)
			event.setId(mEvent == null ? 0 : mEvent.getId());

		return event;
	}

	@Override public String getStatEventName() { return "Event Timetable"; }
	@Override public String getChangesScreen() { return "event timetable"; }
}
