/*
 * Shows one or more photos full screen, or a ticket, by packing a photo list, a start photo, a
 * mode string and optional context objects into intent extras that PhotoFullListFragment reads.
 * The convenience starters check their inputs, wrap plain photo strings as Photo objects with id
 * -1, and all end in the twelve-argument startActivity, which builds the extras bundle. onCreate
 * reads only the mode itself. For "ticket" or "barcode" it locks the screen setup, and it hands
 * the whole bundle to the fragment. Clicks on the photo view are forwarded to that fragment, and a
 * vertical swipe closes the screen.
 */
package com.bravelin.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.Venue;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.view.fragment.PhotoFullListFragment;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrPosition;

import java.util.ArrayList;
import java.util.Collections;

public class PhotoFullActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The list fragment hosted in R.id.form. It is kept so onClick can forward clicks to it, and
     * it is looked up again after recreation.
     */
    private PhotoFullListFragment mFragment;
    /**
     * True when the mode extra is "ticket" or "barcode". It is set once in onCreate.
     */
    private boolean mModeIsTicket;
    private boolean mModeIsRotated;

    public static void startActivity(Context context, @Nullable String sourceView, ArrayList<String> photos, String index) {
        if (context == null) return;

        // Each string becomes a Photo with id -1 and the string as its photo value. A null list
        // simply leaves p empty.
        ArrayList<Photo> p = new ArrayList<>();
        if (photos != null) {
            for (String photo : photos) {
                Photo photo1 = new Photo();
                photo1.id = -1;
                photo1.photo = photo;
                p.add(photo1);
            }
        }
        // The start photo is a separate Photo built from index. It is passed as the position even
        // when the list came from photos.
        Photo start = null;
        if (!TextUtils.isEmpty(index)) {
            start = new Photo();
            start.id = -1;
            start.photo = index;
        }
        // Example: photos null and index "a" give the list [start]. Both empty means nothing is
        // launched.
        if (p.isEmpty() && start != null) p.add(start);
        if (p.isEmpty()) return;

        startActivity(context, null, sourceView, p, start, 0, null, null, null, 0, null, null);
    }

    /**
     * Same single-photo wrapping as the plain string overload, but the prize id is forwarded into
     * the PRIZE extra.
     */
    public static void startActivityPrize(Context context, @Nullable String sourceView, String photo, int prize) {
        if (context == null) return;
        if (TextUtils.isEmpty(photo)) return;

        ArrayList<Photo> p = new ArrayList<>();
        Photo photo1 = new Photo();
        photo1.id = -1;
        photo1.photo = photo;
        p.add(photo1);
        startActivity(context, null, sourceView, p, null, 0, null, null, null, prize, null, null);
    }

    public static void startActivity(Context context, @Nullable String sourceView, String photo) {
        if (context == null) return;
        if (TextUtils.isEmpty(photo)) return;

        ArrayList<Photo> p = new ArrayList<>();
        Photo photo1 = new Photo();
        photo1.id = -1;
        photo1.photo = photo;
        p.add(photo1);
        startActivity(context, null, sourceView, p, null, 0, null, null, null, 0, null, null);
    }

    /**
     * Ticket launch carries no photo list, only the ticket id and a mode that must not be empty.
     */
    public static void startActivity(Context context, @Nullable String sourceView, Integer ticketId) {
        if (context == null) return;
        if (ticketId == null) return;
        if (TextUtils.isEmpty(sourceView)) return;

        startActivity(context, ticketId, sourceView, null, null, 0, null, null, null, 0, null, null);
    }

    /**
     * Unlike the string overloads, this one refuses an empty sourceView and an empty photo list.
     */
    public static void startActivity(Context context, @Nullable String sourceView, ArrayList<Photo> photos, Photo position) {
        if (context == null) return;
        if (TextUtils.isEmpty(sourceView)) return;
        if (photos == null || photos.isEmpty()) return;

        startActivity(context, null, sourceView, photos, position, 0, null, null, null, 0, null, null);
    }

    public static void startActivityPage(Context context, PageRealm page) {
        if (page == null) return;
        startActivityPage(context, page.toPage());
    }

    public static void startActivityPage(Context context, Page page) {
        if (context == null) return;
        if (page == null) return;

        // User pages get no photo list. Other pages get a one-item list holding profile_photo.
        // Both use mode "page".
        if (page.isUser()) {
            startActivity(context, null, "page", null, null, 0, null, null, null, 0, page, null);
        } else {
            startActivity(context, null, "page", new ArrayList<>(Collections.singleton(page.profile_photo)), null, 0, null, null, null, 0, page, null);
        }
    }

    public static void startActivityPage(Context context, ChatUser user) {
        // Builds a minimal Page from the chat user's uuid, name and photo so the Page overload can
        // be reused.
        Page page =new Page();
        page.uuid = user.getUuid();
        page.name = user.getIdentityName();
        page.profile_photo = new Photo();
        page.profile_photo.photo = user.getIdentityPhoto();
        startActivityPage(context, page);
    }

    public static void startActivityPost(Context context, Post post, int position) {
        if (context == null) return;
        if (post == null || !post.hasPhotos()) return;

        // The tapped index is turned into the start Photo through getPhotoByIndex, and the post's
        // own photo list is used as the data.
        startActivity(context, null, "post", post.content.photos, post.getPhotoByIndex(position), 0, null, null, null, 0, null, post);
    }

    public static void startActivity(Context context, @Nullable Integer ticketId, String sourceView, ArrayList<Photo> photos, Photo position, int pagerStart, Event event, Venue venue, VenueNew venueNew, int prizeId, Page page, Post post) {
        Intent intent = new Intent(context, PhotoFullActivity.class);

        Bundle bundle = new Bundle();
        // putSerializable stores the key even when photos is null, so onCreate's DATA check passes
        // for every intent built here.
        bundle.putSerializable("com.bravelin.extra.DATA", photos);
        bundle.putInt("com.bravelin.extra.PAGE_INDEX", pagerStart);
        bundle.putSerializable("com.bravelin.extra.PHOTO", position);
        // Boxed ticket id. It stays null for every launch except the ticket overload.
        bundle.putSerializable("com.bravelin.extra.ID", ticketId);
        bundle.putString("com.bravelin.extra.MODE", sourceView);

        if (event != null) {
            // pass only a small subset of the event
            Event eventNew = new Event();
            eventNew.id = event.id;
            eventNew.start = event.start;
            eventNew.end = event.end;
            bundle.putSerializable("com.bravelin.extra.EVENT", eventNew);
        }

        bundle.putSerializable("com.bravelin.extra.VENUE", venue);
        bundle.putSerializable("com.bravelin.extra.VENUENEW", venueNew);

        // Every overload here passes 0 except startActivityPrize.
        bundle.putInt("com.bravelin.extra.PRIZE", prizeId);

        if (page != null) {
            // Only the uuid of the page is copied into the extras.
            Page pageNew = new Page();
            pageNew.uuid = page.getUuid();
            bundle.putSerializable("com.bravelin.extra.PAGE", pageNew);
        }

        bundle.putSerializable("com.bravelin.extra.POST", post);


        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content view is set, so the window is
        // configured before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title and notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // This rejects intents that lack extras or the DATA key entirely, which only happens when
        // the intent was not built by startActivity above.
        if (extras == null || !extras.containsKey("com.bravelin.extra.DATA")) {
            finish();
            return;
        }
        String mode = extras.getString("com.bravelin.extra.MODE", null);
        mModeIsTicket = TextUtils.equals(mode, "ticket") || TextUtils.equals(mode, "barcode");
        // In ticket mode the screen is forced to portrait on every API level except 26, where the
        // declared orientation is left alone.
        if (mModeIsTicket && Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_photo_full);

        // Ticket mode also forces full brightness, keeps the screen on and blocks screenshots for
        // as long as this activity runs.
        if (mModeIsTicket) {
            setRequireFullBrightness(true);
            setRequireScreenAlwaysOn();
            disableScreenshots();
        }

        FragmentManager fm = getSupportFragmentManager();
        // On first launch the fragment is created from the extras. After recreation the fragment
        // manager has already restored it into R.id.form, so it is looked up instead of rebuilt.
        if (savedInstanceState == null) {
            mFragment = PhotoFullListFragment.instance(extras);
            fm.beginTransaction()
                    .replace(R.id.form, mFragment)
                    .commit();

        } else {
            mFragment = (PhotoFullListFragment) fm.findFragmentById(R.id.form);
        }

        // attach swipe to dismiss to photo
        SlidrConfig config = new SlidrConfig.Builder()
                .position(SlidrPosition.VERTICAL)
                .build();
        // Slidr lets a vertical drag dismiss the activity.
        Slidr.attach(this, config);
    }

    @Override
    public void onClick(View view) {
        // Only the R.id.photo view is handled, and only once the fragment is available.
        switch (view.getId()) {
            case R.id.photo:
                if (mFragment != null) {
                    mFragment.onClick(view);
                }
                break;
        }
    }
}
