/*
 * Bottom drag dialog that edits a PageNotificationsContract. It covers upcoming events with a
 * distance slider, a posts switch with per-category switches, and feed visibility. setData must be
 * called before the dialog is shown, because onCreate reads data directly to set up every control.
 * Row clicks only flip switches on screen. The contract is written back only by updateData, when
 * OK or Unfollow is tapped, and the caller then reads the result through getData.
 * setUnfollowHidden must likewise be called before onCreate to take effect.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.community.PageNotificationsContract;
import com.bravelin.api.contracts.community.PostsMap;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.font.Raleway;
import com.bravelin.view.widget.TextThumbSeekBar;

public class PageNotificationSettingsDialog extends BottomDragGenericDialog implements View.OnClickListener {
    /**
     * Slider progress is an index into this table. Any distance at or below zero maps to the first
     * entry, any distance above 250 maps to the last, and the last step's label is blank.
     */
    private static final double[] DISTANCES = new double[]{-1D, 2D, 5D, 10D, 20D, 30D, 50D, 70D, 100D, 150D, 250D, 100000D};
    /**
     * Used when upcoming events is switched on while the slider sits at index 0.
     * getRangeProgress(20) resolves to index 4.
     */
    private static final double DEFAULT_DISTANCE_KM = 20;
    private PageNotificationsContract data;
    private View upcoming;
    private SwitchCompat upcomingSwitch;

    private TextThumbSeekBar range;

    private View posts;
    private SwitchCompat postsSwitch;

    private View media;
    private SwitchCompat mediaSwitch;

    private View music;
    private SwitchCompat musicSwitch;

    private View events;
    private SwitchCompat eventsSwitch;

    private View tickets;
    private SwitchCompat ticketsSwitch;

    private View travel;
    private SwitchCompat travelSwitch;

    private View community;
    private SwitchCompat communitySwitch;

    private View news;
    private SwitchCompat newsSwitch;

    private View feedVisibility;
    private SwitchCompat feedVisibilitySwitch;

    private View unfollow;

    private TextView ok;

    /**
     * Read only in onCreate, so it must be set beforehand.
     */
    private boolean unfollowHidden;

    private View upcomingEventsExpand;
    private View postsExpand;
    private TextView city;

    private SwitchCompat[] toggleSwitches;

    public PageNotificationSettingsDialog(Activity activity) {
        super(R.layout.dialog_page_notification_settings_bottom, activity,
                R.string.empty,
                R.string.empty,
                R.string.done,
                R.string.empty,
                R.color.text_light,
                null);
    }

    public void setData(PageNotificationsContract data) {
        this.data = data;
    }

    public PageNotificationsContract getData() {
        return data;
    }

    /**
     * A null contract puts the slider at index 0.
     */
    private static int getRangeProgress(PageNotificationsContract data) {
        if (data == null)
            return 0;
        return getRangeProgress(data.getDistance());
    }

    /**
     * Matches by exact double equality after clamping. For example, 0 becomes -1 and gives index
     * 0, 300 becomes 100000 and gives index 11, and 20 gives index 4. A value between entries,
     * such as 15, matches nothing and falls back to 0.
     */
    private static int getRangeProgress(double distance) {
        if (distance <= 0)
            distance = -1;
        if (distance > 250)
            distance = 100000;

        for (int i = 0; i < DISTANCES.length; i++)
            if (DISTANCES[i] == distance)
                return i;

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getRoot();
        upcoming = root.findViewById(R.id.upcoming_events);
        upcomingSwitch = root.findViewById(R.id.upcoming_events_switch);
        // data must be non-null here, since it is dereferenced without a check.
        upcomingSwitch.setChecked(data.isUpcomingEvents());

        upcomingEventsExpand = root.findViewById(R.id.upcoming_events_expand);
        // The distance panel is shown only while the upcoming events switch is on, both here and
        // after each toggle.
        ViewHelper.setVisible(upcomingEventsExpand, upcomingSwitch.isChecked());

        city = root.findViewById(R.id.city);
        ViewHelper.setOrHide(this.city, Session.instance().getCity());

        range = root.findViewById(R.id.range);
        // There are 12 table entries, so progress runs from 0 to 11.
        range.setMax(DISTANCES.length - 1);
        range.setProgress(getRangeProgress(data));
        range.setTextFormatter(new TextThumbSeekBar.ProgressTextFormatter() {
            @Override
            public String format(int progress) {
                // The top step (index 11) gets an empty label. Every other step is formatted from
                // its distance.
                if (DISTANCES.length - 1 == progress)
                    return "";
                return SearchEventVenueContract.getDistanceDisplay(DISTANCES[progress]);
            }
        });
        range.getTextPaint().setColor(ContextCompat.getColor(getContext(), R.color.gray_22));
        range.getTextPaint().setTypeface(Raleway.getInstance().getBold(getContext().getAssets()));
        range.setTextOffsetY(Tools.dpToPx(13));

        ViewHelper.setProgressColor(range, R.color.appic);

        posts = root.findViewById(R.id.posts);
        postsSwitch = root.findViewById(R.id.posts_switch);
        // The posts switch starts on only if hasPosts() and anyPosts(true) both hold. Each
        // category switch below also requires hasPosts() before reading data.posts.
        postsSwitch.setChecked(data.hasPosts() && data.anyPosts(true));

        postsExpand = root.findViewById(R.id.posts_expand);
        ViewHelper.setVisible(postsExpand, postsSwitch.isChecked());

        media = root.findViewById(R.id.post_media);
        mediaSwitch = root.findViewById(R.id.post_media_switch);
        mediaSwitch.setChecked(data.hasPosts() && data.posts.isMedia(true));

        music = root.findViewById(R.id.post_music);
        musicSwitch = root.findViewById(R.id.post_music_switch);
        musicSwitch.setChecked(data.hasPosts() && data.posts.isMusic(true));

        events = root.findViewById(R.id.post_events);
        eventsSwitch = root.findViewById(R.id.post_events_switch);
        eventsSwitch.setChecked(data.hasPosts() && data.posts.isEvents(true));

        tickets = root.findViewById(R.id.post_tickets);
        ticketsSwitch = root.findViewById(R.id.post_tickets_switch);
        ticketsSwitch.setChecked(data.hasPosts() && data.posts.isTickets(true));

        travel = root.findViewById(R.id.post_travel);
        travelSwitch = root.findViewById(R.id.post_travel_switch);
        travelSwitch.setChecked(data.hasPosts() && data.posts.isTravel(true));

        community = root.findViewById(R.id.post_community);
        communitySwitch = root.findViewById(R.id.post_community_switch);
        communitySwitch.setChecked(data.hasPosts() && data.posts.isCommunity(true));

        news = root.findViewById(R.id.post_news);
        newsSwitch = root.findViewById(R.id.post_news_switch);
        newsSwitch.setChecked(data.hasPosts() && data.posts.isNews(true));

        toggleSwitches = new SwitchCompat[]{mediaSwitch, musicSwitch, eventsSwitch, ticketsSwitch, travelSwitch, communitySwitch, newsSwitch};

        feedVisibility = root.findViewById(R.id.feed_visibility);
        feedVisibilitySwitch = root.findViewById(R.id.feed_visibility_switch);
        // Inverted: the switch is checked when showPostsUserFeed() is false, and updateData writes
        // back the inverse.
        feedVisibilitySwitch.setChecked(!data.showPostsUserFeed());

        unfollow = root.findViewById(R.id.unfollow);
        // Shown unless setUnfollowHidden(true) was called earlier.
        ViewHelper.setVisible(unfollow, !unfollowHidden);

        ok = root.findViewById(R.id.ok_button);

        // The whole rows get the listener, not the switches. Tapping a row toggles its switch in
        // onClick.
        ViewHelper.setClickListener(this, upcoming, posts, media, music, events, tickets, travel, community, news, feedVisibility, unfollow, ok);
        FontHelper.setTypefaceMedium(ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // Saves the switch state, then breaks out so the base class handles the OK click.
                updateData();
                break;
            case R.id.unfollow:
                // updateData clears _is_unfollow, so the flag must be set after it. The int
                // overload then hands the OK id to the base class, and the return keeps
                // super.onClick from also seeing the unfollow view.
                updateData();
                data._is_unfollow = true;
                onClick(ok.getId());
                return;
            case R.id.feed_visibility:
                feedVisibilitySwitch.setChecked(!feedVisibilitySwitch.isChecked());
                return;
            case R.id.upcoming_events:
                upcomingSwitch.setChecked(!upcomingSwitch.isChecked());

                ViewHelper.setVisible(upcomingEventsExpand, upcomingSwitch.isChecked());

                // Turning the switch on with the slider at index 0 moves it to the default, index
                // 4. Turning it off leaves the slider where it is.
                if (upcomingSwitch.isChecked() && range.getProgress() == 0) {
                    range.setProgress(getRangeProgress(DEFAULT_DISTANCE_KM));
                }

                return;
            case R.id.posts:
                postsSwitch.setChecked(!postsSwitch.isChecked());

                // Hiding the panel does not clear the category switches. updateData masks them
                // with the posts switch instead.
                ViewHelper.setVisible(postsExpand, postsSwitch.isChecked());

                return;
            case R.id.post_media:
                mediaSwitch.setChecked(!mediaSwitch.isChecked());
                return;
            case R.id.post_music:
                musicSwitch.setChecked(!musicSwitch.isChecked());
                return;
            case R.id.post_events:
                eventsSwitch.setChecked(!eventsSwitch.isChecked());
                return;
            case R.id.post_tickets:
                ticketsSwitch.setChecked(!ticketsSwitch.isChecked());
                return;
            case R.id.post_travel:
                travelSwitch.setChecked(!travelSwitch.isChecked());
                return;
            case R.id.post_community:
                communitySwitch.setChecked(!communitySwitch.isChecked());
                return;
            case R.id.post_news:
                newsSwitch.setChecked(!newsSwitch.isChecked());
                return;
        }

        // Reached only by ids not handled above, such as ok_button, which falls through from its
        // break.
        super.onClick(v);
    }

    /**
     * Creates the contract and its posts map when they are missing, then copies every control's
     * state into them.
     */
    private void updateData() {
        if (data == null) {
            data = new PageNotificationsContract();
        }
        if (data.posts == null) {
            data.posts = new PostsMap<>();
        }
        data.upcoming_events = upcomingSwitch.isChecked();
        // Converts slider progress back to a distance. For example, progress 4 stores 20 and
        // progress 11 stores 100000.
        data.setDistance(DISTANCES[range.getProgress()]);
        // A category is stored as true only if the posts switch is also on. With posts off and
        // media on, media is stored as false.
        data.posts.media = postsSwitch.isChecked() && mediaSwitch.isChecked();
        data.posts.music = postsSwitch.isChecked() && musicSwitch.isChecked();
        data.posts.events = postsSwitch.isChecked() && eventsSwitch.isChecked();
        data.posts.tickets = postsSwitch.isChecked() && ticketsSwitch.isChecked();
        data.posts.travel = postsSwitch.isChecked() && travelSwitch.isChecked();
        data.posts.community = postsSwitch.isChecked() && communitySwitch.isChecked();
        data.posts.news = postsSwitch.isChecked() && newsSwitch.isChecked();
        data.show_posts_in_user_feed = !feedVisibilitySwitch.isChecked();
        data._is_unfollow = false;
    }

    public void setUnfollowHidden(boolean unfollowHidden) {
        this.unfollowHidden = unfollowHidden;
    }
}
