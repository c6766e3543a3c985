/*
 * Binds a single post's detail screen as one RecyclerView list. The post item sits at position 0,
 * placed there by setPost, and is followed by comments with their replies, plus an Empty marker
 * item when nothing else is present. getItemViewType maps each item to a view type and, for
 * comments, records whether the author is blocked, a flag that onBindViewHolder later reads.
 * onCreateViewHolder inflates the matching layout; post rows are bound through PostsAdapter's
 * static binder, while comment rows are bound here. Positions are the shared state: click targets
 * are tagged with their bind-time position, replayingPosition highlights one row, and addReply,
 * getReplyParentPosition and getLastReplyPosition find reply ranges by scanning neighbouring rows
 * for top-level comments.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.Comment;
import com.bravelin.api.data.community.Post;
import com.bravelin.tools.LinkifyHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.widget.recyclerview.AnimatorScrollListener;
import com.bravelin.view.widget.recyclerview.ExpandableItemAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.List;

/**
 * Items are untyped Objects. The adapter is also the ExpandableItemAdapter handed to each post
 * view holder, and it keeps one expanded position per expansion kind.
 */
public class PostAdapter extends BaseRecyclerAdapter<Object>
        implements ExpandableItemAdapter
{
    /**
     * Marker item with no data. notifyEmptyStateChanged appends one when the list holds nothing
     * but the post, and getItemViewType maps it to the empty-comments row.
     */
    public static class Empty { }

    /* PUBLIC */

    public static class EmptyCommentsViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = -2;

        public final View mButton;

        /**
         * Wires the add-comment button to the adapter's shared click listener. This row gets no
         * position tags in onBindViewHolder, unlike comment rows.
         */
        public EmptyCommentsViewHolder(View itemView, View.OnClickListener l)
        {
            super(itemView);

            mButton = itemView.findViewById(R.id.action_comment_add);
            ViewHelper.setClickListener(mButton, l);
        }
    }

    /**
     * Row used for both top-level comments and replies. onBindViewHolder changes the indent, photo
     * size and name text size when the comment is a reply.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = -3;

        public final LinearLayout mRoot;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mDate;
        public final View mMore;

        public final TextView mText;

        public final View mLikeContainer;
        public final TextView mLikeText;

        public final View mReplyContainer;
        public final TextView mReplyText;

        public final View mFooterRightContainer;
        public final View mLikesContainer;
        public final TextView mLikes;
        public final ImageView mLikesIcon;
        public final View mRepliesContainer;
        public final TextView mReplies;
        public final View mRepliesIcon;
        public final TextView mMoreReplies;

        public final View mSeparator;

        public CommentViewHolder(View itemView, View.OnClickListener l)
        {
            super(itemView);

            mRoot = (LinearLayout) itemView;

            mPhoto = itemView.findViewById(R.id.photo_comment);
            mName = itemView.findViewById(R.id.name_comment);
            mDate = itemView.findViewById(R.id.date);
            mMore = itemView.findViewById(R.id.details_comment);

            mText = itemView.findViewById(R.id.text);

            mLikeContainer = itemView.findViewById(R.id.like_container);
            mLikeText = itemView.findViewById(R.id.like_text);

            mReplyContainer = itemView.findViewById(R.id.reply_container);
            mReplyText = itemView.findViewById(R.id.reply_text);

            mFooterRightContainer = itemView.findViewById(R.id.footer_right);
            mLikesContainer = itemView.findViewById(R.id.likes_container_comment);
            mLikes = itemView.findViewById(R.id.likes_count);
            mLikesIcon = itemView.findViewById(R.id.likes_icon);
            mRepliesContainer = itemView.findViewById(R.id.replies_container);
            mReplies = itemView.findViewById(R.id.replies_count);
            mRepliesIcon = itemView.findViewById(R.id.replies_icon);
            mMoreReplies = itemView.findViewById(R.id.more_replies);
            {
                ViewHelper.setTextUnderlined(mMoreReplies);
            }

            mSeparator = itemView.findViewById(R.id.separator);

            // Every clickable part shares one listener. onBindViewHolder tags each of them with
            // the row position so the listener can tell which comment was hit.
            ViewHelper.setClickListener(l, mPhoto,
                    mName, mMore,
                    mLikeContainer, mReplyContainer,
                    mLikesContainer,
                    mMoreReplies);
        }
    }

    /**
     * The post holders reuse PostsAdapter's holders unchanged and only give them this adapter's
     * type numbers, which getItemViewType returns and onCreateViewHolder switches on.
     */
    public static class PostGenericViewHolder extends PostsAdapter.PostGenericViewHolder
    {
        public static final int TYPE = 2;

        public PostGenericViewHolder(View itemView,
                                     ExpandableItemAdapter expandableAdapter,
                                     Settings settings,
                                     View.OnClickListener onClickListener)
        {
            super(itemView, expandableAdapter, settings, onClickListener);
        }
    }

    public static class PostPhotosViewHolder extends PostsAdapter.PostPhotosViewHolder
    {
        public static final int TYPE = 3;

        /**
         * Photo and poll holders also receive the RecycledViewPool built in the adapter
         * constructor, so every such holder gets the same pool instance.
         */
        public PostPhotosViewHolder(View itemView,
                                    ExpandableItemAdapter expandableAdapter,
                                    RecyclerView.RecycledViewPool viewPool,
                                    Settings settings,
                                    View.OnClickListener onClickListener)
        {
            super(itemView, expandableAdapter, viewPool, settings, onClickListener);
        }
    }

    public static class PostPollViewHolder extends PostsAdapter.PostPollViewHolder
    {
        public static final int TYPE = 4;

        public PostPollViewHolder(View itemView,
                                  ExpandableItemAdapter expandableAdapter,
                                  RecyclerView.RecycledViewPool viewPool,
                                  Settings settings,
                                  View.OnClickListener onClickListener)
        {
            super(itemView, expandableAdapter, viewPool, settings, onClickListener);
        }
    }

    public static class PostExternalViewHolder extends PostsAdapter.PostExternalViewHolder
    {
        public static final int TYPE = 5;

        public PostExternalViewHolder(View itemView,
                                      ExpandableItemAdapter expandableAdapter,
                                      Settings settings,
                                      View.OnClickListener onClickListener)
        {
            super(itemView, expandableAdapter, settings, onClickListener);
        }
    }

    public static class PostNewsViewHolder extends PostsAdapter.PostNewsViewHolder
    {
        public static final int TYPE = 8;

        public PostNewsViewHolder(View itemView,
                                  ExpandableItemAdapter expandableAdapter,
                                  Settings settings,
                                  View.OnClickListener onClickListener)
        {
            super(itemView, expandableAdapter, settings, onClickListener);
        }
    }

    /**
     * Layout metrics for the full post screen plus comment and reply sizes, all computed once in
     * pixels from the Context.
     */
    public static class Settings extends PostsAdapter.Settings
    {
        private final int commentAuthorPhotoWidth;
        private final int commentAuthorPhotoRadius;
        private final float commentTextSize;
        private final int commentTextPaddingBottonWithFooter;
        private final int commentTextPaddingBottonNoFooter;

        private final int replyAuthorPhotoWidth;
        private final int replyAuthorPhotoRadius;
        private final int replyPaddingLeft;
        private final float replyTextSize;

        public Settings(Context c)
        {
            super(c);

            // Posts on this screen take the full screen width in pixels.
            postWidth = screenWidthPx;

            commentAuthorPhotoWidth = authorPhotoWidth;
            // The radius is set equal to the width, for comments and for replies alike;
            // onBindViewHolder passes each pair to the rounded-corners transformation.
            commentAuthorPhotoRadius = commentAuthorPhotoWidth;
            commentTextSize = c.getResources().getDimension(R.dimen.text_size_semi);
            // Bottom padding under comment text depends on whether the likes/replies footer shows:
            // 22dp with it, 12dp without.
            commentTextPaddingBottonWithFooter = Tools.dpToPx(22);
            commentTextPaddingBottonNoFooter = Tools.dpToPx(12);

            replyAuthorPhotoWidth = Tools.dpToPx(30);
            replyAuthorPhotoRadius = replyAuthorPhotoWidth;
            replyPaddingLeft = Tools.dpToPx(24);
            replyTextSize = c.getResources().getDimension(R.dimen.text_size_medium);

            // Clears the inherited compact flag for this full-detail screen.
            isCompact = false;
        }
    }


    /* PRIVATE */

    private final View.OnClickListener listener;
    /**
     * Passed to Comment.getTextWithTags so that taps on tag spans reach the caller.
     */
    private final DoneHandler<Object> spanClickListener;
    /**
     * One pool shared by all photo and poll holders this adapter creates.
     */
    private final RecyclerView.RecycledViewPool viewPool;
    private final Settings settings;

    /**
     * The post last given to setPost, kept so updatePostComments can change its count. clear()
     * resets it to null.
     */
    private Post post;
    /**
     * Passed into PostsAdapter.onBindViewHolder on every post bind, so the states it holds outlive
     * individual binds.
     */
    private HashMap<Integer,Parcelable> scrollableListStates = new HashMap<>();

    /**
     * Position of the comment being replied to, or -1 for none. The row at this position is drawn
     * with a different background.
     */
    public int replayingPosition = -1;

    public PostAdapter(Context c,
                       View.OnClickListener l,
                       DoneHandler<Object> spanClickListener)
    {
        super(c);

        this.listener = l;
        this.spanClickListener = spanClickListener;

        // The pool and the settings are built once per adapter and shared by every holder it
        // creates.
        viewPool = new RecyclerView.RecycledViewPool();
        settings = new Settings(c);
    }

    /**
     * A Comment always maps to the comment row, and its _blocked flag is refreshed from the block
     * list as a side effect; the comment branch of onBindViewHolder reads that flag. Posts by
     * blocked authors, posts of no known kind, null items and other objects fall back to the base
     * adapter's type.
     */
    @Override
    public int getItemViewType(int position)
    {
        Object o = data.get(position);
        if(o!=null)
        {
            if(o instanceof Comment)
            {
                Comment comment = (Comment) o;
                comment._blocked = CommunityRepository.BlockedManager.instance().exists(comment.created_by);
                return CommentViewHolder.TYPE;
            }
            else if(o instanceof Post)
            {
                Post post = (Post) o;
                if(CommunityRepository.BlockedManager.instance().exists(post.created_by)) {
                    return super.getItemViewType(position);
                } else if(post.isTypePhotos() && post.getPhotosCount()>0) {
                    return PostPhotosViewHolder.TYPE;
                } else if(post.isTypePoll()) {
                    return PostPollViewHolder.TYPE;
                } else if(post.isTypeVideos() || post.isTypeMusic()) {
                    return PostExternalViewHolder.TYPE;
                } else if(post.isTypeNews()) {
                    return PostNewsViewHolder.TYPE;
                } else if(post.isTypeKnown()) {
                    return PostGenericViewHolder.TYPE;
                }
            }
            else if(o instanceof Empty)
            {
                return EmptyCommentsViewHolder.TYPE;
            }
        }

        /* Others */
        return super.getItemViewType(position);
    }

    /**
     * Each post layout gets the shared listener on its root as well as inside its holder, while
     * comment and empty rows wire their children in their own constructors. Any other type,
     * including the fallback from getItemViewType, is created by the base adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v;

        switch (viewType)
        {
            case PostGenericViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_full_generic, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new PostGenericViewHolder(v, this, settings, listener);
            case PostPhotosViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_full_photos, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new PostPhotosViewHolder(v, this, viewPool, settings, listener);
            case PostPollViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_full_poll, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new PostPollViewHolder(v, this, viewPool, settings, listener);
            case PostExternalViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_full_external, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new PostExternalViewHolder(v, this, settings, listener);
            case PostNewsViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_full_news, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new PostNewsViewHolder(v, this, settings, listener);
            case CommentViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_comments_comment, parent, false);
                return new CommentViewHolder(v, listener);
            case EmptyCommentsViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_empty, parent, false);
                return new EmptyCommentsViewHolder(v, listener);

            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Comment rows are fully bound here, and post rows delegate to PostsAdapter's static binder
     * with this adapter as the expansion state holder. Other holders get no binding in this
     * method.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof CommentViewHolder)
        {
            CommentViewHolder vh = (CommentViewHolder) holder;
            // The cast relies on getItemViewType having returned the comment type for this
            // position. Besides tagging, the steps below indent replies by replyPaddingLeft and
            // give the row at replayingPosition the gray background, every other row the light
            // one.
            Comment comment = (Comment) data.get(position);

            /* Clicks */
            vh.itemView.setTag(position);

            // Each tag holds the position at bind time, which the shared listener uses to find the
            // comment.
            vh.mPhoto.setTag(position);
            vh.mName.setTag(position);
            vh.mMore.setTag(position);

            vh.mLikeContainer.setTag(position);
            vh.mReplyContainer.setTag(position);
            vh.mLikesContainer.setTag(position);
            vh.mMoreReplies.setTag(position);

            /* Is reply? */
            vh.mRoot.setPadding(comment.isReply() ? settings.replyPaddingLeft : 0, 0, 0, 0);

            /* Replying to... */
            ViewHelper.setBackgroundColorRes(vh.mRoot,
                    position == replayingPosition
                            ? R.color.gray_f7
                            : R.color.text_light);

            /* Photo */
            {
                // With no photo URL the image is hidden. Otherwise replies use the 30dp size and
                // comments the author-photo width, and the view is sized to match before loading.
                String photoUrl = comment.getCreatedByProfilePhoto();
                if(TextUtils.isEmpty(photoUrl)) {
                    ViewHelper.setVisible(vh.mPhoto, false);
                } else {
                    int photoDiameter = comment.isReply() ? settings.replyAuthorPhotoWidth : settings.commentAuthorPhotoWidth;
                    int photoRadius = comment.isReply() ? settings.replyAuthorPhotoRadius: settings.commentAuthorPhotoRadius;

                    ViewHelper.setSizePx(vh.mPhoto, photoDiameter, photoDiameter);

                    // Picasso loads the URL as rewritten by Resizer.resizeSquare250, scales and
                    // crops it to the diameter, then rounds the corners with the radius chosen
                    // above.
                    RequestCreator pc = Picasso.get()
                            .load(Resizer.resizeSquare250(photoUrl))
                            .noFade()
                            .resize(photoDiameter, photoDiameter)
                            .centerCrop()
                            .transform(new SquareRoundedCornersTransformation(
                                    photoRadius,
                                    0,
                                    photoDiameter,
                                    SquareRoundedCornersTransformation.CornerType.ALL));
                    ViewHelper.setPicasso(vh.mPhoto, pc, false);
                }
            }

            // Name and date are hidden when empty. Reply names use the medium text size, and
            // comment names use the semi size.
            ViewHelper.setOrHide(vh.mName, comment.getCreatedByName());
            ViewHelper.setTextSizePx(vh.mName, comment.isReply() ? settings.replyTextSize : settings.commentTextSize);
            ViewHelper.setOrHide(vh.mDate, comment.getCreatedAt(), settings.time);


            /* Blocked */
            if(comment._blocked) {
                // A blocked author's text is replaced by a fixed string, so no tag spans or links
                // are built for it.
                ViewHelper.set(vh.mText, R.string.blocked_comment_text);
            } else {
                // With both tags and text, the spannable from getTextWithTags is set first and
                // then linkified, so tag spans and links coexist. Otherwise the plain text is
                // linkified, or hidden when empty.
                if(comment.hasTags() && comment.hasText())
                {
                    if(vh.mText != null)
                    {
                        vh.mText.setText(comment.getTextWithTags(settings.colorGray22Int, spanClickListener),
                                TextView.BufferType.SPANNABLE);
                        LinkifyHelper.linkify(vh.mText, -1, true);
                    }
                }
                else
                {
                    ViewHelper.setOrHideLinkify(vh.mText, comment.text);
                }
            }

            /* Likes */
            ViewHelper.setTextColorInt(vh.mLikeText, comment.isLiked() ? settings.colorAppicInt : settings.colorGray22Int);
            // The like label, count, count colour and icon tint all follow isLiked. The likes
            // container shows only when there is at least one like.
            ViewHelper.setOrHide(vh.mLikes, comment.getLikesSI());
            ViewHelper.setTextColorInt(vh.mLikes, comment.isLiked() ? settings.colorAppicInt : settings.colorGray22Int);
            ViewHelper.setTintInt(vh.mLikesIcon, comment.isLiked() ? settings.colorAppicInt : settings.colorGray22Int);
            ViewHelper.setVisible(vh.mLikesContainer, comment.getLikes()>0);
            ViewHelper.setOrHide(vh.mReplies, comment.getCommentsSI());
            // The reply count shows on top-level comments with at least one reply and never on
            // replies.
            ViewHelper.setVisible(vh.mRepliesContainer, !comment.isReply() && comment.getCommentsTotalCount()>0);

            /* Footer right */
            ViewHelper.setVisible(vh.mFooterRightContainer,
                    ViewHelper.anyVisible(vh.mLikesContainer, vh.mRepliesContainer));

            // Footer visibility is set just before this, so the padding reads its final state:
            // 22dp under a visible footer, else 12dp.
            ViewHelper.setPaddingBottom(vh.mText,
                    ViewHelper.anyVisible(vh.mFooterRightContainer)
                            ? settings.commentTextPaddingBottonWithFooter
                            : settings.commentTextPaddingBottonNoFooter);

            /* More replies */
            ViewHelper.setVisible(vh.mMoreReplies, comment.hasMoreReplies());

            /* Separators */
            ViewHelper.setVisible(vh.mSeparator, position > 1 && !comment.isReply());

            // The separator set just above shows only for top-level comments past position 1, so
            // with the post at 0 the first comment at 1 gets none.
            return;
        }
        else if(holder instanceof PostsAdapter.PostBaseViewHolder)
        {
            // Post holders expect the Post at this position, which setPost keeps at 0.
            PostsAdapter.PostBaseViewHolder vh = (PostsAdapter.PostBaseViewHolder) holder;
            Post post = (Post) data.get(position);

            PostsAdapter.onBindViewHolder(vh, post, null, position, this, settings, scrollableListStates, listener);
        }
    }

    /**
     * When payloads contain 1234569, the row gets a full rebind followed by its first-appearance
     * animation. All other payloads go to the base adapter's handling.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads)
    {
        if(payloadsContain(payloads, 1234569))
        {
            onBindViewHolder(holder, position);

            if(holder instanceof AnimatorScrollListener.ViewHolderAnimated) {
                ((AnimatorScrollListener.ViewHolderAnimated) holder).animateOnFirstAppearance();
            }

            return;
        }

        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Resets an animated holder's first-appearance state as its row leaves the window.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        if(holder instanceof AnimatorScrollListener.ViewHolderAnimated) {
            ((AnimatorScrollListener.ViewHolderAnimated) holder).animateOnFirstAppearanceClear();
        }
    }

    /**
     * Along with the base items, this drops the held post and the reply highlight, so a reused
     * adapter starts with neither.
     */
    @Override
    public void clear()
    {
        super.clear();

        this.post = null;
        this.replayingPosition = -1;
    }



    /**
     * Keeps the post at index 0. Any Post already there is removed first, so repeated calls
     * replace it instead of stacking copies, and null just removes it. No change notification is
     * sent.
     */
    public void setPost(Post post)
    {
        if(data.size()>0 && data.get(0) instanceof Post) {
            data.remove(0);
        }

        if(post!=null) {
            data.add(0, post);
        }

        this.post = post;
    }


    /**
     * Adds commentVar to the held post's comment count, clamped at zero; for example, 2 comments
     * with -3 gives 0. Does nothing before setPost, and the row is not redrawn.
     */
    public void updatePostComments(int commentVar)
    {
        if(post==null) {
            return;
        }

        post.comments_count = Math.max(0, post.getComments()+commentVar);
    }

    /**
     * Returns the item only when it is a Comment. The post, Empty markers and null all give null,
     * which the scanning methods below use to step over non-comment rows.
     */
    public Comment getComment(int position)
    {
        Object item = getItem(position);
        if(item == null) {
            return null;
        } else if(item instanceof Comment) {
            return (Comment) item;
        }

        return null;
    }

    public int getReplayingPosition()
    {
        return replayingPosition;
    }

    /**
     * Stores the new highlight and, when notify is set, redraws both the old and the new row so
     * the background moves.
     */
    public void setReplyingPosition(int position, boolean notify)
    {
        int oldPosition = replayingPosition;

        replayingPosition = position;

        if(notify)
        {
            notifyItemChanged(oldPosition);
            notifyItemChanged(replayingPosition);
        }
    }

    /**
     * Null when the replying position does not hold a Comment.
     */
    public Comment getReplayingComment()
    {
        return getComment(getReplayingPosition());
    }

    /**
     * Inserts reply among its parent's replies in creation order and returns its position. Returns
     * -1 if either argument is null or the parent is no longer in the list.
     */
    public int addReply(Comment reply, Comment comment)
    {
        if(reply == null) {return -1;}
        if(comment == null) {return -1;}

        int replayingCommentPosition = indexOfUuid(comment.getUuid());
        if(replayingCommentPosition < 0) {
            return -1;
        }

        /* Find best position also against sorted dates */
        int size = data.size();
        // The walk starts just after the parent and passes existing replies created no later than
        // the new one. lastPosition trails one step behind as the fallback.
        int newPosition = replayingCommentPosition+1;
        int lastPosition = newPosition;

        while(true)
        {
            // This bound lets the walk test position size itself. If that yields no comment,
            // lastPosition becomes size and the reply is appended at the end.
            if(newPosition >= size+1) {
                newPosition = lastPosition;
                break;
            }

            Comment c = getComment(newPosition);
            // Stops before the next top-level comment or the first reply created after the new
            // one; non-comment rows give null and are stepped over. Example: in [post, C1, R1, C2]
            // with parent C1 at 1 and R1 older, position 2 is passed, position 3 is top-level, and
            // the reply is inserted at 3.
            if(c != null && (!c.isReply() || c.isCreatedAfter(reply))) {
                break;
            }

            lastPosition = newPosition;
            newPosition++;
        }

        add(newPosition, reply);

        return newPosition;
    }

    /**
     * Returns the nearest top-level comment above childPosition, or -1 if there is none. Because
     * replies are inserted after their parent, this is a reply's parent.
     */
    public int getReplyParentPosition(int childPosition)
    {
        for(int i = childPosition-1; i>=0; i--)
        {
            Comment c = getComment(i);
            if(c != null && !c.isReply()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the position of the next top-level comment after parentPosition, which is one past
     * the parent's last reply. Returns -1 when no top-level comment follows, including when the
     * replies run to the end of the list.
     */
    public int getLastReplyPosition(int parentPosition)
    {
        int size = data.size();
        for(int i = parentPosition+1; i<size; i++)
        {
            Comment c = getComment(i);
            if(c != null && !c.isReply()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * After 500 ms, adds an Empty marker when the list holds nothing but the post, and removes the
     * marker once anything else is present; each change redraws the whole list.
     */
    public void notifyEmptyStateChanged()
    {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        new Handler().postDelayed(() ->
        {
            if(data==null) {
                return;
            }

            int countItems = 0;

            int postPosition = indexOfInstance(Post.class);
            if(postPosition!=-1)
            {
                countItems++;
            }

            int emptyScreenPosition = indexOfInstance(Empty.class);
            if(emptyScreenPosition!=-1)
            {
                countItems++;
            }

            // Example: [post] counts 1 of 1, so it is empty and an Empty marker is appended.
            // [post, Empty, comment] counts 2 of 3, so the marker at 1 is removed.
            final boolean empty = countItems==data.size();

            if(empty && emptyScreenPosition==-1)
            {
                Empty emptyItem = new Empty();

                data.add(emptyItem);

                notifyDataSetChanged();
            }
            else if(!empty && countItems!=-1 && emptyScreenPosition>=0)
            {
                data.remove(emptyScreenPosition);

                notifyDataSetChanged();
            }
        }, 500);
    }

    /** Expandable list */

    private int expandedTextPosition = -1;
    /**
     * -1 means no row is expanded. One position per kind can be expanded at a time.
     */
    private int expandedDetailsPosition = -1;

    /**
     * Keys accepted by getExpandedPosition and toggleExpanded. Any other key reads as -1 and is
     * ignored when set.
     */
    public static final int EXPANDED_TYPE_TEXT = 0;
    public static final int EXPANDED_TYPE_DETAILS = 1;

    @Override
    public int getExpandedPosition(int expandedType) {
        switch (expandedType) {
            case EXPANDED_TYPE_TEXT: return expandedTextPosition;
            case EXPANDED_TYPE_DETAILS: return expandedDetailsPosition;
        }

        return -1;
    }

    /**
     * Collapsing sets the kind to -1 whatever position is passed, so collapsing any row also
     * forgets the row currently expanded for that kind.
     */
    @Override
    public void toggleExpanded(int expandedType, int position, boolean expand)
    {
        final int expandedPosition = expand ? position : -1;

        switch (expandedType) {
            case EXPANDED_TYPE_TEXT:
                expandedTextPosition = expandedPosition;
                break;
            case EXPANDED_TYPE_DETAILS:
                expandedDetailsPosition = expandedPosition;
                break;
        }
    }
}
