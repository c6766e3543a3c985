/*
 * Feeds a RecyclerView with a mixed list: an optional live-stream block, a category filter row,
 * community posts, and horizontal sections of upcoming and past events. Callers fill the streams,
 * categories, feed and event sections through the setters, then call ensureOrder, which rebuilds
 * the shared data list in that order and slots the event sections in near the top. getItemViewType
 * maps each item's class to a holder type, onCreateViewHolder inflates the matching row, and post
 * rows are bound by a static method that takes all its state as parameters. The adapter also
 * remembers which single row per kind has its text, details or poll expanded, and saves the scroll
 * state of nested horizontal lists across recycling.
 */
package com.bravelin.adapters;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.community.LiveStreamsResponse;
import com.bravelin.api.contracts.community.PostsMap;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.ExpandableView;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.view.widget.EllipsizingTextView;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.recyclerview.AnimatorScrollListener;
import com.bravelin.view.widget.recyclerview.ExpandableItemAdapter;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Keeps its items in the inherited data list as plain Objects, so the concrete class of each
 * element decides its row type. Implements ExpandableItemAdapter so that holders, which get this
 * adapter as a reference, can ask which row is expanded and toggle it.
 */
@SuppressWarnings({
		"NullableProblems",
		"SameParameterValue",
		"WeakerAccess",
		"CanBeFinal"
})
public class PostsAdapter extends BaseRecyclerAdapter<Object> implements ExpandableItemAdapter
{
	// Payload marker for notifyItemChanged. When it is present, onBindViewHolder does a full
	// rebind and then starts the poll progress animations instead of the default payload handling.
	public static final int NotifyPayloadAnimateProgress = 1234569;

	// Kinds of expandable content, passed as the type to getExpandedPosition and toggleExpanded.
	// Each kind tracks its own single expanded row, independent of the other kinds.
	public static final int EXPANDED_TYPE_TEXT = 0;
	public static final int EXPANDED_TYPE_DETAILS = 1;
	public static final int EXPANDED_TYPE_POLL = 2;

	// Shared by every nested horizontal RecyclerView created here, both photo strips and event
	// sections, so their item views can be reused across rows.
	private final RecyclerView.RecycledViewPool viewPool;
	// Receives the clicks of most interactive views in the rows. The binder tags those views with
	// their adapter position so the listener can map a click back to the item.
	private final View.OnClickListener listener;

	private int serverTimeDifference;

	// Saved layout-manager state of nested horizontal lists, keyed by adapter position.
	// onViewRecycled writes it and the bind code reads it back, so a strip keeps its scroll offset
	// after recycling; clear() empties it.
	private HashMap<Integer, Parcelable> scrollableListStates = new HashMap<Integer, Parcelable>();

	// Only used to serialize the rebuild of data in ensureOrder.
	private Object mLock = new Object();

	// Event sections built up by the add methods. They enter the visible list only when
	// ensureSections runs; null means the section is left out.
	private SectionUpcoming sectionUpcoming = null;
	private SectionPast sectionPast = null;

	// Adapter position of the one expanded row for each kind, or -1 when none of that kind is
	// expanded.
	private int expandedTextPosition = -1;
	private int expandedDetailsPosition = -1;
	private int expandedPollPosition = -1;

	// Pixel sizes, colors and strings computed once from the activity and handed to every holder
	// and every bind call.
	private final Settings settings;
	private final VariablesResponse variables;
	private Categories categories;

	// Source lists from which ensureOrder rebuilds data: live streams with their header first, and
	// feed items. Both are null until first filled and again after clear().
	ArrayList<Object> streams = null;
	ArrayList<Object> feed = null;

	private final Activity activity;
	// Page the feed is shown on, if any. It is handed to Post.shouldShowDestinations to choose
	// between the destination header and the plain author header.
	private Page viewingOn;

	// Only the shared pool and the settings are created here; the list stays empty until the
	// setters and ensureOrder have run.
	public PostsAdapter(Activity activity, View.OnClickListener listener, VariablesResponse variables)
	{
		super(activity);

		this.activity = activity;
		this.listener = listener;
		this.variables = variables;

		viewPool = new RecyclerView.RecycledViewPool();
		settings = new Settings(activity);
	}

	// Always stores the new page. With refresh true it redraws every row, but only when the page
	// UUID differs from the previous one; TextUtils.equals treats two nulls as equal, so going
	// from null to a page without a UUID causes no redraw.
	public void setViewingOn(Page page, boolean refresh)
	{
		Page previous = viewingOn;
		viewingOn = page;

		if (refresh)
		{
			String pageUuid = page != null
					? page.getUuid()
					: null;

			String viewingOnUuid = previous != null
					? previous.getUuid()
					: null;

			if (!TextUtils.equals(pageUuid, viewingOnUuid))
			{
				notifyDataSetChanged();
			}
		}
	}

	// Chooses the row type from the item's class, tested in a fixed order; the first match wins.
	@Override
	public int getItemViewType(int position)
	{
		Object item = data.get(position);
		if (item instanceof Header)
		{
			return HeaderViewHolder.TYPE;
		}
		if (item instanceof HeaderLiveStreams)
		{
			return HeaderLiveStreamsViewHolder.TYPE;
		}
		if (item instanceof Event.LiveStream)
		{
			return LiveStreamViewHolder.TYPE;
		}
		if (item instanceof Categories)
		{
			return CategoriesViewHolder.TYPE;
		}
		// Posts whose author is in the blocked list fall through to the base class type, so they
		// get no post row from this adapter. For other posts the order is: photo post with at
		// least one photo, poll, video or music, news, any other known type, then the unknown-type
		// row. A photo post with zero photos therefore ends up in the known or unknown check.
		if (item instanceof Post)
		{
			Post post = (Post) item;
			if (post != null && !CommunityRepository.BlockedManager.instance().exists(post.created_by))
			{
				if (post.isTypePhotos() && post.getPhotosCount() > 0)
				{
					return PostPhotosViewHolder.TYPE;
				}

				if (post.isTypePoll())
				{
					return PostPollViewHolder.TYPE;
				}

				if (post.isTypeVideos() || post.isTypeMusic())
				{
					return PostExternalViewHolder.TYPE;
				}

				if (post.isTypeNews())
				{
					return PostNewsViewHolder.TYPE;
				}

				if (post.isTypeKnown())
				{
					return PostGenericViewHolder.TYPE;
				}

				return PostUnknownViewHolder.TYPE;
			}

			return super.getItemViewType(position);
		}

		// An event section with no items falls back to the base type, as does any class not listed
		// above.
		if (item instanceof SectionWithEvents)
		{
			SectionWithEvents section = (SectionWithEvents) item;
			if (!section.isEmpty())
			{
				return SectionViewHolder.TYPE;
			}
		}

		return super.getItemViewType(position);
	}

	// Each case inflates a row layout and wraps it in the matching holder. Post rows, live streams
	// and the unknown row also get the shared listener on their root view; headers, categories and
	// sections do not. Types not handled here go to the base class.
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;

		switch (viewType)
		{
			case HeaderViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_feed_header_posts, parent, false);

