/*
 * Shows the discover screen by hosting a DiscoverFragment in the form container, and drives a
 * layered parallax background behind it. Three stacked image views hold the previous, current and
 * next highlighted events. A listener built by getOnPageChangeListener cross-fades them as the
 * events pager scrolls, fades two background groups as the list scrolls, grows the my-events row
 * and asks the fragment to show or hide the categories bar. The listener's base class merges pager
 * and RecyclerView callbacks into one onChanged call that carries the latest values from both. The
 * activity also registers on the repository bus only while resumed.
 */
package com.bravelin.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.MainRecyclerAdapter;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.fragment.DiscoverFragment;

public class MainActivity extends BaseMainActivity {

    private DiscoverFragment mFragment;
    private ImageView mBackgroundPrevious;
    private ImageView mBackground;
    private ImageView mBackgroundForward;
    private View mRoot;
    private View mBackgrounds1;
    private View mBackgrounds2;

    /**
     * Returns intent with instance of this activity. Setting special indicator for search fragment
     */
    public static Intent getStartIntent(Context context, boolean initSearch) {
        Intent intent = new Intent(context, MainActivity.class);
        // Carries the search flag to the fragment: onCreate passes all intent extras to
        // DiscoverFragment.instance.
        intent.putExtra("com.bravelin.extra.SEARCH", initSearch);
        return intent;
    }


    public static Intent getStartIntent(Context context) {
        return getStartIntent(context, false);
    }

    public static void startActivity(Context context) {
        context.startActivity(getStartIntent(context));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle fragmentExtras = intent == null ? null : intent.getExtras();
        // The theme is built before the layout is inflated so it is ready when setUI first runs in
        // onResume.
        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));
        setContentView(R.layout.activity_discover);
        setTitle(R.string.my_festivals);
        getBottomToolbar().setDiscoverActive(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On a fresh start a new fragment is added; after recreation the FragmentManager has
        // already restored it, so the existing instance is looked up instead of adding a
        // duplicate.
        if (savedInstanceState == null) {
            mFragment = DiscoverFragment.instance(fragmentExtras);
            fragmentManager.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (DiscoverFragment) fragmentManager.findFragmentById(R.id.form);
        }
        mRoot = findViewById(R.id.root);
        mBackgrounds1 = findViewById(R.id.bgs);
        mBackgrounds2 = findViewById(R.id.bgs2);
        mBackgroundPrevious = findViewById(R.id.bg_back);
        mBackground = findViewById(R.id.bg);
        mBackgroundForward = findViewById(R.id.bg_forward);
    }


///////////////////////////////////
////// Lifecycle Operations  //////
///////////////////////////////////

    private void setUI() {
        // In dark mode the root takes the theme's background colour; in light mode it uses the
        // fixed gray_ef colour.
        if (mUI == null) return;
        ViewHelper.setBackgroundColorInt(mRoot,
                mUI.isDark() ? mUI.getBackgroundColor() : ContextCompat.getColor(this, R.color.gray_ef));
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume, before setUI reads it, so a dark-mode change made while the
        // screen was away is applied on return.
        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));
        super.onResume();
        setUI();
        // Registration here is paired with the unregister in onPause, so the activity only
        // receives bus events while in the foreground.
        DiscoverActivityRepository.instance().getBus().register(this);
        if (mFragment != null) {
            mFragment.refreshWelcome();
        }
    }

    @Override
    protected void onPause() {
        DiscoverActivityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume Back; the default handling runs only if it
        // returns false.
        if (mFragment != null && mFragment.onBackPressed()) return;
        super.onBackPressed();
    }


/////////////////////////////////
////// Options Menu  /////////////
/////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(int id) {
        // Menu items go to the fragment first and fall back to the base activity only when it does
        // not handle the id.
        if (mFragment != null && mFragment.onOptionsItemSelected(id)) return true;
        return super.onOptionsItemSelected(id);
    }


