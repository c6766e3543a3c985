/*
 * Drives the destination step of composing a community post: the user picks the page the post goes
 * to and any extra pages it is shown in, then submits the finished post. A summary view lists
 * suggested pages in a horizontal strip and the chosen pages in a list that can be reordered by
 * drag or cleared by swipe. A search view pages through destination results and, once those run
 * out or fail, switches to a general search by name. All choices live in the PostAdd held by the
 * activity: notifyItemChanged pushes it back into the three adapters after each edit, and onData
 * rereads it when the bus announces new data. accept turns that draft into a Post through
 * buildPost and sends it with attemptAdd.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PostAddSearchPagesRecyclerAdapter;
import com.bravelin.adapters.PostAddSuggestionsRecyclerAdapter;
import com.bravelin.adapters.PostAddSummaryPagesRecyclerAdapter;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.community.PostDestinationsResponse;
import com.bravelin.api.contracts.community.Search;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PageFollowJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.dialog.info.PublishInMoreGroupsInfoDialog;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.drag.ItemTouchHelperAdapter;
import com.bravelin.view.widget.recyclerview.drag.SimpleItemTouchHelperCallback;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment itself is the click, refresh and load-more listener; it is handed to each adapter
 * and to the search scroll listener, and the name watchers also call onRefresh directly.
 */
public class PostAdd15DestinationFragment extends PostAddBaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener {

    public static PostAdd15DestinationFragment instance() {
        return new PostAdd15DestinationFragment();
    }

    private AppicClient mService;
    /**
     * Working copy of the draft shared with the activity; every selection change edits it in place
     * and is then shown through notifyItemChanged.
     */
    private PostAdd post;
    /**
     * Screen width in pixels, passed to the pre-caching layout manager of the suggestion strip.
     */
    private int width;

    private View root;
    private View mTitle;
    private View mFooterContainer;
    private KeyboardLayoutListener mKeyboardListener;

    private View mSummaryContainer;
    private RecyclerView mSummarySuggestionsRecycler;
    private PostAddSuggestionsRecyclerAdapter mSummarySuggestionsAdapter;
    private TextView mSummarySubtitle;
    private RecyclerView mSummarySelectionsRecycler;
    private PostAddSummaryPagesRecyclerAdapter mSummarySelectionsAdapter;

    private View mSearchContainer;
    private EditText mNameText;
    private View mNameClear;
    private DelayedTextWatcher mNameTextWatcher;
    private TextView mSearchSubtitle;
    private RecyclerView mSearchRecycler;
    private LinearLayoutManager mSearchLayoutManager;
    private EndlessRecyclerOnScrollListener mSearchScrollListener;
    private PostAddSearchPagesRecyclerAdapter mSearchAdapter;
    /**
     * True until the first onResume, which starts the initial search load once per fragment
     * instance.
     */
    private boolean mFirst = true;
    /**
     * Picks the search backend: false queries paged destination results, true queries the general
     * search by name. onRefresh resets it to false, and an error, an empty body or the last
     * destination page sets it to true.
     */
    private boolean mSearchFromGeneric;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        width = Tools.getScreenWidthPx(activity);

        // Built with the current session token, and used for every request this fragment sends.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        // Read before any adapter is built, so each adapter below receives the draft at creation.
        post = getActivityData();

        root = inflater.inflate(R.layout.fragment_post_add_15_destination, container, false);
        // Without a host activity only the inflated layout is returned, with no adapters or
        // listeners set up.
        if (activity == null) {
            return root;
        }
        FontHelper.setTypeface(root);

        mTitle = root.findViewById(R.id.title);

