/*
 * Renders a Realm-backed chat history in a RecyclerView, choosing per item between an event row,
 * another user's message on the left and the current user's message on the right. setCurrentUser
 * and setChat supply the user id and chat that every bind reads, so values set later take effect
 * only on the next bind; until a chat is set, isOneOnOne is false. The adapter picks the layout
 * and hands each item, with its neighbours for messages, to ChatItemViewHolder, which fills the
 * views from one ChatAdapterSettings built per adapter. Bus metadata is refreshed by a per-holder
 * CountDownTimer that is cancelled on rebind and on recycle.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatMessageMetadata;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.LinkifyHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.widget.realm.RealmRecyclerViewAdapter;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.realm.OrderedRealmCollection;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChatAdapter extends RealmRecyclerViewAdapter<ChatItemRealm, ChatAdapter.ChatItemViewHolder> {

  /**
   * User id that isUser compares against to tell own items from others; it is also passed to
   * getUserName together with the localized you text.
   */
  protected String you;
  /**
   * Supplies the name for the creation event and the one-on-one flag that hides names and other
   * users' photos and shows read status; may be null.
   */
  protected Chat chat;
  protected final LayoutInflater inflater;
  protected final ChatAdapterSettings settings;
  protected final OnItemClickListener<Object> listener;

  public ChatAdapter(Context context, OrderedRealmCollection<ChatItemRealm> data, OnItemClickListener<Object> listener) {
    super(data, true);
    inflater = LayoutInflater.from(context);
    this.listener = listener;
    settings = new ChatAdapterSettings(context);
  }

  public void setCurrentUser(String you) {
    this.you = you;
  }

  public void setChat(Chat chat) {
    this.chat = chat;
  }

  public boolean isOneOnOne() {
    return chat != null && chat.isOneOnOne();
  }

  public ChatAdapterSettings getSettings() {
    return settings;
  }

  /**
   * Messages split by sender: own messages get the right layout and anyone else's the left one.
   * Every non-message kind, such as joins, leaves, creation and day markers, shares the event
   * type.
   */
  @Override
  public int getItemViewType(int position) {
    ChatItemRealm chatItemRealm = getItem(position);
    if (chatItemRealm.isKindMessage()) {
      if (chatItemRealm.isUser(you)) {
        return ChatItemViewHolder.TYPE_MESSAGE_RIGHT;
      } else {
        return ChatItemViewHolder.TYPE_MESSAGE_LEFT;
      }
    } else
      return ChatItemViewHolder.TYPE_EVENT;
  }

  @NonNull
  @Override
  public ChatItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    int layoutId;
    switch (viewType) {
      case ChatItemViewHolder.TYPE_EVENT:
        layoutId = R.layout.list_view_row_chat_event;
        break;
      case ChatItemViewHolder.TYPE_MESSAGE_LEFT:
        layoutId = R.layout.list_view_row_chat_message_left;
        break;
      case ChatItemViewHolder.TYPE_MESSAGE_RIGHT:
        layoutId = R.layout.list_view_row_chat_message_right;
        break;
      // Reached only for a type outside the three that getItemViewType returns, and falls back to
      // an empty row.
      default:
        layoutId = R.layout.list_view_row_empty;
        break;
    }
    View view = inflater.inflate(layoutId, parent, false);
    // The holder keeps viewType so that onBindViewHolder can dispatch without checking the sender
    // again.
    return new ChatItemViewHolder(view, viewType, listener);
  }

  /**
   * Message rows also receive their neighbours so the holder can group consecutive messages, and
   * previous is null for the first row. Event rows get no neighbours, and a null item leaves the
   * holder as it was.
   */
  @Override
  public void onBindViewHolder(ChatItemViewHolder holder, int position) {
    ChatItemRealm item = getItem(position);
    if (item != null) {
      switch (holder.viewType) {
        case ChatItemViewHolder.TYPE_EVENT:
          holder.bindChatEvent(item, chat, settings, you);
          break;
        case ChatItemViewHolder.TYPE_MESSAGE_LEFT:
        case ChatItemViewHolder.TYPE_MESSAGE_RIGHT:
          // We retrieve previous & next items to stick same messages together
          ChatItemRealm previous = position == 0 ? null : getItem(position - 1);
          // next is passed on as possibly null, and bindChatMessage checks it for null before use.
          ChatItemRealm next = getItem(position + 1);
          holder.bindChatMessage(item, previous, next, settings, isOneOnOne(), you, listener);
          break;
      }
    }
  }

  /**
   * Cancels the bus countdown so a pooled holder stops writing text for an item it no longer
   * shows.
   */
  @Override
  public void onViewRecycled(ChatItemViewHolder holder) {
    holder.clearTimer();
    super.onViewRecycled(holder);
  }

  /**
   * Holds the views of one row. Only the fields looked up for its viewType are set and the rest
   * stay null; they are still passed to the ViewHelper calls as they are.
   */
  public static class ChatItemViewHolder extends RecyclerView.ViewHolder {

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_MESSAGE_LEFT = 2;
    public static final int TYPE_MESSAGE_RIGHT = 3;

    public @Nullable View mBubble;
    public @Nullable TextView mText;
    public @Nullable ImageView mPhoto;
    public @Nullable View mPhotoSpacer;
    public @Nullable TextView mName;
    public @Nullable TextView mMessage;
    public @Nullable View mQuotedContainer;
    public @Nullable TextView mQuotedName;
    public @Nullable TextView mQuotedMessage;
    public @Nullable View mFooter;
    public @Nullable TextView mTime;
    public @Nullable ImageView mStatus;
    public @Nullable View mMetadataContainer;
    public @Nullable View mMetadataPhotoSpacer;

    public @Nullable View mMetadataUnknownContainer;

    public @Nullable View mMetadataBusContainer;
    public @Nullable TextView mMetadataText;
    public @Nullable View mMetadataSliderBackgroundLeft;
    public @Nullable View mMetadataSliderBackgroundRight;
    public @Nullable View mMetadataSliderBusLeft;
    public @Nullable View mMetadataSliderBusRight;

    /**
     * Live bus countdown for the bound message, or null. A holder has at most one, because
     * clearTimer runs before a new timer is created.
     */
    private CountDownTimer countDownTimer;

    public final int viewType;

    public ChatItemViewHolder(View itemView, int viewType, OnItemClickListener<Object> listener) {
      super(itemView);

      this.viewType = viewType;

      // 1 is TYPE_EVENT. Event rows only look up their text view and register no click listener,
      // so a null listener is accepted for them.
      if (viewType == 1)
        mText = itemView.findViewById(R.id.text);
      else if (viewType == TYPE_MESSAGE_LEFT || viewType == TYPE_MESSAGE_RIGHT) {

        // Chat message
        mBubble = itemView.findViewById(R.id.bubble);
        mPhoto = itemView.findViewById(R.id.photo);
        mPhotoSpacer = itemView.findViewById(R.id.photo_spacer);
        mName = itemView.findViewById(R.id.name);
        mMessage = itemView.findViewById(R.id.message);
        // LinkMovementMethod makes the links added by LinkifyHelper respond to taps, here and in
        // the quoted text.
        mMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mQuotedContainer = itemView.findViewById(R.id.quoted_container);
        mQuotedName = itemView.findViewById(R.id.quoted_name);
        mQuotedMessage = itemView.findViewById(R.id.quoted_message);
        mQuotedMessage.setMovementMethod(LinkMovementMethod.getInstance());
        mFooter = itemView.findViewById(R.id.footer);
        mTime = itemView.findViewById(R.id.time);
        mStatus = itemView.findViewById(R.id.status);

        // Metadata bus
        mMetadataContainer = itemView.findViewById(R.id.metadata_container);
        mMetadataPhotoSpacer = itemView.findViewById(R.id.metadata_photo_spacer);

        mMetadataUnknownContainer = itemView.findViewById(R.id.metadata_unknown_container);

        mMetadataBusContainer = itemView.findViewById(R.id.metadata_bus_container);
        mMetadataText = itemView.findViewById(R.id.metadata_text);
        mMetadataSliderBackgroundLeft = itemView.findViewById(R.id.metadata_slider_background_left);
        mMetadataSliderBackgroundRight = itemView.findViewById(R.id.metadata_slider_background_right);
        mMetadataSliderBusLeft = itemView.findViewById(R.id.metadata_slider_bus_left);
        mMetadataSliderBusRight = itemView.findViewById(R.id.metadata_slider_bus_right);

        // Common
        ViewHelper.setClickListener(v -> {
          // The row, the photo and the metadata container all report to the same listener, and the
          // clicked view's id tells them apart. The position is read at click time, so it follows
          // later inserts.
          listener.onItemClick(v.getId(), getBindingAdapterPosition(), null);
        }, itemView, mPhoto, mMetadataContainer);
      }
    }

    /**
     * Chooses the event text by kind: joined (with its own wording when the user is you), left,
     * created with the chat name, or a day marker. A kind matching none of these leaves mText
     * unchanged.
     */
    public void bindChatEvent(ChatItemRealm chatItem, Chat chat, ChatAdapterSettings settings, String you) {
      if (chatItem.isKindJoined())
        ViewHelper.setOrHide(mText,
                chatItem.isUser(you) ?
                        R.string.chat_event_format_joined_you
                        :
                        R.string.chat_event_format_joined,
                chatItem.getUserName(you, settings.textYou));

      else if (chatItem.isKindLeft())
        ViewHelper.setOrHide(mText, R.string.chat_event_format_left, chatItem.getUserName(you, settings.textYou));

      else if (chatItem.isKindCreate())
        ViewHelper.setOrHide(mText, R.string.chat_event_format_create, chatItem.getUserName(you, settings.textYou), chat == null ? null : chat.name);

      else if (chatItem.isKindDay()) {
        // A day marker reads today, yesterday, or otherwise the full date with the month name.
        if (DateUtils.isToday(chatItem.realmGet$s().getTime()))
          ViewHelper.setOrHide(mText, settings.textToday);
        else if (DateHelper.isYesterday(chatItem.realmGet$s()))
          ViewHelper.setOrHide(mText, settings.textYesterday);
        else
          ViewHelper.setOrHide(mText, chatItem.realmGet$s(), BaseApplication.PlaneDateFormatFullMonth);
      }
    }

    /**
     * Lays out one message bubble and groups it with neighbouring messages from the same user for
     * which isSameMinute holds.
     */
    public void bindChatMessage(ChatItemRealm chatItem, @Nullable ChatItemRealm previous, @Nullable ChatItemRealm next,
                                 ChatAdapterSettings settings, boolean isOneOnOne, String you, OnItemClickListener<Object> listener) {
      boolean isMy = chatItem.isUser(you);
      int textColor = isMy ? settings.colorTextYou : settings.colorTextOther;

      boolean stickToPrevious, stickToNext;

      // Example: one user sends two messages in a row and isSameMinute holds for them. The second
      // sticks to the first and the first sticks to the second, so only the first shows the photo
      // and footer and only the second shows the name.
      stickToPrevious = previous != null && previous.isKindMessage() && chatItem.isSameMinute(previous) && chatItem.isUser(previous.realmGet$uid());
      stickToNext = next != null && next.isKindMessage() && chatItem.isSameMinute(next) && chatItem.isUser(next.realmGet$uid());

      // Quoted message
      ViewHelper.setOrHide(mQuotedName, chatItem.getQuotedUserName(you, settings.textYou));
      ViewHelper.setOrHide(mQuotedMessage, chatItem.realmGet$qt());
      LinkifyHelper.linkify(mQuotedMessage, textColor, false);
      // The quote block appears only when the quoted text was set, whatever the quoted name.
      ViewHelper.setVisible(mQuotedContainer, ViewHelper.anyVisible(mQuotedMessage));

      // Photo
      if (!isMy && !isOneOnOne && !TextUtils.isEmpty(chatItem.realmGet$up())) {
        // Another user's photo shows only in group chats and only when a photo URL exists. Inside
        // a group it is made invisible rather than removed, so later bubbles line up under the
        // first photo.
        if (stickToPrevious)
          ViewHelper.setVisibleOrInvisible(mPhoto, false);
        else {
          RequestCreator requestCreator =
                  Picasso.get()
                          .load(Resizer.resizeSquare250(chatItem.realmGet$up()))
                          .noFade()
                          .resize(settings.width, settings.width)
                          .centerCrop()
                          .transform(new SquareRoundedCornersTransformation(settings.radius, 0, settings.width, SquareRoundedCornersTransformation.CornerType.ALL));
          // Loaded as a square of settings.width, center-cropped, with corners of settings.radius.
          ViewHelper.setPicasso(mPhoto, requestCreator, false);
          ViewHelper.setVisible(mPhoto, true);
        }
      } else
        ViewHelper.setVisible(mPhoto, false);

      // Photo spacer
      ViewHelper.setVisible(mPhotoSpacer, ViewHelper.anyVisible(mPhoto));

      // Name
      ViewHelper.setOrHide(mName, isMy || isOneOnOne || stickToNext ? null : chatItem.getUserName(you, settings.textYou));
      // The name set above is dropped for own messages, for one-on-one chats and for any message
      // stuck to the next one, and it is tinted with the sender's color.
      ViewHelper.setTextColorInt(mName, chatItem.getUserColor());

      // Chat message with or without tags
      if (chatItem.hasTags() && chatItem.hasText()) {
        // Tagged text is built from the item with the click listener and the text color. Items
        // with tags but no text fall back to the raw text field, as untagged items do.
        ViewHelper.setOrHide(mMessage, chatItem.getTextWithTags(listener, textColor));
        LinkifyHelper.linkify(mMessage, textColor, true);
      } else {
        ViewHelper.setOrHide(mMessage, chatItem.realmGet$t());
        LinkifyHelper.linkify(mMessage, textColor, false);
      }

      // Footer
      ViewHelper.setVisible(mFooter, !stickToPrevious);
      // The footer shows only on the first message of a group. The status icon is tinted read or
      // delivered from the read flag and is shown only on own messages in one-on-one chats.
      ViewHelper.setTintInt(mStatus, chatItem.realmGet$r() ? settings.colorStatusRead : settings.colorStatusDelivered);
      ViewHelper.setVisible(mStatus, isMy && isOneOnOne);
      ViewHelper.setOrHide(mTime, chatItem.realmGet$s(), BaseApplication.HourMinuteLocalTimeZoneFormat);

      // Metadata clear timer
      clearTimer();

      // Metadata
      int kind = chatItem.realmGet$mk();
      // This holder may have shown another item, and without the clearTimer just above, that
      // item's timer would keep writing its bus text here. The bus block needs a bus name and a
      // post date; a missing arrival date still shows it, with the leaving-soon wording.
      if (kind == ChatMessageMetadata.Kind.Bus.getValue()) {
        final String busName = chatItem.realmGet$mun();
        final Date postDate = chatItem.realmGet$s();
        final Date arrivalDate = chatItem.realmGet$md();
        if (TextUtils.isEmpty(busName) || postDate == null)
          ViewHelper.setVisible(mMetadataBusContainer, false);
        else {
          final Long millisecondsToEnd = arrivalDate != null ? arrivalDate.getTime() - System.currentTimeMillis() : null;

          // A future arrival starts a countdown that refreshes every 3 s until arrival. A past or
          // missing arrival is drawn once with the remaining time as it is.
          if (millisecondsToEnd != null && millisecondsToEnd > 0) {
            countDownTimer = new CountDownTimer(millisecondsToEnd, 3_000) {
              @Override
              public void onTick(long millisUntilFinished) {
                // Remaining time and slider position are recomputed from the clock on each tick
                // rather than from millisUntilFinished.
                long currentTime = System.currentTimeMillis();
                Long millis = arrivalDate == null ? null : arrivalDate.getTime() - currentTime;
                bindMessageMetadataOnTimer(busName, millis, ChatItemRealm.metadataCurrentTimePercentageInRange(arrivalDate, postDate, currentTime), settings);
              }

              @Override
              public void onFinish() {
                // -1 ms gives zero minutes and so the left wording, and 100 moves the slider to
                // its end.
                bindMessageMetadataOnTimer(busName, -1L, 100, settings);
              }
            }.start();
          } else
            bindMessageMetadataOnTimer(chatItem.realmGet$mun(), millisecondsToEnd, ChatItemRealm.metadataCurrentTimePercentageInRange(arrivalDate, postDate, System.currentTimeMillis()), settings);

          ViewHelper.setVisible(mMetadataBusContainer, true);
        }
      } else
        ViewHelper.setVisible(mMetadataBusContainer, false);

      // Checks not-gone rather than visible, so a photo hidden with setVisibleOrInvisible above
      // still reserves its space under the metadata.
      ViewHelper.setVisible(mMetadataPhotoSpacer, ViewHelper.anyNotGone(mPhoto));

      // Kinds above Bus get the unknown placeholder unless the bus block is showing. Any other
      // non-bus kind, or a bus item whose block was hidden, shows neither block.
      ViewHelper.setVisible(mMetadataUnknownContainer, kind > ChatMessageMetadata.Kind.Bus.getValue() && !ViewHelper.anyVisible(mMetadataBusContainer));

      // The outer container, which carries the click listener, is visible only when one of its two
      // blocks is.
      ViewHelper.setVisible(mMetadataContainer, ViewHelper.anyVisible(mMetadataBusContainer, mMetadataUnknownContainer));
    }

    /**
     * Writes the bus text and the slider from a remaining time in ms and a progress percentage,
     * either of which may be null.
     */
    private void bindMessageMetadataOnTimer(String busName, Long millisecondsToEnd, Integer percentage, ChatAdapterSettings settings) {
      // toMinutes truncates: 150000 ms gives 2 minutes, while anything under a minute gives 0 and
      // takes the left branch.
      Long minutes = millisecondsToEnd == null ? null : TimeUnit.MILLISECONDS.toMinutes(millisecondsToEnd);
      String textFormat, textHighlight;
      if (minutes == null) {
        textFormat = settings.textMetadataBusLeavingSoonFormat;
        textHighlight = settings.textMetadataBusLeavingSoonHighlight;
      } else if (minutes <= 0) {
        textFormat = settings.textMetadataBusLeftFormat;
        textHighlight = settings.textMetadataBusLeftHighlight;
      } else {
        textFormat = settings.textMetadataBusLeavingMinutesFormat;
        textHighlight = String.format(settings.textMetadataBusLeavingMinutesHighlight, minutes);
      }
      // Each format takes the bus name first and the highlight second; the minutes highlight
      // already holds the count.
      String text = String.format(textFormat, busName, textHighlight);
      // The bus name and the highlight are each colored wherever they occur in the text.
      ViewHelper.setTextOccurrencesColorInt(mMetadataText, settings.colorTextMetadataHighlight, 0, true, false, text, busName, textHighlight);
      // Without a percentage, the bus weight sits fully on the left and the background weight
      // fully on the right.
      if (percentage == null) {
        ViewHelper.setWeight(mMetadataSliderBusLeft, 100.0F);
        ViewHelper.setWeight(mMetadataSliderBusRight, 0.0F);
        ViewHelper.setWeight(mMetadataSliderBackgroundLeft, 0.0F);
        ViewHelper.setWeight(mMetadataSliderBackgroundRight, 100.0F);
      } else {
        // Weights sum to 100 on each track; at 30, both the bus and the background get 30 on the
        // left and 70 on the right.
        ViewHelper.setWeight(mMetadataSliderBusLeft, percentage);
        ViewHelper.setWeight(mMetadataSliderBusRight, 100 - percentage);
        ViewHelper.setWeight(mMetadataSliderBackgroundLeft, percentage);
        ViewHelper.setWeight(mMetadataSliderBackgroundRight, 100 - percentage);
      }
    }

    /**
     * Idempotent: a second call finds the field null and does nothing.
     */
    public void clearTimer() {
      if (countDownTimer != null) {
        countDownTimer.cancel();
        countDownTimer = null;
      }
    }
  }

  /**
   * Resources are resolved once per adapter so binds don't look up colors and strings for every
   * row. ChatItemViewHolder can read the private text fields because both classes are nested in
   * ChatAdapter.
   */
  public static class ChatAdapterSettings {

    public final int width, radius;
    public final int colorStatusDelivered, colorStatusRead, colorTextOther, colorTextYou, colorTextMetadataHighlight;
    private final String textToday, textYesterday, textYou;
    private final String textMetadataBusLeavingMinutesFormat, textMetadataBusLeavingMinutesHighlight;
    private final String textMetadataBusLeavingSoonFormat, textMetadataBusLeavingSoonHighlight;
    private final String textMetadataBusLeftFormat, textMetadataBusLeftHighlight;

    public ChatAdapterSettings(Context context) {
      // Photo size in px; the corner radius is half of it.
      width = Tools.dpToPx(28);
      radius = Tools.dpToPx(14);

      colorStatusDelivered = ContextCompat.getColor(context, R.color.gray_83);
      colorStatusRead = ContextCompat.getColor(context, R.color.appic);
      colorTextOther = ContextCompat.getColor(context, R.color.gray_22);
      colorTextYou = ContextCompat.getColor(context, R.color.text_light);
      colorTextMetadataHighlight = ContextCompat.getColor(context, R.color.text_light);

      textToday = context.getString(R.string.today);
      textYesterday = context.getString(R.string.yesterday);
      textYou = context.getString(R.string.you);

      textMetadataBusLeavingMinutesFormat = context.getString(R.string.chat_message_metadata_bus_leaving_minutes_format);
      textMetadataBusLeavingMinutesHighlight = context.getString(R.string.chat_message_metadata_bus_leaving_minutes_highlight);

      textMetadataBusLeavingSoonFormat = context.getString(R.string.chat_message_metadata_bus_leaving_soon_format);
      textMetadataBusLeavingSoonHighlight = context.getString(R.string.chat_message_metadata_bus_leaving_soon_highlight);

      textMetadataBusLeftFormat = context.getString(R.string.chat_message_metadata_bus_left_format);
      textMetadataBusLeftHighlight = context.getString(R.string.chat_message_metadata_bus_left_highlight);
    }
  }
}