/////////////////////////////////
/////////  Parallax  ////////////
////////////////////////////////

    public OnPageChangeAndScrollListenerMainActivity getOnPageChangeListener(final MainRecyclerAdapter adapter, LinearLayoutManager layoutManager,
                                                                             final DoneHandler<Boolean> showCategoriesHandler, DoneHandler<Void> sectionChangedHandler, int mainRecyclerViewPaddingTopDefault) {
        // The anonymous subclass caches measurements in its fields, using -1 or 0 to mean not
        // measured yet; onRefresh returns them all to those values so everything is measured
        // again.
        OnPageChangeAndScrollListenerMainActivity listener = new OnPageChangeAndScrollListenerMainActivity(layoutManager, mainRecyclerViewPaddingTopDefault, sectionChangedHandler) {

            float alpha1;
            float alpha2;
            private Boolean mCategoriesShown;
            private int myEventsAvailableWidth;
            private int myEventsHeightMaximum;
            private int myEventsInitialHeight;
            private int myEventsInitialWidth;
            private int myEventsWidthDifference;
            float prevMainViewPagerScrollOffset;
            float prevRecyclerScrollOffset;
            private int mCategoriesMinTopY = -1;
            private int mCategoriesParallaxDoneForRecyclerScrollYOffset = -1;
            private float mMyEventsParallaxDoneForRecyclerScrollYOffset = -1;
            boolean back = false;
            boolean inactive = false;
            int mPrevPagerPosition = -1;
            boolean mMyEventsHandled = false;


            @Override
            public void init() {
                super.init();
            }

            private boolean isInactive() {
                return inactive;
            }

            @Override
            public void setInactive(boolean inactive) {
                this.inactive = inactive;
            }

            @Override
            public void onChanged(int pagerPosition, float pagerPositionOffset, int pagerPositionOffsetPixels, int recyclerScrollY,
                                  float recyclerScrollYOffset, float mainViewPagerScrollOffset, boolean force) {
                // Alphas are skipped only while the listener is inactive and the call is not
                // forced; a forced call always applies them.
                final boolean setAlphas = isInactive() && !force ? false : true;

                // A new pager position swaps images instead of fading. Going back from 3 to 2, the
                // pager already reports position 2 while page 3 still fills the screen, so
                // currentPosition stays 3: the middle view shows event 3 and the previous view
                // shows event 2, and the later fade of the middle view reveals event 2. Going
                // forward to 3 puts event 3 in the middle, 4 forward and 2 previous.
                if (mPrevPagerPosition != pagerPosition) {
                    back = mPrevPagerPosition > pagerPosition;
                    int currentPosition = back ? mPrevPagerPosition : pagerPosition;
                    // Neighbour indexes can be one before or past the list; setImage falls back to
                    // a drawable when it gets a null event or one without a photo.
                    final EventHighlighted previous = adapter.getMyEvent(currentPosition - 1);
                    final EventHighlighted current = adapter.getMyEvent(currentPosition);
                    final EventHighlighted next = adapter.getMyEvent(currentPosition + 1);
                    if (back) {
                        setImage(mBackground, current, null, 0);
                        setImage(mBackgroundForward, next, null, 1);
                        setImage(mBackgroundPrevious, previous, null, -1);
                        if (setAlphas) {
                            mBackgroundPrevious.setAlpha(0f);
                            mBackground.setAlpha(1f);
                            mBackgroundForward.setAlpha(0f);
                        }
                    } else {
                        // Forward moves load the current image first; only after it reports
                        // success, plus a 200 ms delay, are the alphas reset and the neighbours
                        // loaded.
                        setImage(mBackground, current, new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                // set the neighbouring events once the current one is shown
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (setAlphas) {
                                            mBackgroundPrevious.setAlpha(0f);
                                            mBackground.setAlpha(1f);
                                            mBackgroundForward.setAlpha(0f);
                                        }
                                        setImage(mBackgroundForward, next, null, 1);
                                        setImage(mBackgroundPrevious, previous, null, -1);
                                    }
                                }, 200);
                            }
                        }, 0);
                    }
                    // The call that detects a position change returns here, so the fades and
                    // parallax run from the next scroll callback.
                    mPrevPagerPosition = pagerPosition;
                    return;
                }
                // Back: the previous image is fully shown and the middle one fades with the
                // offset, going from 1 toward 0 as page n comes in. Forward: the middle image is
                // fully shown and the forward one fades in with the offset.
                if (setAlphas) {
                    if (back) {
                        mBackgroundForward.setAlpha(0f);
                        mBackgroundPrevious.setAlpha(1f);
                        mBackground.setAlpha(pagerPositionOffset);
                    } else {
                        mBackgroundPrevious.setAlpha(0f);
                        mBackground.setAlpha(1f);
                        mBackgroundForward.setAlpha(pagerPositionOffset);
                    }
                    prevRecyclerScrollOffset = recyclerScrollYOffset;
                    // Background groups fade out as the list scrolls: an offset of 0.25 gives
                    // alpha 0.75, and any offset of 1 or more gives 0.
                    alpha1 = recyclerScrollYOffset < 1 ? 1f - recyclerScrollYOffset : 0;
                    mBackgrounds1.setAlpha(alpha1);

                    prevMainViewPagerScrollOffset = mainViewPagerScrollOffset;
                    alpha2 = mainViewPagerScrollOffset < 1 ? 1f - mainViewPagerScrollOffset : 0;
                    mBackgrounds2.setAlpha(alpha2);
                }
                // expand my events height while scrolling
                performMyEventsParallax(recyclerScrollYOffset, adapter);
                // show categories as toolbar
                performCategoriesParallax(recyclerScrollY, adapter);
            }


