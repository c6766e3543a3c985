/*
 * Shows highlighted events as view pager pages, each inflated from a layout and filled from an
 * EventHighlighted. A page holds a Picasso photo loaded once the view is measured, a live
 * countdown to the event start, a live-stream badge, the name, the music style with venue and
 * city, the date and a calendar button. The measured photo width is saved in app preferences under
 * KEY_WIDTH, so the static cache method can prefetch a photo with the same resize and rounding
 * before any page exists. Unit labels are fixed in the constructor. updateCurrentMusicStyles swaps
 * the user's styles and can notify the pager.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.CalendarHelper;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.tracker.tray.AppPreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainMyEventsPagerAdapter extends PagerAdapter {
    /**
     * Preference key for the last measured photo width in pixels.
     */
    public static final String KEY_WIDTH = "com.bravelin.discover.width";
    private final VariablesResponse variables;
    private final String lang;
    private final int maxWidth;
    private final int appWidth;
    /**
     * Countdown unit suffixes, chosen once in the constructor by screen width.
     */
    private final String days, day, hours, hour, minutes, seconds, now;
    private final boolean hasCalendarInstalled;
    private final View.OnClickListener listener;
    private final Activity activity;
    /**
     * Passed unchanged to each page's ElapsedTimer together with the event's minimum date.
     */
    private final int serverTimeDifference;
    private LayoutInflater inflater;
    private final UITheme ui;
    /**
     * The adapter's own copy of the events passed to the constructor. A null or empty argument
     * leaves it empty.
     */
    private List<EventHighlighted> list = new ArrayList<>();
    private Set<String> userMusicStyles = new HashSet<>();

    public static class ViewHolder {
        public final View mRoot;
        public final ImageView mPhoto;
        public final View mBadge;
        public final TextView mBadgeText;
        public final TextView mTimer;
        public final View mNameContainer;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mDate;
        public final ImageView mButtonCalendar;

        public ViewHolder(View view) {
            mRoot = view.findViewById(R.id.item_my_event);
            mPhoto = view.findViewById(R.id.photo);
            mBadge = view.findViewById(R.id.badge);
            mBadgeText = view.findViewById(R.id.badge_text);
            mTimer = view.findViewById(R.id.timer);
            mNameContainer = view.findViewById(R.id.name_container);
            mName = view.findViewById(R.id.name);
            mAddress = view.findViewById(R.id.address);
            mDate = view.findViewById(R.id.date);
            mButtonCalendar = view.findViewById(R.id.action_calendar_add);
        }
    }

    /**
     * Builds the photo request that both page binding and cache use. It loads a square-resized URL
     * from Resizer, center-crops it to width by width, and rounds only the top corners with a 30dp
     * radius. Because both paths use this one builder, a prefetch asks for the same parameters a
     * page later uses.
     */
    private static RequestCreator getPicassoRequest(final String photo, final int width) {
        return Picasso.get().load(Resizer.resizeSquare1000(photo)).noFade().resize(width, width).centerCrop()
                .transform(new SquareRoundedCornersTransformation(Tools.dpToPx(30), 0, width, SquareRoundedCornersTransformation.CornerType.TOP));
    }

    /**
     * Persists the width through AppPreferences, creating a new preferences object on each call.
     */
    public static void setWidth(int width) {
        new AppPreferences(BaseApplication.getAppContext())
                .put(KEY_WIDTH, width);

    }

    /**
     * Returns 0 until a page has measured and stored a width.
     */
    public static int getWidth() {
        return new AppPreferences(BaseApplication.getAppContext())
                .getInt(KEY_WIDTH, 0);
    }

    /**
     * Prefetches only when the photo is non-empty and a width was already stored. Before the first
     * page has been laid out, this does nothing.
     */
    public static void cache(final String photo) {
        if (TextUtils.isEmpty(photo)) {
            return;
        }
        final int width = getWidth();
        if (width > 0) {
            ViewHelper.cachePicasso(getPicassoRequest(photo, width), null);
        }
    }

    public MainMyEventsPagerAdapter(final Activity activity, List<EventHighlighted> list,
                                    final Context context, final View.OnClickListener listener,
                                    final Set<String> userMusicStyles, final int serverTimeDifference, final UITheme ui) {
        this.activity = activity;
        // Copies the caller's list into the adapter's own, so later adds or removes on the
        // caller's list do not show up here.
        if (list != null && list.size() > 0) {
            this.list.addAll(list);
        }
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        // Unlike the event list, the music style set is kept by reference and replaces the empty
        // default set.
        this.userMusicStyles = userMusicStyles;
        variables = AssetsManager.getVariablesSafe();
        lang = AppLanguage.getTwoLetter();
        maxWidth = Tools.getScreenWidthPx(context);
        // Snapshot of the stored width. Each measured width is compared to it, and the width is
        // written only when the two differ.
        appWidth = getWidth();
        hasCalendarInstalled = CalendarHelper.has(context);
        this.serverTimeDifference = serverTimeDifference;
        this.ui = ui;
        // Screens wider than 720px get localized unit words with a leading space. Narrower ones
        // get single letters, for example "2d : 3h : 5m : 9s".
        if (maxWidth > 720) {
            days = " " + activity.getString(R.string.days);
            day = " " + activity.getString(R.string.day);
            hours = " " + activity.getString(R.string.hours);
            hour = " " + activity.getString(R.string.hour);
            minutes = " " + activity.getString(R.string.minutes_short);
            seconds = " " + activity.getString(R.string.seconds_short);
        } else {
            days = "d";
            day = "d";
            hours = "h";
            hour = "h";
            minutes = "m";
            seconds = "s";
        }
        // Label shown in the timer when every part of the remaining period is zero.
        now = activity.getString(R.string.now).toUpperCase();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is inflated fresh, and no views are reused between positions.
        final View itemView = inflater.inflate(R.layout.list_view_row_main_highlighted_my_events_event, container, false);

        final MainMyEventsPagerAdapter.ViewHolder holder = new ViewHolder(itemView);
        final EventHighlighted data = list.get(position);
        // The page and its calendar button both carry the position as a tag, so the shared click
        // listener can tell which event was clicked.
        ViewHelper.setTag(position, holder.mRoot, holder.mButtonCalendar);
        ViewHelper.setClickListener(listener, holder.mRoot, holder.mButtonCalendar);
        // The photo's width is only known after layout, so loading waits for it.
        ViewHelper.afterLayout(holder.mPhoto, new DoneHandler<View>() {
            @Override
            public void onDone(View item) {
                int width = holder.mPhoto.getMeasuredWidth();
                // An unmeasured view falls back to the screen width minus 32dp.
                if (width == 0) {
                    width = maxWidth - Tools.dpToPx(32);
                }
                final int placeholder;
                // A width larger than the screen is clamped to the screen width. The photo is then
                // drawn centered, and no placeholder is added to the request.
                if (width > maxWidth) {
                    width = maxWidth;
                    holder.mPhoto.setScaleType(ImageView.ScaleType.CENTER);
                    placeholder = R.drawable.empty;
                } else {
                    placeholder = R.drawable.bg_placeholder_rounded_top;
                }
                // Stores the measured width for later prefetching when it differs from the value
                // read at construction.
                if (appWidth != width) {
                    setWidth(width);
                }

                RequestCreator request = getPicassoRequest(data.photo, width);

                if (placeholder != R.drawable.empty) {
                    request = request.placeholder(placeholder);
                }

                ViewHelper.setPicasso(holder.mPhoto, request, false);
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
        // Theme-matched placeholder shown until the deferred Picasso load above runs.
        ViewHelper.setImageResource(holder.mPhoto, ui.isDark() ? R.drawable.bg_placeholder_rounded_top_dark : R.drawable.bg_placeholder_rounded_top);

        // The timer is kept on the page view so destroyItem can stop it when the page goes away.
        ElapsedTimer timer = new ElapsedTimer();
        itemView.setTag(R.id.timer, timer);
        final Calendar minDate = data.getMinDate();
        timer.start(serverTimeDifference, minDate, false, new DoneHandler<DateHelper.Period>() {
            @Override
            public void onDone(DateHelper.Period period) {
                final long rd = period.getDays();
                final long rh = period.getHours();
                final long rm = period.getMinutes();
                final long rs = period.getSeconds();

                final List<String> items = new ArrayList<>();

                // Now is shown only when days, hours, minutes and seconds are all zero.
                final boolean showNow = rd == 0L && rh == 0L && rm == 0L && rs == 0L;

                if (showNow) {
                    items.add(now);
                } else {
                    // Each unit appears once any larger unit is non-zero, so zeros in the middle
                    // are kept. With short labels, 1 day, 0 hours, 5 minutes and 0 seconds gives
                    // "1d : 0h : 5m : 0s". Only day and hour switch between singular and plural.
                    if (rd > 0L) {
                        items.add(rd + (rd == 1L ? day : days));
                    }
                    if (rd > 0L || rh > 0L) {
                        items.add(rh + (rh == 1L ? hour : hours));
                    }
                    if (rd > 0L || rh > 0L || rm > 0L) {
                        items.add(rm + minutes);
                    }
                    if (rd > 0L || rh > 0L || rm > 0L || rs > 0L) {
                        items.add(rs + seconds);
                    }
                }
                ViewHelper.set(holder.mTimer, Tools.join(" : ", items));
                // For live-stream events, the badge text reads now-live while the period is zero
                // and live-stream otherwise; other events get the empty string. The boolean
                // returned by setOrHide then decides whether the badge background is set and the
                // badge shown.
                final boolean showBadge = data.hasLiveStream() ?
                        ViewHelper.setOrHide(holder.mBadgeText, showNow ? R.string.now_live : R.string.live_stream) :
                        ViewHelper.setOrHide(holder.mBadgeText, R.string.empty);
                if (showBadge) {
                    ViewHelper.setBackgroundResource(holder.mBadge, ui.isDark() ? R.drawable.bg_live_badge_dark : R.drawable.bg_live_badge);
                }
                ViewHelper.setVisible(holder.mBadge, showBadge);
            }

            @Override
            public void onFailure(final Throwable exception) {

            }
        });

        ViewHelper.setOrHide(holder.mName, data.name);
        // The translated main music style, chosen against the user's styles, goes before "venue,
        // city" with two spaces between. The result is trimmed so an empty style leaves no leading
        // gap.
        final String music = data.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
        final String address = Tools.join("  ",
                new String[] {music, Tools.join(", ", new String[] {data.getVenueName(), data.getCityName()})}).trim();
        ViewHelper.setTextColorInt(holder.mAddress, ui.getBackgroundTextColor());
        // Colors the occurrences of the music text within the address using the theme's primary
        // color.
        ViewHelper.setTextOccurrencesColorInt(holder.mAddress, ui.getPrimaryColor(), Color.WHITE, false, false, address, music);

        final String date = data.getStartEndString();
        ViewHelper.setOrHide(holder.mDate, date);

        // The calendar button appears only when a calendar app was detected at construction.
        ViewHelper.setVisible(holder.mButtonCalendar, hasCalendarInstalled);

        ViewHelper.setBackgroundTintInt(holder.mNameContainer, ui.getBackgroundGradientColor());
        ViewHelper.setTextColorInt(holder.mName, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(holder.mDate, ui.getBackgroundTextColor());
        ViewHelper.setTintInt(holder.mButtonCalendar, ui.getBackgroundTextColor());

        // The page adds itself to the container and returns its own view, which isViewFromObject
        // compares by identity.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, and stops its countdown.
        container.removeView((View) object);
        ((ElapsedTimer) ((View) object).getTag(R.id.timer)).stop();
    }

    /**
     * Bounds-checked lookup that returns null for out-of-range positions.
     */
    public EventHighlighted getItem(int position) {
        if (list == null) {
            return null;
        }
        if (position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    /**
     * Replaces the user's styles and tells each event that has music styles about the change. The
     * pager gets notifyDataSetChanged only when notify is true. The address text is built in
     * instantiateItem, so it reflects the new styles on pages inflated afterward.
     */
    public void updateCurrentMusicStyles(final Set<String> userMusicStyles, final boolean notify) {
        this.userMusicStyles = userMusicStyles;
        if (list != null) {
            final int size = list.size();
            EventHighlighted item;
            for (int i = 0; i < size; i++) {
                item = list.get(i);
                if (item != null && item.hasMusicStyles()) {
                    item.onUserMusicStylesChanged();
                }
            }
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }
}
