/*
 * Binds the navigation drawer's views and turns row taps into the activity's shared options
 * handling. The constructor only stores the activity and DrawerLayout and precomputes pixel sizes.
 * initialize must run after the activity's layout exists, because it looks up every row, fills the
 * profile header and wires listeners. A tap only records the row id and closes the drawers;
 * nothing in this class calls onDrawerClosed, so the host has to call it, and the recorded id is
 * dispatched then, after the close. updateProfile and updateRated can be called again whenever
 * session state changes.
 */
package com.bravelin.view.widget.drawer;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.session.Session;
import com.bravelin.stats.clarity.ClarityManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.SourceDialog;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class DrawerWidget implements View.OnClickListener, View.OnLongClickListener {

    private final BaseActivity activity;
    private final int dp16;
    private final int dp84;
    private final DrawerLayout drawers;
    private NavigationView drawer;
    private ScrollView nav_scroll;
    private View nav_profile_container;
    private View nav_profile_name_container;
    private TextView nav_profile_name;
    private TextView nav_profile_action;
    private ImageView nav_profile_photo;
    private View nav_shop;
    private View nav_promo;
    private View nav_section_header_search;
    private View nav_search_events;
    private View nav_search_people;
    private View nav_search_artists;
    private View nav_search_venues;
    private View nav_search_spaces;
    private View nav_action_points;
    private View nav_facebook_shop;
    private View nav_action_claim_invitation;
    private View nav_action_shop_faq;
    private View nav_preferences_notifications;
    private View nav_preferences_meetup;
    private View nav_communication;
    private View nav_privacy;
    private View nav_change_password;
    private View nav_manage_logins;
    private View nav_preferences_music;
    private View nav_feedback;
    private View nav_onboarding;
    private View nav_terms;
    private View nav_privacy_policy;
    private View nav_faq;
    private View nav_logout;
    private TextView nav_logout_text;
    private TextView nav_version;
    private TextView nav_action_points_text;
    /**
     * Id of the row tapped last, held until the drawer has closed. 0 means nothing is pending, and
     * onDrawerClosed resets it to 0 after dispatching, so a later close without a tap opens
     * nothing.
     */
    private int to_open_id;

    public DrawerWidget(BaseActivity activity, DrawerLayout drawer) {
        this.activity = activity;
        this.drawers = drawer;
        to_open_id = 0;
        // dp16 is the corner radius and dp84 the side length of the profile photo, shared by both
        // image load paths in updateProfile.
        dp16 = Tools.dpToPx(16);
        dp84 = Tools.dpToPx(84);
    }

    public void initialize() {
        drawer = activity.findViewById(R.id.drawer);
        // If the layout has no view with this id, no rows are bound or wired and every view field
        // stays null.
        if (drawer == null) return;
        FontHelper.setTypeface(drawer);
        nav_scroll = drawer.findViewById(R.id.nav_scroll);
        nav_profile_container = drawer.findViewById(R.id.nav_profile_container);
        nav_profile_name_container = drawer.findViewById(R.id.nav_profile_name_container);
        nav_profile_photo = drawer.findViewById(R.id.nav_profile_photo);
        nav_profile_name = drawer.findViewById(R.id.nav_profile_name);
        nav_profile_action = drawer.findViewById(R.id.nav_profile_action);
        nav_shop = drawer.findViewById(R.id.action_shop);
        nav_promo = drawer.findViewById(R.id.action_promo);
        nav_section_header_search = drawer.findViewById(R.id.nav_section_header_search);
        nav_search_events = drawer.findViewById(R.id.action_search_events);
        nav_search_spaces = drawer.findViewById(R.id.action_search_pages);
        nav_search_venues = drawer.findViewById(R.id.action_search_venues);
        nav_search_artists = drawer.findViewById(R.id.action_search_artists);
        nav_search_people = drawer.findViewById(R.id.action_search_people);
        nav_action_points = drawer.findViewById(R.id.action_points);
        nav_action_points_text = drawer.findViewById(R.id.action_points_text);
        // Set after FontHelper has run over the whole drawer, so this label ends up bold whatever
        // typeface that call applied.
        nav_action_points_text.setTypeface(Typeface.DEFAULT_BOLD);
        nav_facebook_shop = drawer.findViewById(R.id.action_facebook_invite_shop);
        nav_action_claim_invitation = drawer.findViewById(R.id.action_referral);
        nav_action_shop_faq = drawer.findViewById(R.id.action_shop_faq);
        nav_preferences_notifications = drawer.findViewById(R.id.action_preferences_notifications);
        nav_preferences_meetup = drawer.findViewById(R.id.action_preferences_meet_up);
        nav_communication = drawer.findViewById(R.id.action_communication);
        nav_privacy = drawer.findViewById(R.id.action_privacy);
        nav_change_password = drawer.findViewById(R.id.action_change_password);
        nav_manage_logins = drawer.findViewById(R.id.action_manage_logins);
        nav_preferences_music = drawer.findViewById(R.id.action_preferences_music);
        nav_feedback = drawer.findViewById(R.id.action_feedback);
        nav_onboarding = drawer.findViewById(R.id.action_onboarding);
        nav_terms = drawer.findViewById(R.id.action_terms);
        nav_privacy_policy = drawer.findViewById(R.id.action_privacy_policy);
        nav_faq = drawer.findViewById(R.id.action_faq);
        nav_logout = drawer.findViewById(R.id.action_logout);
        nav_logout_text = drawer.findViewById(R.id.action_logout_text);
        nav_version = drawer.findViewById(R.id.version);
        // The version label joins the Clarity session id and the version name with a bullet
        // separator, and the array's first slot is null.
        String[] s = { null, ClarityManager.instance().getSessionId(), activity.getString(R.string.version_name) };
        ViewHelper.set(nav_version, Tools.join(" \u2022 ", s));
        // Filling the profile header before wiring listeners means the rows are in their
        // session-dependent state before any tap can arrive.
        updateProfile();
        // The search section header is not in this list; it is only a scroll target for
        // smoothScrollToSearch.
        ViewHelper.setClickListener(this,
                nav_profile_container,
                nav_shop,
                nav_promo,
                nav_search_events,
                nav_search_spaces,
                nav_search_venues,
                nav_search_artists,
                nav_search_people,
                nav_action_points,
                nav_facebook_shop,
                nav_action_claim_invitation,
                nav_action_shop_faq,
                nav_preferences_notifications,
                nav_preferences_meetup,
                nav_communication,
                nav_privacy,
                nav_change_password,
                nav_manage_logins,
                nav_preferences_music,
                nav_feedback,
                nav_onboarding,
                nav_terms,
                nav_privacy_policy,
                nav_faq,
                nav_logout
        );
        // The version label is the only view given the long-click listener, which opens the source
        // dialog from onLongClick.
        ViewHelper.setLongClickListener(this, nav_version);
    }

    public void setChats(Integer chats) {
    }

    public void setNotifications(Integer notifications) {
    }

    public void setPoints(float points, Integer goal) {
        // setOrHide shows the formatted point count, so the label is filled or hidden by this call
        // alone.
        ViewHelper.setOrHide(nav_action_points_text, Price.formatPoints(points, false));
    }

    public void updateProfile() {
        LoginResponse login = Session.instance().get();
        // Signed-in state comes from exists(), and login is only dereferenced when that is true,
        // so the result of get() is never read while signed out.
        boolean authenticated = Session.instance().exists();
        ViewHelper.setVisible(nav_profile_name_container, authenticated);
        ViewHelper.setOrHide(nav_profile_name, authenticated ? login.getUserDisplayName() : null);
        ViewHelper.setOrHide(nav_profile_action, authenticated ? R.string.login_action_show_profile : R.string.empty);
        ViewHelper.setVisible(nav_change_password, authenticated);
        ViewHelper.setVisible(nav_manage_logins, authenticated);
        // When signed out or when there is no photo URL, the app drawable is used instead. Both
        // branches resize to 84dp with centerCrop and round all corners by 16dp, so the
        // placeholder and the real photo share the same shape.
        if (!authenticated || TextUtils.isEmpty(login.profile_photo)) {
            ViewHelper.setPicasso(nav_profile_photo, Picasso.get().load(R.drawable.ic_intro_appic_new).noFade()
                            .resize(dp84, dp84).centerCrop()
                            .transform(new SquareRoundedCornersTransformation(dp16, 0, dp84, SquareRoundedCornersTransformation.CornerType.ALL)),
                    false);
        }
        else
            ViewHelper.setPicasso(nav_profile_photo, Picasso.get().load(Resizer.resizeSquare400(login.profile_photo)).noFade()
                            .resize(dp84, dp84).centerCrop()
                            .transform(new SquareRoundedCornersTransformation(dp16, 0, dp84, SquareRoundedCornersTransformation.CornerType.ALL)),
                    false);
        // The logout row doubles as the sign-in entry when signed out, but a tap still records the
        // same action_logout id, so the activity's handler receives one id for both meanings.
        ViewHelper.setOrHide(nav_logout_text, authenticated ? R.string.action_logout : R.string.login_action_sign_in);
        // Refreshing the feedback row here means one updateProfile call also covers the rated
        // state.
        updateRated();
    }

    public void updateRated() {
        boolean rated = Session.instance().isRated();
        // The feedback row is shown only until the session reports the app as rated.
        ViewHelper.setVisible(nav_feedback, !rated);
    }

    //
    // OnClickListener
    //

    @Override
    public void onClick(View v) {
        // Navigation is deferred, not run here. Each tap overwrites the id, so only the last tap
        // before the close takes effect.
        to_open_id = v.getId();
        // Without a DrawerLayout the id is still stored, but nothing here closes the drawer.
        if (drawers != null)
            drawers.closeDrawers();
    }

    //
    // public
    //
    public void onDrawerClosed(View drawerView) {
        if (to_open_id != 0) {
            // Drawer row ids go through the same static handler as options menu items, so each row
            // id must be one that handler understands.
            BaseActivity.onOptionsItemSelected(activity, to_open_id);
            to_open_id = 0;
        }
    }

    public void smoothScrollToSearch() {
        // Scrolls the drawer's ScrollView so the search section header comes into view.
        ViewHelper.scrollToView(nav_scroll, nav_section_header_search);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the version label is handled: its result from SourceDialog.show is returned as the
        // consumed flag. Any other view returns false, so default long-click handling goes on.
        switch (v.getId()) {
            case R.id.version:
                return SourceDialog.show(activity);
        }
        return false;
    }
}
