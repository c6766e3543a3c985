/*
 * Attaches to one EditText through a TextWatcher. After every user edit it first removes
 * MentionSpans whose text no longer matches their recorded name, then looks for an @query ending
 * at the cursor and notifies listeners only when that query changes. insertMention changes the
 * text itself with mInserting set, so the watcher ignores the change, and then resets the query
 * state directly. getInsertedMentions repeats the cleanup and writes current positions into each
 * Mentionable. Both listeners are optional.
 */
package com.bravelin.view.widget.mentions;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * @mentions in an edit text. Typing "@" starts a query: each change of the word after it goes to
 * the query listener and suggestions are asked to show; leaving the word hides them.
 * insertMention replaces the "@query" being typed (or inserts at the cursor) with the mention
 * name, shown in bold. Each inserted mention is tracked by a span that moves with edits; editing
 * inside a mention's name drops it.
 */
public class Mentions {
    private final EditText mEditText;
    private QueryListener mQueryListener;
    private SuggestionsListener mSuggestionsListener;
    /**
     * The last query reported, or null while no query is active. It suppresses repeat
     * notifications when an edit leaves the word unchanged.
     */
    private String mLastQuery;
    /**
     * True while insertMention edits the text, so the watcher does not treat the inserted name as
     * typing.
     */
    private boolean mInserting;

    /**
     * Marks an inserted mention in the editor's text.
     */
    private static class MentionSpan extends StyleSpan {
        final Mentionable mention;
        /**
         * The name as it was inserted, compared with the spanned text to detect whether the
         * mention was edited.
         */
        final String name;

        MentionSpan(Mentionable mention, String name) {
            super(Typeface.BOLD);
            this.mention = mention;
            this.name = name;
        }
    }

    public static class Builder {
        private final Mentions mMentions;

        public Builder(Context context, EditText editText) {
            mMentions = new Mentions(editText);
        }

        public Builder queryListener(QueryListener listener) {
            mMentions.mQueryListener = listener;
            return this;
        }

        public Builder suggestionsListener(SuggestionsListener listener) {
            mMentions.mSuggestionsListener = listener;
            return this;
        }

        /**
         * Returns the same instance as the builder holds, so a setter called after build still
         * changes the built object.
         */
        public Mentions build() {
            return mMentions;
        }
    }

    private Mentions(EditText editText) {
        mEditText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stale spans are dropped before the query check, so findQueryStart does not
                // reject a word because a span is still left over a name that was just edited.
                if (!mInserting) {
                    dropEditedMentions(s);
                    checkQuery(s);
                }
            }
        });
    }

    /**
     * Writes the mention name in place of the "@query" before the cursor, or at the cursor when no
     * query is being typed, followed by a space.
     */
    public void insertMention(Mentionable mention) {
        if (mention == null) {
            return;
        }
        Editable text = mEditText.getText();
        if (text == null) {
            return;
        }
        // getSelectionEnd can be -1 when there is no selection; clamping it to 0 puts the
        // insertion at the start of the text.
        int cursor = Math.max(0, mEditText.getSelectionEnd());
        int queryStart = findQueryStart(text, cursor);
        // For "hi @jo" with the cursor at 6, queryStart is 3, so "@jo" (3 to 6) is replaced and
        // the name starts at 3.
        int start = queryStart >= 0 ? queryStart : cursor;
        String name = mention.getMentionName();

        mInserting = true;
        try {
            // The trailing space ends the word, so the next typed character neither extends nor
            // starts a query.
            text.replace(start, cursor, name + " ");
            // The span covers only the name, not the space, and SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // text typed at either edge outside the span.
            text.setSpan(new MentionSpan(mention, name), start, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Places the cursor after the space; min keeps the position within the text length.
            mEditText.setSelection(Math.min(text.length(), start + name.length() + 1));
        } finally {
            mInserting = false;
        }
        // The query state is reset here because the watcher skipped this change.
        mLastQuery = null;
        if (mSuggestionsListener != null) {
            mSuggestionsListener.displaySuggestions(false);
        }
    }

    /**
     * The mentions still in the text, in text order, with their current offset and length.
     */
    public List<Mentionable> getInsertedMentions() {
        List<Mentionable> mentions = new ArrayList<>();
        Editable text = mEditText.getText();
        if (text == null) {
            return mentions;
        }
        // Stale spans are dropped first, so a name the user has altered is not reported.
        dropEditedMentions(text);
        MentionSpan[] spans = text.getSpans(0, text.length(), MentionSpan.class);
        // Sorting by span start returns the mentions in text order.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        for (MentionSpan span : spans) {
            int start = text.getSpanStart(span);
            span.mention.setMentionOffset(start);
            // The length is measured from the span, and it equals the name length for every span
            // that passed the check above.
            span.mention.setMentionLength(text.getSpanEnd(span) - start);
            mentions.add(span.mention);
        }
        return mentions;
    }

    private static void dropEditedMentions(Editable text) {
        for (MentionSpan span : text.getSpans(0, text.length(), MentionSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // start < 0 means the span is no longer in the text. Otherwise, a span whose text
            // differs from its name, for example "Rock Club" edited to "Rock Clb", is removed
            // while the text itself stays.
            if (start < 0 || !TextUtils.equals(text.subSequence(start, end).toString(), span.name)) {
                text.removeSpan(span);
            }
        }
    }

    /**
     * Position of the "@" starting the word that ends at the cursor, or -1 when that word is not a
     * query: the "@" must start the text or follow whitespace, and the word must not lie in a
     * mention.
     */
    private static int findQueryStart(Editable text, int cursor) {
        // Scans back from the character before the cursor; reaching whitespace first means the
        // cursor is not inside an @word.
        for (int i = cursor - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                return -1;
            }
            if (c == '@') {
                // An @ in the middle of a word, as in a@b, does not start a query.
                if (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) {
                    return -1;
                }
                // An @ that lies inside an inserted mention name does not start a new query.
                if (text.getSpans(i, cursor, MentionSpan.class).length > 0) {
                    return -1;
                }
                return i;
            }
        }
        // Reached the start of the text without finding an @, as with the cursor after "hello".
        return -1;
    }

    private void checkQuery(Editable text) {
        int cursor = mEditText.getSelectionEnd();
        // A cursor of -1 (no selection) counts as no query.
        int start = cursor < 0 ? -1 : findQueryStart(text, cursor);
        // The query is the text between the @ and the cursor, so "@ro" with the cursor at its end
        // gives "ro".
        String query = start < 0 ? null : text.subSequence(start + 1, cursor).toString();
        if (TextUtils.equals(query, mLastQuery)) {
            return;
        }
        mLastQuery = query;
        // Leaving the word hides the suggestions once; later edits outside a query stop at the
        // equality check above.
        if (query == null) {
            if (mSuggestionsListener != null) {
                mSuggestionsListener.displaySuggestions(false);
            }
            return;
        }
        // On every change of the query, suggestions are shown before the query is sent.
        if (mSuggestionsListener != null) {
            mSuggestionsListener.displaySuggestions(true);
        }
        if (mQueryListener != null) {
            mQueryListener.onQueryReceived(query);
        }
    }
}
