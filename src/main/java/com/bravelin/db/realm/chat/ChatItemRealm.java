/*
 * Realm row that holds either a chat message or a chat event, told apart by the kind number k: -1
 * for messages and the event type for events. Stored columns cover the sender, an optional quoted
 * reply, metadata and the tag list as JSON. @Ignore fields cache values derived from those
 * columns: parsed and sorted tags, the text with mentions made into clickable spans, the user
 * colour and the start of the sent day. isValid and isStorable decide which rows ChatDatabase
 * keeps, and the date helpers compare rows by sent time. Methods read through the realmGet$
 * accessors so that a Realm-managed proxy can supply stored values.
 */
package com.bravelin.db.realm.chat;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatMessage;
import com.bravelin.apichat.data.ChatMessageTag;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.chat.ChatColor;
import com.bravelin.tools.DateHelper;
import com.bravelin.view.widget.mentions.MentionChatUser;
import com.bravelin.view.widget.mentions.MentionableClickableSpan;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_bravelin_db_realm_chat_ChatItemRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@RealmClass
public class ChatItemRealm implements Serializable, HasUuid, RealmModel,
        com_bravelin_db_realm_chat_ChatItemRealmRealmProxyInterface {

    /**
     * Primary key: ChatDatabase upserts and deletes by this id, so a second row with the same id
     * overwrites the first.
     */
    @PrimaryKey
    public String id;

    /**
     * Indexed because every chat query in ChatDatabase filters on it.
     */
    @Index
    public String cid;

    /**
     * Text shown for a message; tagged users appear in it as <uuid> placeholders, which
     * getTextWithTags matches without regard to case.
     */
    public String t;

    /**
     * JSON array of ChatMessageTag, parsed lazily into _ts.
     */
    public String ts;

    public String uid;

    /**
     * Sent date; queries sort and filter on it, and isValid requires it.
     */
    @Index
    public Date s;

    /**
     * False for new rows unless the message says otherwise; ChatDatabase.setRead sets it to true.
     */
    @Index
    public boolean r;

    /**
     * Gson type for ArrayList<ChatMessageTag>, used by ensureTags to parse ts.
     */
    @Ignore
    private Type _ts_types;

    public String un;

    public String up;

    /*Reply object */
    public String qid;
    public String quid;
    public String qt;
    public String qup;
    public String qun;

    /**
     * Null until ensureTags parses ts, and stays null when ts is empty; after sorting it holds
     * only tags that have an id.
     */
    @Ignore
    private ArrayList<ChatMessageTag> _ts;

    @Ignore
    private boolean _tags_sorted;

    /**
     * Once set, getTextWithTags returns this whatever listener and colour later calls pass.
     */
    @Ignore
    private SpannableStringBuilder _text_with_tags;

    /*Metadata object */
    public int mk;
    public String muid;
    public String mun;
    public String mup;
    public Date md;

    /**
     * Cached user colour; 0 means not yet computed.
     */
    @Ignore
    private int _color;

    /**
     * Cached result of getStartOfDay.
     */
    @Ignore
    private Date _s_start_of_date;

    /*Event object */
    public int k;
    public String mid;
    public String cn;

    /**
     * When the object is a Realm proxy its object context is injected first; the ignored caches
     * start empty on every construction.
     */
    public ChatItemRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        _ts_types = new TypeToken<ArrayList<ChatMessageTag>>() {
        }.getType();
        _tags_sorted = false;
        _color = 0;
    }

    @Override
    public String getUuid() {
        return realmGet$id();
    }

    public boolean isUuid(String uuid) {
        return TextUtils.equals(realmGet$id(), uuid);
    }

    public boolean isUser(String uid) {
        return TextUtils.equals(realmGet$uid(), uid);
    }

    public boolean isQuotedUser(String quid) {
        return TextUtils.equals(realmGet$quid(), quid);
    }

    public boolean isChat(Chat chat) {
        return chat != null && TextUtils.equals(realmGet$cid(), chat.getUuid());
    }

    public boolean isChat(String uuid) {
        return TextUtils.equals(realmGet$cid(), uuid);
    }

    public boolean hasUuid() {
        return !TextUtils.isEmpty(getUuid());
    }

    public boolean hasUser() {
        return !TextUtils.isEmpty(realmGet$uid());
    }

    private boolean hasUserName() {
        return !TextUtils.isEmpty(realmGet$un());
    }

    private boolean hasUserPhoto() {
        return !TextUtils.isEmpty(realmGet$up());
    }

    public boolean hasChatName(){
        return !TextUtils.isEmpty(realmGet$cn());
    }

    /**
     * An IllegalStateException from reading the text is reported as no text instead of being
     * thrown on.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean hasText() {
        try {
            if (TextUtils.isEmpty(realmGet$t())) {
                return false;
            }
        } catch (IllegalStateException is) {
            return false;
        }

        return true;
    }

    public boolean hasTags() {
        return !TextUtils.isEmpty(realmGet$ts());
    }


    public ArrayList<ChatMessageTag> getTags() {
        ensureTags();
        return _ts;
    }

    /**
     * Parses ts at most once; with no tags _ts stays null, so getTags can return null.
     */
    public void ensureTags() {
        if (_ts != null) {
            return;
        }

        if (!hasTags()) {
            return;
        }

        Gson gson = new Gson();
        _ts = gson.fromJson(realmGet$ts(), _ts_types);
    }

    /**
     * Runs once per object: keeps tags that have an id and orders them by where the id first
     * occurs in text, later first. For "<a> hi <b>", b at index 8 sorts before a at index 1; an id
     * not found gets -1 and sorts last. An empty text returns early and leaves the flag unset.
     */
    private void ensureTagsSorted(String text) {
        if (_tags_sorted) {
            return;
        }

        if (!hasTags()) {
            return;
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        ensureTags();

        ArrayList<ChatMessageTag> tags = new ArrayList<>();

        for (ChatMessageTag item : _ts) {
            if (TextUtils.isEmpty(item.getUuid())) {
                continue;
            }

            tags.add(item);
        }

        // tags that appear later in the text come first
        Collections.sort(tags, (lhs, rhs) -> {
            Integer lhs_index = text.indexOf(lhs.getUuid());
            Integer rhs_index = text.indexOf(rhs.getUuid());
            return rhs_index.compareTo(lhs_index);
        });

        _ts = tags;
        _tags_sorted = true;
    }

    /**
     * Replaces each tag's <uuid> placeholder with the user's mention name and covers it with a
     * clickable span; with no tags or no text it returns the raw text without caching. ss keeps
     * the original case and holds the spans, while text_with_tags is a lowercase copy used for
     * searching. Both get the same replacement, so their indices stay aligned.
     */
    public CharSequence getTextWithTags(OnItemClickListener<Object> onItemClickListener, int backgroundColor) {
        if (_text_with_tags != null) {
            return _text_with_tags;
        }

        if (!hasTags() || TextUtils.isEmpty(realmGet$t())) {
            return realmGet$t();
        }

        ensureTagsSorted(realmGet$t() );

        SpannableStringBuilder ss = new SpannableStringBuilder(realmGet$t());
        StringBuilder text_with_tags = new StringBuilder(realmGet$t().toLowerCase());

        for (ChatMessageTag item : _ts) {
            String uuid = item.getUuid();
            if (TextUtils.isEmpty(uuid)) {
                continue;
            }

            // The copy being searched is lowercase, so the id is lowercased too; "<AbC>" in the
            // text matches tag id "abc".
            uuid = "<" + uuid.toLowerCase() + ">";

            ChatUser user = null;
            if (item.u != null) {
                user = new ChatUser(item);
            }
            // Tags without user data leave their placeholder in the text.
            if (user == null) {
                continue;
            }

            // Only the first occurrence of each placeholder is replaced.
            int index_of = text_with_tags.indexOf(uuid);
            int index_of_end = index_of + uuid.length();
            if (index_of == -1) {
               continue;
            }
            if (index_of_end < index_of) {
                continue;
            }

            String mention_name = new MentionChatUser(user).getMentionName();
            ss.replace(index_of, index_of_end, mention_name);
            text_with_tags.replace(index_of, index_of_end, mention_name);

            // The span covers the inserted name: in "hi <ab>" with mention name "Annabel", the
            // placeholder at 3..7 is replaced and the span runs from 3 to 10.
            index_of_end = index_of + mention_name.length();
            ss.setSpan(new MentionableClickableSpan<>(onItemClickListener, user, backgroundColor), index_of, index_of_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        _text_with_tags = ss;

        return _text_with_tags;
    }

    /**
     * Uses no listener and colour 0, and toString drops the spans; it shares the cache with the
     * styled overload.
     */
    public CharSequence getTextWithTags() {
        return getTextWithTags(null, 0).toString();
    }

    /**
     * Exact, case-sensitive match against the parsed tag ids; an empty id or no tags gives false.
     */
    public boolean hasTagUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        ArrayList<ChatMessageTag> tags = getTags();
        if (tags == null || tags.isEmpty()) {
            return false;
        }

        for (ChatMessageTag tag : tags) {
            if (tag == null) {
                continue;
            }
            if (TextUtils.equals(tag.getUuid(), uuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Kind -1 is set for every converted ChatMessage and 0 for an event without a type; isStorable
     * keeps only -1, 3 and 4.
     */
    public boolean isKind(int kind) {
        return realmGet$k() == kind;
    }

    public boolean isKindUnknown() {
        return isKind(0);
    }

    public boolean isKindDelivered() {
        return isKind(1);
    }

    public boolean isKindRead() {
        return isKind(2);
    }

    public boolean isKindJoined() {
        return isKind(3);
    }

    public boolean isKindLeft() {
        return isKind(4);
    }

    public boolean isKindTypingOn() {
        return isKind(5);
    }

    public boolean isKindTypingOff() {
        return isKind(6);
    }

    public boolean isKindOnline() {
        return isKind(7);
    }

    public boolean isKindOffline() {
        return isKind(8);
    }

    public boolean isKindDay() {
        return isKind(-100);
    }

    public boolean isKindCreate() {
        return isKind(-101);
    }

    public boolean isKindMessage() {
        return isKind(-1);
    }

    public boolean isKindRenamed() {
        return isKind(9);
    }

    /**
     * For our own user it returns the supplied name, otherwise the stored sender name, trimmed
     * when not empty.
     */
    public String getUserName(String our_uuid, String user_name) {
        if (isUser(our_uuid)) {
            return user_name;
        } else {
            if (!hasUserName()) {
                return realmGet$un();
            }
            return realmGet$un().trim();
        }
    }

    /**
     * Like getUserName for the quoted author, but only null skips trimming, so an empty name comes
     * back empty.
     */
    public String getQuotedUserName(String our_uuid, String user_name) {
        if (isQuotedUser(our_uuid)) {
            return user_name;
        } else {
            if (realmGet$qun() == null) {
                return realmGet$qun();
            }
            return realmGet$qun().trim();
        }
    }

    /**
     * Derived from the sender id and cached; a computed value of 0 looks uncached, so it is
     * computed again on every call.
     */
    public int getUserColor() {
        if (_color == 0) {
            _color = ChatColor.stringToHslColor(realmGet$uid(), 1.f, 0.45f);
        }
        return _color;
    }

    /**
     * Gives the position of now between the two dates in percent, whichever date comes first,
     * clamped to 0..100 and truncated: start 1000, end 2000 and now 1250 give 25, and now 2500
     * gives 100. Equal dates never divide by zero, because now is then either at most min or at
     * least max. A null date gives null.
     */
    public static Integer metadataCurrentTimePercentageInRange(Date start, Date end, long now) {
        if (start == null || end == null) {
            return null;
        }

        long min = Math.min(start.getTime(), end.getTime());
        long max = Math.max(start.getTime(), end.getTime());

        if (now <= min) {
            return 0;
        }

        if (now >= max) {
            return 100;
        }

        double percentage = (now - min) * 100.0 / (max - min);

        return (int) percentage;
    }

    /**
     * Adds the kind check to the isValid checks; ChatDatabase drops rows that fail it.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isStorable() {
        if (!hasUuid()) {
            return false;
        }
        if (!hasUser()) {
            return false;
        }
        if (!hasUserName()) {
            return false;
        }
        if (!hasSentDate()) {
            return false;
        }
        if (!isValid()) {
            return false;
        }

        // only messages, joined and left events are stored
        if (!(realmGet$k() == -1 || realmGet$k() == 3 || realmGet$k() == 4)) {
            return false;
        }

        return true;
    }
    /**
     * Requires an id, a sender id, a non-empty sender name and a sent date.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean isValid() {
        if (!hasUuid()) {
            return false;
        }
        if (!hasUser()) {
            return false;
        }
        if (!hasUserName()) {
            return false;
        }
        if (!hasSentDate()) {
            return false;
        }

        return true;
    }

    private boolean hasSentDate() {
        return realmGet$s() != null;
    }

    /**
     * Compares sent dates strictly; a missing own date counts as older, a missing base date as not
     * older, and a null base gives false.
     */
    public boolean isOlder(ChatMessage base) {
        if (base == null) {
            return false;
        }

        Date this_date = realmGet$s();
        Date base_date = base.getSentDate();

        if (this_date == null) {
            return true;
        }

        if (base_date == null) {
            return false;
        }

        return this_date.getTime() < base_date.getTime();
    }

    /**
     * Same rules as the ChatMessage overload, using the other row's stored date.
     */
    public boolean isOlder(ChatItemRealm base) {
        if (base == null) {
            return false;
        }

        Date this_date = realmGet$s();
        Date base_date = base.realmGet$s();

        if (this_date == null) {
            return true;
        }

        if (base_date == null) {
            return false;
        }

        return this_date.getTime() < base_date.getTime();
    }

    /**
     * Computed once from the sent date in the device's default time zone and cached, so later
     * changes to s are not reflected.
     */
    public Date getStartOfDay() {
        if (_s_start_of_date == null) {
            Calendar s_calendar = Calendar.getInstance();
            s_calendar.setTime(realmGet$s());
            _s_start_of_date = DateHelper.getStartOfDay(s_calendar).getTime();
        }

        return _s_start_of_date;
    }

    /**
     * Compares both sent dates in the default time zone; a null base gives false.
     */
    public boolean isSameMinute(ChatItemRealm base) {
        if (base == null) {
            return false;
        }

        Calendar this_date = Calendar.getInstance();
        this_date.setTime(realmGet$s());
        Calendar base_date = Calendar.getInstance();
        base_date.setTime(base.realmGet$s());

        return DateHelper.isSameMinute(this_date, base_date);
    }

    /**
     * Plain field accessors; other methods read through these rather than the fields so a
     * Realm-managed proxy can supply stored values.
     */
    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String value) {
        id = value;
    }

    @Override
    public String realmGet$cid() {
        return cid;
    }

    @Override
    public void realmSet$cid(String value) {
        cid = value;
    }

    @Override
    public String realmGet$t() {
        return t;
    }

    @Override
    public void realmSet$t(String value) {
        t = value;
    }

    @Override
    public String realmGet$ts() {
        return ts;
    }

    @Override
    public void realmSet$ts(String value) {
        ts = value;
    }

    @Override
    public String realmGet$uid() {
        return uid;
    }

    @Override
    public void realmSet$uid(String value) {
        uid = value;
    }

    @Override
    public Date realmGet$s() {
        return s;
    }

    @Override
    public void realmSet$s(Date value) {
        s = value;
    }

    @Override
    public boolean realmGet$r() {
        return r;
    }

    @Override
    public void realmSet$r(boolean value) {
        r = value;
    }

    @Override
    public String realmGet$un() {
        return un;
    }

    @Override
    public void realmSet$un(String value) {
        un = value;
    }

    @Override
    public String realmGet$up() {
        return up;
    }

    @Override
    public void realmSet$up(String value) {
        up = value;
    }

    @Override
    public String realmGet$qid() {
        return qid;
    }

    @Override
    public void realmSet$qid(String value) {
        qid = value;
    }

    @Override
    public String realmGet$quid() {
        return quid;
    }

    @Override
    public void realmSet$quid(String value) {
        quid = value;
    }

    @Override
    public String realmGet$qt() {
        return qt;
    }

    @Override
    public void realmSet$qt(String value) {
        qt = value;
    }

    @Override
    public String realmGet$qup() {
        return qup;
    }

    @Override
    public void realmSet$qup(String value) {
        qup = value;
    }

    @Override
    public String realmGet$qun() {
        return qun;
    }

    @Override
    public void realmSet$qun(String value) {
        qun = value;
    }

    @Override
    public int realmGet$mk() {
        return mk;
    }

    @Override
    public void realmSet$mk(int value) {
        mk = value;
    }

    @Override
    public String realmGet$muid() {
        return muid;
    }

    @Override
    public void realmSet$muid(String value) {
        muid = value;
    }

    @Override
    public String realmGet$mun() {
        return mun;
    }

    @Override
    public void realmSet$mun(String value) {
        mun = value;
    }

    @Override
    public String realmGet$mup() {
        return mup;
    }

    @Override
    public void realmSet$mup(String value) {
        mup = value;
    }

    @Override
    public Date realmGet$md() {
        return md;
    }

    @Override
    public void realmSet$md(Date value) {
        md = value;
    }

    @Override
    public int realmGet$k() {
        return k;
    }

    @Override
    public void realmSet$k(int value) {
        k = value;
    }

    @Override
    public String realmGet$mid() {
        return mid;
    }

    @Override
    public void realmSet$mid(String value) {
        mid = value;
    }

    @Override
    public String realmGet$cn() {
        return cn;
    }

    @Override
    public void realmSet$cn(String value) {
        cn = value;
    }
}
