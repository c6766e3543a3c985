/*
 * Stores chat messages and events in the chat Realm as ChatItemRealm rows and reads them back for
 * the chat screens. The static convert methods map API ChatMessage and ChatEvent objects to rows,
 * and the list converters drop any row that fails isStorable. The add, addAll, remove, clearChat,
 * setRead and clear methods run their private or Unsafe counterpart at once when called on the
 * main thread and otherwise post it to a main-looper Handler, so that work runs on the main thread
 * in posting order. One instance, created by the first instance() call, owns that Handler, and
 * each operation fetches the chat Realm from RealmHelper.
 */
package com.bravelin.db.realm.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravelin.apichat.data.ChatEvent;
import com.bravelin.apichat.data.ChatMessage;
import com.bravelin.apichat.data.ChatMessageMetadata;
import com.bravelin.db.realm.RealmHelper;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ChatDatabase {

    /**
     * Created lazily by instance() on first use; later calls return the same object and its
     * Handler.
     */
    private static ChatDatabase THIS = null;

    private final Handler handler;

    private ChatDatabase() {
        // Bound to the main looper, so work posted by the write methods from other threads runs on
        // the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public static ChatDatabase instance() {
        if (THIS == null) {
            THIS = new ChatDatabase();
        }
        return THIS;
    }

    /**
     * Each operation asks RealmHelper for the chat Realm; no Realm is kept in a field.
     */
    private Realm getRealm() {
        return RealmHelper.instanceChat();
    }

    /**
     * Copies a message, its author, quoted reply and metadata into a new row; null input gives
     * null. Null nested parts leave their columns at default values, and a null read flag becomes
     * false.
     */
    public static ChatItemRealm convert(final ChatMessage m) {
        if (m == null) {
            return null;
        }

        ChatItemRealm result = new ChatItemRealm();
        result.realmSet$id(m.id);
        result.realmSet$cid(m.cid);
        result.realmSet$uid(m.uid);
        result.realmSet$s(m.getSentDate());
        result.realmSet$t(m.t);
        result.realmSet$r(m.r == null ? false : m.r);
        result.realmSet$ts(m.getTagsJson());
        // -1 marks a plain message
        result.realmSet$k(-1);
        if (m.u != null) {
            result.realmSet$un(m.u.n);
            result.realmSet$up(m.u.p);
        }
        if (m.q != null) {
            result.realmSet$qid(m.q.id);
            result.realmSet$qt(m.q.t);
            result.realmSet$quid(m.q.uid);
            if (m.q.u != null) {
                result.realmSet$qup(m.q.u.p);
                result.realmSet$qun(m.q.u.n);
            }
        }
        if (m.m != null) {
            // A missing metadata kind falls back to the value of the Unknown kind.
            result.realmSet$mk(m.m.k != null ? m.m.k : ChatMessageMetadata.Kind.Unknown.getValue());
            result.realmSet$muid(m.m.uid);
            result.realmSet$md(m.m.getDate());
            if (m.m.u != null) {
                result.realmSet$mun(m.m.u.n);
                result.realmSet$mup(m.m.u.p);
            }
        }

        return result;
    }

    /**
     * A missing event type becomes kind 0, which isStorable rejects, so convertEvents drops such
     * events.
     */
    public static ChatItemRealm convert(final ChatEvent event) {
        if (event == null) {
            return null;
        }

        ChatItemRealm result = new ChatItemRealm();
        result.realmSet$id(event.id);
        result.realmSet$cid(event.cid);
        result.realmSet$uid(event.uid);
        result.realmSet$s(event.getSentDate());
        result.realmSet$mid(event.mid);
        result.realmSet$k(event.t == null ? 0 : event.t);
        result.realmSet$cn(event.cn);
        if (event.u != null) {
            result.realmSet$un(event.u.n);
            result.realmSet$up(event.u.p);
        }

        return result;
    }

    /**
     * Keeps only converted rows that pass isStorable; the list is sized for the whole input even
     * when rows are dropped.
     */
    public static List<ChatItemRealm> convertMessages(final Collection<? extends ChatMessage> messages) {
        List<ChatItemRealm> result = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) {
            ChatItemRealm crm = convert(message);
            if (crm != null && crm.isStorable()) {
                result.add(crm);
            }
        }

        return result;
    }

    /**
     * An event row survives only with kind -1, 3 or 4 and a set id, sender id, sender name and
     * sent date.
     */
    public static List<ChatItemRealm> convertEvents(final Collection<? extends ChatEvent> events) {
        List<ChatItemRealm> result = new ArrayList<>(events.size());
        for (ChatEvent event : events) {
            ChatItemRealm crm = convert(event);
            if (crm != null && crm.isStorable()) {
                result.add(crm);
            }
        }

        return result;
    }

    public void addAll(Iterable<? extends ChatItemRealm> rows) {
        // Already on the main thread the write runs now; from any other thread it is queued, so
        // the caller returns before the write happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addAllUnsafe(rows);
        } else {
            handler.post(() -> addAllUnsafe(rows));
        }
    }

    /**
     * Upserts every row by id in one transaction; rows are not filtered with isStorable here,
     * while convertMessages and convertEvents already apply that filter.
     */
    private void addAllUnsafe(Iterable<? extends ChatItemRealm> rows) {
        if (rows == null) {
            return;
        }

        Realm realm = getRealm();
        realm.executeTransaction(realmTransaction -> realmTransaction.copyToRealmOrUpdate(rows));
    }

    public void add(ChatItemRealm row) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addUnsafe(row);
        } else {
            handler.post(() -> addUnsafe(row));
        }
    }

    /**
     * Skips null or non-storable rows; an existing row with the same id is overwritten. Being
     * public, it can also be called without the main-thread dispatch.
     */
    public void addUnsafe(ChatItemRealm row) {
        if (row == null || !row.isStorable()) {
            return;
        }

        Realm realm = getRealm();
        realm.executeTransaction(realmTransaction -> realmTransaction.copyToRealmOrUpdate(row));
    }

    public void remove(String uuid) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeUnsafe(uuid);
        } else {
            handler.post(() -> removeUnsafe(uuid));
        }
    }

    private void removeUnsafe(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        Realm realm = getRealm();
        // The lookup runs outside the transaction and only the delete runs inside it; matching on
        // the primary key removes at most one row.
        RealmResults<ChatItemRealm> results = realm.where(ChatItemRealm.class).equalTo("id", uuid).findAll();
        realm.executeTransaction(realmTransaction -> results.deleteAllFromRealm());
    }

    public void remove(ChatItemRealm message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeUnsafe(message);
        } else {
            handler.post(() -> removeUnsafe(message));
        }
    }

    private void removeUnsafe(ChatItemRealm message) {
        if (message == null) {
            return;
        }

        // Goes back through remove(String); this always runs on the main thread, so that call runs
        // removeUnsafe at once.
        remove(message.getUuid());
    }

    private void clearChatUnsafe(String cid) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }

        Realm realm = getRealm();
        // Deletes every row whose cid equals the given chat id; an empty id deletes nothing.
        RealmResults<ChatItemRealm> results = realm.where(ChatItemRealm.class).equalTo("cid", cid).findAll();
        realm.executeTransaction(realmTransaction -> results.deleteAllFromRealm());
    }

    public void clearChat(String cid) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearChatUnsafe(cid);
        } else {
            handler.post(() -> clearChatUnsafe(cid));
        }
    }

    private void setReadUnsafe(String uuid) {
        // get returns a managed row, so setting the flag inside the transaction writes it to the
        // database; an empty or unknown id does nothing.
        ChatItemRealm chatItem = get(uuid);
        if (chatItem == null) {
            return;
        }
        getRealm().executeTransaction(realmTransaction -> chatItem.realmSet$r(true));
    }

    public void setRead(String uuid) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setReadUnsafe(uuid);
        } else {
            handler.post(() -> setReadUnsafe(uuid));
        }
    }

    private ChatItemRealm get(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        // findFirst gives null when no row has this id.
        return getRealm().where(ChatItemRealm.class).equalTo("id", uuid).findFirst();
    }

    public void clear() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearUnsafe();
        } else {
            handler.post(this::clearUnsafe);
        }
    }

    private void clearUnsafe() {
        RealmHelper.clearChat();
    }

    public OrderedRealmCollection<ChatItemRealm> getAdapterQuery(String cid) {
        // Asynchronous query for one chat with the newest sent date first; the result fills in
        // later and stays live as rows change.
        return getRealm().where(ChatItemRealm.class).equalTo("cid", cid).sort("s", Sort.DESCENDING).findAllAsync();
    }

    public Iterable<ChatItemRealm> getUnreadMessagesByOtherThan(String chatId, String uid, Date from_date /* null to start */) {
        // Matches plain messages (kind -1) in this chat from anyone but uid that are unread and
        // were sent strictly after from_date; a null from_date uses the epoch, so every such
        // message matches.
        RealmQuery<ChatItemRealm> q = getRealm().where(ChatItemRealm.class).equalTo("cid", chatId).notEqualTo("uid", uid).equalTo("r", false).equalTo("k", -1).greaterThan("s", from_date == null ? new Date(0) : from_date);
        // Copied into an ArrayList so the returned list stays fixed as the database changes.
        return new ArrayList<>(q.findAll());
    }

}
