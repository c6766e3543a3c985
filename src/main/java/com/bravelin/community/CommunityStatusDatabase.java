/*
 * Keeps the set of followed community pages in a Realm database and converts between API Page
 * objects and PageFollowedRealm records. Each public write (add, addAll, remove, removeAll, clear)
 * runs at once when called on the main thread and is otherwise posted to a main-looper Handler, so
 * it lands after the call returns. Reads (getUuids, getRandom) query Realm directly on the calling
 * thread. The static converters turn a server response into records for addAll and a uuid set for
 * removeAll.
 */
package com.bravelin.community;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravelin.api.contracts.PagesFollowedResponse;
import com.bravelin.api.data.community.Page;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.db.realm.community.PageFollowedRealm;
import com.bravelin.tools.Tools;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CommunityStatusDatabase {
    /**
     * Created lazily by the first instance() call and kept in this static field afterwards.
     */
    private static CommunityStatusDatabase THIS;

    public static CommunityStatusDatabase instance() {
        if (THIS == null) {
            THIS = new CommunityStatusDatabase();
        }
        return THIS;
    }

    /**
     * Bound to the main looper so that writes requested from other threads are run on the main
     * thread.
     */
    private final Handler handler;

    private CommunityStatusDatabase() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each operation fetches the community Realm through RealmHelper instead of holding one.
     */
    private Realm getRealm() {
        return RealmHelper.instanceCommunity();
    }

    /**
     * Null elements are skipped, so the list can be shorter than the input; an empty input gives
     * an empty list, not null.
     */
    public static ArrayList<Page> convertItems(OrderedRealmCollection<PageFollowedRealm> array) {
        final ArrayList<Page> list = new ArrayList<>();
        Page p;
        for (PageFollowedRealm r : array) {
            if (r == null) {
                continue;
            }
            p = convertItem(r);
            list.add(p);
        }
        return list;
    }

    public static Page convertItem(PageFollowedRealm r) {
        if (r == null) {
            return null;
        }
        return r.toPage();
    }

    /**
     * Copies only uuid, name, profile photo, type and source_id into a new unmanaged record; p
     * must not be null because its getters are called at once.
     */
    public static PageFollowedRealm convertItem(Page p) {
        PageFollowedRealm r = new PageFollowedRealm();
        r.realmSet$uuid(p.getUuid());
        r.realmSet$name(p.name);
        r.realmSet$photo(p.getProfilePhoto());
        r.realmSet$type(p.type);
        r.realmSet$source_id(p.source_id);
        return r;
    }

    /**
     * Returns null, not an empty list, when the response or its followed list is null or empty,
     * and skips null pages; addAllUnsafe ignores a null argument, so such a result writes nothing.
     */
    public static List<PageFollowedRealm> convertFollowedItems(PagesFollowedResponse r) {
        if (r == null) {
            return null;
        }
        if (r.followed == null || r.followed.isEmpty()) {
            return null;
        }
        final List<PageFollowedRealm> list = new ArrayList<>(r.followed.size());
        for (Page p : r.followed) {
            if (p == null) {
                continue;
            }
            final PageFollowedRealm item = convertItem(p);
            list.add(item);
        }
        return list;
    }

    /**
     * Same null rule as convertFollowedItems; the HashSet drops duplicates and TextUtils.isEmpty
     * drops null or empty strings, so ["a", "a", ""] becomes {"a"}.
     */
    public static Collection<String> convertUnfollowedItems(PagesFollowedResponse r) {
        if (r == null) {
            return null;
        }
        if (r.unfollowed == null || r.unfollowed.isEmpty()) {
            return null;
        }
        final HashSet<String> list = new HashSet<>(r.unfollowed.size());
        for (String s : r.unfollowed) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            list.add(s);
        }
        return list;
    }

    public void addAll(final Iterable<? extends PageFollowedRealm> pages) {
        // On the main looper the write runs synchronously; from any other thread it is queued and
        // the method returns before the data is stored.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addAllUnsafe(pages);
        }
        else {
            handler.post(() -> addAllUnsafe(pages));
        }
    }

    private void addAllUnsafe(final Iterable<? extends PageFollowedRealm> pages) {
        if (pages == null) {
            return;
        }
        getRealm().executeTransaction(realm -> {
            // copyToRealmOrUpdate overwrites a record that has the same primary key instead of
            // adding a second one.
            realm.copyToRealmOrUpdate(pages);
        });
    }

    public void add(PageFollowedRealm page) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addUnsafe(page);
        }
        else {
            handler.post(() -> addUnsafe(page));
        }
    }

    private void addUnsafe(PageFollowedRealm page) {
        if (page == null) {
            return;
        }
        getRealm().executeTransaction(realm -> {
            realm.copyToRealmOrUpdate(page);
        });
    }

    public void removeAll(final Collection<String> pages) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeAllUnsafe(pages);
        }
        else {
            handler.post(() -> removeAllUnsafe(pages));
        }
    }

    private void removeAllUnsafe(final Collection<String> pages) {
        if (pages == null || pages.isEmpty()) {
            return;
        }

        // Matches every record whose uuid is in the collection; uuids with no stored record are
        // simply not matched, and the delete runs inside a transaction because Realm only allows
        // deletion in a write transaction.
        final RealmResults<PageFollowedRealm> result = getRealm().where(PageFollowedRealm.class).in("uuid", pages.toArray(new String[0])).findAll();
        getRealm().executeTransaction(r -> {
            result.deleteAllFromRealm();
        });
    }

    public void remove(String pageUuid) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeUnsafe(pageUuid);
        }
        else {
            handler.post(() -> removeUnsafe(pageUuid));
        }
    }

    private void removeUnsafe(String pageUuid) {
        if (TextUtils.isEmpty(pageUuid)) {
            return;
        }

        // findAll deletes every record with this uuid, whether that is zero, one or more.
        final RealmResults<PageFollowedRealm> result = getRealm().where(PageFollowedRealm.class).equalTo("uuid", pageUuid).findAll();
        getRealm().executeTransaction(r -> {
            result.deleteAllFromRealm();
        });
    }

    public void clear() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearUnsafe();
        }
        else {
            handler.post(this::clearUnsafe);
        }
    }

    private void clearUnsafe() {
        RealmHelper.clearCommunity();
    }

    /**
     * Loads all records on the calling thread and copies their uuids into a new plain HashSet,
     * which CommunityStatusManager caches and edits without touching Realm.
     */
    public HashSet<String> getUuids() {
        final RealmResults<PageFollowedRealm> array = getRealm().where(PageFollowedRealm.class).findAll();
        final HashSet<String> set = new HashSet<>();
        for (PageFollowedRealm r : array) {
            if (r == null) {
                continue;
            }
            set.add(r.getUuid());
        }

        return set;
    }

    /**
     * Records with a null source_id are dropped in both passes below. Example: matching pages with
     * sources 1, 2 and 3 and ignored {1, 2} pick the source-3 page; with ignored {1, 2, 3} the
     * first list is empty and the pick falls back to any of the three.
     */
    public Page getRandom(Collection<Integer> filterSources, String type, Collection<Integer> ignored) {
        RealmQuery<PageFollowedRealm> query = getRealm().where(PageFollowedRealm.class);
        if (!TextUtils.isEmpty(type)) {
            query.equalTo("type", type);
        }

        // type narrows to an exact match when non-empty, and filterSources narrows to source_id in
        // the set only when it has entries; otherwise the query is left unfiltered.
        final RealmResults<PageFollowedRealm> results = (filterSources != null && !filterSources.isEmpty()
                ? query.in("source_id", filterSources.toArray(new Integer[0])) : query).findAll();

        // Prefer pages whose source is not ignored
        if (ignored != null && !ignored.isEmpty()) {
            final List<PageFollowedRealm> list = new ArrayList<>();
            for (PageFollowedRealm r : results) {
                if (r == null || r.realmGet$source_id() == null) {
                    continue;
                }
                if (!ignored.contains(r.realmGet$source_id())) {
                    list.add(r);
                }
            }
            if (!list.isEmpty()) {
                PageFollowedRealm q = Tools.getRandom(list);
                if (q != null) {
                    return CommunityStatusDatabase.convertItem(q);
                }
            }
        }

        // Reached when ignored is empty or null, or every matching page was ignored; the result
        // for an empty list depends on Tools.getRandom, and convertItem passes a null pick through
        // as null.
        List<PageFollowedRealm> list = new ArrayList<>();
        for (PageFollowedRealm r : results) {
            if (r == null || r.realmGet$source_id() == null) {
                continue;
            }
            list.add(r);
        }

        return CommunityStatusDatabase.convertItem(Tools.getRandom(list));
    }
}