        //Summary suggestions
        mSummaryContainer = root.findViewById(R.id.summary_container);
        mSummarySuggestionsAdapter = new PostAddSuggestionsRecyclerAdapter(activity, this);
        mSummarySuggestionsAdapter.setPost(post);
        mSummarySuggestionsRecycler = root.findViewById(R.id.recycler_suggestions);
        mSummarySuggestionsRecycler.setLayoutManager(new PreCachingLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false, width));
        mSummarySuggestionsRecycler.setAdapter(mSummarySuggestionsAdapter);

        //Summary selections
        mSummarySubtitle = root.findViewById(R.id.summary_subtitle);
        mSummarySelectionsAdapter = new PostAddSummaryPagesRecyclerAdapter(activity, this);
        mSummarySelectionsAdapter.setData(post);
        mSummarySelectionsRecycler = root.findViewById(R.id.recycler_summary);
        mSummarySelectionsRecycler.setHasFixedSize(false);
        mSummarySelectionsRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mSummarySelectionsRecycler.setAdapter(mSummarySelectionsAdapter);

        // Drag reorders the selected pages and swipe removes one; both act on the summary adapter
        // and the draft.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(new ItemTouchHelperAdapter() {
            @Override
            public boolean onItemMove(int fromPosition, int toPosition) {
                if (mSummarySelectionsAdapter == null) {
                    return false;
                }
                mSummarySelectionsAdapter.swap(fromPosition, toPosition);
                mSummarySelectionsAdapter.notifyDataSetChanged();
                if (post != null) {
                    // buildPost calls fixDestinationIf only while this flag is unset, so a manual
                    // reorder switches that step off.
                    post._dragged = true;
                }
                return true;
            }

            @Override
            public void onItemDismiss(int position) {
                if (mSummarySelectionsAdapter == null) {
                    return;
                }
                // Swipe goes through the same removal path as the remove button.
                removeSummary(mSummarySelectionsAdapter.getItem(position));
            }

            @Override
            public void onItemMoved(RecyclerView.ViewHolder viewHolder) {
            }
        }) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only page rows whose button is showing may be dragged vertically and swiped
                // sideways; any other row gets the fixed drag mask below with no swipe flags, so
                // it cannot be swiped away.
                if (viewHolder instanceof PostAddSummaryPagesRecyclerAdapter.PageViewHolder) {
                    PostAddSummaryPagesRecyclerAdapter.PageViewHolder holder = (PostAddSummaryPagesRecyclerAdapter.PageViewHolder) viewHolder;
                    if (holder.isButtonVisible()) {
                        int dragFlags = 0;
                        dragFlags |= ItemTouchHelper.UP;
                        dragFlags |= ItemTouchHelper.DOWN;

                        int swipeFlags = 0;
                        swipeFlags |= ItemTouchHelper.LEFT;
                        swipeFlags |= ItemTouchHelper.RIGHT;
                        return makeMovementFlags(dragFlags, swipeFlags);
                    }
                }
                return makeMovementFlags(0x00000003, 0);
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mSummarySelectionsRecycler);

        //Search selections
        mSearchContainer = root.findViewById(R.id.search_container);
        mNameClear = root.findViewById(R.id.name_clear);
        mNameText = root.findViewById(R.id.name);
        mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
        // The first watcher is bound to the clear button; this one calls onRefresh only after
        // typing pauses for the watcher's delay, so single keystrokes do not each start a search.
        mNameText.addTextChangedListener(mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
            @Override
            public void afterTextChangedDelayed() {
                onRefresh();
            }
        });
        mNameText.setOnEditorActionListener((v, actionId, event) -> {
            // Only a key event carrying Enter hides the keyboard and reruns the search at once;
            // other editor actions return false and keep their default handling.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                clearFocus();
                onRefresh();
                return true;
            }
            return false;
        });
        mSearchSubtitle = root.findViewById(R.id.search_subtitle);

        mSearchAdapter = new PostAddSearchPagesRecyclerAdapter(activity, this);
        mSearchAdapter.setPost(post);
        mSearchLayoutManager = new LinearLayoutManager(activity);
        // Search paging goes through this listener, which calls back into onLoadMore with the page
        // index.
        mSearchScrollListener = new EndlessRecyclerOnScrollListener(mSearchLayoutManager, this);
        mSearchRecycler = root.findViewById(R.id.recycler_search);
        mSearchRecycler.setHasFixedSize(false);
        mSearchRecycler.addOnScrollListener(mSearchScrollListener);
        mSearchRecycler.setLayoutManager(mSearchLayoutManager);
        mSearchRecycler.setAdapter(mSearchAdapter);
        ViewHelper.disableItemChangeAnimations(mSearchRecycler, false);

        mFooterContainer = root.findViewById(R.id.footer);

        // Hides the title and footer while the soft keyboard is up and restores them when it
        // closes; attached in onResume and detached in onPause.
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int heightDifference) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // Acts only when the title's visibility still equals the keyboard state, meaning a
                // change is due: keyboard shown with the title visible hides title and footer,
                // while a repeated shown event finds the title already hidden and returns.
                if (ViewHelper.anyVisible(mTitle) != visible) {
                    return;
                }
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                toggleFooter(!visible);
            }
        };

        // The search button opens the search view and the clear button empties the name field,
        // both handled in onClick.
        ViewHelper.setClickListener(this, mNameClear, root.findViewById(R.id.search_button));
        return root;
    }

    @Override
    public void onFinishLoading(boolean isLoading) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
        // Suggestions are fetched again on every resume, while the search list is loaded only on
        // the first.
        attemptRefreshSuggestions();
        if (mFirst) {
            mFirst = false;
            mSearchScrollListener.load(mSearchRecycler);
        }
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        super.onPause();
    }

    /**
     * page is zero-based here and sent to the destination endpoint as page + 1, so page 0 requests
     * page 1; only page 0 adds the user's own page and sets the result count.
     */
    private void attemptRefreshSearch(final int page) {
        String name = mNameText == null ? null : mNameText.getText().toString();

        // The general search takes no page argument, so each load in that mode sends the same name
        // again and relies on the adapter's duplicate checks when merging.
        if (!mSearchFromGeneric) {
            mService.postDestinationsSearch(name, page + 1).enqueue(new Callback<PostDestinationsResponse>() {
                @Override
                public void onResponse(Call<PostDestinationsResponse> call, Response<PostDestinationsResponse> response) {
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        // A failed destination request sends the following loads to the general
                        // search, ends the current load and, on the first page, shows a count of
                        // 0.
                        mSearchFromGeneric = true;
                        mSearchScrollListener.setLoaded(mSearchRecycler);
                        showUnknownAPIError();
                        if (page == 0) {
                            updateSearchCount(0);
                        }
                        mSearchFromGeneric = true;
                        return;
                    }

                    PostDestinationsResponse result = response.body();
                    if (result == null) {
                        mSearchFromGeneric = true;
                        mSearchScrollListener.setLoaded(mSearchRecycler);
                        if (page == 0) {
                            updateSearchCount(0);
                        }
                        return;
                    }
                    // The last destination page has arrived, so the next load goes to the general
                    // search instead.
                    if (!result.hasNext()) {
                        mSearchFromGeneric = true;
                    }

                    // Destination results are marked followed, while general results below are
                    // marked unfollowed; selectFromSearch follows a page on selection only when
                    // this flag is false.
                    for (Page page : result.results) {
                        page.is_followed = true;
                    }
                    // The user's own page goes to the top of the list, once, on the first page
                    // only.
                    if (page == 0 && result.own_page != null) {
                        result.own_page.is_followed = true;
                        mSearchAdapter.add(result.own_page);
                    }

                    // addAllUnique keeps a page already listed from appearing twice across pages.
                    mSearchAdapter.addAllUnique(result.results);
                    mSearchAdapter.notifyDataSetChanged();
                    mSearchScrollListener.setLoaded(mSearchRecycler);
                    if (page == 0) {
                        updateSearchCount(result.getCount());
                    }
                }

                @Override
                public void onFailure(Call<PostDestinationsResponse> call, Throwable t) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                    mSearchFromGeneric = true;
                    mSearchScrollListener.setLoaded(mSearchRecycler);
                    if (page == 0) {
                        updateSearchCount(0);
                    }
                }
            });
        } else {
            mService.searchAll(name).enqueue(new Callback<Search>() {
                @Override
                public void onResponse(Call<Search> call, Response<Search> response) {
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        mSearchScrollListener.stopLoading(false);
                        mSearchScrollListener.setLoaded(mSearchRecycler);
                        showUnknownAPIError();
                        updateSearchCount(mSearchAdapter.getItemCount());
                        return;
                    }

                    Search result = response.body();
                    if (result == null) {
                        mSearchScrollListener.stopLoading(false);
                        mSearchScrollListener.setLoaded(mSearchRecycler);
                        updateSearchCount(mSearchAdapter.getItemCount());
                        return;
                    }
                    // Every general result has is_followed and posting_allowed cleared; onClick
                    // restores posting_allowed from pageGet only for results without a valid uuid.
                    result.ensureTypesSet();

                    for (Page page : result.getAll()) {
                        if (page == null) {
                            continue;
                        }
                        page.is_followed = false;
                        page.posting_allowed = false;

                        if (page.isEvent()) {
                            // Events are matched by name and other pages through addUnique, so an
                            // event that shares a listed name is skipped.
                            if (!mSearchAdapter.containsByName(page.name)) {
                                mSearchAdapter.add(page);
                            }
                        } else {
                            mSearchAdapter.addUnique(page);
                        }
                    }

                    mSearchAdapter.notifyDataSetChanged();
                    // In general mode the count shown is the size of the whole list, destination
                    // rows included.
                    updateSearchCount(mSearchAdapter.getItemCount());
                }

                @Override
                public void onFailure(Call<Search> call, Throwable t) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                    mSearchScrollListener.stopLoading(false);
                    mSearchScrollListener.setLoaded(mSearchRecycler);
                    updateSearchCount(mSearchAdapter.getItemCount());
                }
            });
        }
    }

    /**
     * Requests the first destination page with no name filter to fill the suggestion strip and to
     * make sure the user's own page is in the draft.
     */
    private void attemptRefreshSuggestions() {
        mService.postDestinationsSearch(null, 1).enqueue(new Callback<PostDestinationsResponse>() {
            @Override
            public void onResponse(Call<PostDestinationsResponse> call, Response<PostDestinationsResponse> response) {
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }

                PostDestinationsResponse result = response.body();
                if (result == null) {
                    // A null body or null list is treated as empty, so the strip is cleared
                    // instead of keeping old entries.
                    result = new PostDestinationsResponse();
                }
                if (result.results == null) {
                    result.results = new ArrayList<>();
                }

                mSummarySuggestionsAdapter.clear();
                mSummarySuggestionsAdapter.add(result.own_page);
                mSummarySuggestionsAdapter.addAllUnique(result.results);
                // The own page joins the draft only if it is not already there, and
                // setActivityData then stores the updated draft back on the activity.
                post.addOwnIfNotAdded(result.own_page);

                notifyItemChanged();
                setActivityData(post);
            }

            @Override
            public void onFailure(Call<PostDestinationsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Restarts the search: back to destination mode, page counter set to -1, one below the
        // page 0 that attemptRefreshSearch treats as first, list emptied and loading resumed. When
        // page 0 is then requested for the name rome, the call sent is postDestinationsSearch with
        // rome and 1.
        mSearchFromGeneric = false;
        mSearchScrollListener.setPage(-1);
        mSearchScrollListener.resumeLoading();
        mSearchAdapter.clear();
        mSearchAdapter.notifyDataSetChanged();
        mSearchScrollListener.setLoaded(mSearchRecycler);
    }

    @Override
    public void onLoadMore(int page) {
        attemptRefreshSearch(page);
    }

    @Override
    public void onClick(View v) {
        // Every branch may need an activity for toasts or navigation, so clicks after detachment
        // are dropped.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.select_button:
                Page result = mSearchAdapter.getItem(v);
                if (result == null) {
                    break;
                }
                // A result with a valid uuid is selected at once; otherwise the page is fetched by
                // type and id and its uuid and posting_allowed are copied onto the listed result
                // before selecting. An unsuccessful response, empty body or failure leaves the
                // selection unchanged.
                if (Search.hasValidUuid(result)) {
                    selectFromSearch(result);
                    return;
                }

                mService.pageGet(result.type, String.valueOf(result.getId())).enqueue(new Callback<Page>() {
                    @Override
                    public void onResponse(Call<Page> call, Response<Page> response) {
                        if (!response.isSuccessful()) {
                            return;
                        }
                        Page page = response.body();
                        if (page == null) {
                            return;
                        }
                        result.uuid = page.getUuid();
                        result.posting_allowed = page.posting_allowed;
                        selectFromSearch(result);
                    }

                    @Override
                    public void onFailure(Call<Page> call, Throwable t) {
                    }
                });
                break;

            case R.id.item_search:
                Page searchResult = mSearchAdapter.getItem(v);
                if (searchResult == null) {
                    break;
                }
                clearFocus();
                // Opens the page by uuid when one is valid, otherwise by numeric id and type.
                if (Search.hasValidUuid(searchResult)) {
                    PageActivity.startActivity(activity, searchResult.getUuid());
                } else {
                    PageActivity.startActivity(activity, searchResult.getId(), searchResult.type);
                }
                break;

            case R.id.name_clear:
                mNameText.setText("");
                clearFocus();
                break;

            case R.id.item_suggestion:
                Page suggestion = mSummarySuggestionsAdapter.getItem(v);
                if (suggestion == null) {
                    break;
                }
                // A suggestion is blocked unless posting is allowed there or its uuid matches the
                // session user; a false toggleVisible is reported as the group limit, and the
                // views refresh either way.
                if (!suggestion.isPostingAllowed() && !suggestion.uuidEquals(Session.instance().getUuid())) {
                    Toast.makeText(activity, R.string.error_posting_not_allowed, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!post.toggleVisible(suggestion)) {
                    Toast.makeText(activity, R.string.error_max_groups, Toast.LENGTH_SHORT).show();
                }

                notifyItemChanged();
                break;

            case R.id.item_summary:
                Page page = mSummarySelectionsAdapter.getItem(v);
                if (page == null) {
                    break;
                }
                PageActivity.startActivity(activity, page.getUuid());
                break;

            case R.id.remove_button:
                // The remove button shares removeSummary with swipe-to-dismiss.
                removeSummary(mSummarySelectionsAdapter.getItem(v));
                break;

            case R.id.search_button:
                // Only opens the search; closing it goes through onBackPressed or accept.
                toggleSearch(true);
                break;
        }
    }

    private void selectFromSearch(final Page page) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Closes the keyboard before the draft and the views change.
        clearFocus();

        // The follow and permission checks run only for a page not yet in the draft; an already
        // selected page is simply toggled off. The follow is set locally and queued as a
        // background PageFollowJob before the permission check, so an unfollowed general result
        // without posting rights ends up followed, shows the toast and is not added.
        boolean isVisible = post.isVisible(page);
        boolean allowed = page.isPostingAllowed() || page.uuidEquals(Session.instance().getUuid());
        if (!isVisible) {
            if (!page.isFollowed()) {
                page.is_followed = true;
                JobManagerProvider.getInstance().provide().addJobInBackground(new PageFollowJob(Session.instance().getToken(), page.getUuid(), true));
            }

            if (!allowed) {
                Toast.makeText(activity, R.string.error_posting_not_allowed, Toast.LENGTH_LONG).show();
                notifyItemChanged();
                return;
            }
        }
        if (!post.toggleVisible(page)) {
            Toast.makeText(activity, R.string.error_max_groups, Toast.LENGTH_SHORT).show();
        }

        notifyItemChanged();
    }

    private void removeSummary(Page page) {
        if (page == null) {
            return;
        }
        // The two-argument toggleVisible is called with true here, unlike the one-argument form
        // used when selecting.
        post.toggleVisible(page, true);
        notifyItemChanged();
    }

    @Override
    public boolean onBackPressed() {
        // In search mode, back returns to the summary and is consumed; otherwise false lets the
        // host handle it.
        if (!isSearch()) {
            return false;
        }
        toggleSearch(false);
        return true;
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    //region View

    private void notifyItemChanged() {
        // Rebinds everything that depends on the draft: the subtitle, all three adapters and the
        // validation layout; call it after any edit to post.
        ViewHelper.setOrHide(mSummarySubtitle, R.string.post_add_summary_subtitle_format, new Object[]{mSummarySelectionsAdapter.getItemCount(), 4});
        mSummarySelectionsAdapter.setData(post);
        mSummarySelectionsAdapter.notifyDataSetChanged();

        mSummarySuggestionsAdapter.setPost(post);
        mSummarySuggestionsAdapter.notifyDataSetChanged();

        mSearchAdapter.setPost(post);
        mSearchAdapter.notifyDataSetChanged();

        updateValidationLayout();
    }

    private void updateSearchCount(final int count) {
        // The search subtitle shows the bare result count as text.
        ViewHelper.setOrHide(mSearchSubtitle, String.valueOf(count));
    }

    //endregion

    //region Actions

    private boolean isSearch() {
        // Search mode is defined by the search container's visibility, so no separate flag has to
        // be kept in step.
        return ViewHelper.anyVisible(mSearchContainer);
    }

    private void toggleSearch(final boolean search) {
        ViewHelper.setVisible(mSearchContainer, search);
        ViewHelper.setVisible(mSummaryContainer, !search);
        // Posts a request on the community bus so the pager's main button reads done during search
        // and publish otherwise.
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.ButtonTextRequest(search
                ? R.string.done
                : R.string.publish));
    }

    @Subscribe
    public void onData(PostAdd post) {
        // The event's own argument is not used; the draft is reread from the activity so this
        // fragment keeps editing the activity's copy.
        this.post = getActivityData();
        notifyItemChanged();
    }

    private void clearFocus() {
        mNameText.clearFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    @Override
    public boolean validate() {
        // A step is valid once the draft has a non-empty destination uuid.
        return !TextUtils.isEmpty(post.getDestinationUuid());
    }

    /**
     * Set only when the publish-in-more-groups dialog was actually shown, so it is offered at most
     * once per fragment instance.
     */
    private boolean shown;

    @Override
    public boolean accept() {
        // In search mode the main button acts as done: it closes the search and submits nothing.
        if (isSearch()) {
            toggleSearch(false);
            return false;
        }
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        final Post result = buildPost(post);

        // With no extra groups chosen, the dialog may interrupt the first submit; accept then
        // returns false and the next press submits, since shown is now true. If showIfNeeded shows
        // nothing, submission goes on at once.
        if (result.visible_in != null && result.visible_in.isEmpty() && !shown) {
            if (shown = PublishInMoreGroupsInfoDialog.showIfNeeded(getActivity(), null)) {
                return false;
            }
        }

        // Returns true as soon as the request is queued; success and failure are handled in
        // attemptAdd's callbacks.
        attemptAdd(result);
        return true;
    }

    private void attemptAdd(final Post result) {
        // Progress stays on until a callback answers; each path turns it off again.
        showProgress(true);
        mService.postAdd(result).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (!response.isSuccessful()) {
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }
                // A shared post finishes by opening its destination, using the uuid from the built
                // post; any other finishes with the post returned by the server.
                if (post.isFromShare()) {
                    finishToDestination(result.destination_uuid);
                } else {
                    finishWithResult(response.body());
                }
                showProgress(false);
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    /**
     * Maps the draft to a Post: common fields first, then type-specific content, returning early
     * for photo, ticket-find and ticket-offer types.
     */
    private Post buildPost(PostAdd add) {
        Post result = new Post();
        result.destination_uuid = add.getDestinationUuid();
        result.type = PostAddTabsPagerAdapter.getPostType(add._subcategory);
        result.language = add.language;
        // Comments count as enabled only when a description exists and has them switched on.
        result.comments_enabled = add._description != null && add._description.comments_enabled;

        result.visible_in = new LinkedHashSet<>();
        // The destination is removed from visible_in so it is not listed twice, and LinkedHashSet
        // keeps the draft's order while dropping duplicates.
        result.visible_in.addAll(add.getVisibleInWithout(result.destination_uuid)); //Move destination out of visible_in

        result.content = new Post.PostContentBase();
        result.content.photos = null;
        result.content.player_type = PostAddTabsPagerAdapter.getPlayerType(add._subcategory);
        result.content.text = add._description == null ? null : add._description.text1;

        if (!add._dragged) {
            result.fixDestinationIf(Session.instance().getUuid());
        }

        // A text post with commenting disabled is sent with type private.
        if (result.isTypeText() && !result.isCommentingEnabled()) {
            result.type = "private";
        }

        // Photo ids are collected with null photos skipped; photo_ids stays unset when the draft
        // has no photos.
        if (add._photos != null && !add._photos.isEmpty()) {
            result.content.photo_ids = new ArrayList<>();
            for (Photo photo : add._photos) {
                if (photo == null) {
                    continue;
                }
                result.content.photo_ids.add(photo.getId());
            }
        }
        // Photo posts carry only the fields set so far; title, place, price, link and the rest are
        // not sent.
        if (result.isTypePhotos()) {
            return result;
        }

        result.content.title = add._text;
        result.content.event_id = add._event_id;
        result.content.event_days = add.hasEventDays() ? new ArrayList<>(add._event_days) : null;
        result.content.amount = add._quantity;
        result.content.location = add._location_name;
        result.content.latitude = add._location_lat;
        result.content.longitude = add._location_lon;
        result.content.time = add._time;
        result.content.price = add._price == null ? null : add._price.price;
        result.content.currency = add._price == null ? null : add._price.currency;
        result.content.url_domain = add._link_analysis == null ? null : add._link_analysis.domain;
        result.content.url_title = add._link_analysis == null ? null : add._link_analysis.title;
        result.content.url = add._link_analysis == null ? null : add._link_analysis.url;
        // The link analysis url is preferred; when it is empty the description's second text is
        // used, with title and domain cleared since they belonged to the analysis.
        if (TextUtils.isEmpty(result.content.url)) { //Try Description's URL
            result.content.url = add._description == null ? null : add._description.text2;
            result.content.url_title = null;
            result.content.url_domain = null;
        }
        // An empty string from either source becomes null, so no blank url is sent.
        if (TextUtils.isEmpty(result.content.url)) {
            result.content.url = null;
        }

        if (result.isTypeTicketFind()) {
            result.content.title = add._text;
            // Example: a ticket-find post with the price box checked is sent as negotiable,
            // unchecked or without price as fixed_price; ticket offers use best_offer in place of
            // negotiable.
            result.content.price_type = add._price != null && add._price.checked ? "negotiable" : "fixed_price";
            return result;
        }
        if (result.isTypeTicketOffer()) {
            result.content.title = add._text;
            result.content.price_type = add._price != null && add._price.checked ? "best_offer" : "fixed_price";
            return result;
        }

        if (result.isTypePoll()) {
            // Poll posts move the description text into the question and clear title and text, so
            // it is sent only once; choices and the voting window come from the answers and date
            // range.
            result.content.title = null;
            result.content.text = null;
            result.content.poll = new Post.Poll();
            result.content.poll.question = add._description == null ? null : add._description.text1;
            result.content.poll.choices = add._answers;
            result.content.poll.voting_start = add._dateRange == null ? null : add._dateRange.voting_start;
            result.content.poll.voting_end = add._dateRange == null ? null : add._dateRange.voting_end;
        }
        return result;
    }
//endregion
}
