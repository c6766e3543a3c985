/*
 * Holds a chat message: text t, optional quote q, metadata m, read flag r and mention tags ts.
 * setTextAndTags stores each mention in t as a <uid> placeholder. getTextWithTags turns the
 * placeholders back into display names carrying clickable spans. It builds that result once and
 * caches it, with the tag order fixed by ensureTagsSorted.
 */
package com.bravelin.apichat.data;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.widget.mentions.MentionChatUser;
import com.bravelin.view.widget.mentions.Mentionable;
import com.bravelin.view.widget.mentions.MentionableClickableSpan;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMessage extends ChatItem implements Serializable {
    /**
     * q = quote (quoted message).
     */
    public ChatMessage q;
    /**
     * m = metadata (additional information about message, ex things related to bus (ride)).
     */
    public ChatMessageMetadata m;
    /**
     * t = text (text of message).
     */
    public String t;
    /**
     * r = read (if message was read by recipient).
     */
    public Boolean r;

    /**
     * ts = tags (list of users mentioned in message).
     */
    public ArrayList<ChatMessageTag> ts = new ArrayList<>();

    private transient boolean _tags_sorted = false;

    private transient SpannableStringBuilder _text_with_tags;

    public ChatMessage() {
        super();
    }

    /**
     * Always creates q, q.u, m and m.u, even when the stored item has no quote or metadata, so
     * those objects are non-null but may hold only null values.
     */
    public ChatMessage(ChatItemRealm item) {
        super(item);
        this.t = item.realmGet$t();
        this.r = item.realmGet$r();
        this.ts = item.getTags();
        this.q = new ChatMessage();
        this.q.id = item.realmGet$qid();
        this.q.uid = item.realmGet$quid();
        this.q.t = item.realmGet$qt();
        this.q.u = new ChatIdentity();
        this.q.u.n = item.realmGet$qun();
        this.q.u.p = item.realmGet$qup();

        this.m = new ChatMessageMetadata();
        this.m.k = item.realmGet$mk();
        this.m.uid = item.realmGet$muid();
        this.m.u = new ChatIdentity();
        this.m.u.n = item.realmGet$mun();
        this.m.u.p = item.realmGet$mup();
        this.m.setDate(item.realmGet$md());
    }

    public void setTextAndTags(String text, List<Mentionable> users) {
        if ((TextUtils.isEmpty(text)) || (users == null) || (users.isEmpty())) {
            this.t = text;
            this.ts = null;
            return;
        }

        this.ts = new ArrayList<>();

        // replace from the end so earlier offsets stay valid
        Collections.sort(users, (lhs, rhs) -> Integer.compare(rhs.getMentionOffset(), lhs.getMentionOffset()));

        StringBuilder builder = new StringBuilder(text);

        String uid;
        ChatUser user;
        for (Mentionable element : users) {
            if (element == null) continue;

            if (!(element instanceof MentionChatUser)) {
                continue;
            }

            user = ((MentionChatUser) element).getUser();
            if (user == null) continue;

            uid = user.getUuid();
            this.ts.add(new ChatMessageTag(uid));
            builder.replace(element.getMentionOffset(), element.getMentionOffset() + element.getMentionLength(), "<" + uid + ">");
        }

        this.t = builder.toString();
    }

    /**
     * Keeps tags with a non-empty uid, ordered by where the uid first appears in the text, last
     * first; a uid not found sorts to the end. Runs once per instance because of _tags_sorted.
     */
    private void ensureTagsSorted(String text) {
        if (_tags_sorted || !hasTags() || TextUtils.isEmpty(text)) {
            return;
        }

        List<ChatMessageTag> tags = new ArrayList<>();
        for (ChatMessageTag tag : this.ts) {
            if (TextUtils.isEmpty(tag.getUuid())) {
                continue;
            }

            tags.add(tag);
        }

        Collections.sort(
                tags,
                (tag1, tag2) -> {
                    Integer start1 = text.indexOf(tag1.getUuid());
                    Integer start2 = text.indexOf(tag2.getUuid());
                    return start2.compareTo(start1);
                }
        );
        this.ts = new ArrayList<>(tags);
        _tags_sorted = true;
    }

    /**
     * Built once and cached in _text_with_tags, so later calls return the cached result even with
     * a different handler or color; without tags it returns t uncached.
     */
    public CharSequence getTextWithTags(
            DoneHandler<Object> tooltipHandler,
            int textColor
    ) {
        if (_text_with_tags == null) {
            if (!hasTags()) {
                return this.t;
            }

            ensureTagsSorted(this.t);

            SpannableStringBuilder spannable = new SpannableStringBuilder(this.t);
            // Lowercased twin of the text, used only for searching, so placeholder matching
            // ignores case; each replacement goes into both builders so their indexes stay
            // aligned.
            StringBuilder copy = new StringBuilder(this.t.toLowerCase());
            for (ChatMessageTag tag : this.ts) {
                String tag_uid = tag.getUuid();
                if (TextUtils.isEmpty(tag_uid)) continue;
                tag_uid = "<" + tag_uid.toLowerCase() + ">";
                ChatUser user = (tag.u == null)
                        ? null
                        : new ChatUser(tag);
                // Tags without an identity are skipped, and their <uid> placeholder stays in the
                // displayed text.
                if (user == null) continue;

                // Only the first occurrence of each placeholder is replaced.
                int start = copy.indexOf(tag_uid);
                int end = start + tag_uid.length();
                if ((start == -1) || (end < start)) continue;

                MentionChatUser mention = new MentionChatUser(user);
                String name = mention.getMentionName();
                spannable.replace(start, end, name);
                copy.replace(start, end, name);
                end = start + name.length();
                spannable.setSpan(new MentionableClickableSpan<>(tooltipHandler, user, textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            _text_with_tags = spannable;
        }

        return _text_with_tags;
    }

    public boolean hasTags() {
        return (this.ts != null) && !this.ts.isEmpty();
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(this.t);
    }

    public String getText() {
        return this.t;
    }

    public String getQuotedName() {
        return ((this.q == null) || (this.q.u == null))
                ? null
                : this.q.u.n;
    }

    public boolean isRead() {
        return (this.r != null) && this.r;
    }

    /**
     * Serializes ts with Gson; null when there are no tags.
     */
    public String getTagsJson() {
        String result = null;
        if (hasTags()) {
            Gson gson = new Gson();
            result = gson.toJson(this.ts);
        }
        return result;
    }

}
