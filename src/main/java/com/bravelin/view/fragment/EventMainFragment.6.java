package com.bravelin.view.fragment;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.EventMainCustomTabsRecyclerAdapter;
import com.bravelin.adapters.EventMainPerformancesRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchTag;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventVenueBase;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.community.Page;
import com.bravelin.session.Session;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.ExpandableView;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookEventRsvpRequester;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.widget.recyclerview.PreCachingGridLayoutManager;
import com.bravelin.view.widget.timetable.ResponsiveObservableScrollView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Event overview screen: shows time, address, description, attributes, music styles, tags, lineup
 * and custom tabs for mEvent. It also handles check-in, check-out and follow actions. Each setter
 * returns early while mEvent is null.
 */
public class EventMainFragment extends BaseFragment implements
    View.OnClickListener
{
  private RecyclerView mLineupRecycler;
  private EventMainCustomTabsRecyclerAdapter mTabsAdapter;
  private WebView mInfoDescription;
  private TextView mInfoAddress;
  private ViewGroup mTagsContainer;
  private ViewGroup mMusicStyles;
  private View mMusicStylesContainer;
  private TextView mInfoTime;
  /**
   * Set while an expand or collapse animation runs so a second toggle is ignored until it
   * finishes.
   */
  private boolean mDescriptionIsExpanding;
  private String mLang;
  private PreCachingGridLayoutManager mLineupLayoutManager;
  /**
   * Height the description WebView is reduced to when collapsed.
   */
  private int mInfoDescriptionCollapsedHeight;
  private FacebookEventRsvpRequester mFacebookRsvpRequester;
  private View mGoingButton;
  private View mAttendingButton;
  private RecyclerView mTabsRecycler;
  private ResponsiveObservableScrollView mScroll;
  private UITheme mUI;
  private VariablesResponse mVariables;
  private boolean mDescriptionIsExpanded;
  private EventMainPerformancesRecyclerAdapter mLineupAdapter;
  private ImageView mStarView;
  private Event mEvent;
  private View mTabsContainer;
  private View mLineupContainer;
  private TextView mAttributeAge;
  private ImageView mAttributeCoatHanging;
  private ImageView mAttributeCreditCart;
  private TextView mInfoDescriptionExpandText;
  private ImageView mInfoDescriptionExpandIcon;
  private ImageView mAttributeWheelchair;
  private View mInfoDescriptionExpandContainer;
  private View mAttributesContainer;

  private void setInfoData()
  {
    if(mEvent == null) return;

    //region Time & Address

    if(mEvent.hasTimetableDays() && mEvent.timetable_days.size() > 1)
    {
      final ArrayList<String> timesOfDays = new ArrayList<>();
      // A set, so a time range shared by several days is passed only once as an occurrence.
      final HashSet<String> timesWithoutDates = new HashSet<>();

      for (Event.TimetableDay data : mEvent.timetable_days)
      {
        Event.DateRangeInfo info = data.getRange();
        // Days lacking a range or a calendar are skipped, so the list can end up empty and the
        // time view is then hidden.
        if(info == null) continue;

        Calendar now = data.getDayCalendar();
        if(now == null) continue;

        String date = BaseApplication.DayDateFormatShortMonth.format(now.getTime());
        String times = "(" + info.getTimes() + ")";

        timesWithoutDates.add(times);
        // For example, the date followed by three spaces and "(20:00 - 02:00)".
        timesOfDays.add(date + "   " + times);
      }

      final String string = Tools.join(Tools.getNewLine(), timesOfDays);
      ViewHelper.setVisible(mInfoTime, !TextUtils.isEmpty(string));
      ViewHelper.setTextOccurrences(mInfoTime, 0, R.dimen.text_size_medium, false, false,
          string, timesWithoutDates.toArray(new String[0]));
    }
    else
    {
      final Event.DateRangeInfo time = mEvent.getStartEndStrings();
      final boolean hasTime = time != null;
      ViewHelper.setVisible(mInfoTime, hasTime);
      if(hasTime)
      {
        final String date = time.getDates();
        final String times = "(" + time.getTimes() + ")";
        final String dateAndTime = date + "   " + times;

        ViewHelper.setTextOccurrences(mInfoTime, 0, R.dimen.text_size_medium, false, false,
            dateAndTime, new String[]{times});
      }
    }

    // Missing venue or address parts are passed as empty strings rather than null.
    final String location = Tools.join(", ", new String[]{
        mEvent.venue == null ? "" : mEvent.venue.name,
        mEvent.address == null ? "" : mEvent.address.city,
        mEvent.address == null ? "" : mEvent.address.street
    });
    if(TextUtils.isEmpty(location))
      ViewHelper.setVisible(mInfoAddress, false);
    else
    {
      ViewHelper.setVisible(mInfoAddress, true);
      final SpannableString content = new SpannableString(location);
      // Underlines the whole address text, from index 0 to its full length.
      content.setSpan(new UnderlineSpan(), 0, location.length(), 0);
      mInfoAddress.setText(content);
    }

    //endregion

    ViewHelper.setVisible(mInfoDescription, setDescription());
    // Must follow the line above, because the expand control is shown only when the description
    // view ended up visible.
    ViewHelper.setVisible(mInfoDescriptionExpandContainer, ViewHelper.anyVisible(mInfoDescription));

    //region Attributes

    //region Ensure Attributes Loaded
    mEvent.ensureAttributesLoaded();
    //endregion

    ViewHelper.setVisible(mAttributeWheelchair, mEvent.isWheelchairAccessible());
    ViewHelper.setVisible(mAttributeCreditCart, mEvent.hasCreditCards());
    // An empty string hides the age view; a minimum age of 18 shows "18+".
    ViewHelper.setOrHide(mAttributeAge, !mEvent.hasMinAge() ? "" :
        mEvent.getMinAge() + "+");
    ViewHelper.setVisible(mAttributeCoatHanging, mEvent.hasCoatHanging());
    ViewHelper.setVisible(mAttributeParking, mEvent.hasParking());

    // Runs after every attribute view has been set, so the container hides when all of them are
    // hidden.
    ViewHelper.setVisible(mAttributesContainer, ViewHelper.anyVisible(
        mAttributeWheelchair, mAttributeCreditCart, mAttributeAge,
        mAttributeCoatHanging, mAttributeParking));

    //endregion

    //region Music Styles

    final LayoutInflater inflater = LayoutInflater.from(getContext());
    // Passed through as shallowMuteStyles to filter the common and uncommon style lists.
    final Set<String> muteStyles = Session.instance().getMusicStyles();

    final boolean hasStyles = setMusicStyles(inflater, mEvent, mVariables, mLang, muteStyles, mMusicStyles,
        R.layout.list_view_row_event_main_music_style,
        R.layout.list_view_row_event_main_music_style, this);
    if(hasStyles) setUIMusicStyles();
    ViewHelper.setVisible(mMusicStylesContainer, hasStyles);

    //endregion

    //region Tags

    final boolean hasTags = setTags(inflater, mEvent, mTagsContainer, R.layout.list_view_row_event_main_tag, this);
    if (hasTags) setUITags();
    ViewHelper.setVisible(mTagsContainer, hasTags);

    //endregion
  }

  /**
   * Rebuilds tagsContainer with one clickable row per tag. The Tag object is stored on each row
   * for the click listener. Returns true only if at least one row was added.
   */
  public static boolean setTags(LayoutInflater inflater, Event event, ViewGroup tagsContainer, int tagLayout, View.OnClickListener onClick)
  {
    // Cleared first, so rows from a previous event go away even when this returns false.
    tagsContainer.removeAllViews();
    if (event == null || !event.hasTags()) return false;

    boolean hasTags = false;
    for (SearchTag tag : event.tags)
    {
      // Null tags and tags without a key get no row.
      if (tag == null || TextUtils.isEmpty(tag.key)) continue;
      final TextView textView = (TextView) inflater.inflate(R.layout.list_view_row_event_main_tag, tagsContainer, false);
      ViewHelper.setClickListener(textView, onClick);
      ViewHelper.setTag(tag, textView);
      ViewHelper.setOrHide(textView, tag.getDisplayName());
      tagsContainer.addView(textView);
      hasTags = true;
    }

    return hasTags;
  }

  /**
   * Rebuilds the container with the main style first, then common, then uncommon styles. Each row
   * stores the style key as its tag and shares clickListener. Returns true only if any row was
   * added.
   */
  public static boolean setMusicStyles(LayoutInflater inflater, Event event, VariablesResponse vars, String lang, Set<String> shallowMuteStyles,
                                       ViewGroup container, int mainStyleLayoutId, int styleLayoutId, View.OnClickListener clickListener)
  {
    container.removeAllViews();
    if (event == null) return false;

    // Styles must be loaded before hasMusicStyles is checked.
    event.ensureMusicStylesLoaded();
    if (!event.hasMusicStyles()) return false;

    final Page.MusicStyle mainStyle = event.getMainMusicStyleTranslated2(vars, lang);

    boolean hasStyles = false;
    if (mainStyle != null && !TextUtils.isEmpty(mainStyle.name))
    {
      TextView textView = (TextView) inflater.inflate(mainStyleLayoutId, container, false);
      ViewHelper.setOrHide(textView, mainStyle.name);
      FontHelper.setTypeface(textView);
      container.addView(textView);
      ViewHelper.setTag(mainStyle.key, textView);
      ViewHelper.setClickListener(textView, clickListener);
      hasStyles = true;
    }

    final ArrayList<Page.MusicStyle> commonStyles =
        event.getMusicStylesTranslatedCommon2(vars, lang, shallowMuteStyles);
    if (commonStyles != null) for (Page.MusicStyle style : commonStyles)
    {
      // Skips the main style's key so it is not listed a second time.
      if (style == null || TextUtils.isEmpty(style.name)
          || (mainStyle != null && TextUtils.equals(mainStyle.key, style.key))
          ) continue;
      TextView textView = (TextView) inflater.inflate(mainStyleLayoutId, container, false);
      ViewHelper.setOrHide(textView, style.name);
      FontHelper.setTypeface(textView);
      container.addView(textView);
      ViewHelper.setTag(style.key, textView);
      ViewHelper.setClickListener(textView, clickListener);
      hasStyles = true;
    }

    final ArrayList<Page.MusicStyle> uncommonStyles =
        event.getMusicStylesTranslatedUncommon2(vars, lang, shallowMuteStyles);
    if (uncommonStyles != null) for (Page.MusicStyle style : uncommonStyles)
    {
      if (style == null || TextUtils.isEmpty(style.name)
          || (mainStyle != null && TextUtils.equals(mainStyle.key, style.key))
          ) continue;
      // Only uncommon styles use styleLayoutId; the main and common rows use mainStyleLayoutId.
      TextView textView = (TextView) inflater.inflate(styleLayoutId, container, false);
      ViewHelper.setOrHide(textView, style.name);
      FontHelper.setTypeface(textView);
      container.addView(textView);
      ViewHelper.setTag(style.key, textView);
      ViewHelper.setClickListener(textView, clickListener);
      hasStyles = true;
    }

    return hasStyles;
  }

  /**
   * Prefers the trimmed long description and falls back to the trimmed short one. For example, a
   * long description of only spaces uses the short one. Returns false and leaves the WebView
   * untouched when both are empty. mUI must be set before this runs.
   */
  private boolean setDescription()
  {
    if (mEvent == null) return false;
    String description = mEvent.long_description;

    if (!TextUtils.isEmpty(description)) description = description.trim();
    if (TextUtils.isEmpty(description)) description = mEvent.short_description;

    if (!TextUtils.isEmpty(description)) description = description.trim();
    if (TextUtils.isEmpty(description)) return false;

    WebViewHelper.setWebView(mInfoDescription, description, 24, 24,
        WebViewHelper.colorToHex(mUI.getBackgroundTextColor()),
        WebViewHelper.colorToHex(mUI.getPrimaryColor()));
    return true;
  }


  /**
   * Swaps the label and chevron at once, then animates the WebView between its collapsed height
   * and full size.
   */
  private void toggleDescriptionExpanded(final boolean expanded, final boolean scroll)
  {
    if (mDescriptionIsExpanding) return;

    mDescriptionIsExpanding = true;
    ViewHelper.setOrHide(mInfoDescriptionExpandText, expanded ? R.string.read_less : R.string.read_more);
    ViewHelper.setOrHide(mInfoDescriptionExpandIcon, expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_right);
    ExpandableView.toggleExpanded(expanded, mInfoDescription, mInfoDescription, mInfoDescriptionCollapsedHeight, new DoneHandler<Integer>()
    {
      public void onDone(Integer delta)
      {
        // Reset only in onDone; onFailure leaves the flag as it is.
        mDescriptionIsExpanding = false;
        // Scrolling happens only on collapse and only when the caller asks for it, using the delta
        // reported by the animation.
        if (scroll && !expanded) mScroll.scrollBy(0, delta);
      }

      public void onFailure(Throwable e)
      {
      }
    });
    // Recorded right away, before the animation completes.
    mDescriptionIsExpanded = expanded;
  }

  private void setLineupData()
  {
    if(mEvent == null) return;

    final ArrayList<Object> lineup = mEvent.getPerformancesForMainFragment();
    final boolean hasLineup = !lineup.isEmpty();
    ViewHelper.setVisible(mLineupContainer, hasLineup);
    if(!hasLineup) return;

    EventMainPerformancesRecyclerAdapter.sort(true, lineup);
    // Appended after sorting so the More entry always stays last.
    lineup.add(new EventMainPerformancesRecyclerAdapter.More());

    //noinspection unchecked
    mLineupAdapter.clear();
    mLineupAdapter.addAll(lineup);
    // Span count and fixed height come from the adapter, so both are set after addAll.
    mLineupLayoutManager.setSpanCount(mLineupAdapter.getRowsCount());
    ViewHelper.setHeightPx(mLineupRecycler, mLineupAdapter.getRecyclerHeight());
    mLineupAdapter.notifyDataSetChanged();
  }

  private void setCustomTabsData()
  {
    if(mEvent == null) return;
    final ArrayList<Event.CustomTab> tabs = mEvent.getCustomTabs();
    final boolean visible = !tabs.isEmpty();
    ViewHelper.setVisible(mTabsContainer, visible);
    if (!visible) return;
    mTabsAdapter.clear();
    mTabsAdapter.addAll(tabs);
    ViewHelper.setHeightPx(mTabsRecycler, mTabsAdapter.getRecyclerHeight());
    mTabsAdapter.notifyDataSetChanged();
  }

  private void setStar(EventVenueBase event)
  {
    if(event == null) return;
    final boolean isInterested = StatusManager.isEventInterested(event.getId());
    mStarView.setImageResource(isInterested ? R.drawable.ic_heart_full : R.drawable.ic_heart_empty);
  }

  public void setGoingButton()
  {
    final Event event = mEvent;
    if(event == null) return;

    final boolean isAttending = StatusManager.isEventAttending(event.getId());
    // Exactly one of the attending and going buttons is visible at a time.
    ViewHelper.setVisible(mAttendingButton, isAttending);
    ViewHelper.setVisible(mGoingButton, !isAttending);
  }

  private boolean mSetInterested;
  private boolean mSetAttending;
  private ImageView mAttributeParking;

  private void attemptCheckIn(final boolean visitors)
  {
    final FragmentActivity activity = getActivity();
    // Check-in needs an APIActivity; without one, nothing happens.
    if(activity == null || !(activity instanceof APIActivity)) return;

    BaseActivity.attemptCheckIn((APIActivity) activity, mEvent.getId(), null,
        mSetAttending ? 5 : 0,
        new SuccessHandler()
        {
          public void onSuccess()
          {
            // The fragment may have lost its event by the time the request returns.
            if(mEvent == null) return;
            // The local flag and StatusManager are both updated before the Facebook RSVP request.
            mEvent.is_user_checked_in = true;
            StatusManager.getInstance().toggleEventAttending(getActivity(), mEvent.getId(),
                Session.instance().getId(), true, false);

            mFacebookRsvpRequester.requestIfNeeded(EventMainFragment.this,
                R.string.facebook_add_event_rsvp_status_attending, new DoneHandler<Void>()
                {
                  public void onDone(Void result)
                  {
                    final Context context = getContext();
                    // Visitors open only when requested and while the fragment still has a
                    // context, after the RSVP request finishes.
                    if(context == null || !visitors) return;
                    final IntentStarterActivity.Temp store = IntentStarterActivity.Temp.getInstance();
                    // Set before starting the visitors screen, which reads it from the shared
                    // store.
                    store.visitorsShare = true;
                    EventVisitorsActivity.startActivity(context, mEvent.id, mEvent.name, mEvent, 0);
                  }

                  public void onFailure(Throwable e)
                  {
                  }
                });
          }
        });
  }

  private void attemptCheckOut()
  {
    final FragmentActivity activity = getActivity();
    if(activity == null) return;

    BaseActivity.attemptCheckOut((APIActivity) activity, mEvent.getId(), null, null,
        new SuccessHandler()
        {
          public void onSuccess()
          {
            if(mEvent == null) return;
            // Mirrors check-in: the local flag and StatusManager are cleared, then the
            // not-attending RSVP is requested.
            mEvent.is_user_checked_in = false;
            StatusManager.getInstance().toggleEventAttending(getActivity(), mEvent.getId(),
                Session.instance().getId(), false, false);

            mFacebookRsvpRequester.requestIfNeeded(EventMainFragment.this,
                R.string.facebook_add_event_rsvp_status_not_attending,
                new DoneHandler<Void>()
            {
              public void onDone(Void result)
              {
              }

              public void onFailure(Throwable e)
              {
              }
            });
          }
        });
  }

  private void attemptSetFollow(final boolean follow)
  {
    if(mEvent == null) return;
    new EventMainActivity.Helper<>()
    .attemptSetFollow(getContext(), mEvent, false, follow,
        mSetInterested ? 5 : 0,
        new DoneHandler<Event>()
        {
          public void onDone(Event result)
          {
            // mEvent is replaced by the returned event, and the RSVP text is chosen from
            // StatusManager's state afterwards, not from the follow argument.
            mEvent = result;
            final boolean followed = StatusManager.isEventInterested(mEvent.getId());
            mFacebookRsvpRequester.requestIfNeeded(EventMainFragment.this,
                followed ? R.string.facebook_add_event_rsvp_status_interested :
                    R.string.facebook_add_event_rsvp_status_not_interested, new DoneHandler<Void>()
            {
              public void onDone(Void result)
              {
              }

              public void onFailure(Throwable e)
              {
              }
            });
            // Runs after the RSVP request is issued, not after it completes.
            StatusManager.getInstance().requestViewUpdate();
          }

          public void onFailure(Throwable e)
          {
          }
        });
  }

  private void attemptToggleFollow()
  {
    if(mEvent == null) return;
    attemptSetFollow(new EventMainActivity.Helper<>().isFollowed(mEvent));
  }

}
