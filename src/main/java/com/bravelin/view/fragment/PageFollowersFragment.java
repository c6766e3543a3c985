/*
 * Shows a paged list of the pages that follow, or are followed by, one page given by UUID or by ID
 * and type. onCreateView reads the arguments and wires the adapter, the endless scroll listener,
 * the title bar and the followers/following filter bar. Posting to the recycler starts the scroll
 * listener loading, and its onLoadMore asks CommunityRepository for the tab in use. Results come
 * back as Otto bus events, subscribed only between onResume and onPause. They are filtered by
 * UUID, CORRELATION and the current tab, then appended to the adapter. A PageEvent supplies the
 * page itself, which drives the empty-state texts, the filter bar and the title. A tab switch or
 * pull-to-refresh clears the list and resets paging.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PageFollowersRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.community.Page;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PageFollowJob;
import com.bravelin.job.PageMyFollowerRemoveJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.FeedActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.PostAddActivity;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

public class PageFollowersFragment extends BaseFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener {
	/**
	 * Sent with every list and page request made here and checked on followers and following
	 * events, so list responses for other correlations on the shared bus are ignored.
	 */
	public static final String CORRELATION = "PageFollowersFragment";
	/**
	 * Starts from the arguments but is replaced by the UUID of the page the server returns, so
	 * later requests and event checks use the resolved value.
	 */
	private String mUuid;
	private String mId;
	private String mType;
	private PaddingDecoration mRecyclerPaddingDecorator;
	private RecyclerViewWithEmpty mRecycler;
	private View mEmpty;
	private View mEmptyImage;
	private TextView mEmptyTitle;
	private TextView mEmptyButton;
	private PageFollowersRecyclerAdapter mAdapter;
	private TitleComponent mTitleComponent;
	private FiltersComponent mFiltersComponent;
	private PreCachingLinearLayoutManager mLayoutManager;
	private EndlessRecyclerOnScrollListener mScrollListener;
	private SwipeRefreshLayout mPullRefresh;
	private Page mPage;

	/**
	 * Copies only the UUID, ID and TYPE extras into fresh arguments; extras must be non-null or
	 * getString throws a NullPointerException.
	 */
	public static PageFollowersFragment instance(Bundle extras) {
		PageFollowersFragment fragment = new PageFollowersFragment();
		Bundle args = new Bundle();
		args.putString("com.bravelin.extra.UUID", extras.getString("com.bravelin.extra.UUID"));
		args.putString("com.bravelin.extra.ID", extras.getString("com.bravelin.extra.ID"));
		args.putString("com.bravelin.extra.TYPE", extras.getString("com.bravelin.extra.TYPE"));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_followers, container, false);
		final Activity activity = getActivity();
		// With no activity the view is returned unwired and every field stays null; onViewCreated
		// checks mRecycler for that reason.
		if (activity == null) {
			return view;
		}

		Bundle extras = getArguments();
		if (extras != null) {
			mUuid = extras.getString("com.bravelin.extra.UUID");
			mId = extras.getString("com.bravelin.extra.ID");
			mType = extras.getString("com.bravelin.extra.TYPE");
		}

		// No UUID or ID received? Close
		if (TextUtils.isEmpty(mId) && TextUtils.isEmpty(mUuid)) {
			activity.finish();
			return view;
		}

		mAdapter = new PageFollowersRecyclerAdapter(activity, this);

		// mFiltersComponent is still null here, so this yields 40dp; updateFilters recomputes it
		// once a page shows the filter bar.
		int toolbarHeight = getToolbarHeight();
		int fabMargin = Tools.getActionbarHeight();

		mLayoutManager = new PreCachingLinearLayoutManager(activity);
		mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
		mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

		mTitleComponent = new TitleComponent(activity, view, mLayoutManager, mUuid);
		// The fragment itself handles the left and right tab clicks, through the R.id.left and
		// R.id.right cases in onClick.
		mFiltersComponent = new FiltersComponent(this, view);

		mEmpty = view.findViewById(R.id.empty);
		mEmptyImage = view.findViewById(R.id.empty_image);
		mEmptyTitle = view.findViewById(R.id.empty_title);
		mEmptyButton = view.findViewById(R.id.empty_button);
		ViewHelper.setClickListener(mEmptyButton, this);
		// Must run after mFiltersComponent exists, since it returns early otherwise; mPage is
		// still null, so an empty text and the placeholder button string are applied.
		updateEmpty();

		mRecyclerPaddingDecorator = new PaddingDecoration(toolbarHeight, fabMargin);

		mRecycler = view.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mRecycler.addItemDecoration(mRecyclerPaddingDecorator);
		mRecycler.addOnScrollListener(mScrollListener);
		// The filter bar also listens to scrolling so it can slide up with the first item.
		mRecycler.addOnScrollListener(mFiltersComponent);
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);
		mRecycler.setEmptyView(mEmpty);
		mRecycler.setEmptyDelay(300);

		mPullRefresh = view.findViewById(R.id.pull);
		// The spinner appears just under the title overlay and travels 40dp further, so it is not
		// hidden behind the toolbar.
		mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
		mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
		mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
		mPullRefresh.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mRecycler != null) {
			// Posted so the first load runs only after the view has been attached, not while it is
			// still being created.
			mRecycler.post(() -> mScrollListener.load(mRecycler));
		}
	}

	/**
	 * Picks the empty-state title and button by tab and by whether the page is the user's own user
	 * page. The icon is shown only on the followers tab; while mPage is null only the placeholder
	 * text is set.
	 */
	public void updateEmpty() {
		if (mFiltersComponent == null) {
			return;
		}

		String text = "";
		int buttonText = R.string.empty;
		boolean icon;
		if (mFiltersComponent.isFollowing()) {
			if (mPage != null) {
				if (mPage.isUser() && mPage.isOwned()) {
					text = getString(R.string.empty_followers_own_following);
					buttonText = R.string.empty_followers_button_own_following;
				} else {
					text = getString(R.string.empty_followers_other_following, mPage.name);
					buttonText = R.string.empty_followers_button_other_following;
				}
			}
			icon = false;
		} else {
			if (mPage != null) {
				if (mPage.isUser() && mPage.isOwned()) {
					text = getString(R.string.empty_followers_own_followers);
					buttonText = R.string.empty_followers_button_own_followers;
				} else {
					text = getString(R.string.empty_followers_other_followers, getString(mPage.getTypeDisplayName()).toLowerCase());
					buttonText = R.string.empty_followers_button_other_followers;
				}
			}
			icon = true;
		}
		ViewHelper.setVisible(mEmptyImage, icon);
		ViewHelper.setOrHide(mEmptyTitle, text);
		ViewHelper.setOrHide(mEmptyButton, buttonText);
	}

	private void hideEmpty() {
		ViewHelper.setVisible(mEmpty, false);
	}

	@Override
	public void showProgress(boolean show) {
		if (mPullRefresh != null && !show) {
			mPullRefresh.setRefreshing(false);
		}
	}

	@Override
	public void showUnknownAPIError() {
		showAPIError(R.string.error_api_unknown);
	}

	@Override
	public void showAPIError(String error) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(final int error) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(final int error, final int errorMore) {
		showAPIError(getString(error), getString(errorMore));
	}

	@Override
	public void showAPIError(final String error, final String errorMore) {
		// Both messages are shown in one toast, joined by a single space.
		showAPIError(Tools.join(" ", new String[]{error, errorMore}));
	}

	@Override
	public void onClick(View view) {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.action_post:
				PostAddActivity.startActivity(activity, mUuid);
				break;

			case R.id.item: {
				final Object object = mAdapter.getItem(view);
				// Clicks on rows whose item is not a Page do nothing.
				if (object == null || !(object instanceof Page)) {
					break;
				}

				PageActivity.startActivity(activity, ((Page) object).getUuid());
				break;
			}

			case R.id.photo: {
				final Object object = mAdapter.getItem(view);
				if (object == null || !(object instanceof Page)) {
					break;
				}

				Page item = ((Page) object);
				// Placeholder profile photos are not opened in the full-screen viewer.
				if (item.hasProfilePhotoPlaceholder()) {
					break;
				}
				PhotoFullActivity.startActivityPage(activity, item);
				break;
			}

			// On the own page, the following tab opens user search and the followers tab opens an
			// invite dialog. On another page the followers tab follows it; its following tab does
			// nothing.
			case R.id.empty_button: {
				if (mFiltersComponent == null) {
					break;
				}
				if (mFiltersComponent.isFollowing()) {
					if (mPage != null && mPage.isUser() && mPage.isOwned()) {
						SearchActivity.startActivity(activity, SearchActivity.getFilter("user"));
					}
				} else {
					if (mPage != null) {
						if (mPage.isUser() && mPage.isOwned()) {
							InviteDialog dialog = new InviteDialog(activity);
							dialog.setSharingContext("page");
							dialog.setObjectId(mPage.getUuid());
							dialog.show();
						} else {
							PageFragment.follow(activity, mPage, new DoneHandler<Page>() {
								@Override
								public void onDone(Page object) {
									// The list is reloaded so the follow change shows; the
									// notification prompt is offered only when the follow stuck
									// and the page has some notification on.
									onRefresh();
									if (object != null && object.isFollowed() && object.hasAnyNotification()) {
										NotificationsPermissionManager.showIfNeeded(getActivity(), "space_following");
									}
								}

								@Override
								public void onFailure(Throwable throwable) {
									showUnknownAPIError();
								}
							});
						}
					}
				}
				break;
			}
			// Left is followers and right is following; toggleSelection returns false for a tab
			// already selected, so tapping it again does not reload. The stale empty view is
			// hidden before the new list loads.
			case R.id.left: {
				if (mFiltersComponent != null) {
					if (mFiltersComponent.toggleSelection(view.getId() == R.id.left)) {
						hideEmpty();
						updateEmpty();
						onRefresh();
					}
				}
				break;
			}
			case R.id.right: {
				if (mFiltersComponent != null) {
					if (mFiltersComponent.toggleSelection(view.getId() == R.id.left)) {
						hideEmpty();
						updateEmpty();
						onRefresh();
					}
				}
				break;
			}
			case R.id.delete_button: {
				if (mFiltersComponent == null) {
					break;
				}

				// The position is read before removal. The server job is queued in the background
				// and the row is dropped at once without waiting for it: unfollow on the following
				// tab, remove this follower from the current page on the followers tab.
				final int position = mAdapter.getPosition(view);
				final Object object = mAdapter.getItem(position);
				if (object == null || !(object instanceof Page)) {
					break;
				}
				Page item = ((Page) object);
				JobManagerProvider.getInstance().provide().addJobInBackground(mFiltersComponent.isFollowing() ?
				new PageFollowJob(Session.instance().getToken(), item.getUuid(), false) :
				new PageMyFollowerRemoveJob(Session.instance().getToken(), item.getUuid(), mFiltersComponent.getCurrentPageUuid()));

				mAdapter.removeAt(position);
				mAdapter.notifyDataSetChanged();
				return;
			}
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		startTimeSpent();
		super.onResume();
		onMusicStylesChanged(null);

		// The bus is registered before the page is requested, so a PageEvent posted in reply can
		// reach this fragment.
		CommunityRepository.instance().getBus().register(this);
		CommunityRepository.instance().requestPage(mUuid, mId, mType, CORRELATION, false);

		// A load still in flight when paused may have answered while the bus was unregistered. The
		// page counter steps back one, never below -1, and the listener is marked loaded so that
		// page can be requested again; page 3 becomes 2.
		if (mScrollListener.isLoading()) {
			mScrollListener.setPage(Math.max(-1, mScrollListener.getPage() - 1));
			mScrollListener.setLoaded(mRecycler);
		}
	}

	@Override
	public void onPause() {
		CommunityRepository.instance().getBus().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onSessionChanged(LoginResponse contract) {
		if (mAdapter != null) {
			mAdapter.updateCurrentUserMusicStyles(true);
		}
	}

	@Subscribe
	public void onMusicStylesChanged(SettingsContract contract) {
		if (mAdapter != null) {
			mAdapter.updateCurrentUserMusicStyles(false);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onData(CommunityRepository.FollowersEvent event) {
		// The spinner stops before filtering. A followers event is ignored while the following tab
		// is active, so the two lists never mix in the adapter.
		showProgress(false);

		if (event == null || !event.isUuid(mUuid) || !event.isCorrelation(CORRELATION) || getActivity() == null
				|| (mFiltersComponent != null && mFiltersComponent.isFollowing())) {
			return;
		}

		showProgress(false);

		// Errors stop paging with false; only an empty but non-null result passes true in onData.
		if (event.isErrorNotFound()) {
			showAPIError(R.string.error_api_not_found);
			mScrollListener.stopLoading(false);
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			showUnknownAPIError();
			mScrollListener.stopLoading(false);
			return;
		}

		onData(event.result, event.page);
	}

	@Subscribe
	public void onData(CommunityRepository.FollowingEvent event) {
		showProgress(false);

		if (event == null || !event.isUuid(mUuid) || !event.isCorrelation(CORRELATION) || getActivity() == null
				|| mFiltersComponent == null || !mFiltersComponent.isFollowing()) {
			return;
		}

		showProgress(false);

		if (event.isErrorNotFound()) {
			showAPIError(R.string.error_api_not_found);
			mScrollListener.stopLoading(false);
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			showUnknownAPIError();
			mScrollListener.stopLoading(false);
			return;
		}

		onData(event.result, event.page);
	}

	/**
	 * Paging stops when the result is null, empty or has no next page; only for a non-null empty
	 * result does stopLoading get true. Items are still appended: a last page of 5 with no next
	 * stops paging and still adds all 5 rows.
	 */
	private void onData(BaseResponsePagedList<Page> result, int page) {
		if (result == null || result.isEmpty() || !result.hasNext()) {
			mScrollListener.stopLoading(result != null && result.isEmpty());
		}

		if (result == null || result.isEmpty()) {
			return;
		}

		mAdapter.addAll(result.results);
		mAdapter.notifyDataSetChanged();
		mScrollListener.setLoaded(mRecycler);
	}

	@Subscribe
	public void onData(CommunityRepository.PageEvent event) {
		// Page events are matched only by UUID, with no correlation check, unlike the list events.
		if (event == null || !event.isUuid(mUuid)) {
			return;
		}

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			showUnknownAPIError();
			return;
		}

		mUuid = event.result.getUuid();
		mPage = event.result;

		// With both lists disabled there is nothing to show, so the screen closes and the feed
		// opens with no transition animation.
		if (mPage != null && mPage.isFollowingDisabled() && mPage.isFollowersDisabled()) {
			Toast.makeText(activity, R.string.page_error_followers_not_available, Toast.LENGTH_LONG).show();
			activity.finish();
			FeedActivity.startActivity(activity);
			TransitionsHelper.setNone(activity);
			return;
		}

		updateEmpty();
		if (mFiltersComponent != null) {
			mFiltersComponent.setPage(event.result);
			if (mAdapter != null) {
				// The adapter's own header is shown only while the filter bar is hidden.
				mAdapter.toggleHeaderVisible(!mFiltersComponent.isVisible());
			}
		}
		if (mTitleComponent != null) {
			mTitleComponent.setPage(event.result);
		}
	}

	private int getToolbarHeight() {
		// 40dp title plus 72dp when the filter bar shows: 112dp or 40dp, converted to pixels.
		return Tools.dpToPx(40 + (mFiltersComponent != null && mFiltersComponent.isVisible() ? 72 : 0));
	}

	@Override
	public void onRefresh() {
		showProgress(true);
		CommunityRepository.instance().requestPage(mUuid, null, null, CORRELATION, true);
		mScrollListener.setPage(-1);
		mScrollListener.resumeLoading();
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mScrollListener.setLoaded(mRecycler);
	}

	@Override
	public void onFinishLoading(boolean moreDataAvailable) {

	}

	@Override
	public void setProgressText(int text) {

	}

	@Override
	public void onLoadMore(int current_page) {
		// The tab decides which list is requested; the page number comes from the scroll listener.
		if (mFiltersComponent != null && mFiltersComponent.isFollowing()) {
			CommunityRepository.instance().requestFollowing(mUuid, mId, mType, current_page, CORRELATION, true);
		} else {
			CommunityRepository.instance().requestFollowers(mUuid, mId, mType, current_page, CORRELATION, true);
		}
	}

	/**
	 * Owns the title row: its invite button and a tap on the title that scrolls the list to the
	 * top. With a null activity the constructor leaves every field null and onClick does nothing.
	 */
	private static class TitleComponent implements View.OnClickListener {
		private Activity activity;
		private LinearLayoutManager layoutManager;
		private Page page;
		private String uuid;
		private View root;
		private TextView title;
		private View invite;

		public TitleComponent(final Activity activity, View view, final LinearLayoutManager layoutManager, String uuid) {
			if (activity == null) {
				return;
			}

			this.activity = activity;
			this.layoutManager = layoutManager;
			this.uuid = uuid;
			this.root = view.findViewById(R.id.title_container);
			this.title = root.findViewById(R.id.title);
			this.invite = root.findViewById(R.id.action_invite);

			ViewHelper.setClickListener(this, title, invite);
		}

		/**
		 * page must be non-null; the stored UUID is replaced so the invite dialog shares the
		 * resolved page.
		 */
		public void setPage(Page page) {
			this.page = page;
			this.uuid = page.getUuid();

			ViewHelper.setOrHide(title, page.name);
		}

		@Override
		public void onClick(View view) {
			if (activity == null) {
				return;
			}

			switch (view.getId()) {
				case R.id.action_invite: {
					InviteDialog dialog = new InviteDialog(activity);
					dialog.setSharingContext("page");
					dialog.setObjectId(uuid);
					dialog.show();
					break;
				}
				case R.id.title: {
					if (layoutManager != null) {
						layoutManager.scrollToPositionWithOffset(0, 0);
					}
					break;
				}
			}
		}
	}

	/**
	 * An inner class because it updates the fragment's adapter, decorator, refresh layout and
	 * recycler directly. It tracks the selected tab and slides the bar off as the list scrolls.
	 */
	private class FiltersComponent extends RecyclerView.OnScrollListener {
		private Page page;
		private boolean isFollowing;
		private final int colorSelected;
		private final int colorUnelected;
		public final TextView mLeft;
		public final ImageView mLeftShadow;
		public final TextView mRight;
		public final ImageView mRightShadow;
		private final ViewGroup mContainer;
		private boolean isVisible;

		public FiltersComponent(View.OnClickListener listener, View view) {
			mContainer = view.findViewById(R.id.filters_container);
			mLeft = view.findViewById(R.id.left);
			mLeftShadow = view.findViewById(R.id.left_background);
			mRight = view.findViewById(R.id.right);
			mRightShadow = view.findViewById(R.id.right_background);
			ViewHelper.setClickListener(listener, mLeft, mRight);
			colorSelected = ContextCompat.getColor(view.getContext(), R.color.text_light);
			colorUnelected = ContextCompat.getColor(view.getContext(), R.color.gray_22);
		}

		public boolean isVisible() {
			return isVisible;
		}

		public boolean isFollowing() {
			return isFollowing;
		}

		public void setPage(Page page) {
			this.page = page;
			updateFilters();

			mAdapter.toggleDeleteVisible(page != null && page.isUser() && page.isOwned());
		}

		public String getCurrentPageUuid() {
			return page == null ? null : page.getUuid();
		}

		/**
		 * Layout offsets change only when visibility flips. A first page with both lists enabled
		 * turns it from false to true and raises the top padding from 40dp to 112dp.
		 */
		private void updateFilters() {
			// Following and Followers are hidden if they're disabled
			final boolean oldVisibility = isVisible;
			// With exactly one list disabled the bar stays hidden and the tab last selected is
			// kept, which at start is followers because isFollowing begins false.
			isVisible = page != null && !page.isFollowersDisabled() && !page.isFollowingDisabled();
			if (isVisible == oldVisibility) {
				return;
			}

			ViewHelper.setVisible(mContainer, isVisible);
			int toolbarHeight = getToolbarHeight();
			mRecyclerPaddingDecorator.setTopPadding(toolbarHeight);
			mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
			mRecycler.invalidate();
		}

		/**
		 * isFollowers is true for the left tab; the selected tab gets the black background and the
		 * light text color. Delete buttons show only on the followers tab of the user's own page.
		 */
		public boolean toggleSelection(boolean isFollowers) {
			boolean oldValue = isFollowing;
			isFollowing = !isFollowers;
			if (isFollowing == oldValue) {
				return false;
			}

			ViewHelper.setOrHide(mLeftShadow, isFollowers ? R.drawable.bg_black_rounded_left : R.drawable.bg_white_rounded_left);
			ViewHelper.setOrHide(mRightShadow, isFollowers ? R.drawable.bg_white_rounded_right : R.drawable.bg_black_rounded_right);
			ViewHelper.setBackgroundResource(mLeft, isFollowers ? R.drawable.bg_black_left_64dp : R.drawable.bg_white_stroke_left_64dp);
			ViewHelper.setBackgroundResource(mRight, isFollowers ? R.drawable.bg_white_stroke_right_64dp : R.drawable.bg_black_right_64dp);
			ViewHelper.setTextColorInt(mLeft, isFollowers ? colorSelected : colorUnelected);
			ViewHelper.setTextColorInt(mRight, isFollowers ? colorUnelected : colorSelected);

			mAdapter.toggleDeleteVisible(!isFollowing() && page != null && page.isUser() && page.isOwned());
			return true;
		}

		View scrollFirstVisible;
		float scrollYInitial;
		float scrollY;
		float scrollYOffset;
		float scrollYOffsetPrevious = -1;
		float categoriesTop = 0;

		/**
		 * Computes how far the first item has moved up as a fraction of its first non-zero top,
		 * capped at 1, and returns true when it equals the last value so onScrolled can skip work.
		 * Example: first top 112px, now 56px gives (112-56)/112 = 0.5.
		 */
		private boolean recalculateScrollOffset() {
			final int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
			// Once item 0 has left the screen the bar is treated as fully moved (1), or 0 when
			// nothing is laid out.
			if (firstVisible != 0) {
				scrollYOffset = mLayoutManager.getChildCount() == 0 ? 0 : 1;
				boolean isSame = scrollYOffsetPrevious == scrollYOffset;
				scrollYOffsetPrevious = scrollYOffset;
				return isSame;
			}

			scrollFirstVisible = mLayoutManager.getChildAt(0);
			if (scrollFirstVisible == null) {
				scrollYOffset = mLayoutManager.getChildCount() == 0 ? 0 : 1;
				boolean isSame = scrollYOffsetPrevious == scrollYOffset;
				scrollYOffsetPrevious = scrollYOffset;
				return isSame;
			}

			scrollY = scrollFirstVisible.getTop();
			if (scrollYInitial == 0) {
				scrollYInitial = scrollY;
			}

			scrollYOffset = (scrollYInitial - scrollY) / scrollYInitial;
			if (scrollYOffset > 1) {
				scrollYOffset = 1;
			}

			if (scrollYOffsetPrevious == scrollYOffset) {
				return true;
			}
			scrollYOffsetPrevious = scrollYOffset;
			return false;
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (recalculateScrollOffset()) {
				return;
			}

			// The container's bottom edge is captured once and used as the full travel. Bottom
			// 300px at offset 0.5 moves the bar up 150px; at 1 it is moved up by its whole bottom
			// edge.
			if (categoriesTop == 0) {
				categoriesTop = mContainer.getBottom();
			}

			mContainer.animate().translationY(-(scrollYOffset * categoriesTop)).setDuration(0).start();
		}
	}
}