				return new HeaderViewHolder(view);
			}

			case HeaderLiveStreamsViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_feed_header_live_streams, parent, false);

				return new HeaderLiveStreamsViewHolder(view);
			}

			case LiveStreamViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_feed_live_stream, parent, false);
				ViewHelper.setClickListener(view, listener);

				return new LiveStreamViewHolder(view);
			}

			case CategoriesViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_feed_categories, parent, false);

				return new CategoriesViewHolder(view, listener);
			}

			case PostGenericViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_post_generic, parent, false);
				ViewHelper.setClickListener(view, listener);

				return new PostGenericViewHolder(view, this, settings, listener);
			}

			case PostExternalViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_post_external, parent, false);
				ViewHelper.setClickListener(view, listener);

				return new PostExternalViewHolder(view, this, settings, listener);
			}

			case PostPhotosViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_post_photos, parent, false);
				ViewHelper.setClickListener(view, listener);

				// Photo and poll rows receive the shared pool for their inner horizontal list.
				return new PostPhotosViewHolder(view, this, viewPool, settings, listener);
			}

			case SectionViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_page_scrollable_list, parent, false);

				// Event sections are given the screen width, which their layout manager uses as
				// extra layout space.
				return new SectionViewHolder(view, viewPool, settings.screenWidthPx);
			}

			case PostPollViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_post_poll, parent, false);
				ViewHelper.setClickListener(view, listener);

				return new PostPollViewHolder(view, this, viewPool, settings, listener);
			}

			case PostNewsViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_post_news, parent, false);
				ViewHelper.setClickListener(view, listener);

				return new PostNewsViewHolder(view, this, settings, listener);
			}

			case PostUnknownViewHolder.TYPE:
			{
				view = inflater.inflate(R.layout.list_view_row_post_unknown, parent, false);
				ViewHelper.setClickListener(view, listener);

				return new PostUnknownViewHolder(view, listener);
			}
		}

		return super.onCreateViewHolder(parent, viewType);
	}

	// Dispatches on holder class. Every post holder goes through the static binder below, fed with
	// this adapter's settings, page, scroll states and listener.
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (holder instanceof PostBaseViewHolder)
		{
			PostBaseViewHolder viewHolder = (PostBaseViewHolder) holder;
			Post post = (Post) data.get(position);

			PostsAdapter.onBindViewHolder(viewHolder, post, viewingOn, position, this, settings, scrollableListStates, listener);
		}

		else if (holder instanceof SectionViewHolder)
		{
			SectionViewHolder viewHolder = (SectionViewHolder) holder;
			SectionWithEvents section = (SectionWithEvents) data.get(position);

			// The position is kept both as tag and in mPosition; onViewRecycled reads mPosition as
			// the key under which the scroll state is saved.
			viewHolder.itemView.setTag(position);
			viewHolder.mPosition = position;

			ViewHelper.setOrHide(viewHolder.mTitle, section instanceof SectionPast ? R.string.past_events : R.string.upcoming_events);

			// A fresh inner adapter is built on every bind from the section's current items and
			// current settings, so a change to settings.userMusicStyles reaches a section on its
			// next rebind.
			MainScrollableListRecyclerAdapter adapter = new MainScrollableListRecyclerAdapter(
					activity,
					listener,
					inflater,
					settings.lang,
					settings.availableWidth,
					settings.eventViewRadius,
					settings.userMusicStyles,
					false);

			adapter.addAll(section.items);

			// The adapter is attached before the saved scroll state is restored, so the restore
			// applies to the new content. setState does nothing when no state was saved for this
			// position.
			viewHolder.setAdapter(adapter);
			viewHolder.setState(scrollableListStates, position);
		}

		else if (holder instanceof LiveStreamViewHolder)
		{
			final LiveStreamViewHolder viewHolder = (LiveStreamViewHolder) holder;
			final Event.LiveStream item = (Event.LiveStream) data.get(position);

			viewHolder.itemView.setTag(position);

			// The thumbnail is fetched at the 250 square size, then cropped to a square of
			// liveStreamPhotoWidth with rounded corners of liveStreamPhotoRadius on all sides.
			RequestCreator photo = Picasso.get()
					.load(Resizer.resizeSquare250(item.thumbnail))
					.noFade()
					.resize(settings.liveStreamPhotoWidth, settings.liveStreamPhotoWidth)
					.centerCrop()
					.transform(new SquareRoundedCornersTransformation(settings.liveStreamPhotoRadius, 0, settings.liveStreamPhotoWidth, SquareRoundedCornersTransformation.CornerType.ALL));

			ViewHelper.setPicasso(viewHolder.mPhoto, photo, false);
			ViewHelper.setVisible(viewHolder.mPhoto, item.hasThumbnail());

			// Falls back to the event name when the stream has no name of its own.
			ViewHelper.setOrHide(viewHolder.mLiveStreamText, TextUtils.isEmpty(item.name)
					? item.event_name
					: item.name);
			ViewHelper.setVisible(viewHolder.mActiveIcon, item.shouldShowAsLiveInPage());

			Calendar start = item.getStartDateWithFallback();

			ViewHelper.setVisible(viewHolder.mTimerContainer, item.shouldShowAsUpcomingInPage());
			// Stopping first keeps a recycled holder from still updating for the stream it showed
			// before. Each tick formats days, hours, minutes and seconds into
			// liveStreamTimerFormat, renders it as HTML, and re-checks whether the stream still
			// counts as upcoming, hiding the countdown once it does not.
			viewHolder.mTimer.stop();
			viewHolder.mTimer.start(0, start, false, new DoneHandler<DateHelper.Period>()
			{
				@Override
				public void onDone(DateHelper.Period period)
				{
					if (activity == null || viewHolder == null)
					{
						return;
					}

					ViewHelper.setOrHide(viewHolder.mTimerText, Html.fromHtml(String.format(
							settings.liveStreamTimerFormat,
							period.getDays(),
							period.getHours(),
							period.getMinutes(),
							period.getSeconds())));

					ViewHelper.setVisible(viewHolder.mTimerContainer, item.shouldShowAsUpcomingInPage());
				}

				@Override
				public void onFailure(Throwable throwable)
				{

				}
			});
		}
		else if (holder instanceof CategoriesViewHolder)
		{
			CategoriesViewHolder viewHolder = (CategoriesViewHolder) holder;
			Categories item = (Categories) data.get(position);

			// With no visibility map every category chip is shown; otherwise each chip follows its
			// own flag. The chip container itself is hidden when all seven chips end up hidden.
			boolean selected = item != null && item.visibilities != null;

			ViewHelper.setVisible(viewHolder.mCategoryMedia, !selected || item.visibilities.isMedia(true));
			ViewHelper.setVisible(viewHolder.mCategoryMusic, !selected || item.visibilities.isMusic(true));
			ViewHelper.setVisible(viewHolder.mCategoryEvents, !selected || item.visibilities.isEvents(true));
			ViewHelper.setVisible(viewHolder.mCategoryTickets, !selected || item.visibilities.isTickets(true));
			ViewHelper.setVisible(viewHolder.mCategoryTravel, !selected || item.visibilities.isTravel(true));
			ViewHelper.setVisible(viewHolder.mCategoryCommunity, !selected || item.visibilities.isCommunity(true));
			ViewHelper.setVisible(viewHolder.mCategoryNews, !selected || item.visibilities.isNews(true));

			ViewHelper.setVisible(viewHolder.mCategoriesContainer, ViewHelper.anyVisible(
					viewHolder.mCategoryMedia,
					viewHolder.mCategoryMusic,
					viewHolder.mCategoryEvents,
					viewHolder.mCategoryTickets,
					viewHolder.mCategoryTravel,
					viewHolder.mCategoryCommunity,
					viewHolder.mCategoryNews));

			// Highlights each chip whose selection flag is set. The All chip is highlighted when
			// there is no selection map, or when every category passes its test under
			// PostsMap.Functions.NullOrFalse.
			boolean selects = item != null && item.selects != null;

			viewHolder.select(viewHolder.mCategoryMedia, selects && item.selects.isMedia(true));
			viewHolder.select(viewHolder.mCategoryMusic, selects && item.selects.isMusic(true));
			viewHolder.select(viewHolder.mCategoryEvents, selects && item.selects.isEvents(true));
			viewHolder.select(viewHolder.mCategoryTickets, selects && item.selects.isTickets(true));
			viewHolder.select(viewHolder.mCategoryTravel, selects && item.selects.isTravel(true));
			viewHolder.select(viewHolder.mCategoryCommunity, selects && item.selects.isCommunity(true));
			viewHolder.select(viewHolder.mCategoryNews, selects && item.selects.isNews(true));

			viewHolder.select(viewHolder.mCategoryAll, !selects
					|| (item.selects.isMedia(PostsMap.Functions.NullOrFalse)
					&& item.selects.isMusic(PostsMap.Functions.NullOrFalse)
					&& item.selects.isEvents(PostsMap.Functions.NullOrFalse)
					&& item.selects.isTickets(PostsMap.Functions.NullOrFalse)
					&& item.selects.isTravel(PostsMap.Functions.NullOrFalse)
					&& item.selects.isCommunity(PostsMap.Functions.NullOrFalse)
					&& item.selects.isNews(PostsMap.Functions.NullOrFalse)));
		}
	}

	// A payload list holding NotifyPayloadAnimateProgress triggers a full rebind followed by the
	// poll progress animation on holders that support it. Any other payload goes to the base class
	// handling.
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads)
	{
		if (payloadsContain(payloads, NotifyPayloadAnimateProgress))
		{
			onBindViewHolder(holder, position);

			if (holder instanceof AnimatorScrollListener.ViewHolderAnimated)
			{
				AnimatorScrollListener.ViewHolderAnimated animatedHolder = (AnimatorScrollListener.ViewHolderAnimated) holder;
				animatedHolder.animateOnFirstAppearance();
			}
		}
		else
		{
			super.onBindViewHolder(holder, position, payloads);
		}
	}

	// Binds the parts shared by all post rows, then the parts of the concrete holder subclass.
	// Being static, it reads no field of this adapter: expansion state comes from mAdapter and
	// scroll state from the passed map. Several visibilities below are derived from views set just
	// before them, so the order of the steps matters.
	public static void onBindViewHolder(PostBaseViewHolder holder, Post post, Page viewingOn, int position, ExpandableItemAdapter mAdapter, Settings settings, HashMap<Integer, Parcelable> scrollableListStates, View.OnClickListener listener)
	{
		holder.mPosition = position;

		// Every clickable view gets the position as tag so the shared listener can map a click
		// back to the item.
		ViewHelper.setTag(
				position,
				holder.itemView,
				holder.mAuthorPhoto,
				holder.mAuthorName,
				holder.mPin,
				holder.mText,
				holder.mDetails,
				holder.mComments,
				holder.mComment,
				holder.mLikes,
				holder.mShare,
				holder.mLike,
				holder.mInterested,
				holder.mDestinationsAuthorPhotoContainer,
				holder.mDestinationsDestinationContainer,
				holder.mDestinationsContainer);

		// Each flag is true only when this row is the one recorded as expanded for that kind.
		boolean textExpanded = mAdapter.getExpandedPosition(EXPANDED_TYPE_TEXT) == position;
		boolean detailsExpanded = mAdapter.getExpandedPosition(EXPANDED_TYPE_DETAILS) == position;
		boolean pollExpanded = mAdapter.getExpandedPosition(EXPANDED_TYPE_POLL) == position;

		// Destination posts swap the plain author block for one that also shows the destination;
		// the two blocks are never visible together.
		boolean destinations = post.shouldShowDestinations(viewingOn);

		ViewHelper.setVisible(holder.mDestinationsAuthorPhotoContainer, destinations);
		ViewHelper.setVisible(holder.mAuthorPhoto, !destinations);
		ViewHelper.setVisible(holder.mDestinationsContainer, destinations);
		ViewHelper.setVisible(holder.mAuthorContainer, !destinations);

		if (destinations)
		{
			// Authors that are users and other authors may get different corner radii; Settings
			// sets both to authorPhotoWidth.
			RequestCreator photo = Picasso.get()
					.load(Resizer.resizeSquare250(post.getCreatedByPhoto()))
					.noFade()
					.resize(settings.authorPhotoWidth, settings.authorPhotoWidth)
					.centerCrop()
					.transform(new SquareRoundedCornersTransformation(
							post.created_by != null && post.created_by.isUser()
									? settings.userPhotoRadius
									: settings.otherThanUserPhotoRadius,
							0,
							settings.authorPhotoWidth,
							SquareRoundedCornersTransformation.CornerType.ALL));

			ViewHelper.setPicasso(holder.mDestinationsAuthorPhoto, photo, false);
			ViewHelper.setVisible(holder.mDestinationsAuthorPhoto, !TextUtils.isEmpty(post.getCreatedByPhoto()));

			// The destination photo uses its own width as its corner radius.
			RequestCreator destination = Picasso.get()
					.load(Resizer.resizeSquare250(post.destination.getProfilePhoto()))
					.noFade()
					.resize(settings.authorDestinationPhotoWidth, settings.authorDestinationPhotoWidth)
					.centerCrop()
					.transform(new SquareRoundedCornersTransformation(settings.authorDestinationPhotoWidth, 0, settings.authorDestinationPhotoWidth, SquareRoundedCornersTransformation.CornerType.ALL));

			ViewHelper.setPicasso(holder.mDestinationsDestinationPhoto, destination, false);
			ViewHelper.setVisible(holder.mDestinationsDestinationPhoto, !TextUtils.isEmpty(post.destination.getProfilePhoto()));

			ViewHelper.setOrHide(holder.mDestinationsAuthorName, post.created_by == null
					? null
					: post.created_by.name);

			ViewHelper.setOrHide(holder.mDestinationsPostIcon, post.getTypeIconForList());
			ViewHelper.setTintInt(holder.mDestinationsPostIcon, settings.colorGray22Int);

			// The creation date is shown as relative time through PrettyTime; without a date the
			// date line is hidden.
			Calendar postCreateAt = post.getCreatedAt();
			if (postCreateAt != null)
			{
				ViewHelper.setOrHide(holder.mDestinationsPostDate, R.string.post_date_format, settings.time.format(postCreateAt));
			}
			else
			{
				ViewHelper.setVisible(holder.mDestinationsPostDate, false);
			}

			ViewHelper.setOrHide(holder.mDestinationsDestinationName, post.destination.name);

			// The name shows the first destination and the count the rest: three destinations give
			// "+2", while one or zero give no count at all.
			int remainingDestinations = post.getDestinationsCount() - 1;
			ViewHelper.setOrHide(holder.mDestinationsDestinationCount, remainingDestinations > 0
					? "+" + remainingDestinations
					: null);
		}
		else
		{
			RequestCreator photo = Picasso.get()
					.load(Resizer.resizeSquare250(post.getCreatedByPhoto()))
					.noFade()
					.resize(settings.authorPhotoWidth, settings.authorPhotoWidth)
					.centerCrop()
					.transform(new SquareRoundedCornersTransformation(
							post.created_by != null && post.created_by.isUser()
									? settings.userPhotoRadius
									: settings.otherThanUserPhotoRadius,
							0,
							settings.authorPhotoWidth,
							SquareRoundedCornersTransformation.CornerType.ALL));

			ViewHelper.setPicasso(holder.mAuthorPhoto, photo, false);
			ViewHelper.setVisible(holder.mAuthorPhoto, !TextUtils.isEmpty(post.getCreatedByPhoto()));

			ViewHelper.setOrHide(holder.mAuthorName, post.created_by == null
					? null
					: post.created_by.name);

			ViewHelper.setOrHide(holder.mPostIcon, post.getTypeIconForList());
			ViewHelper.setTintInt(holder.mPostIcon, settings.colorGray22Int);

			Calendar date = post.getCreatedAt();
			if (date != null)
			{
				ViewHelper.setOrHide(holder.mPostDate, R.string.post_date_format, settings.time.format(date));
			}
			else
			{
				ViewHelper.setVisible(holder.mPostDate, false);
			}
		}

		ViewHelper.setOrHide(holder.mTitle, post.getTitle());
		ViewHelper.setVisible(holder.mPin, post.isPinned());
		ViewHelper.setOrHideLinkify(holder.mText, post.content == null
				? null
				: post.content.text);

		// Max lines are reset on every bind, since the recycled holder may have been expanded for
		// another post.
		holder.toggleTextLayoutExpanded(textExpanded);

		ViewHelper.setTintInt(holder.mLikeIcon, post.isLiked()
				? settings.colorAppicInt
				: settings.colorGray22Int);

		// In compact mode the like color goes on the count, otherwise on the like label. Settings
		// sets compact to true.
		ViewHelper.setTextColorInt(settings.isCompact
				? holder.mLikesCount
				: holder.mLikeText, post.isLiked()
				? settings.colorAppicInt
				: settings.colorGray22Int);

		ViewHelper.setOrHide(holder.mLikesCount, post.getLikes() > 0
				? post.getLikesSI()
				: null);

		// The likes block becomes invisible rather than gone, so it keeps its space when there are
		// no likes.
		ViewHelper.setVisibleOrInvisible(holder.mLikes, ViewHelper.anyVisible(holder.mLikesCount));


		// Compact mode shows only the short count; otherwise a singular or plural phrase.
		if (settings.isCompact)
		{
			ViewHelper.setOrHide(holder.mCommentsCount, post.getComments() > 0
					? post.getCommentsSI()
					: null);
		}
		else
		{
			ViewHelper.setOrHidePlural(holder.mCommentsCount, R.string.post_comments_format, R.string.comment, R.string.comments, post.getComments(), post.getCommentsSI());
		}

		// The comments block needs commenting enabled and a visible count.
		ViewHelper.setVisible(holder.mComments, post.isCommentingEnabled() && ViewHelper.anyVisible(holder.mCommentsCount));

		boolean interestable = post.isInterestable();
		boolean interested = post.isOwned();

		// Posts that take an interest button hide likes, comments and both actions, and show the
		// interested button instead. This line reuses the visibility set just above, so it must
		// stay after it.
		ViewHelper.setVisible(holder.mComments, !interestable && ViewHelper.anyVisible(holder.mComments));
		ViewHelper.setVisible(holder.mLikes, !interestable && ViewHelper.anyVisible(holder.mLikes));

		ViewHelper.setVisible(holder.mLike, !interestable);
		ViewHelper.setVisible(holder.mComment, !interestable);
		ViewHelper.setVisible(holder.mInterested, interestable);

		// Gray A9 marks an interest the user already owns, gray 22 one not yet owned.
		ViewHelper.setTintInt(holder.mInterestedIcon, interested ? settings.colorGrayA9Int : settings.colorGray22Int);
		ViewHelper.setTextColorInt(holder.mInterestedText, interested ? settings.colorGrayA9Int : settings.colorGray22Int);

		// The inner separator and the second footer row disappear when no footer block is left
		// visible.
		boolean footerAnyButton = ViewHelper.anyVisible(holder.mLikes, holder.mComments, holder.mInterested);
		ViewHelper.setVisible(holder.mFooterInnerSeparator, footerAnyButton);
		ViewHelper.setVisible(holder.mFooterSecondRow, footerAnyButton);

		if (holder instanceof PostGenericViewHolder)
		{
			PostGenericViewHolder genericViewHolder = (PostGenericViewHolder) holder;

			// Tags for the extra clickable views of the generic layout.
			genericViewHolder.mEventHitbox.setTag(position);
			genericViewHolder.mLink.setTag(position);
			genericViewHolder.mPlay.setTag(position);
			genericViewHolder.mThumbnailTitle.setTag(position);

			ViewHelper.setOrHide(genericViewHolder.mHeadline, post.getHeadline(genericViewHolder.itemView.getContext()));

			// For Instagram posts with an author, the title becomes the formatted string
			// containing "@name", and each occurrence of that name becomes a clickable span in the
			// author color; the domain line shows the post URL. Other posts use the link title and
			// link domain.
			if (post.isTypeInstagram())
			{
				if (post.content.hasAuthorName())
				{
					String	value = "@" + post.content.getAuthorName();

					ViewHelper.setOrHide(genericViewHolder.mThumbnailTitle, R.string.post_instagram_thumbnail_title_format, value);
					ViewHelper.setTextOccurrences(genericViewHolder.mThumbnailTitle, new SpanClickable(listener, settings.clickableSpanAuthorColorInt, false), value);
				}
				else
				{
					ViewHelper.setOrHide(genericViewHolder.mThumbnailTitle, post.content.url_title);
				}

				ViewHelper.setOrHide(genericViewHolder.mThumbnailDomain, post.content.getUrl());
			}
			else
			{
				ViewHelper.setOrHide(genericViewHolder.mThumbnailTitle, post.content.url_title);
				ViewHelper.setOrHide(genericViewHolder.mThumbnailDomain, post.content.url_domain);
			}

			// The placeholder depends on the post type; see Settings.getFullPhotoEmptyPlaceholder
			// and setFullPhoto for how it is used.
			genericViewHolder.setFullPhoto(genericViewHolder.mThumbnail, post.content.thumbnail, settings.postWidth, settings.getFullPhotoEmptyPlaceholder(post), settings.errorPlaceholderHeight);

			// The details strip is shown when title or domain has text, and the play hitbox when
			// the thumbnail or the strip is shown.
			ViewHelper.setVisible(genericViewHolder.mThumbnailDetails, ViewHelper.anyVisible(genericViewHolder.mThumbnailDomain, genericViewHolder.mThumbnailTitle));
			ViewHelper.setVisible(genericViewHolder.mPlay, ViewHelper.anyVisible(genericViewHolder.mThumbnail, genericViewHolder.mThumbnailDetails));

			// A linked event shows the event block and the header separator. The headline is kept
			// only when an event exists and the headline has text.
			Page event = post.content == null
					? null
					: post.content.event;

			ViewHelper.setVisible(genericViewHolder.mEventContainer, event != null);
			ViewHelper.setVisible(genericViewHolder.mDetailsContainer, event != null);
			ViewHelper.setVisible(holder.mHeaderSeparator, event != null);
			ViewHelper.setVisible(genericViewHolder.mEventContainer, event != null);

			ViewHelper.setVisible(genericViewHolder.mHeadline, event != null && ViewHelper.anyVisible(genericViewHolder.mHeadline));

			if (post.content != null)
			{
				if (event != null)
				{
					RequestCreator eventPhoto = Picasso.get()
							.load(Resizer.resizeSquare250(event.getProfilePhoto()))
							.noFade()
							.resize(settings.eventPhotoWidth, settings.eventPhotoWidth)
							.centerCrop()
							.transform(new SquareRoundedCornersTransformation(settings.eventPhotoRadius, 0, settings.eventPhotoWidth, SquareRoundedCornersTransformation.CornerType.ALL));

					ViewHelper.setPicasso(genericViewHolder.mEventPhoto, eventPhoto, false);
					ViewHelper.setVisible(genericViewHolder.mEventPhoto, event.hasProfilePhotoThumbnail());
					ViewHelper.setOrHide(genericViewHolder.mEventName, event.name);
				}

				// Expanded details use wrap content; collapsed ones are clipped to a fixed height.
				genericViewHolder.toggleLayoutDetailsExpanded(detailsExpanded);

				ViewHelper.setOrHide(genericViewHolder.mLocationText, post.content.location);
				ViewHelper.setVisible(genericViewHolder.mLocation, ViewHelper.anyVisible(genericViewHolder.mLocationText));

				// Ticket text is the content title, but only for ticket find or ticket offer
				// posts.
				ViewHelper.setOrHide(genericViewHolder.mTicketsText, post.isTypeTicketFind() || post.isTypeTicketOffer()
						? post.content.title
						: null);
				ViewHelper.setVisible(genericViewHolder.mTickets, ViewHelper.anyVisible(genericViewHolder.mTicketsText));

				ViewHelper.setOrHide(genericViewHolder.mDateText, post.content.getDaysFormatted());
				ViewHelper.setVisible(genericViewHolder.mDate, ViewHelper.anyVisible(genericViewHolder.mDateText));

				ViewHelper.setOrHide(genericViewHolder.mTimeText, post.content.getTimeCalendar(), BaseApplication.HourMinuteFormat);
				ViewHelper.setVisible(genericViewHolder.mTime, ViewHelper.anyVisible(genericViewHolder.mTimeText));

				// Seat and bed rows read the same amount value; each row is shown only for the
				// post types that have seats or beds.
				ViewHelper.setOrHidePlural(genericViewHolder.mPlacesText, R.string.post_seats_format, R.string.seat, R.string.seats, post.content.getAmount());
				ViewHelper.setVisible(genericViewHolder.mPlaces, ViewHelper.anyVisible(genericViewHolder.mPlacesText) && post.isTypeWithSeats());

				ViewHelper.setOrHidePlural(genericViewHolder.mBedsText, R.string.post_beds_format, R.string.bed, R.string.beds, post.content.getAmount());
				ViewHelper.setVisible(genericViewHolder.mBeds, ViewHelper.anyVisible(genericViewHolder.mBedsText) && post.isTypeWithBeds());

				// Price text comes from the post, given the free, to-be-decided and best-offer
				// strings; an empty result hides the row.
				ViewHelper.setOrHide(genericViewHolder.mPriceText, post.getPrice(
						settings.textFree,
						settings.textToBeDecided,
						settings.textBestOffer));
				ViewHelper.setVisible(genericViewHolder.mPrice, ViewHelper.anyVisible(genericViewHolder.mPriceText));

				// Instagram posts never show the link row, even when they have a URL.
				ViewHelper.setVisible(genericViewHolder.mLink, post.content.hasUrl() && !post.isTypeInstagram());
				// The details container and its expand button are hidden when no detail row is
				// visible.
				ViewHelper.setVisible(genericViewHolder.mDetailsContainer, ViewHelper.anyVisible(
						genericViewHolder.mLocation,
						genericViewHolder.mTickets,
						genericViewHolder.mDate,
						genericViewHolder.mTime,
						genericViewHolder.mPlaces,
						genericViewHolder.mBeds,
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mDetailsExpand, ViewHelper.anyVisible(genericViewHolder.mDetailsContainer));

				// Separators follow the fixed row order location, tickets, date, time, places,
				// beds, price, link: each one is shown only when some row after it is visible, so
				// no separator trails the last visible row. With only location and price visible,
				// the location separator shows and the price separator does not.
				ViewHelper.setVisible(genericViewHolder.mLocationSeparator, ViewHelper.anyVisible(
						genericViewHolder.mTickets,
						genericViewHolder.mDate,
						genericViewHolder.mTime,
						genericViewHolder.mPlaces,
						genericViewHolder.mBeds,
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mTicketsSeparator, ViewHelper.anyVisible(
						genericViewHolder.mDate,
						genericViewHolder.mTime,
						genericViewHolder.mPlaces,
						genericViewHolder.mBeds,
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mDateSeparator, ViewHelper.anyVisible(
						genericViewHolder.mTime,
						genericViewHolder.mPlaces,
						genericViewHolder.mBeds,
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mTimeSeparator, ViewHelper.anyVisible(
						genericViewHolder.mPlaces,
						genericViewHolder.mBeds,
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mPlacesSeparator, ViewHelper.anyVisible(
						genericViewHolder.mBeds,
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mBedsSeparator, ViewHelper.anyVisible(
						genericViewHolder.mPrice,
						genericViewHolder.mLink));

				ViewHelper.setVisible(genericViewHolder.mPriceSeparator, ViewHelper.anyVisible(
						genericViewHolder.mLink));

				// The link row gets more top padding when another detail row sits above it, and
				// less when it stands alone.
				ViewHelper.setPaddingTop(genericViewHolder.mLink, ViewHelper.anyVisible(
						genericViewHolder.mLocation,
						genericViewHolder.mTickets,
						genericViewHolder.mDate,
						genericViewHolder.mTime,
						genericViewHolder.mPlaces,
						genericViewHolder.mBeds,
						genericViewHolder.mPrice)
						? settings.linkContainerPaddingTop
						: settings.linkContainerAlonePaddingTop);

			}
		}
		else if (holder instanceof PostPhotosViewHolder)
		{
			// Poll holders extend the photo holder, so photos and saved scroll state are bound for
			// polls here as well, before the poll part.
			PostPhotosViewHolder photosViewHolder = (PostPhotosViewHolder) holder;

			photosViewHolder.mPhoto1.setTag(position);
			photosViewHolder.mPosition = position;
			photosViewHolder.setPhotos(settings.postPhotoWidth, settings.postPhotoRadius, settings.postWidth, post);
			photosViewHolder.setState(scrollableListStates, position);

			if (holder instanceof PostPollViewHolder)
			{
				PostPollViewHolder pollHolder = (PostPollViewHolder) holder;

				ViewHelper.setTag(position,
						pollHolder.mPollAnswer1,
						pollHolder.mPollAnswer2,
						pollHolder.mPollAnswer3,
						pollHolder.mPollAnswer4,
						pollHolder.mPollAnswer5,
						pollHolder.mPollConfirm.getRoot());

				// The poll question replaces the post text when there is one.
				Post.Poll poll = post.hasPoll()
						? post.content.poll
						: null;

				boolean pollHasAnswers = poll != null && poll.hasAnswers();

				ViewHelper.setOrHide(holder.mText, poll != null
						&& poll.question != null
						? poll.question
						: post.content == null
						? null
						: post.content.text);

				ViewHelper.setVisible(pollHolder.mPollContainer, pollHasAnswers);
				// The poll separator appears only when no photos are shown and text is.
				ViewHelper.setVisible(pollHolder.mPollSeparator, !pollHolder.isPhotosVisible() && ViewHelper.anyVisible(holder.mText));

				if (pollHasAnswers)
				{
					// All time checks use the same now, so scheduled, ongoing, past and votable
					// agree with each other.
					Calendar now = Calendar.getInstance();
					boolean isVoted = poll.isVoted();
					boolean isScheduled = poll.isFuture(now);
					boolean isCurrent = poll.isOngoing(now);
					boolean isExpired = poll.isPast(now);
					ArrayList<Post.Poll.PollAnswer> selected = poll.getSelected();
					boolean votable = poll.isVotable(now);
					// Whether the post was already animated decides if bars start filled; if not
					// they start at zero and animateOnFirstAppearance fills them later.
					boolean animations = post.wasAnimated();

					// Title is the vote prompt while votable, final results when expired, partial
					// results otherwise.
					ViewHelper.setOrHide(pollHolder.mPollTitle, votable
							? R.string.post_poll_title_vote
							: isExpired
							? R.string.post_poll_title_results
							: R.string.post_poll_title_results_partial);

					// Five fixed answer slots. getAnswer is asked for indexes 0 to 4, and a null
					// answer hides its slot, so a poll with three answers shows slots one to
					// three.
					pollHolder.setPollAnswer(
							pollHolder.mPollAnswer1,
							pollHolder.mPollAnswer1Background,
							pollHolder.mPollAnswer1Progress,
							pollHolder.mPollAnswer1Text,
							pollHolder.mPollAnswer1Percent,
							pollHolder.mPollAnswer1Users,
							poll.getAnswer(0),
							poll.selected,
							animations,
							isScheduled,
							isCurrent,
							isExpired,
							votable,
							isVoted);

					pollHolder.setPollAnswer(
							pollHolder.mPollAnswer2,
							pollHolder.mPollAnswer2Background,
							pollHolder.mPollAnswer2Progress,
							pollHolder.mPollAnswer2Text,
							pollHolder.mPollAnswer2Percent,
							pollHolder.mPollAnswer2Users,
							poll.getAnswer(1),
							poll.selected,
							animations,
							isScheduled,
							isCurrent,
							isExpired,
							votable,
							isVoted);

					pollHolder.setPollAnswer(
							pollHolder.mPollAnswer3,
							pollHolder.mPollAnswer3Background,
							pollHolder.mPollAnswer3Progress,
							pollHolder.mPollAnswer3Text,
							pollHolder.mPollAnswer3Percent,
							pollHolder.mPollAnswer3Users,
							poll.getAnswer(2),
							poll.selected,
							animations,
							isScheduled,
							isCurrent,
							isExpired,
							votable,
							isVoted);

					pollHolder.setPollAnswer(
							pollHolder.mPollAnswer4,
							pollHolder.mPollAnswer4Background,
							pollHolder.mPollAnswer4Progress,
							pollHolder.mPollAnswer4Text,
							pollHolder.mPollAnswer4Percent,
							pollHolder.mPollAnswer4Users,
							poll.getAnswer(3),
							poll.selected,
							animations,
							isScheduled,
							isCurrent,
							isExpired,
							votable,
							isVoted);

					pollHolder.setPollAnswer(
							pollHolder.mPollAnswer5,
							pollHolder.mPollAnswer5Background,
							pollHolder.mPollAnswer5Progress,
							pollHolder.mPollAnswer5Text,
							pollHolder.mPollAnswer5Percent,
							pollHolder.mPollAnswer5Users,
							poll.getAnswer(4),
							poll.selected,
							animations,
							isScheduled,
							isCurrent,
							isExpired,
							votable,
							isVoted);

					// The container is hidden again when every slot ended up hidden.
					ViewHelper.setVisible(pollHolder.mPollContainer, ViewHelper.anyVisible(
							pollHolder.mPollAnswer1,
							pollHolder.mPollAnswer2,
							pollHolder.mPollAnswer3,
							pollHolder.mPollAnswer4,
							pollHolder.mPollAnswer5));

					// Must run after the setPollAnswer calls, which store the vote count tags this
					// method reads.
					pollHolder.togglePollDetailsExpanded(pollExpanded);

					// Confirm shows only while voting is open and at least one answer is selected;
					// its progress state mirrors the poll's in-progress flag.
					boolean confirmVisible = votable && !selected.isEmpty();

					ViewHelper.setVisible(pollHolder.mPollConfirm.getRoot(), confirmVisible);
					pollHolder.mPollConfirm.toggleProgress(poll.isProgress());

					// Timer text and confirm button are never shown together. The timer is always
					// stopped first, then restarted only if its text is visible, counting toward
					// the voting end with the poll's server time difference.
					ViewHelper.setVisible(pollHolder.mPollTimerText, !confirmVisible && poll.shouldShowTimer());
					pollHolder.mPollTimer.stop();

					if (ViewHelper.anyVisible(pollHolder.mPollTimerText))
					{
						final PostPollViewHolder innerHolder = pollHolder;

						pollHolder.mPollTimer.start(poll.getServerTimeDifference(), poll.getVotingEnd(), false, new DoneHandler<DateHelper.Period>()
						{
							@Override
							public void onDone(DateHelper.Period period)
							{
								if (innerHolder == null)
								{
									return;
								}

								long days = period.getDays();
								long hours = period.getHours();
								long minutes = period.getMinutes();
								long seconds = period.getSeconds();

								// Each tick re-checks shouldShowTimer; once it turns false the
								// text is hidden and the timer stopped.
								boolean show = poll.shouldShowTimer();
								ViewHelper.setVisible(innerHolder.mPollTimerText, show);

								if (show)
								{
									ViewHelper.setOrHide(innerHolder.mPollTimerText, Html.fromHtml(String.format(
											settings.liveStreamTimerFormat,
											days,
											hours,
											minutes,
											seconds)));
								}
								else if (innerHolder.mPollTimer != null)
								{
									innerHolder.mPollTimer.stop();
								}
							}

							@Override
							public void onFailure(Throwable throwable)
							{

							}
						});
					}
				}
			}
		}

		else if (holder instanceof PostExternalViewHolder)
		{
			// External posts add only a thumbnail, with a type-based placeholder, and a play
			// button.
			PostExternalViewHolder externalHolder = (PostExternalViewHolder) holder;

			externalHolder.mPlay.setTag(position);

			externalHolder.setFullPhoto(externalHolder.mThumbnail, post.content.thumbnail, settings.postWidth, settings.getFullPhotoEmptyPlaceholder(post), settings.errorPlaceholderHeight);
		}

		else if (holder instanceof PostNewsViewHolder)
		{
			// News rows show the first photo with the empty drawable as placeholder, so it is
			// hidden when absent, plus a link thumbnail with title and domain. The header
			// separator is always hidden here.
			PostNewsViewHolder newsHolder = (PostNewsViewHolder) holder;

			newsHolder.mPhoto1.setTag(position);
			newsHolder.mPlay.setTag(position);

			newsHolder.setFullPhoto(newsHolder.mPhoto1, post.getPhotoByIndex(0), settings.postWidth, R.drawable.empty, settings.errorPlaceholderHeight);
			newsHolder.setFullPhoto(newsHolder.mThumbnail, post.content.thumbnail, settings.postWidth, settings.getFullPhotoEmptyPlaceholder(post), settings.errorPlaceholderHeight);

			ViewHelper.setOrHide(newsHolder.mThumbnailTitle, post.content.url_title);
			ViewHelper.setOrHide(newsHolder.mThumbnailDomain, post.content.url_domain);
			ViewHelper.setVisible(newsHolder.mThumbnailDetails, ViewHelper.anyVisible(newsHolder.mThumbnailDomain, newsHolder.mThumbnailTitle));
			ViewHelper.setVisible(newsHolder.mPlay, ViewHelper.anyVisible(newsHolder.mThumbnail, newsHolder.mThumbnailDetails));

			ViewHelper.setVisible(newsHolder.mHeaderSeparator, false);
		}
	}

	// Cancels running poll progress animations when a row leaves the window, leaving each bar at
	// its final percent.
	@Override
	public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder)
	{
		if (holder instanceof AnimatorScrollListener.ViewHolderAnimated)
		{
			AnimatorScrollListener.ViewHolderAnimated animatedHolder = (AnimatorScrollListener.ViewHolderAnimated) holder;
			animatedHolder.animateOnFirstAppearanceClear();
		}
	}

	// Saves the horizontal list scroll state of photo and section rows under their last bound
	// position before the holder is reused; poll rows are included because they extend the photo
	// holder.
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder)
	{
		if (holder != null)
		{
			if (holder instanceof PostPhotosViewHolder)
			{
				PostPhotosViewHolder viewHolder = (PostPhotosViewHolder) holder;
				scrollableListStates.put(viewHolder.getDataPosition(), viewHolder.getState());
			}
			else if (holder instanceof SectionViewHolder)
			{
				SectionViewHolder viewHolder = (SectionViewHolder) holder;
				scrollableListStates.put(viewHolder.getDataPosition(), viewHolder.getState());
			}
		}

		super.onViewRecycled(holder);
	}

	// Resets the list, saved scroll states, text and details expansion, both event sections and
	// both source lists. The categories item is kept.
	@Override
	public void clear()
	{
		super.clear();
		scrollableListStates.clear();

		expandedDetailsPosition = -1;
		expandedTextPosition = -1;

		sectionUpcoming = null;
		sectionPast = null;

		feed = null;
		streams = null;
	}

	// Removes the header items when no post remains in the list.
	public void ensurePostsHeader()
	{
		if (indexOfInstance(Post.class) == -1)
		{
			removeOfInstance(Header.class);
		}
	}

	public void clearUpcomingEvents()
	{
		sectionUpcoming = null;
	}

	// Creates the section lazily and appends to it. A section still empty afterwards, for example
	// after an empty collection, is dropped again. The section shows only after ensureOrder.
	public void addUpcomingEvents(Collection<EventHighlighted> events)
	{
		if (sectionUpcoming == null)
		{
			sectionUpcoming = new SectionUpcoming();
		}

		sectionUpcoming.items.addAll(events);

		if (sectionUpcoming.isEmpty())
		{
			sectionUpcoming = null;
		}
	}

	public void clearPastEvents()
	{
		sectionPast = null;
	}

	public void addPastEvents(Collection<EventHighlighted> events)
	{
		if (sectionPast == null)
		{
			sectionPast = new SectionPast();
		}

		sectionPast.items.addAll(events);

		if (sectionPast.isEmpty())
		{
			sectionPast = null;
		}
	}

	// Removes any sections from data and inserts the current ones again. Upcoming goes two places
	// after the last live stream, or at index 1 when there is none (-1 + 2), clamped to the list
	// size; past goes four places after that, also clamped. Example: header at 0, streams at 1 to
	// 3, categories at 4, ten feed items: upcoming lands at 5 and past at 9. The past position is
	// computed even when upcoming is null.
	private void ensureSections()
	{
		removeOfInstance(SectionUpcoming.class);
		removeOfInstance(SectionPast.class);

		int positionUpcoming = indexOfLastInstance(Event.LiveStream.class) + 2;

		if (positionUpcoming > data.size())
		{
			positionUpcoming = data.size();
		}

		if (sectionUpcoming != null)
		{
			data.add(positionUpcoming, sectionUpcoming);
		}

		int positionPast = positionUpcoming + 4;

		if (positionPast > data.size())
		{
			positionPast = data.size();
		}

		if (sectionPast != null)
		{
			data.add(positionPast, sectionPast);
		}
	}

	// Rebuilds data from scratch in the order streams, categories, feed, then adds the event
	// sections. It sends no change notification; callers must notify the RecyclerView themselves.
	public void ensureOrder()
	{
		synchronized (mLock)
		{
			data.clear();

			if (streams != null)
			{
				data.addAll(streams);
			}

			if (categories != null)
			{
				data.add(categories);
			}

			if (feed != null)
			{
				data.addAll(feed);
			}

			ensureSections();
		}
	}

	// Reloads the user's music styles into settings, tells each event that has music styles in
	// every non-empty section to recompute, and with notify set redraws each such section row.
	public void updateCurrentUserMusicStyles(boolean notify)
	{
		if (settings == null)
		{
			return;
		}

		settings.userMusicStyles = Session.instance().getMusicStyles();

		if (data == null)
		{
			return;
		}

		int count = data.size();
		for (int i = 0; i < count; i++)
		{
			Object item = data.get(i);

			if (item == null)
			{
				continue;
			}
			if (!(item instanceof SectionWithEvents))
			{
				continue;
			}

			SectionWithEvents section = (SectionWithEvents) item;

			if (section.items == null || section.items.isEmpty())
			{
				continue;
			}

			for (EventHighlighted eventHighlighted : section.items)
			{
				if (!eventHighlighted.hasMusicStyles())
				{
					continue;
				}

				eventHighlighted.onUserMusicStylesChanged();
			}

			if (notify)
			{
				notifyItemChanged(i);
			}
		}
	}

	// Unknown kinds report -1.
	@Override
	public int getExpandedPosition(int type)
	{
		switch (type)
		{
			case EXPANDED_TYPE_TEXT: return expandedTextPosition;
			case EXPANDED_TYPE_DETAILS: return expandedDetailsPosition;
			case EXPANDED_TYPE_POLL: return expandedPollPosition;
		}

		return -1;
	}

	// Expanding records the position for that kind, replacing any other; collapsing sets -1
	// whatever position is passed. Unknown kinds are ignored.
	@Override
	public void toggleExpanded(int type, int position, boolean expanded)
	{
		switch (type)
		{
			case EXPANDED_TYPE_TEXT:
			{
				expandedTextPosition = expanded ? position : -1;
				break;
			}
			case EXPANDED_TYPE_DETAILS:
			{
				expandedDetailsPosition = expanded ? position : -1;
				break;
			}
			case EXPANDED_TYPE_POLL:
			{
				expandedPollPosition = expanded ? position : -1;
				break;
			}
		}
	}

	public Categories getCategories()
	{
		return categories;
	}

	// False when there is no category state or no selection map.
	public boolean isCategoryEvents()
	{
		if (categories == null)
		{
			return false;
		}

		if (categories.selects == null)
		{
			return false;
		}

		return categories.selects.isEvents(true);
	}

	// True when no category is both visible and selected; false when there is no category state.
	public boolean isCategoryAll()
	{
		if (categories == null)
		{
			return false;
		}

		return categories.getSelected().isEmpty();
	}

	// Creates the categories item lazily. A null map makes every category visible; otherwise a
	// category is visible when its count passes GreaterThanZero. The item still has to be placed
	// in the list by ensureOrder.
	public void setCategoriesVisibility(PostsMap<Integer> visibilities)
	{
		if (categories == null)
		{
			categories = new Categories();
		}

		categories.visibilities.media = visibilities == null || visibilities.isMedia(PostsMap.Functions.GreaterThanZero);
		categories.visibilities.music = visibilities == null || visibilities.isMusic(PostsMap.Functions.GreaterThanZero);
		categories.visibilities.events = visibilities == null || visibilities.isEvents(PostsMap.Functions.GreaterThanZero);
		categories.visibilities.tickets = visibilities == null || visibilities.isTickets(PostsMap.Functions.GreaterThanZero);
		categories.visibilities.travel = visibilities == null || visibilities.isTravel(PostsMap.Functions.GreaterThanZero);
		categories.visibilities.community = visibilities == null || visibilities.isCommunity(PostsMap.Functions.GreaterThanZero);
		categories.visibilities.news = visibilities == null || visibilities.isNews(PostsMap.Functions.GreaterThanZero);
	}

	// A null map selects every category; otherwise each flag comes from isX(true).
	public void setCategoriesSelection(PostsMap<Boolean> selects)
	{
		if (categories == null)
		{
			categories = new Categories();
		}

		categories.selects.media = selects == null || selects.isMedia(true);
		categories.selects.music = selects == null || selects.isMusic(true);
		categories.selects.events = selects == null || selects.isEvents(true);
		categories.selects.tickets = selects == null || selects.isTickets(true);
		categories.selects.travel = selects == null || selects.isTravel(true);
		categories.selects.community = selects == null || selects.isCommunity(true);
		categories.selects.news = selects == null || selects.isNews(true);
	}

	// Redraws the row holding the categories item, found by its class.
	public void notifyCategoriesChanged()
	{
		notifyItemChanged(indexOfInstance(Categories.class));
	}

	// Reuses the list, keeping only non-null streams that are live or upcoming, sorted by
	// CompareByDateDesc with the header put first. When none qualify the list stays empty, gets no
	// header, and the server time difference is not updated.
	public void setLiveStreams(LiveStreamsResponse response)
	{
		if (streams == null)
		{
			streams = new ArrayList<Object>();
		}
		else
		{
			streams.clear();
		}

		for (Event.LiveStream stream : response.livestreams)
		{
			if (stream == null)
			{
				continue;
			}

			if (stream.shouldShowAsLiveInPage() || stream.shouldShowAsUpcomingInPage())
			{
				streams.add(stream);
			}
		}

		if (streams.isEmpty())
		{
			return;
		}

		Collections.sort(streams, Event.LiveStream.CompareByDateDesc);
		streams.add(0, new HeaderLiveStreams());

		serverTimeDifference = response.getServerTimeDifference();
	}

	// Appends to any earlier feed items; only clear() empties the feed.
	public void setFeed(ArrayList<Object> items)
	{
		if (feed == null)
		{
			feed = new ArrayList<Object>();
		}

		feed.addAll(items);
	}

	// All sizes are in pixels, derived from dp through Tools.dpToPx and from the screen width.
	public static class Settings
	{
		public int screenWidthPx;
		public int postWidth;
		public int postPhotoWidth;
		public final int postPhotoRecyclerHeight;
		public int postPhotoRadius;
		public int authorPhotoWidth;
		public final int authorDestinationPhotoWidth;
		public int userPhotoRadius;
		public int otherThanUserPhotoRadius;
		public boolean isCompact;
		public int availableWidth;
		public final int liveStreamPhotoWidth;
		public final int liveStreamPhotoRadius;
		public final int linkContainerPaddingTop;
		public final int linkContainerAlonePaddingTop;
		public final int eventPhotoWidth;
		public final int eventPhotoRadius;
		public final String liveStreamTimerFormat;
		public final int errorPlaceholderHeight;

		public PrettyTime time;
		public String lang;
		public Set<String> userMusicStyles;
		public int eventViewRadius;
		public int textCollapsedHeight;
		public int textExpandedHeight;
		public int colorGray22Int;
		public int colorGrayA9Int;
		public int colorAppicInt;
		public String textFree;
		public String textBestOffer;
		public String textToBeDecided;
		public int clickableSpanAuthorColorInt;

		public Settings(Context context)
		{
			this.time = new PrettyTime();
			this.screenWidthPx = Tools.getScreenWidthPx(context);
			// Post width is the screen width minus 32 dp.
			this.postWidth = screenWidthPx - Tools.dpToPx(32);
			this.authorPhotoWidth = Tools.dpToPx(50);
			this.authorDestinationPhotoWidth = Tools.dpToPx(36);
			this.otherThanUserPhotoRadius = this.userPhotoRadius = authorPhotoWidth;
			// Strip photo width is screen width minus 44 dp, divided by 1.9 and truncated: 1080 px
			// with 44 dp at 132 px gives 948 / 1.9 = 498 px.
			this.postPhotoWidth = (int) ((screenWidthPx - Tools.dpToPx(44)) / 1.9f);
			// The strip height is the photo width plus 8 dp.
			this.postPhotoRecyclerHeight = postPhotoWidth + Tools.dpToPx(8);
			this.postPhotoRadius = Tools.dpToPx(25);
			this.linkContainerPaddingTop = Tools.dpToPx(8);
			this.linkContainerAlonePaddingTop = Tools.dpToPx(2);
			this.liveStreamPhotoWidth = Tools.dpToPx(46);
			this.liveStreamPhotoRadius = Tools.dpToPx(5);
			this.eventPhotoWidth = Tools.dpToPx(50);
			this.eventPhotoRadius = Tools.dpToPx(5);
			// Placeholder height scales postWidth by 744/1380 in integer math: 1000 px gives
			// 744000 / 1380 = 539.
			this.errorPlaceholderHeight = this.postWidth * 744 / 1380;

			this.lang = AppLanguage.getTwoLetter();
			this.availableWidth = postWidth;
			this.userMusicStyles = Session.instance().getMusicStyles();
			this.eventViewRadius = Tools.dpToPx(30);

			this.textCollapsedHeight = Tools.dpToPx(76);
			this.textExpandedHeight = Tools.dpToPx(230);

			this.colorGray22Int = ContextCompat.getColor(context, R.color.gray_22);
			this.colorGrayA9Int = ContextCompat.getColor(context, R.color.gray_a9);
			this.colorAppicInt = ContextCompat.getColor(context, R.color.appic);
			this.textFree = context.getString(R.string.free);
			this.textBestOffer = context.getString(R.string.post_add_tickets_sell_check_text);
			this.textToBeDecided = context.getString(R.string.empty);

			this.clickableSpanAuthorColorInt = ContextCompat.getColor(context, R.color.blue);
			// Compact mode is switched on here and nothing in this class turns it off.
			this.isCompact = true;

			this.liveStreamTimerFormat = context.getString(R.string.live_stream_time_format);
		}

		/**
		 * Null and news-compose posts get the empty drawable, which setFullPhoto treats as no
		 * placeholder. Video and audio-link types get the video placeholder, news links and
		 * Instagram the image one, everything else the empty drawable. News compose is tested
		 * first, so it wins over any other type test.
		 */
		public int getFullPhotoEmptyPlaceholder(Post post)
		{
			if (post == null)
			{
				return R.drawable.empty;
			}
			if (post.isTypeNewsCompose())
			{
				return R.drawable.empty;
			}
			if (post.isTypeVideos() || post.isTypeYoutube() || post.isTypeSoundCloud() || post.isTypeSpotify() || post.isTypeMixcloud())
			{
				return R.drawable.ic_post_empty_video;
			}
			else if (post.isTypeNewsLink() || post.isTypeInstagram())
			{
				return R.drawable.ic_post_empty_image;
			}
			else
			{
				return R.drawable.empty;
			}
		}
	}

	// Layout-only row. TYPE values must be distinct across all holders, because onCreateViewHolder
	// switches on them.
	public static class HeaderViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 0;

		public HeaderViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	public static class HeaderLiveStreamsViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 10;

		public HeaderLiveStreamsViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	// The timer belongs to the holder and is reused across binds.
	public static class LiveStreamViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 11;

		public final ImageView mPhoto;
		public final TextView mLiveStreamText;
		public final View mActiveIcon;
		public final ElapsedTimer mTimer;
		public final View mTimerContainer;
		public final TextView mTimerText;

		public LiveStreamViewHolder(View itemView)
		{
			super(itemView);

			mPhoto = itemView.findViewById(R.id.photo);
			mLiveStreamText = itemView.findViewById(R.id.live_stream_text);
			mActiveIcon = itemView.findViewById(R.id.icon_active);
			mTimer = new ElapsedTimer();
			mTimerContainer = itemView.findViewById(R.id.timer_container);
			mTimerText = itemView.findViewById(R.id.timer_text);
		}
	}

	// Marker item classes; getItemViewType matches them by class only.
	public static class Header
	{

	}

	public static class HeaderLiveStreams
	{

	}

	// Holds which category chips are visible and which are selected; a single instance lives in
	// the list as the filter row.
	public static class Categories
	{
		/**
		 * MAP holds the string key of each category, and getSelected returns these keys.
		 * VisibilitiesFeed is a fixed count map with events at 0 and every other category at 1.
		 */
		public static PostsMap<String> MAP = new PostsMap<String>();
		public static PostsMap<Integer> VisibilitiesFeed = new PostsMap<Integer>();

		public PostsMap<Boolean> visibilities = new PostsMap<Boolean>();
		public CommunityRepository.CategorySelections.CategoriesSelectionMap selects = new CommunityRepository.CategorySelections.CategoriesSelectionMap();

		static
		{
			MAP.media = "media";
			MAP.music = "music";
			MAP.events = "events";
			MAP.tickets = "tickets";
			MAP.travel = "travel";
			MAP.community = "community";
			MAP.news = "news";

			VisibilitiesFeed.media = 1;
			VisibilitiesFeed.music = 1;
			VisibilitiesFeed.events = 0;
			VisibilitiesFeed.tickets = 1;
			VisibilitiesFeed.travel = 1;
			VisibilitiesFeed.community = 1;
			VisibilitiesFeed.news = 1;
		}

		/**
		 * Lists keys of categories that are both visible and selected, in the order media, music,
		 * tickets, events, travel, community, news; a null map gives an empty list.
		 */
		public List<String> getSelected()
		{
			ArrayList<String> selected = new ArrayList<String>();

			if (selects != null && visibilities != null)
			{
				if (visibilities.isMedia(true) && selects.isMedia(true))
				{
					selected.add(MAP.media);
				}
				if (visibilities.isMusic(true) && selects.isMusic(true))
				{
					selected.add(MAP.music);
				}
				if (visibilities.isTickets(true) && selects.isTickets(true))
				{
					selected.add(MAP.tickets);
				}
				if (visibilities.isEvents(true) && selects.isEvents(true))
				{
					selected.add(MAP.events);
				}
				if (visibilities.isTravel(true) && selects.isTravel(true))
				{
					selected.add(MAP.travel);
				}
				if (visibilities.isCommunity(true) && selects.isCommunity(true))
				{
					selected.add(MAP.community);
				}
				if (visibilities.isNews(true) && selects.isNews(true))
				{
					selected.add(MAP.news);
				}
			}

			return selected;
		}

		/**
		 * All replaces the selection with a new map set to all true; each other chip flips its own
		 * flag, reading an unset flag as true. The resulting map is stored in
		 * CommunityRepository.CategorySelections after every call, including unknown ids.
		 */
		public void onClick(int id)
		{
			switch (id)
			{
				case R.id.category_all:
				{
					selects = new CommunityRepository.CategorySelections.CategoriesSelectionMap();
					selects.setAll(true);
					break;
				}
				case R.id.category_community:
				{
					selects.community = !selects.isCommunity(true);
					break;
				}
				case R.id.category_events:
				{
					selects.events = !selects.isEvents(true);
					break;
				}
				case R.id.category_media:
				{
					selects.media = !selects.isMedia(true);
					break;
				}
				case R.id.category_music:
				{
					selects.music = !selects.isMusic(true);
					break;
				}
				case R.id.category_news:
				{
					selects.news = !selects.isNews(true);
					break;
				}
				case R.id.category_tickets:
				{
					selects.tickets = !selects.isTickets(true);
					break;
				}
				case R.id.category_travel:
				{
					selects.travel = !selects.isTravel(true);
					break;
				}
			}

			CommunityRepository.CategorySelections.instance().set(selects);
		}
	}

	// Every chip, including All, reports clicks to the shared listener.
	public static class CategoriesViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 9;

		public View mCategoriesContainer;
		public TextView mCategoryAll;
		public TextView mCategoryMedia;
		public TextView mCategoryMusic;
		public TextView mCategoryEvents;
		public TextView mCategoryTickets;
		public TextView mCategoryTravel;
		public TextView mCategoryCommunity;
		public TextView mCategoryNews;

		public CategoriesViewHolder(View itemView, View.OnClickListener listener)
		{
			super(itemView);

			mCategoriesContainer = itemView.findViewById(R.id.categories);
			mCategoryAll = itemView.findViewById(R.id.category_all);
			mCategoryMedia = itemView.findViewById(R.id.category_media);
			mCategoryMusic = itemView.findViewById(R.id.category_music);
			mCategoryEvents = itemView.findViewById(R.id.category_events);
			mCategoryTickets = itemView.findViewById(R.id.category_tickets);
			mCategoryTravel = itemView.findViewById(R.id.category_travel);
			mCategoryCommunity = itemView.findViewById(R.id.category_community);
			mCategoryNews = itemView.findViewById(R.id.category_news);

			ViewHelper.setClickListener(listener, mCategoryAll,
					mCategoryMedia,
					mCategoryMusic,
					mCategoryEvents,
					mCategoryTickets,
					mCategoryTravel,
					mCategoryCommunity,
					mCategoryNews);
		}

		/**
		 * Selected chips get the app-colored background and light text; the others a white
		 * background and gray text.
		 */
		public void select(TextView mCategory, boolean selected)
		{
			ViewHelper.setBackgroundResource(mCategory, selected ? R.drawable.bg_appic_24dp : R.drawable.bg_white_64dp);
			ViewHelper.setTextColor(mCategory, selected ? R.color.text_light : R.color.gray_22);
		}
	}

	// Event list for one horizontal section; the subclass decides which title the binder shows.
	public static class SectionWithEvents
	{
		public final ArrayList<EventHighlighted> items;

		public SectionWithEvents()
		{
			this.items = new ArrayList<EventHighlighted>();
		}

		public SectionWithEvents(ArrayList<EventHighlighted> items)
		{
			this.items = items;
		}

		public boolean isEmpty()
		{
			return items == null || items.isEmpty();
		}
	}

	public static class SectionUpcoming extends SectionWithEvents
	{
		public SectionUpcoming()
		{
			super();
		}

		public SectionUpcoming(ArrayList<EventHighlighted> items)
		{
			super(items);
		}
	}

	public static class SectionPast extends SectionWithEvents
	{
		public SectionPast()
		{
			super();
		}

		public SectionPast(ArrayList<EventHighlighted> items)
		{
			super(items);
		}
	}

	// Row with a title and a horizontal event list whose scroll state survives recycling through
	// getState and setState.
	public static class SectionViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 7;

		public int mPosition;
		public TextView mTitle;

		private final RecyclerView mRecycler;
		private final PreCachingLinearLayoutManager mLayoutManager;

		public SectionViewHolder(View itemView, RecyclerView.RecycledViewPool pool, int screenWidthPx)
		{
			super(itemView);

			mTitle = itemView.findViewById(R.id.title);
			// Horizontal layout manager with one screen width of extra layout space; the inner
			// list shares the adapter's pool and does not take part in nested scrolling.
			mLayoutManager = new PreCachingLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
			mLayoutManager.setExtraLayoutSpace(screenWidthPx);
			mRecycler = itemView.findViewById(R.id.recycler);
			mRecycler.setRecycledViewPool(pool);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);

			FontHelper.setTypeface(itemView);
		}

		public void setAdapter(MainScrollableListRecyclerAdapter adapter)
		{
			mRecycler.setAdapter(adapter);
		}

		/**
		 * The returned state is what onViewRecycled stores in the adapter's map.
		 */
		public Parcelable getState()
		{
			return mLayoutManager == null
					? null
					: mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}

			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> list, int position)
		{
			if (list != null && list.containsKey(position))
			{
				setState(list.get(position));
			}
		}

		public int getDataPosition()
		{
			return mPosition;
		}
	}

	// Finds the views common to all post layouts and wires most of them to the shared listener;
	// text taps and the like long-press are handled by the holder itself.
	public static class PostBaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		/**
		 * Collapsed text shows three lines.
		 */
		private static final int LINES_INITIAL = 3;
		public static final int TYPE = 1;

		public int mPosition;

		public final ExpandableItemAdapter mAdapter;
		public final View.OnClickListener mListener;
		public final Settings mSettings;

		public final View mFooterInnerSeparator;
		public final View mFooterSecondRow;

		public final ImageView mAuthorPhoto;
		public final View mAuthorContainer;
		public final TextView mAuthorName;
		public final ImageView mPostIcon;
		public final TextView mPostDate;
		public final TextView mTitle;
		public final View mPin;
		public final View mDetails;
		public final EllipsizingTextView mText;
		public final View mHeaderSeparator;

		public final View mDestinationsAuthorPhotoContainer;
		public final ImageView mDestinationsAuthorPhoto;
		public final ImageView mDestinationsDestinationPhoto;
		public final View mDestinationsContainer;
		public final TextView mDestinationsAuthorName;
		public final View mDestinationsDestinationContainer;
		public final TextView mDestinationsDestinationName;
		public final TextView mDestinationsDestinationCount;
		public final ImageView mDestinationsPostIcon;
		public final TextView mDestinationsPostDate;

		public final View mFooterSeparator;

		public final View mComment;
		public final TextView mCommentText;

		public final View mShare;
		public final TextView mShareText;

		public final View mLike;
		public final ImageView mLikeIcon;
		public final TextView mLikeText;

		public final View mInterested;
		public final ImageView mInterestedIcon;
		public final TextView mInterestedText;

		public final View mComments;
		public final TextView mCommentsCount;

		public final View mLikes;
		public final ImageView mLikesIcon;
		public final TextView mLikesCount;

		public PostBaseViewHolder(View itemView, ExpandableItemAdapter adapter, Settings settings, View.OnClickListener listener)
		{
			super(itemView);

			mAdapter = adapter;
			mListener = listener;
			mSettings = settings;

			mAuthorPhoto = itemView.findViewById(R.id.photo);
			ViewHelper.setClickListener(listener, mAuthorPhoto);

			mAuthorContainer = itemView.findViewById(R.id.container_no_destination);
			mAuthorName = itemView.findViewById(R.id.name);
			ViewHelper.setClickListener(listener, mAuthorName);

			mPostIcon = itemView.findViewById(R.id.icon_post);
			mPostDate = itemView.findViewById(R.id.date);
			mTitle = itemView.findViewById(R.id.title);
			mPin = itemView.findViewById(R.id.pin);
			ViewHelper.setClickListener(listener, mPin);
			mDetails = itemView.findViewById(R.id.details_post);
			ViewHelper.setClickListener(listener, mDetails);

			mText = itemView.findViewById(R.id.text);
			ViewHelper.setClickListener(this, mText);
			ViewHelper.setEllipsisText(mText, R.string.read_more, R.color.appic, R.dimen.text_size_small, false, true, true);
			mHeaderSeparator = itemView.findViewById(R.id.header_separator);

			mDestinationsAuthorPhotoContainer = itemView.findViewById(R.id.photo_destinations_container);
			ViewHelper.setClickListener(listener, mDestinationsAuthorPhotoContainer);
			mDestinationsAuthorPhoto = itemView.findViewById(R.id.photo_destinations);
			mDestinationsDestinationPhoto = itemView.findViewById(R.id.photo_destinations_destination);
			mDestinationsContainer = itemView.findViewById(R.id.container_destination);
			ViewHelper.setClickListener(listener, mDestinationsContainer);
			mDestinationsAuthorName = itemView.findViewById(R.id.name_destinations);
			mDestinationsDestinationContainer = itemView.findViewById(R.id.destination_container);
			ViewHelper.setClickListener(listener, mDestinationsDestinationContainer);
			mDestinationsDestinationName = itemView.findViewById(R.id.destination_name);
			mDestinationsDestinationCount = itemView.findViewById(R.id.destination_count);
			mDestinationsPostIcon = itemView.findViewById(R.id.icon_post_destinations);
			mDestinationsPostDate = itemView.findViewById(R.id.date_destinations);

			mFooterSeparator = itemView.findViewById(R.id.footer_separator);

			mFooterInnerSeparator = itemView.findViewById(R.id.footer_inner_separator);
			mFooterSecondRow = itemView.findViewById(R.id.footer_row_1);

			mComment = itemView.findViewById(R.id.comment_post);
			mCommentText = itemView.findViewById(R.id.comment_post_text);
			ViewHelper.setClickListener(listener, mComment);

			mShare = itemView.findViewById(R.id.share);
			ViewHelper.setClickListener(listener, mShare);
			mShareText = itemView.findViewById(R.id.share_text);

			mLike = itemView.findViewById(R.id.like);
			ViewHelper.setClickListener(listener, mLike);
			ViewHelper.setLongClickListener(this, mLike);

			mLikeIcon = itemView.findViewById(R.id.like_icon);
			mLikeText = itemView.findViewById(R.id.like_text);

			mInterested = itemView.findViewById(R.id.interested_post);
			ViewHelper.setClickListener(listener, mInterested);
			mInterestedIcon = itemView.findViewById(R.id.interested_post_icon);
			mInterestedText = itemView.findViewById(R.id.interested_post_text);

			mComments = itemView.findViewById(R.id.comments_container);
			ViewHelper.setClickListener(listener, mComments);
			mCommentsCount = itemView.findViewById(R.id.comments_count);

			mLikes = itemView.findViewById(R.id.likes_container_post);
			ViewHelper.setClickListener(listener, mLikes);
			mLikesIcon = itemView.findViewById(R.id.likes_icon);
			mLikesCount = itemView.findViewById(R.id.likes_count);
		}

		/**
		 * Long-pressing like forwards a click on the likes block to the shared listener.
		 */
		@Override
		public boolean onLongClick(View v)
		{
			switch (v.getId())
			{
				case R.id.like:
				{
					mListener.onClick(mLikes);
					return true;
				}
			}

			return false;
		}

		/**
		 * A text tap expands or collapses only when the text is already expanded or is cut off;
		 * short text forwards the tap to the shared listener. Expanding notifies the previously
		 * expanded row so it redraws collapsed, while this row is resized directly instead of
		 * rebound.
		 */
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.text:
				{
					int expanded = mAdapter.getExpandedPosition(PostsAdapter.EXPANDED_TYPE_TEXT);
					int position = getAdapterPosition();
					boolean isExpanded = expanded == position;

					if (isExpanded || mText.isEllipsized())
					{
						mAdapter.toggleExpanded(PostsAdapter.EXPANDED_TYPE_TEXT, position, !isExpanded);

						if (!isExpanded)
						{
							mAdapter.notifyItemChanged(expanded);
						}

						toggleTextLayoutExpanded(!isExpanded);
					}
					else
					{
						mListener.onClick(v);
					}

					break;
				}
			}
		}

		/**
		 * Expanded text allows Integer.MAX_VALUE - 10 lines.
		 */
		public void toggleTextLayoutExpanded(boolean expand)
		{
			mText.setMaxLines(expand ? Integer.MAX_VALUE - 10 : LINES_INITIAL);
		}

		public int getDataPosition()
		{
			return mPosition;
		}

		/**
		 * Two branches. If the placeholder is the empty drawable or the photo has a thumbnail, the
		 * view is shown only for a non-null photo and, when a thumbnail exists, sized to postWidth
		 * by the photo's aspect height. Otherwise the placeholder drawable is drawn at postWidth
		 * by errorPlaceholderHeight.
		 */
		public void setFullPhoto(ImageView view, Photo photo, int postWidth, int placeholderEmpty, int errorPlaceholderHeight)
		{
			if (placeholderEmpty == R.drawable.empty || photo != null && photo.hasThumbnail())
			{
				ViewHelper.setVisible(view, photo != null);

				if (photo != null && photo.hasThumbnail())
				{
					// The width and postWidth * 10 / 27 are passed along; 1000 px gives 370.
					photo.ensureHeightInAspect(postWidth, postWidth * 10 / 27);
					ViewHelper.setHeightPx(view, photo.heightInAspect);

					RequestCreator photoCreator = Picasso.get()
							.load(Resizer.resizeAspect1000(photo.getThumbnail()))
							.noFade()
							.resize(postWidth, photo.heightInAspect)
							.centerCrop();

					ViewHelper.setPicasso(view, photoCreator, false);
				}
			}
			else
			{
				RequestCreator placeholderCreator = Picasso.get()
						.load(placeholderEmpty)
						.noFade()
						.resize(postWidth, errorPlaceholderHeight)
						.centerCrop();

				ViewHelper.setHeightPx(view, errorPlaceholderHeight);
				ViewHelper.setVisible(view, true);
				ViewHelper.setPicasso(view, placeholderCreator, false);
			}
		}
	}

	// Generic post row with link thumbnail, optional linked event and a collapsible block of
	// detail rows.
	public static class PostGenericViewHolder extends PostBaseViewHolder
	{
		private static final int COLLAPSED_HEIGHT_DP = 56;

		public static final int TYPE = 2;

		public final View mPlay;
		public final ImageView mThumbnail;
		public final View mThumbnailDetails;
		public final TextView mThumbnailTitle;
		public final TextView mThumbnailDomain;
		public final TextView mHeadline;

		public final View mEventContainer;
		public final View mEventHitbox;
		public final ImageView mEventPhoto;
		public final TextView mEventName;
		public final ImageView mEventInfo;

		public final View mDetailsExpand;
		public final View mDetailsContainer;

		public final View mLocation;
		public final View mLocationSeparator;
		public final TextView mLocationText;

		public final View mTickets;
		public final View mTicketsSeparator;
		public final TextView mTicketsText;

		public final View mDate;
		public final View mDateSeparator;
		public final TextView mDateText;

		public final View mTime;
		public final View mTimeSeparator;
		public final TextView mTimeText;

		public final View mPlaces;
		public final View mPlacesSeparator;
		public final TextView mPlacesText;

		public final View mBeds;
		public final View mBedsSeparator;
		public final TextView mBedsText;

		public final View mPrice;
		public final View mPriceSeparator;
		public final TextView mPriceText;

		public final View mLink;

		public PostGenericViewHolder(View itemView, ExpandableItemAdapter adapter, Settings settings, View.OnClickListener listener)
		{
			super(itemView, adapter, settings, listener);
			mPlay = itemView.findViewById(R.id.play);
			mThumbnail = itemView.findViewById(R.id.thumbnail);
			mThumbnailDetails = itemView.findViewById(R.id.thumbnail_details);
			mThumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
			mThumbnailDomain = itemView.findViewById(R.id.thumbnail_domain);
			mHeadline = itemView.findViewById(R.id.headline);

			mEventContainer = itemView.findViewById(R.id.event_container);
			mEventHitbox = itemView.findViewById(R.id.event);
			mEventPhoto = itemView.findViewById(R.id.event_photo);
			mEventName = itemView.findViewById(R.id.event_name);
			mEventInfo = itemView.findViewById(R.id.event_info);

			mDetailsExpand = itemView.findViewById(R.id.details_expand);
			mDetailsContainer = itemView.findViewById(R.id.details_container);

			mLocation = itemView.findViewById(R.id.location_container);
			mLocationSeparator = itemView.findViewById(R.id.location_separator);
			mLocationText = itemView.findViewById(R.id.location_text);

			mTickets = itemView.findViewById(R.id.tickets_container);
			mTicketsSeparator = itemView.findViewById(R.id.tickets_separator);
			mTicketsText = itemView.findViewById(R.id.tickets_text);

			mDate = itemView.findViewById(R.id.date_container);
			mDateSeparator = itemView.findViewById(R.id.date_separator);
			mDateText = itemView.findViewById(R.id.date_text);

			mTime = itemView.findViewById(R.id.time_container);
			mTimeSeparator = itemView.findViewById(R.id.time_separator);
			mTimeText = itemView.findViewById(R.id.time_text);

			mPlaces = itemView.findViewById(R.id.places_container);
			mPlacesSeparator = itemView.findViewById(R.id.places_separator);
			mPlacesText = itemView.findViewById(R.id.places_text);

			mBeds = itemView.findViewById(R.id.beds_container);
			mBedsSeparator = itemView.findViewById(R.id.beds_separator);
			mBedsText = itemView.findViewById(R.id.beds_text);

			mPrice = itemView.findViewById(R.id.price_container);
			mPriceSeparator = itemView.findViewById(R.id.price_separator);
			mPriceText = itemView.findViewById(R.id.price_text);

			mLink = itemView.findViewById(R.id.link_container);

			ViewHelper.setClickListener(listener, mPlay, mEventHitbox, mLink);
			ViewHelper.setClickListener(this, mDetailsExpand, mDetailsContainer);
		}

		/**
		 * Base handling runs first. The details ids toggle the single expanded details row in the
		 * same way text does, animating between full height and 56 dp.
		 */
		@Override
		public void onClick(View v)
		{
			super.onClick(v);

			switch (v.getId())
			{
				case R.id.details_expand:
				case R.id.details_container:
				{
					int expanded = mAdapter.getExpandedPosition(PostsAdapter.EXPANDED_TYPE_DETAILS);
					int position = getAdapterPosition();
					boolean isExpanded = expanded == position;

					mAdapter.toggleExpanded(PostsAdapter.EXPANDED_TYPE_DETAILS, position, !isExpanded);

					if (!isExpanded)
					{
						mAdapter.notifyItemChanged(expanded);
					}

					// isExpanded is the state before the tap, which matches
					// toggleLayoutDetailsExpanded: gray when expanded, app color when collapsed.
					ViewHelper.setTint(mEventInfo, isExpanded ? R.color.appic : R.color.gray_22);
					ExpandableView.expandOrCollapse(mDetailsContainer, mDetailsContainer, Tools.dpToPx(COLLAPSED_HEIGHT_DP));

					break;
				}
			}
		}

		public void toggleLayoutDetailsExpanded(boolean expand)
		{
			ViewHelper.setTint(mEventInfo, expand ? R.color.gray_22 : R.color.appic);
			ViewHelper.setHeightPx(mDetailsContainer, expand ? ViewGroup.LayoutParams.WRAP_CONTENT : Tools.dpToPx(COLLAPSED_HEIGHT_DP));
		}
	}

	// Row for video and music posts: a thumbnail with a play button wired to the shared listener.
	public static class PostExternalViewHolder extends PostBaseViewHolder
	{
		public static final int TYPE = 5;

		public final View mPlay;
		public final ImageView mThumbnail;

		public PostExternalViewHolder(View itemView, ExpandableItemAdapter adapter, Settings settings, View.OnClickListener listener)
		{
			super(itemView, adapter, settings, listener);

			mPlay = itemView.findViewById(R.id.play);
			mThumbnail = itemView.findViewById(R.id.thumbnail);

			ViewHelper.setClickListener(listener, mPlay);
		}
	}

	// Hides the header and footer separators; its horizontal list has the fixed height
	// postPhotoRecyclerHeight.
	public static class PostPhotosViewHolder extends PostBaseViewHolder
	{
		public static final int TYPE = 3;

		public final RecyclerView mRecycler;
		public final ImageView mPhoto1;
		public final PreCachingLinearLayoutManager mLayoutManager;

		public PostPhotosViewHolder(View view, ExpandableItemAdapter adapter, RecyclerView.RecycledViewPool pool, Settings settings, View.OnClickListener listener)
		{
			super(view, adapter, settings, listener);

			ViewHelper.setVisible(mHeaderSeparator, false);
			ViewHelper.setVisible(mFooterSeparator, false);

			mLayoutManager = new PreCachingLinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
			mLayoutManager.setExtraLayoutSpace(settings.screenWidthPx);
			mRecycler = view.findViewById(R.id.recycler);
			mRecycler.setRecycledViewPool(pool);
			mRecycler.setLayoutManager(mLayoutManager);
			mRecycler.setNestedScrollingEnabled(false);
			ViewHelper.disableItemChangeAnimations(mRecycler, false);

			ViewHelper.setHeightPx(mRecycler, settings.postPhotoRecyclerHeight);

			mPhoto1 = view.findViewById(R.id.photo_1);
			ViewHelper.setClickListener(mPhoto1, listener);
		}

		public void setAdapter(RecyclerView.Adapter adapter)
		{
			mRecycler.setAdapter(adapter);
		}

		public Parcelable getState()
		{
			return mLayoutManager == null
					? null
					: mLayoutManager.onSaveInstanceState();
		}

		public void setState(Parcelable state)
		{
			if (mLayoutManager == null)
			{
				return;
			}

			mLayoutManager.onRestoreInstanceState(state);
		}

		public void setState(HashMap<Integer, Parcelable> list, int position)
		{
			if (list != null && list.containsKey(position))
			{
				setState(list.get(position));
			}
		}

		/**
		 * More than one photo shows the horizontal strip with a new adapter; exactly one shows the
		 * single full-width photo; none hides both. Poll rows can reach the zero case.
		 */
		public void setPhotos(int photoWidth, int radius, int postWidth, Post post)
		{
			int photosCount = post.getPhotosCount();

			ViewHelper.setVisible(mRecycler, photosCount > 1);
			ViewHelper.setVisible(mPhoto1, photosCount == 1);

			if (photosCount > 1)
			{
				// The inner adapter receives mPosition, so mPosition must be set before this call,
				// as the binder does.
				PostPhotosAdapter adapter = new PostPhotosAdapter(mListener, mPosition, photoWidth, radius);
				adapter.addAll(post.content.photos);
				setAdapter(adapter);
			}
			else if (photosCount == 1)
			{
				setFullPhoto(mPhoto1, post.content.photos.get(0), postWidth, R.drawable.empty, 0);
			}
		}

		public boolean isPhotosVisible()
		{
			return ViewHelper.anyVisible(mRecycler, mPhoto1);
		}
	}

	// Adds five answer slots, a confirm button and a voting timer to the photo row, and shows
	// again the footer separator the photo row hides.
	public static class PostPollViewHolder extends PostPhotosViewHolder implements AnimatorScrollListener.ViewHolderAnimated
	{
		public static final int TYPE = 4;

		public final View mPollContainer;
		public final View mPollSeparator;
		public final TextView mPollTitle;

		public final View mPollAnswer1;
		public final View mPollAnswer1Background;
		public final ProgressBar mPollAnswer1Progress;
		public final TextView mPollAnswer1Text;
		public final TextView mPollAnswer1Percent;
		public final TextView mPollAnswer1Users;

		public final View mPollAnswer2;
		public final View mPollAnswer2Background;
		public final ProgressBar mPollAnswer2Progress;
		public final TextView mPollAnswer2Text;
		public final TextView mPollAnswer2Percent;
		public final TextView mPollAnswer2Users;

		public final View mPollAnswer3;
		public final View mPollAnswer3Background;
		public final ProgressBar mPollAnswer3Progress;
		public final TextView mPollAnswer3Text;
		public final TextView mPollAnswer3Percent;
		public final TextView mPollAnswer3Users;

		public final View mPollAnswer4;
		public final View mPollAnswer4Background;
		public final ProgressBar mPollAnswer4Progress;
		public final TextView mPollAnswer4Text;
		public final TextView mPollAnswer4Percent;
		public final TextView mPollAnswer4Users;

		public final View mPollAnswer5;
		public final View mPollAnswer5Background;
		public final ProgressBar mPollAnswer5Progress;
		public final TextView mPollAnswer5Text;
		public final TextView mPollAnswer5Percent;
		public final TextView mPollAnswer5Users;

		public final ProgressButtonWidget mPollConfirm;

		public final ElapsedTimer mPollTimer;
		public final TextView mPollTimerText;

		public PostPollViewHolder(View view, ExpandableItemAdapter adapter, RecyclerView.RecycledViewPool pool, Settings settings, View.OnClickListener listener)
		{
			super(view, adapter, pool, settings, listener);

			ViewHelper.setVisible(mFooterSeparator, true);

			mPollSeparator = view.findViewById(R.id.poll_separator);
			mPollContainer = view.findViewById(R.id.poll_container);
			mPollTitle = view.findViewById(R.id.poll_title);

			mPollAnswer1 = view.findViewById(R.id.poll_answer_1);
			mPollAnswer1Background = view.findViewById(R.id.poll_answer_1_background);
			mPollAnswer1Progress = view.findViewById(R.id.poll_answer_1_progress);
			mPollAnswer1Text = view.findViewById(R.id.poll_answer_1_text);
			mPollAnswer1Percent = view.findViewById(R.id.poll_answer_1_percent);
			mPollAnswer1Users = view.findViewById(R.id.poll_answer_1_users);

			mPollAnswer2 = view.findViewById(R.id.poll_answer_2);
			mPollAnswer2Background = view.findViewById(R.id.poll_answer_2_background);
			mPollAnswer2Progress = view.findViewById(R.id.poll_answer_2_progress);
			mPollAnswer2Text = view.findViewById(R.id.poll_answer_2_text);
			mPollAnswer2Percent = view.findViewById(R.id.poll_answer_2_percent);
			mPollAnswer2Users = view.findViewById(R.id.poll_answer_2_users);

			mPollAnswer3 = view.findViewById(R.id.poll_answer_3);
			mPollAnswer3Background = view.findViewById(R.id.poll_answer_3_background);
			mPollAnswer3Progress = view.findViewById(R.id.poll_answer_3_progress);
			mPollAnswer3Text = view.findViewById(R.id.poll_answer_3_text);
			mPollAnswer3Percent = view.findViewById(R.id.poll_answer_3_percent);
			mPollAnswer3Users = view.findViewById(R.id.poll_answer_3_users);

			mPollAnswer4 = view.findViewById(R.id.poll_answer_4);
			mPollAnswer4Background = view.findViewById(R.id.poll_answer_4_background);
			mPollAnswer4Progress = view.findViewById(R.id.poll_answer_4_progress);
			mPollAnswer4Text = view.findViewById(R.id.poll_answer_4_text);
			mPollAnswer4Percent = view.findViewById(R.id.poll_answer_4_percent);
			mPollAnswer4Users = view.findViewById(R.id.poll_answer_4_users);

			mPollAnswer5 = view.findViewById(R.id.poll_answer_5);
			mPollAnswer5Background = view.findViewById(R.id.poll_answer_5_background);
			mPollAnswer5Progress = view.findViewById(R.id.poll_answer_5_progress);
			mPollAnswer5Text = view.findViewById(R.id.poll_answer_5_text);
			mPollAnswer5Percent = view.findViewById(R.id.poll_answer_5_percent);
			mPollAnswer5Users = view.findViewById(R.id.poll_answer_5_users);

			mPollConfirm = new ProgressButtonWidget(view.findViewById(R.id.poll_confirm), listener);

			mPollTimer = new ElapsedTimer();
			mPollTimerText = view.findViewById(R.id.poll_timer);

			ViewHelper.setClickListener(this, mPollAnswer1, mPollAnswer2, mPollAnswer3, mPollAnswer4, mPollAnswer5, mPollTitle);
		}

		/**
		 * Binds one answer slot. Results (bar, percent, vote count, left-aligned text) show once
		 * the poll expired or the user voted; before that the text is centered. The selected
		 * background appears only while voting is open, but the selected bar color follows the
		 * user's selection regardless.
		 */
		public void setPollAnswer(View mPollAnswer, View mPollAnswerBackground, ProgressBar mPollAnswerProgress, TextView mPollAnswerText, TextView mPollAnswerPercent, TextView mPollAnswerUsers,
								  Post.Poll.PollAnswer pollAnswer1, HashSet<String> selected,
								  boolean animations,
								  boolean isScheduled,
								  boolean isCurrent,
								  boolean isExpired,
								  boolean isOpenAndIsNotSelectedUser,
								  boolean isVoted
		)
		{
			boolean userSelection = pollAnswer1 != null && pollAnswer1.isSelected(selected);

			ViewHelper.setVisible(mPollAnswer, pollAnswer1 != null);

			if (pollAnswer1 != null)
			{
				if (userSelection && isOpenAndIsNotSelectedUser)
				{
					ViewHelper.setBackgroundResource(mPollAnswerBackground, R.drawable.bg_poll_answer_selected);
				}
				else
				{
					ViewHelper.setBackgroundResource(mPollAnswerBackground, R.drawable.bg_poll_answer_base);
				}

				ViewHelper.setVisible(mPollAnswerProgress, isExpired || isVoted);

				boolean showPercentAnimation = animations;
				// The bar starts at the percent when already animated, else at 0; the tag keeps
				// the percent for the animation and for the final value after a cancel.
				mPollAnswerProgress.setProgress(showPercentAnimation ? pollAnswer1.getPercent().intValue() : 0);
				mPollAnswerProgress.setTag(pollAnswer1.getPercent());
				mPollAnswerProgress.setProgressDrawable(ContextCompat.getDrawable(mPollAnswerProgress.getContext(),
						userSelection ? R.drawable.bg_poll_answer_progress_selected : R.drawable.bg_poll_answer_progress));

				ViewHelper.set(mPollAnswerText, pollAnswer1.text);
				mPollAnswerText.setGravity(isExpired || isVoted ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);

				ViewHelper.setOrHide(mPollAnswerPercent, (isExpired || isVoted) && !TextUtils.isEmpty(pollAnswer1.percent)
						? pollAnswer1.getPercentFormatted()
						: null);

				// The vote count is 0 while results are hidden; it is stored as tag for
				// togglePollDetailsExpanded.
				int votes = (isExpired || isVoted) && pollAnswer1.votes != null
						? pollAnswer1.getVotes()
						: 0;

				ViewHelper.setTag(votes, mPollAnswerUsers);
				ViewHelper.setOrHidePlural(mPollAnswerUsers, R.string.post_poll_users_format, R.string.post_poll_users_singular, R.string.post_poll_users_plural, votes);
			}
		}

		/**
		 * One animator per slot, kept so the next call or a detach can cancel it.
		 */
		private ObjectAnimator animation1;
		private ObjectAnimator animation2;
		private ObjectAnimator animation3;
		private ObjectAnimator animation4;
		private ObjectAnimator animation5;

		/**
		 * Cancels earlier animations, then animates each bar from 0 to its tagged percent.
		 */
		@Override
		public void animateOnFirstAppearance()
		{
			animateOnFirstAppearanceClear();

			animation1 = createProgressAnimation(mPollAnswer1Progress);
			animation2 = createProgressAnimation(mPollAnswer2Progress);
			animation3 = createProgressAnimation(mPollAnswer3Progress);
			animation4 = createProgressAnimation(mPollAnswer4Progress);
			animation5 = createProgressAnimation(mPollAnswer5Progress);
		}

		/**
		 * Returns null without animating when the tagged percent is 0; otherwise returns a started
		 * one-second animator on the progress property.
		 */
		private ObjectAnimator createProgressAnimation(ProgressBar viewProgress)
		{
			int percent = ViewHelper.getTagInt(viewProgress, 0);
			if (percent == 0)
			{
				return null;
			}

			ObjectAnimator animation = ObjectAnimator.ofInt(viewProgress, "progress", 0, percent);
			animation.setDuration(1000);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.start();

			return animation;
		}

		/**
		 * Cancels any running animators and sets each bar to its final tagged percent.
		 */
		@Override
		public void animateOnFirstAppearanceClear()
		{
			if (animation1 != null)
			{
				animation1.cancel();
			}
			if (animation2 != null)
			{
				animation2.cancel();
			}
			if (animation3 != null)
			{
				animation3.cancel();
			}
			if (animation4 != null)
			{
				animation4.cancel();
			}
			if (animation5 != null)
			{
				animation5.cancel();
			}

			mPollAnswer1Progress.setProgress(ViewHelper.getTagInt(mPollAnswer1Progress, 0));
			mPollAnswer2Progress.setProgress(ViewHelper.getTagInt(mPollAnswer2Progress, 0));
			mPollAnswer3Progress.setProgress(ViewHelper.getTagInt(mPollAnswer3Progress, 0));
			mPollAnswer4Progress.setProgress(ViewHelper.getTagInt(mPollAnswer4Progress, 0));
			mPollAnswer5Progress.setProgress(ViewHelper.getTagInt(mPollAnswer5Progress, 0));
		}

		/**
		 * Tapping any answer or the title toggles the single expanded poll row and then also
		 * forwards the tap to the shared listener.
		 */
		@Override
		public void onClick(View v)
		{
			super.onClick(v);

			switch (v.getId())
			{
				case R.id.poll_answer_1:
				case R.id.poll_answer_2:
				case R.id.poll_answer_3:
				case R.id.poll_answer_4:
				case R.id.poll_answer_5:
				case R.id.poll_title:
				{
					int expanded = mAdapter.getExpandedPosition(PostsAdapter.EXPANDED_TYPE_POLL);
					int position = getAdapterPosition();
					boolean isExpanded = expanded == position;

					mAdapter.toggleExpanded(PostsAdapter.EXPANDED_TYPE_POLL, position, !isExpanded);

					if (!isExpanded)
					{
						mAdapter.notifyItemChanged(expanded);
					}

					togglePollDetailsExpanded(!isExpanded);
					mListener.onClick(v);

					break;
				}
			}
		}

		/**
		 * The users line of a slot shows only when the poll is expanded and that slot's vote count
		 * tag is above zero.
		 */
		public void togglePollDetailsExpanded(boolean expand)
		{
			ViewHelper.setVisible(mPollAnswer5Users, ViewHelper.getTagInt(mPollAnswer5Users, 0) > 0 && expand);
			ViewHelper.setVisible(mPollAnswer4Users, ViewHelper.getTagInt(mPollAnswer4Users, 0) > 0 && expand);
			ViewHelper.setVisible(mPollAnswer3Users, ViewHelper.getTagInt(mPollAnswer3Users, 0) > 0 && expand);
			ViewHelper.setVisible(mPollAnswer2Users, ViewHelper.getTagInt(mPollAnswer2Users, 0) > 0 && expand);
			ViewHelper.setVisible(mPollAnswer1Users, ViewHelper.getTagInt(mPollAnswer1Users, 0) > 0 && expand);
		}
	}

	// Shown for unrecognised post types; only its update button is wired.
	public static class PostUnknownViewHolder extends RecyclerView.ViewHolder
	{
		public static final int TYPE = 6;

		private final View mButtonUpdate;

		public PostUnknownViewHolder(View itemView, View.OnClickListener listener)
		{
			super(itemView);

			mButtonUpdate = itemView.findViewById(R.id.action_update);

			ViewHelper.setClickListener(listener, mButtonUpdate);
		}
	}

	// News row with a photo and a link thumbnail; both the photo and the play button are wired to
	// the shared listener.
	public static class PostNewsViewHolder extends PostBaseViewHolder
	{
		public static final int TYPE = 8;

		public final ImageView mPhoto1;
		public final ImageView mThumbnail;
		public final View mPlay;
		public final TextView mThumbnailTitle;
		public final TextView mThumbnailDomain;
		public final View mThumbnailDetails;

		public PostNewsViewHolder(View itemView, ExpandableItemAdapter adapter, Settings settings, View.OnClickListener listener)
		{
			super(itemView, adapter, settings, listener);

			mPhoto1 = itemView.findViewById(R.id.photo_1);
			mPlay = itemView.findViewById(R.id.play);

			mThumbnail = itemView.findViewById(R.id.thumbnail);
			mThumbnailDetails = itemView.findViewById(R.id.thumbnail_details);
			mThumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
			mThumbnailDomain = itemView.findViewById(R.id.thumbnail_domain);

			ViewHelper.setClickListener(listener, mPlay, mPhoto1);
		}
	}
}