//////////////////////////
//// Categories ////////
//////////////////////////

            private void performCategoriesParallax(int recyclerScrollY, MainRecyclerAdapter adapter) {
                // Runs once per distinct scroll position. The threshold is measured once, as the
                // categories row's top plus 16 dp, and needs the row to be bound, otherwise
                // nothing happens until it is.
                if (mCategoriesParallaxDoneForRecyclerScrollYOffset == recyclerScrollY) return;
                if (adapter == null) return;
                if (mCategoriesMinTopY == -1) {
                    if (adapter.mCategoriesHolder == null || adapter.mCategoriesHolder.itemView == null) return;
                    mCategoriesMinTopY = adapter.mCategoriesHolder.itemView.getTop() + Tools.dpToPx(16);
                }
                boolean showCategories = recyclerScrollY >= mCategoriesMinTopY;
                // The handler is called on the first evaluation (mCategoriesShown is still null)
                // and afterwards only when the visibility actually flips.
                if (mCategoriesShown == null || showCategories != mCategoriesShown) {
                    onToggleCategories(showCategories);
                    mCategoriesShown = showCategories;
                }
                mCategoriesParallaxDoneForRecyclerScrollYOffset = recyclerScrollY;
            }


//////////////////////////
//// My Events Expanders ////////
//////////////////////////

            private void performMyEventsParallax(float recyclerScrollYOffset, MainRecyclerAdapter adapter) {
                // Offsets above 1 mean the first row is off screen, so the height is left as last
                // set.
                if (recyclerScrollYOffset > 1) return;
                if (mMyEventsParallaxDoneForRecyclerScrollYOffset == recyclerScrollYOffset) return;
                if (adapter == null || !adapter.hasMyEvents()) return;
                // The starting height comes from the row's minimum height and the starting width
                // from the measured width of the first my-event item; either one missing makes
                // this call return so it is retried later.
                if (myEventsInitialHeight <= 0) {
                    if (adapter.mMyEventsHolder == null || adapter.mMyEventsHolder.itemView == null) return;
                    myEventsInitialHeight = adapter.mMyEventsHolder.itemView.getMinimumHeight();
                }
                if (myEventsInitialWidth <= 0) {
                    if (adapter.mMyEventsHolder == null || adapter.mMyEventsHolder.mPager == null) return;
                    View firstItem = adapter.mMyEventsHolder.mPager.findViewById(R.id.item_my_event);

                    if (firstItem == null) return;
                    myEventsInitialWidth = firstItem.getMeasuredWidth();
                }
                if (myEventsAvailableWidth <= 0) {
                    // The width the row may grow to is the screen width minus 32 dp.
                    myEventsAvailableWidth = Tools.getScreenWidthPx(getApplicationContext()) - Tools.dpToPx(32);
                }
                if (myEventsAvailableWidth <= 0 || myEventsInitialWidth <= 0 || myEventsInitialHeight <= 0) return;

                // Growth equals the width gap. Example: item width 280, available 328 and start
                // height 200 give a difference of 48 and a maximum height of 248.
                if (myEventsWidthDifference <= 0) {
                    myEventsWidthDifference = myEventsAvailableWidth - myEventsInitialWidth;
                    myEventsHeightMaximum = myEventsInitialHeight + myEventsWidthDifference;
                }

                if (myEventsWidthDifference <= 0 || adapter == null || adapter.mMyEventsHolder == null || adapter.mMyEventsHolder.itemView == null)
                    return;
                // With that example, offset 0.25 interpolates to 0.45 and gives 200 + 21.6,
                // truncated to 221; offset 0.6 gives 251.84 before the cap, so the height stays at
                // 248 from an offset of about 0.56.
                int currentValue = (int) (myEventsInitialHeight + myEventsWidthDifference * getScrollOffsetInterpolation(recyclerScrollYOffset));
                currentValue = Math.min(currentValue, myEventsHeightMaximum);
                adapter.mMyEventsHolder.itemView.setMinimumHeight(currentValue);
                mMyEventsParallaxDoneForRecyclerScrollYOffset = recyclerScrollYOffset;
            }

            @Override
            public void onToggleCategories(boolean show) {
                // Passes the decision to the caller's handler, if one was given; the listener
                // itself changes no views for categories.
                if (showCategoriesHandler != null) {
                    showCategoriesHandler.onDone(show);
                }
            }


