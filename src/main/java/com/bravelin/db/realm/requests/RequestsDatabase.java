/*
 * Lazily created singleton that stores, clears and queries logged RequestRealm records in the
 * requests Realm obtained from RealmHelper. add and removeAll run their writes on the main thread:
 * a call made on another thread is posted to a main-looper Handler and runs later. convertItem
 * builds unmanaged records for add, and getAdapterQuery returns a live result set with the newest
 * records first.
 */
package com.bravelin.db.realm.requests;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravelin.db.realm.RealmHelper;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;

public class RequestsDatabase {
  private static RequestsDatabase THIS;

  public static RequestsDatabase instance() {
    if (THIS == null) {
      THIS = new RequestsDatabase();
    }
    return THIS;
  }

  private final Handler handler = new Handler(Looper.getMainLooper());

  private RequestsDatabase() {

  }

  private Realm getRealm() {
    return RealmHelper.instanceRequests();
  }

  /**
   * A null start is replaced by the current time, so every record has a start value to sort on. A
   * null finish stays null.
   */
  public static RequestRealm convertItem(String uuid, String tag, Calendar start,
                                         String method, String url,
                                         String requestHeaders, String requestBody, Calendar finish,
                                         Integer responseCode, String headers, String responseBody) {
    RequestRealm item = new RequestRealm();
    item.uuid = uuid;
    if (start == null) {
      start = Calendar.getInstance();
    }
    item.start = start.getTime();
    item.tag = tag;
    item.method = method;
    item.url = url;
    item.requestHeaders = requestHeaders;
    item.requestBody = requestBody;
    if (finish == null) {
      item.finish = null;
    } else {
      item.finish = finish.getTime();
    }
    item.responseCode = responseCode;
    item.responseHeaders = headers;
    item.responseBody = responseBody;
    return item;
  }

  public void add(RequestRealm item) {
    // A call made off the main thread returns before the write happens, because the write only
    // runs once the main looper reaches the posted task.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      addUnsafe(item);
    } else {
      handler.post(() -> addUnsafe(item));
    }
  }

  public void addUnsafe(RequestRealm item) {
    if (item == null) {
      return;
    }
    // copyToRealmOrUpdate replaces any stored record with the same uuid primary key instead of
    // adding a second one.
    getRealm().executeTransaction(realm -> realm.copyToRealmOrUpdate(item));
  }

  private RequestRealm get(String uuid) {
    if (TextUtils.isEmpty(uuid)) {
      return null;
    }
    return getRealm().where(RequestRealm.class).equalTo("uuid", uuid).findFirst();
  }

  public void removeAll() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      removeAllUnsafe();
    } else {
      handler.post(this::removeAllUnsafe);
    }
  }

  private void removeAllUnsafe() {
    // The query runs outside the transaction, and the whole result set is then deleted inside it.
    final RealmResults<RequestRealm> results = getRealm().where(RequestRealm.class).findAll();
    getRealm().executeTransaction(realm -> results.deleteAllFromRealm());
  }

  public OrderedRealmCollection<RequestRealm> getAdapterQuery(String tag) {
    RealmQuery<RequestRealm> query = getRealm().where(RequestRealm.class);
    if (!TextUtils.isEmpty(tag)) {
      query = query.equalTo("tag", tag);
    }
    // findAllAsync returns at once, and the results fill in later and stay live. For example, a
    // null or empty tag lists every record, with the newest start first.
    return query.sort("start", Sort.DESCENDING).findAllAsync();
  }
}
