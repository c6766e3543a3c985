package com.bravelin.api.data.community;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.bravelin.api.contracts.BaseJson;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.widget.mentions.MentionPage;
import com.bravelin.view.widget.mentions.Mentionable;
import com.bravelin.view.widget.mentions.MentionableClickableSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Comment extends BaseJson implements Serializable, HasUuid {

	public String uuid;
	public String text;
	public Page created_by;
	public String created_at;
	public Integer likes;
	public Boolean is_owned;
	public Boolean is_liked;
	public Integer comments_count;
	public Boolean is_reply;
    public String language;
	public boolean _blocked;
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private transient Calendar _created_at;

    public LinkedHashMap<String, Tag> tags = new LinkedHashMap<String, Tag>();
    public boolean moreReplies = false; // set on the last loaded reply when more replies exist

	private transient boolean _repliesSet;
	private transient SpannableStringBuilder _text_with_tags;
	private transient boolean _tags_sorted = false;

    public static class Tag implements Serializable {
		public Page page;
        public boolean isPage() {
            return page != null;
        }
        public String getDisplayName() {
            if (isPage()) {
                return page.name;
            }
            return null;
        }
    }

	@Override
	public String getUuid() {
		return uuid;
	}

	public boolean isReply() {
		return is_reply == null ? false : is_reply;
	}

	public boolean isOwned() {
		return is_owned == null ? false : is_owned;
	}

	public boolean isLiked() {
		return is_liked == null ? false : is_liked;
	}

	public int getLikes() {
		return likes == null ? 0 : likes;
	}
	
	public boolean hasCreatedBy() {
		return created_by != null;
	}

	public int getCommentsTotalCount() {
		return comments_count == null ? 0 : comments_count;
	}

	public String getLikesSI(){
		return BaseResponse.getSI(likes, true);
	}

	public String getCommentsSI(){
		return BaseResponse.getSI(comments_count, true);
	}

	public Calendar getCreatedAt() {
		if (_created_at == null) {
			// A null parse result is not cached, so parsing is retried on each call.
			_created_at = BaseResponse.getDate(created_at, null);
		}
		return _created_at;
	}

	public ArrayList<Comment> getReplies() {
		ensureRepliesSet();
		return comments;
	}

	/**
	 * In case Comments object is deserialized we need to ensure that comments flags
	 * are set correctly
	 */
	public void ensureRepliesSet() {
		if (comments == null) {
			comments = new ArrayList<Comment>();
		}
		// _repliesSet is transient, so after Java deserialization it is false again and the
		// replies are re-flagged once.
		if (_repliesSet)
			return;
		Comment.setAsReplies(comments);
		_repliesSet = true;
	}

	public static void setAsReplies(Collection<Comment> comments) {
		if (comments == null)
			return;
		for (Comment comment : comments) {
			if (comment == null)
				continue;
			comment.is_reply = true;
		}
	}

	public String getCreatedByUuid() {
		return hasCreatedBy() ? created_by.getUuid() : null;
	}

    public String getCreatedByProfilePhoto() {
        return hasCreatedBy() ? created_by.getProfilePhoto() : null;
    }

	public String getCreatedByName() {
		return hasCreatedBy() ? created_by.name : null;
	}

	public boolean hasMoreReplies() {
		return moreReplies;
	}

	/**
	 * checks if this comment was created after the given comment
	 * @param comment - the comment to compare createdAt with
	 * @return nothing than false is safe, false can be returned if one of the dates is invalid, but true will never be returned then
	 */
	public boolean isCreatedAfter(Comment comment) {
		if (comment == null)
			return false; // this comment should be considered older than null, 'false'
		Calendar date1 = this.getCreatedAt();
		if (date1 == null)
			return false;
		Calendar date2 = comment.getCreatedAt();
		if (date2 == null)
			return false;
		// Equal timestamps return false.
		return date1.getTimeInMillis() > date2.getTimeInMillis(); // this date was after given date
	}

	public void ensureMoreRepliesSet() {
		if (this.comments == null)
			return;
		int added_comments_count = this.comments.size();
		if (added_comments_count <= 0)
			return;
		// 1. first we reset flags
		for (Comment r : this.comments) {
			if (r == null)
				continue;
			// Clearing first leaves at most one flagged reply, even after several addReplies
			// calls.
			r.moreReplies = false;
		}
		// 2. then set if needed
		if (added_comments_count < this.getCommentsTotalCount()) {
			// Example: with 3 replies loaded and comments_count 10, the reply at index 2 is
			// flagged. With all 10 loaded, none is.
			this.comments.get(added_comments_count-1).moreReplies = true;
		}
	}

	public void addReplies(Collection<Comment> addCommentsReplies) {
		// 1. modify comments objects
		setAsReplies(addCommentsReplies);

		// 2. add replies to array of replies
		getReplies().addAll(addCommentsReplies);

		// 3. Check if more replies exist, mark last comment if needed
		ensureMoreRepliesSet();
	}

	public void setReplies(ArrayList<Comment> comments) {
		// Starting from a fresh list makes this a replace, whereas addReplies appends.
		this.comments = new ArrayList<>();
		addReplies(comments);
	}

    public void setTextAndTags(String text, List<? extends Mentionable> tagged_comments) {
		if (TextUtils.isEmpty(text) || tagged_comments == null || tagged_comments.isEmpty()) {
			this.text = text; // do not modify
			// With tags null, hasTags() is false and getTextWithTags returns the raw text.
			this.tags = null; // remove
			return;
		}
		this.tags = new LinkedHashMap<String, Tag>(); // start

		// replace from the end so earlier offsets stay valid
		Collections.sort(tagged_comments, (t1, t2) ->
				Integer.compare(t2.getMentionOffset(), t1.getMentionOffset()));
		StringBuilder sb = new StringBuilder(text);
		for (Mentionable tag : tagged_comments) {
			if (tag == null)
				continue;
			// Non-page mentions keep their original text and get no Tag entry.
			if (!(tag instanceof MentionPage))
				continue; // skip

			MentionPage p = (MentionPage) tag;

			// Generate a random UUID as the tag key
			String uuid = UUID.randomUUID().toString();

			// store the tag in the map
            Tag t = new Tag();
            t.page = p.getPage();
            this.tags.put(uuid, t);

			// replace the tag in the string with the UUID
			String replacement = "<" + uuid + ">";
			int offset = tag.getMentionOffset();
			// The sort above has already reordered the caller's list in place. Each placeholder is
			// "<" + 36-char UUID + ">", which is 38 chars. For example, a mention at offset 5 with
			// length 4 becomes 38 chars and shifts everything after it by 34.
			sb.replace(offset, offset + tag.getMentionLength(), replacement);
		}
		this.text = sb.toString();
	}

    public boolean hasTags() {
        return this.tags != null && !this.tags.isEmpty();
    }

	public CharSequence getTextWithTags(int color, DoneHandler<Object> handler) {
		if (_text_with_tags == null) {
			if (!this.hasTags() || TextUtils.isEmpty(text))
				return this.text;//do not make assumptions we don't know

			// Tags are handled from the last placeholder in the text to the first.
			ensureTagsSorted(text);

			SpannableStringBuilder spannable = new SpannableStringBuilder(text);

			// 1. read through all tags
			StringBuilder sb = new StringBuilder(text.toLowerCase());
			for (Map.Entry<String, Tag> tag : tags.entrySet()) {
				String key = tag.getKey();
				if (TextUtils.isEmpty(key))
					continue;
				key = "<" + key.toLowerCase() + ">";

				Tag page = tag.getValue();
				if (page == null)
					continue;

				// modify sb together with spannable

				// get indices to replace
				int start_index = sb.indexOf(key);
				int tag_length = key.length();
				int end_index = start_index + tag_length;

				// tag not found in text
				if (start_index == -1 || end_index < start_index) {
					continue;
				}

				String replacement;
				if (page.page == null) {
					replacement = null;
				} else {
					MentionPage mp = new MentionPage(page.page); // have to create object to get name...
					replacement = mp.getMentionName();
				}
				if (TextUtils.isEmpty(replacement)) {
					replacement = "-"; // unknown replacement, we can't just remove it
				} else if (this.isReply() && start_index == 0) {
					// Only a reply whose text starts with a mention gets the "@" prefix. A
					// placeholder at index 0 with page name X becomes "@X".
					replacement = "@" + replacement; // add mention to beginning during replace for replies
				}

				spannable.replace(start_index, end_index, replacement); // overrides
				sb.replace(start_index, end_index, replacement); // modify for next iteration

				// calc new tag length
				tag_length = replacement.length();
				end_index = start_index + tag_length;
				// The span covers exactly the replacement. EXCLUSIVE_EXCLUSIVE keeps text inserted
				// at either edge out of it.
				spannable.setSpan(new MentionableClickableSpan<>(handler, page.page, color), start_index, end_index, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Later calls return this cached result even when they pass a different color or
			// handler.
			_text_with_tags = spannable; // cache
		}
		return _text_with_tags;
	}

	private void ensureTagsSorted(String text) {
		if (_tags_sorted || !this.hasTags() || TextUtils.isEmpty(text))
			return; // everything is fine
		ArrayList<Map.Entry<String, Tag>> copy = new ArrayList<>();
		for (Map.Entry<String, Tag> tag : tags.entrySet()) {
			if (TextUtils.isEmpty(tag.getKey()))
				continue;
			copy.add(tag);
		}
		// Sorts by descending position of the key in text. A key absent from text gives -1 and
		// ends up last.
		Collections.sort(copy, (o1, o2) -> {
			Integer i1 = text.indexOf(o1.getKey());
			Integer i2 = text.indexOf(o2.getKey());
			return i2.compareTo(i1);
		});
		// copy back tags to map
		tags = new LinkedHashMap<>();
		for (Map.Entry<String, Tag> tag : copy) {
			tags.put(tag.getKey(), tag.getValue());
		}
		// Sorting runs once per instance. The flag is transient, so it is redone after
		// deserialization.
		_tags_sorted = true;
	}

	public boolean hasText() {
		return !TextUtils.isEmpty(text);
	}


}