//////////////////////////
//// Helpers //////
//////////////////////////

            private void setImage(ImageView view, EventHighlighted mHighlightedEvent, final SuccessHandler handler, int i) {
                // Events with a photo are loaded blurred and the handler is handed to that loader.
                if (mHighlightedEvent != null && !TextUtils.isEmpty(mHighlightedEvent.photo)) {
                    ViewHelper.setBlurred(view, mHighlightedEvent.photo, handler);
                    return;
                }
                // Without a photo, the middle slot gets a themed pink gradient when the adapter
                // has no events at all; every other case clears the view to the empty drawable.
                if (i == 0 && adapter != null && !adapter.hasMyEvents()) {
                    view.setImageResource(mUI != null && mUI.isDark()
                            ? R.drawable.bg_highlighted_pink_gradient_dark :
                            R.drawable.bg_highlighted_pink_gradient_light);
                } else {
                    view.setImageResource(R.drawable.empty);
                }
                // The fallback paths call the handler at once, so the forward branch of onChanged
                // still goes on to load the neighbours.
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onRefresh() {
                super.onRefresh();
                alpha2 = 0;
                prevMainViewPagerScrollOffset = 0;
                prevRecyclerScrollOffset = 0;
                alpha1 = 0;
                back = false;
                // Clearing the previous position makes the next onChanged take the position-change
                // branch and load fresh images.
                mPrevPagerPosition = -1;
                mMyEventsHandled = false;
                myEventsInitialHeight = 0;
                myEventsInitialWidth = 0;
                myEventsAvailableWidth = 0;
                myEventsHeightMaximum = 0;
                mMyEventsParallaxDoneForRecyclerScrollYOffset = -1;
                myEventsWidthDifference = 0;
                mCategoriesParallaxDoneForRecyclerScrollYOffset = -1;
                mCategoriesMinTopY = -1;
            }

            private float getScrollOffsetInterpolation(float recyclerScrollYOffset) {
                // Scales the offset by 1.8, so 0.5 becomes 0.9.
                return recyclerScrollYOffset + 0.8f * recyclerScrollYOffset;
            }

            @Override
            public void onPageSelected(int pagerPosition) {
            }
        };
        // init is called before the listener is handed out so subclasses can set up state.
        listener.init();
        return listener;
    }


    /**
     * Scroll listener
     */

    public static class OnPageChangeAndScrollListenerMainActivity extends RecyclerView.OnScrollListener implements ViewPager.OnPageChangeListener {

        /**
         * Both callback sources write into the fields below, so each onChanged call gets the
         * newest pager values together with the newest list values.
         */
        private final DoneHandler<Void> sectionChangedHandler;
        private final LinearLayoutManager layoutManager;
        private final int paddingTopDefault;
        private float scrollYOffset, mainViewPagerScrollOffset;
        private int scrollY, pagerPosition, pagerPositionOffsetPixels, calculatedMyEventsPaddingTop;
        private float pagerPositionOffset;


        OnPageChangeAndScrollListenerMainActivity(LinearLayoutManager layoutManager, int paddingTopDefault, DoneHandler<Void> sectionChangedHandler) {
            super();
            this.layoutManager = layoutManager;
            this.paddingTopDefault = paddingTopDefault;
            this.sectionChangedHandler = sectionChangedHandler;
        }

        public void init() {

        }

        public void setInactive(boolean inactive) {

        }

// Pager

        @Override
        public void onPageScrolled(int pagerPosition, float positionOffset, int positionOffsetPixels) {
            // Pager values are stored so later list scroll events can pass them on, then onChanged
            // runs with the last known list values.
            this.pagerPosition = pagerPosition;
            this.pagerPositionOffset = positionOffset;
            this.pagerPositionOffsetPixels = positionOffsetPixels;

            onChanged(pagerPosition, positionOffset, positionOffsetPixels, scrollY, scrollYOffset, mainViewPagerScrollOffset, false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int pagerPosition) {
        }


// RecyclerView

        @Override
        public void onScrolled(RecyclerView recyclerView, int axisX, int axisY) {
            super.onScrolled(recyclerView, axisX, axisY);
            // While the first item is visible, its distance above the padding line becomes scrollY
            // and that distance over its height becomes the offset. Example: padding 40, top -110
            // and height 400 give scrollY 150 and offset 0.375. Once it is gone, the offset is
            // pinned to 1 and scrollY to the list height.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem == 0) {
                View child = layoutManager.getChildAt(firstVisibleItem);
                if (child == null) return;

                // The top padding is read once from the child's tag, or paddingTopDefault is used;
                // a value of 0 means it is read again on the next scroll.
                if (calculatedMyEventsPaddingTop == 0) {
                    calculatedMyEventsPaddingTop = ViewHelper.getTagAsInteger(child, paddingTopDefault);
                }
                int top = child.getTop() - calculatedMyEventsPaddingTop;
                int height = child.getMeasuredHeight();
                scrollY = Math.abs(top);
                scrollYOffset = scrollY / (float) height;
            } else {
                scrollY = recyclerView.getMeasuredHeight();
                scrollYOffset = 1f;
            }
            onChanged(pagerPosition, pagerPositionOffset, pagerPositionOffsetPixels, scrollY, scrollYOffset, mainViewPagerScrollOffset, false);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The section handler is told only when scrolling comes to rest, not on every scrolled
            // pixel.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (sectionChangedHandler != null) {
                    sectionChangedHandler.onDone(null);
                }
            }
            super.onScrollStateChanged(recyclerView, newState);
        }

        /**
         * Hook with no behaviour; the subclass returned by getOnPageChangeListener overrides it.
         * Both callbacks here pass false as the last argument.
         */
        public void onChanged(int pagerPosition, float pagerPositionOffset, int pagerPositionOffsetPixels, int recyclerScrollY,
                              float recyclerScrollYOffset, float mainViewPagerScrollOffset, boolean isAlphaAnimation) {

        }


        public void onChanged() {
        }

        public void onToggleCategories(boolean show) {

        }

        /**
         * Clears the combined scroll state and the cached padding so the next callbacks start from
         * the top of the first page.
         */
        public void onRefresh() {
            pagerPosition = 0;
            pagerPositionOffset = 0;
            pagerPositionOffsetPixels = 0;
            scrollY = 0;
            scrollYOffset = 0;
            mainViewPagerScrollOffset = 0;

            calculatedMyEventsPaddingTop = 0;
        }

    }

    @Override
    public String getStatEventName() {
        // Name used for this screen's stats events.
        return "Highlighted";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        // Stats for this screen are sent when it pauses.
        return true;
    }

}
