/*
 * Runs a multi-step wizard for creating a post: a ViewPager of step fragments, a header progress
 * bar and title, and a footer next button. onCreate builds a PostAdd draft from the start extra
 * and any share intent, and exposes it through getPost and setPost. While resumed, the activity
 * and the pager adapter are registered on the community repository bus, which carries page-move,
 * button-text and button-progress requests as well as the draft itself after each destination
 * update. Back and next are offered to the current step fragment first, and the caller can read
 * the published post's uuid through getResult.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.adapters.PostCategoryRecyclerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.community.PostDestinationsResponse;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.api.data.community.PostAnalysis;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.community.PostAddBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class PostAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the request code in startActivityForResult and as the result code in
     * finishWithResult, so getResult only has to compare the request code.
     */
    private static final int RESULT_CODE = 4;

    private static final String EXTRA_DATA = "com.bravelin.extra.DATA";
    /**
     * Carries the preselected destination uuid into the activity and the published post's uuid
     * back out in the result intent.
     */
    private static final String EXTRA_UUID = "com.bravelin.extra.UUID";

    private View mPrev;
    private View mClose;
    private PostAddTabsPagerAdapter mAdapter;
    private View mFooter;
    private ProgressButtonWidget mNext;

    /**
     * Draft being edited; setPost can replace it as a whole, and it is posted on the bus after the
     * own page or a destination page changes it.
     */
    private PostAdd post;

    private ProgressComponent mProgress;
    private AppicClient mService;

    public static Intent getStartIntent(@NonNull Context context, @Nullable String uuidSelect) {
        Intent intent = new Intent(context, PostAddActivity.class);

        intent.putExtra(EXTRA_UUID, uuidSelect);

        return intent;
    }

    /**
     * Does nothing without an activity or a destination uuid; otherwise the screen opens only
     * after LoginActivity.authorize reports success.
     */
    public static void startActivity(@Nullable final Activity activity, @Nullable final String uuidSelect) {
        if (activity == null || TextUtils.isEmpty(uuidSelect)) return;

        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;
                activity.startActivity(getStartIntent(activity, uuidSelect));
            }
        });
    }

    /**
     * Same checks as startActivity, but the screen is started with RESULT_CODE so the caller can
     * pass its onActivityResult arguments to getResult.
     */
    public static void startActivityForResult(@Nullable final Activity activity, @Nullable final String uuidSelect) {
        if (activity == null || TextUtils.isEmpty(uuidSelect)) return;

        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;
                activity.startActivityForResult(getStartIntent(activity, uuidSelect), RESULT_CODE);
            }
        });
    }

    /**
     * RESULT_CODE is set even when post is null; the uuid extra is then null, so getResult returns
     * null.
     */
    public void finishWithResult(@Nullable Post post) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_UUID, post == null ? null : post.getUuid());
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Returns null for any other request code or missing data; resultCode is not examined.
     */
    @Nullable
    public static String getResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != RESULT_CODE) return null;
        if (data == null) return null;
        return data.getStringExtra(EXTRA_UUID);
    }

    /**
     * Sets the draft defaults: own page selected, destination from the start extra, current app
     * language, POLL_ANSWERS_MIN empty poll answers and an empty date range; share data is applied
     * last so it can fill a missing destination.
     */
    private void initPost() {
        Intent intent = getIntent();

        Bundle extras = intent == null ? null : intent.getExtras();

        post = new PostAdd();

        post._own_select = true;
        post._destination_select = extras == null ? null : extras.getString(EXTRA_UUID);
        post.language = AppLanguage.getTwoLetter();

        post._answers = new ArrayList<>();
        for (int i = 0; i < PostAdd.POLL_ANSWERS_MIN; i++) post._answers.add("");
        post._dateRange = new Post.Poll();

        initPostFromShareIntent(intent, post);
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE copy text and streams into the draft; any other
     * action gets just the shortcut destination fallback.
     */
    private void initPostFromShareIntent(@Nullable Intent intent, @Nullable PostAdd post) {
        if (intent == null) return;

        if (post == null) post = new PostAdd();

        Timber.d("Sharing intent type: %s", intent.getType());

        // A share shortcut id is used as the destination uuid only when the start extra left none.
        if (TextUtils.isEmpty(post._destination_select)) {
            String uuid = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID);
            post._destination_select = uuid;
        }

        String action = intent.getAction();

        if (TextUtils.equals(action, Intent.ACTION_SEND) || TextUtils.equals(action, Intent.ACTION_SEND_MULTIPLE)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);

            if (!TextUtils.isEmpty(text)) {
                text = text.trim();

                // Example: a text of "  hello  " is trimmed to "hello" and copied to _share_text,
                // _text and _description.text1; only a text DeepLinkHelper sees as an http or
                // https link goes to _share_link and the analysis url instead.
                if (DeepLinkHelper.isHttpOrHttps(text)) {
                    // it is a link
                    post._share_link = text;

                    if (post._link_analysis == null) post._link_analysis = new PostAnalysis();
                    post._link_analysis.url = post._share_link;
                } else {
                    // consider it a share text, do not consider links inside share text
                    post._share_text = text;

                    // map share text to text and description text 1
                    post._text = post._share_text;

                    if (post._description == null) post._description = new PostAdd.Description();
                    post._description.text1 = post._text;
                }
            }

            if (TextUtils.equals(action, Intent.ACTION_SEND)) {
                // A single share gives at most one stream uri, wrapped in a one-element list; a
                // multiple share stores the list as received, which can be null.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    post._share_image_uris = new ArrayList<>(Collections.singleton(uri));
                }
            } else if (TextUtils.equals(action, Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                post._share_image_uris = uris;
            }

            // set as image post if stream uris are present
            if (post.hasShareUris()) {
                // Any shared stream uri presets the media category and photos subcategory, so
                // updateTitle shows that subcategory instead of a choose prompt.
                post._category = R.string.post_category_media;
                post._subcategory = R.string.post_category_photos;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The draft is built before the layout and pager, so it exists before any step fragment
        // can be created.
        initPost();

        setContentView(R.layout.activity_post_add);

        // Client authorized with the current session token; used by onResume for the destinations
        // search.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        mPrev = findViewById(R.id.back);
        mClose = findViewById(R.id.close);

        mAdapter = new PostAddTabsPagerAdapter(getSupportFragmentManager());

        mPager = findViewById(R.id.pager);
        // Keeps up to two pages on each side of the current one alive while swiping.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);

        mFooter = findViewById(R.id.footer);

        // header progress
        mProgress = new ProgressComponent(this, mPager, mAdapter);
        // The page listener is added only further down, so this direct call sets the first page's
        // footer, progress, button text and title.
        mProgress.onPageSelected(mPager.getCurrentItem());

        // next button
        mNext = new ProgressButtonWidget(findViewById(R.id.next), this);
        FontHelper.setTypefaceMedium(mNext.getTextView());

        mPager.addOnPageChangeListener(mProgress);

        // Back and close go to onClick; the next button was given this activity as listener when
        // its widget was built.
        ViewHelper.setClickListener(this, mPrev, mClose);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        savedInstanceState.getSerializable(EXTRA_DATA);
    }

    /**
     * Current page plus the offset; 0 gives the current index and -1 the previous one, with no
     * bounds check here.
     */
    private int getItemIndex(int increment) {
        return mPager.getCurrentItem() + increment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before the requests below so the PageEvent and draft posts they cause
        // reach both this activity and the adapter.
        CommunityRepository.instance().getBus().register(this);
        CommunityRepository.instance().getBus().register(mAdapter);

        // Runs on every resume; the loaded page comes back as a PageEvent handled in onData.
        if (!TextUtils.isEmpty(post._destination_select)) {
            CommunityRepository.instance().requestPage(post._destination_select, null, null, null, false);
        }
        // load own page with PostDestinationsResponse
        mService.postDestinationsSearch(null, 1).enqueue(new retrofit2.Callback<PostDestinationsResponse>() {
            @Override
            public void onResponse(Call<PostDestinationsResponse> call, Response<PostDestinationsResponse> response) {
                // api exception
                if (!response.isSuccessful()) {
                    // Non-2xx answers are logged with the request and body, then a generic error
                    // is shown.
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }

                PostDestinationsResponse data = response.body();
                // An empty body ends here without an error message.
                if (data == null) return;

                // add my own page to page list
                if (post == null) return;
                // Because this runs on every resume, the own page is added only when missing;
                // posting the draft then lets the adapter and onData(PostAdd) refresh.
                post.addOwnIfNotAdded(data.own_page);

                CommunityRepository.instance().getBus().post(post);
            }

            @Override
            public void onFailure(Call<PostDestinationsResponse> call, Throwable t) {
                // internal exception
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    @Override
    protected void onPause() {
        // Unregisters in reverse order of onResume, so bus events posted while paused reach
        // neither the activity nor the adapter.
        CommunityRepository.instance().getBus().unregister(mAdapter);
        CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back first tries to step to the previous page and finishes only when performBack
                // handled nothing; close finishes at once.
                if (performBack()) return;
                finish();
                break;
            case R.id.close:
                finish();
                break;
            case R.id.next:
                performNext();
                break;
        }
    }

    @Subscribe
    public void onData(PostAddTabsPagerAdapter.TransitionRequest request) {
        if (request == null) return;
        // Example: on page 2 an increment of 1 moves to page 3 and -1 to page 1, animated if the
        // request asks for it.
        mPager.setCurrentItem(getItemIndex(request.getIncrement()), request.animate());
    }

    @Subscribe
    public void onData(PostAddTabsPagerAdapter.ButtonTextRequest request) {
        if (request == null) return;
        ViewHelper.set(mNext.getTextView(), request.getTextResId());
    }

    @Subscribe
    public void onData(PostAddTabsPagerAdapter.ButtonProgressRequest request) {
        if (request == null) return;
        // Shows or hides the spinner on the next button; performNext and performBack check this
        // state.
        mNext.toggleProgress(request.isProgressVisible());
    }

    @Subscribe
    public void onData(@Nullable CommunityRepository.PageEvent event) {
        if (event == null || getActivity() == null) return;

        // A failed or empty page load only shows an error; the draft is not posted again.
        if (event.hasError() || !event.hasResult()) {
            // on page load error
            showUnknownAPIError();
            return;
        } else if (post.isDestinationSelectUuid(event.result)) {
            // loaded destination page (pre-selected page)
            post.toggleVisible(event.result, false);

            // For the preselected destination, an event page also copies its name and id into the
            // draft.
            if (event.result.isEvent()) {
                post._event_name = event.result.name;
                post._event_id = event.result.getId();
            }
        } else {
            // loaded additional destination page
            if (!post.isVisible(event.result)) return;
            // Other loaded pages are updated only if the draft already has them visible; pages not
            // visible are dropped without posting the draft.
            post.toggleVisible(event.result, false);
        }

        // Posting the updated draft lets the adapter and onData(PostAdd) see the change.
        CommunityRepository.instance().getBus().post(post);
    }

    @Subscribe
    public void onData(@Nullable PostAdd post) {
        if (post == null || mProgress == null) return;
        // Each posted draft refreshes the header title from its category and subcategory.
        mProgress.updateTitle(post);
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same rules as the back button.
        if (performBack()) return;
        super.onBackPressed();
    }

    public boolean performNext() {
        // Taps are ignored while the next button shows progress; otherwise the current step
        // fragment decides the result through accept().
        if (mNext.isProgress()) return false;

        hideKeyboard(this);

        if (mAdapter == null) return false;
        PostAddBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
        if (fragment == null) return false;

        return fragment.accept();
    }

    public boolean performBack() {
        hideKeyboard(this);

        // Returns true while progress is shown, so back neither changes page nor closes the
        // screen.
        if (mNext != null && mNext.isProgress()) return true;

        // if some inside fragment blocks back, do not execute back press
        if (mAdapter != null) {
            PostAddBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
            if (fragment != null && fragment.onBackPressed()) return true;
        }

        // do switch to previous item
        if (mPager == null || getItemIndex(0) == 0) return false;
        // On the first page false is returned so the caller finishes; otherwise it moves one page
        // back. Example: from index 2 it goes to 1 and returns true.
        mPager.setCurrentItem(getItemIndex(-1), true);

        return true;
    }

    public boolean isCurrent(PostAddBaseFragment baseFragment) {
        // True only when the given fragment is the same instance as the one on the current page.
        return baseFragment == mAdapter.getBaseFragment(getItemIndex(0));
    }

    public PostAdd getPost() {
        return post;
    }

    public void setPost(PostAdd post) {
        this.post = post;
    }

    /**
     * These toggles do nothing until onCreate has created mProgress.
     */
    public void toggleFooter(boolean visible) {
        if (mProgress != null) mProgress.toggleFooterVisible(visible);
    }

    public void toggleProgress(boolean visible) {
        if (mProgress != null) mProgress.toggleProgressVisible(visible);
    }

    public void toggleNextActive(boolean active) {
        if (mProgress != null) mProgress.toggleNextActive(active);
    }

    /**
     * Keeps the header progress bar, title, footer and next button in step with the selected page;
     * its views are looked up in the constructor, so the activity's layout must already be set.
     */
    public static class ProgressComponent implements ViewPager.OnPageChangeListener {
        private final Activity activity;
        private final ViewPager pager;
        private final PostAddTabsPagerAdapter adapter;

        private final ProgressBar progress;
        private final View overlay;
        private final ImageView mTitleIcon;
        private final TextView mTitleText;
        private final View mFooter;
        private final ProgressButtonWidget mNext;
        private final View mPrev;

        public ProgressComponent(Activity activity, ViewPager pager, PostAddTabsPagerAdapter adapter) {
            this.activity = activity;
            this.pager = pager;
            this.adapter = adapter;

            // header progress
            progress = activity.findViewById(R.id.progress);
            overlay = activity.findViewById(R.id.progress_overlay);

            mTitleIcon = activity.findViewById(R.id.title_icon);
            mTitleText = activity.findViewById(R.id.title_text);

            mFooter = activity.findViewById(R.id.footer);
            // Second wrapper on the same next view, built without a click listener and used only
            // to change text and background.
            mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
            mPrev = activity.findViewById(R.id.back);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            PostAddBaseFragment fragment = adapter.getBaseFragment(position);
            if (fragment != null) toggleFooterVisible(fragment.isFooterVisible());

            // Progress uses 100 units per page. Example: with 4 pages, position 1 gives max 400
            // and progress 200, a half-full bar; the last position shows publish instead of next.
            progress.setMax(adapter.getCount() * 100);
            progress.setProgress((position + 1) * 100, true);
            mNext.setText(position == adapter.getCount() - 1 ? R.string.publish : R.string.action_next);
            // Footer visibility and next-button state are left unchanged when no fragment exists
            // for the position.
            if (fragment != null) toggleNextActive(fragment.validate());

            updateTitle(adapter.getStepId(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Only step ids 1 and 2 set a title; any other id keeps the previous title.
         */
        public void updateTitle(int stepId) {
            switch (stepId) {
                case 1:
                    setTitle(R.string.post_add_choose_category, R.drawable.empty);
                    break;
                case 2:
                    setTitle(R.string.post_add_choose_subcategory, R.drawable.empty);
                    break;
            }
        }

        public void updateTitle(PostAdd post) {
            // Example: a category with subcategory 0 shows the choose-subcategory prompt; with
            // both set, the matching subcategory's name and add icon are shown, or the empty
            // string when there is no match.
            if (post._category <= 0) {
                setTitle(R.string.post_add_choose_category, R.drawable.empty);
            } else if (post._subcategory <= 0) {
                setTitle(R.string.post_add_choose_subcategory, R.drawable.empty);
            } else {
                PostCategoryRecyclerAdapter.PostCategory category = PostAddTabsPagerAdapter.getSubcategory(post._category, post._subcategory);
                if (category == null) {
                    setTitle(R.string.empty, R.drawable.empty);
                } else {
                    setTitle(category.name, category.iconAdd);
                }
            }
        }

        private void setTitle(int text, int icon) {
            ViewHelper.setOrHide(mTitleText, text);
            ViewHelper.setOrHide(mTitleIcon, icon);
        }

        public void toggleProgressVisible(boolean visible) {
            ViewHelper.setVisible(progress, visible);
            ViewHelper.setVisible(overlay, visible);
        }

        public void toggleFooterVisible(boolean visible) {
            ViewHelper.setVisible(mFooter, visible);
        }

        public void toggleNextActive(boolean active) {
            // Active and inactive states differ only in the background drawable; clicks are not
            // blocked here.
            mNext.setBackgroundResource(active ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
        }

    }

    @Override
    public String getChangesScreen() {
        return "space post add";
    }
}
