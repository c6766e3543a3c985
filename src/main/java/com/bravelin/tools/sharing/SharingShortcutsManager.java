/*
 * Publishes the most recent community pages as direct-share shortcuts, so that content shared from
 * other apps can open the post editor for a chosen page. pushDirectShareTargets checks
 * connectivity and starts a background task. That task reads the latest pages from the community
 * Realm, downloads each page's photo as a square avatar, and builds long-lived shortcuts in the
 * post-share category. The finished list is added on the main thread, and
 * removeAllDirectShareTargets clears every dynamic shortcut of the app.
 */
package com.bravelin.tools.sharing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bravelin.api.CommunityRepository;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.view.activity.PostAddActivity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class SharingShortcutsManager {

    /**
     * Upper bound on shortcuts built per push; the platform's per-activity limit can lower it
     * further.
     */
    private static final int MAX_SHORTCUTS = 4;

    /**
     * Category set on every shortcut; the system matches it against the share-target categories
     * the app declares, so the two must agree for the shortcuts to appear in the share sheet.
     */
    private static final String CATEGORY_POST_SHARE_TARGET = "com.bravelin.POST";

    private static SharingShortcutsManager instance;

    public static SharingShortcutsManager instance() {
        if (instance == null) {
            instance = new SharingShortcutsManager();
        }
        return instance;
    }

    private SharingShortcutsManager() {

    }

    /**
     * Offline devices skip the push entirely, since the avatars could not be downloaded, and any
     * error while starting the task is logged instead of thrown.
     */
    public void pushDirectShareTargets(Context context) {
        try {
            if (!Connectivity.hasAny(context)) return;

            new GetItemsTask(context).execute();
        } catch (Throwable ex) {
            Timber.e(ex);
        }
    }

    public void removeAllDirectShareTargets(Context context) {
        ShortcutManagerCompat.removeAllDynamicShortcuts(context);
    }

    private class GetItemsTask extends AsyncTask<Void, Void, List<ShortcutInfoCompat>> {

        private final Context context;

        public GetItemsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<ShortcutInfoCompat> doInBackground(Void... params) {
            // Avatar edge length in pixels; 108 dp is the full size of an adaptive icon layer,
            // which is what createWithAdaptiveBitmap expects.
            int size = Tools.dpToPx(108);
            int pendingShortcutCount = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context);

            Set<String> categories = new HashSet<>();
            categories.add(CATEGORY_POST_SHARE_TARGET);

            // Asks for min(system limit, 4) pages: a limit of 5 gives 4 pages, a limit of 3 gives
            // 3.
            List<PageRealm> list = CommunityRepository.PagesManager
                    .getLatest(RealmHelper.buildInstanceCommunity(),
                            Math.min(pendingShortcutCount, MAX_SHORTCUTS));

            List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
            for (PageRealm page: list) {
                if (page == null) continue;

                Intent shortcutIntent = PostAddActivity.getStartIntent(context, page.getUuid());
                // ACTION_SEND makes the started activity receive the shortcut as a share intent.
                shortcutIntent.setAction(Intent.ACTION_SEND);
                try {
                    // Picasso's get() downloads synchronously, which works here because
                    // doInBackground runs off the main thread.
                    Bitmap avatar = Picasso.get()
                            .load(Resizer.resizeAspect1000(page.realmGet$photo()))
                            .noFade()
                            .resize(size, size)
                            .centerCrop()
                            .get();

                    IconCompat icon = IconCompat.createWithAdaptiveBitmap(avatar);

                    // The shortcut id is the page uuid, so pushing the same page again updates its
                    // existing shortcut instead of adding a second one.
                    shortcuts.add(new ShortcutInfoCompat.Builder(context, page.getUuid())
                            .setShortLabel(page.realmGet$name())
                            .setIcon(icon)
                            .setActivity(shortcutIntent.getComponent())
                            .setIntent(shortcutIntent)
                            .setLongLived(true)
                            .setCategories(categories)
                            .setPerson(new Person.Builder()
                                    .setName(page.realmGet$name())
                                    .setKey(page.realmGet$uuid())
                                    .setUri("beappic://page/" + page.realmGet$uuid())
                                    .build())
                            .setRank(0)
                            .build()
                    );
                } catch (IOException ex) {
                    // A page whose photo fails to load is logged and left out, so fewer shortcuts
                    // than pages can be added.
                    Timber.e(ex);
                }
            }

            return shortcuts;
        }

        @Override
        protected void onPostExecute(List<ShortcutInfoCompat> shortcuts) {
            try {
                // Errors from the system shortcut service are reported to Crashlytics instead of
                // crashing on the main thread.
                ShortcutManagerCompat.addDynamicShortcuts(context, shortcuts);
            } catch (Throwable ex) {
                FirebaseCrashlyticsHelper.recordException(ex);
            }
        }
    }
}
