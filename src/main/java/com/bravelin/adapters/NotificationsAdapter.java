/*
 * Binds a Realm-backed list of notifications to swipeable RecyclerView rows, each showing an
 * optional rounded thumbnail, a message, quoted chat text, status, relative time, a row of action
 * buttons, and report and delete buttons. Colors come from a UITheme that setUI can swap, combined
 * with fixed colors read once into NotificationsAdapterSettings. Clicks on the row, its selection
 * area, report, delete and action buttons all go to one OnItemClickListener, with the clicked
 * view's id and the row's current adapter position. The adapter also keeps a set of selected
 * integers, which bindNotification reads to swap the thumbnail for a selection mark. It forwards
 * every swipe-manager call to a SwipeItemRecyclerMangerImpl.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.db.realm.notifications.NotificationRealm;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.widget.realm.RealmRecyclerViewAdapter;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.realm.OrderedRealmCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class NotificationsAdapter extends RealmRecyclerViewAdapter<NotificationRealm, NotificationsAdapter.NotificationItemViewHolder> implements SwipeItemMangerInterface, SwipeAdapterInterface {
    /**
     * Selected keys. setAllSelected fills this set with notification ids, and bindNotification
     * checks it with notification ids. Changing the set does not redraw rows; a row shows the new
     * state only when it is next bound.
     */
    private HashSet<Integer> selections = new HashSet<>();

    /**
     * Tracks which rows are swiped open. Every SwipeItemMangerInterface method below delegates to
     * it, and onBindViewHolder registers each row with it.
     */
    public SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    protected final OnItemClickListener<Object> listener;
    protected final NotificationsAdapterSettings settings;
    protected final LayoutInflater inflater;
    /**
     * One pool is shared by the buttons RecyclerView of every row, so action button views can be
     * reused across rows instead of each nested list keeping its own.
     */
    private final RecyclerView.RecycledViewPool viewPool;

    private UITheme ui;

    /**
     * Replaces the theme used by later binds; rows already on screen keep their old colors until
     * they are bound again.
     */
    public void setUI(UITheme ui) {
        this.ui = ui;
    }

    public NotificationsAdapter(Context context, OrderedRealmCollection<NotificationRealm> data, OnItemClickListener<Object> listener) {
        super(data, true);

        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        settings = new NotificationsAdapterSettings(context);
        viewPool = new RecyclerView.RecycledViewPool();
        // Starts with the default theme, so binding never sees a null theme even if setUI is never
        // called.
        ui = UITheme.buildDefault(context);
    }

    /**
     * Values are resolved once per adapter, so binding a row does no color resource lookups; every
     * field is final.
     */
    public static class NotificationsAdapterSettings {
        public final int photoSize = Tools.dpToPx(50);
        /**
         * The radius is half of photoSize, so with a 50 dp square and 25 dp corners the rounded
         * corners meet and the thumbnail appears round.
         */
        public final int photoRadius = Tools.dpToPx(25);
        public final int colorRead;
        public final int colorUnread;
        public final int colorUnreadDark;
        public final int colorQuotedMessage;
        public final int colorReportButton;
        public final int colorReportButtonDark;
        public final int colorSeparator;
        public final int colorSeparatorDark;
        public final DateHelper.PastLanguage relativeDateLanguage;

        public NotificationsAdapterSettings(Context context) {
            colorRead = ContextCompat.getColor(context, R.color.text_light);
            colorUnread = ContextCompat.getColor(context, R.color.gray_f7);
            colorUnreadDark = ContextCompat.getColor(context, R.color.gray_22);
            colorQuotedMessage = ContextCompat.getColor(context, R.color.gray_83);
            colorReportButton = ContextCompat.getColor(context, R.color.gray_a9);
            colorReportButtonDark = ContextCompat.getColor(context, R.color.gray_22);
            colorSeparator = ContextCompat.getColor(context, R.color.gray_ef);
            colorSeparatorDark = ContextCompat.getColor(context, R.color.gray_3c);
            relativeDateLanguage = new DateHelper.PastLanguage();
        }
    }

    public NotificationsAdapterSettings getSettings() {
        return settings;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the notification type, so each row is created from the
        // notification layout.
        return NotificationItemViewHolder.TYPE_NOTIFICATION;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public NotificationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        switch (viewType) {
            case NotificationItemViewHolder.TYPE_NOTIFICATION:
                layoutId = R.layout.list_view_row_notification;
                break;
            default:
                // Any other type gets the empty row layout, and the view holder then looks up no
                // views for it.
                layoutId = R.layout.list_view_row_empty;
        }
        View view = inflater.inflate(layoutId, parent, false);
        return new NotificationItemViewHolder(view, viewType, listener, viewPool);
    }

    @Override
    public void onBindViewHolder(NotificationItemViewHolder holder, int i) {
        NotificationRealm item = getItem(i);

        // A missing item leaves the holder as it was: no swipe binding and no content update.
        if (item == null) return;
        if (holder.viewType != NotificationItemViewHolder.TYPE_NOTIFICATION) return;

        // Registers this row's swipe layout with the manager at this position, so the open or
        // closed state recorded for the position is applied to the reused view before its content
        // is filled.
        mItemManger.bindView(holder.itemView, i);
        holder.bindNotification(item, settings, ui, listener, inflater, this);
    }

    /**
     * Adds the value if absent and removes it if present. It works on whatever integer the caller
     * passes.
     */
    public void toggleSelected(int position) {
        if (selections.contains(position)) {
            selections.remove(position);
        } else {
            selections.add(position);
        }
    }

    public boolean anySelected() {
        return !selections.isEmpty();
    }

    public int countSelected() {
        return selections.size();
    }

    public void clearSelected() {
        selections.clear();
    }

    public boolean isSelected(int id) {
        return selections.contains(id);
    }

    /**
     * Checking adds the id of every notification in the current data, and the set absorbs
     * duplicates. Unchecking empties the set.
     */
    public void setAllSelected(boolean checked) {
        if (checked) {
            for (NotificationRealm notification : getData()) {
                selections.add(notification.getId());
            }
        } else {
            clearSelected();
        }
    }

    public Collection<Integer> getSelected() {
        // Returns a copy, so callers can iterate it or change it while the selection keeps
        // changing.
        return new ArrayList<>(selections);
    }

    @Override
    public void openItem(int position) {
        mItemManger.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        mItemManger.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        return mItemManger.getOpenItems();
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return mItemManger.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        mItemManger.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mItemManger.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    /**
     * Holds the views of one notification row. View lookups and click wiring happen once in the
     * constructor, while bindNotification runs on every bind.
     */
    public static class NotificationItemViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE_NOTIFICATION = 1;

        public final int viewType;
        public View mRoot;
        public View mBg;
        public View mSelectionContainer;
        public ImageView mPhoto;
        public View mSelected;
        public TextView mMessage;
        public TextView mQuotedMessage;
        public TextView mStatus;
        public TextView mTime;
        public RecyclerView mButtonsRecycler;
        public View mDelete;
        public View mSeparator;
        public View mReport;

        public NotificationItemViewHolder(View view, int viewType, OnItemClickListener<Object> listener, RecyclerView.RecycledViewPool viewPool) {
            super(view);

            this.viewType = viewType;

            // Only the notification type looks up views. For any other type every view field stays
            // null, so bindNotification must not be called on such a holder.
            switch (viewType) {
                case TYPE_NOTIFICATION:
                    mRoot = view.findViewById(R.id.item);
                    mBg = view.findViewById(R.id.bg);
                    mSelectionContainer = view.findViewById(R.id.selection);
                    mPhoto = view.findViewById(R.id.photo);
                    mSelected = view.findViewById(R.id.selected);
                    mMessage = view.findViewById(R.id.message);
                    mQuotedMessage = view.findViewById(R.id.quoted_message);
                    mStatus = view.findViewById(R.id.status);
                    mTime = view.findViewById(R.id.time);

                    // Buttons flow in rows, wrapping when they do not fit, and are centered
                    // horizontally and vertically.
                    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(view.getContext());
                    layoutManager.setFlexDirection(FlexDirection.ROW);
                    layoutManager.setJustifyContent(JustifyContent.CENTER);
                    layoutManager.setAlignItems(AlignItems.CENTER);

                    mButtonsRecycler = view.findViewById(R.id.buttons);
                    mButtonsRecycler.setRecycledViewPool(viewPool);
                    mButtonsRecycler.setLayoutManager(layoutManager);
                    // The inner list does not take part in nested scrolling, so only the outer
                    // list scrolls.
                    mButtonsRecycler.setNestedScrollingEnabled(false);
                    ViewHelper.disableItemChangeAnimations(mButtonsRecycler, false);

                    mSeparator = view.findViewById(R.id.separator);
                    mReport = view.findViewById(R.id.report_button);
                    mDelete = view.findViewById(R.id.delete_button);

                    // The position is read at click time, so it stays correct after items move.
                    // The view id tells the listener which of the four views was pressed, and the
                    // third argument is null because no action button is involved.
                    ViewHelper.setClickListener(mRoot,
                        v -> listener.onItemClick(v.getId(), getAdapterPosition(), null));
                    ViewHelper.setClickListener(mSelectionContainer,
                        v -> listener.onItemClick(v.getId(), getAdapterPosition(), null));
                    ViewHelper.setClickListener(mReport,
                        v -> listener.onItemClick(v.getId(), getAdapterPosition(), null));
                    ViewHelper.setClickListener(mDelete,
                        v -> listener.onItemClick(v.getId(), getAdapterPosition(), null));
                    break;
            }
        }

        public void bindNotification(NotificationRealm notification, NotificationsAdapterSettings settings, UITheme ui, OnItemClickListener<Object> listener, LayoutInflater inflater, NotificationsAdapter adapter) {
            // With no thumbnail the photo is hidden and no image request is made.
            if (TextUtils.isEmpty(notification.realmGet$thumbnail())) {
                ViewHelper.setVisible(mPhoto, false);
            } else {
                // The thumbnail is passed through Resizer, then Picasso scales it to photoSize,
                // crops the center to a square and rounds its corners with photoRadius.
                RequestCreator creator = Picasso.get().load(Resizer.resizeSquare250(notification.realmGet$thumbnail()))
                        .noFade()
                        .resize(settings.photoSize, settings.photoSize)
                        .centerCrop()
                        .transform(new SquareRoundedCornersTransformation(settings.photoRadius, 0, settings.photoSize,
                                SquareRoundedCornersTransformation.CornerType.ALL));

                ViewHelper.setVisible(mPhoto, true);
                ViewHelper.setPicasso(mPhoto, creator, false);
            }

            // In the dark theme, unread rows get colorUnreadDark and read rows the theme
            // background. Otherwise unread rows get colorUnread and read rows get colorRead.
            if (ui.isDark()) {
                ViewHelper.setBackgroundColorInt(mBg, notification.realmGet$unread() ? settings.colorUnreadDark : ui.getBackgroundColor());
            } else {
                ViewHelper.setBackgroundColorInt(mBg, notification.realmGet$unread() ? settings.colorUnread : settings.colorRead);
            }

            // Overrides the photo visibility set above. A selected row hides its thumbnail and
            // shows the selection mark, and an unselected row shows the thumbnail only when it has
            // one.
            boolean selected = adapter.isSelected(notification.getId());
            ViewHelper.setVisible(mPhoto, !selected && !TextUtils.isEmpty(notification.realmGet$thumbnail()));
            ViewHelper.setVisible(mSelected, selected);

            ViewHelper.setOrHide(mMessage, notification.getMessage());
            ViewHelper.setTextColorInt(mMessage, ui.getBackgroundTextColor());

            ViewHelper.setOrHide(mQuotedMessage, notification.realmGet$chat_message());
            // The fixed quoted-message gray is used only for the default light theme; every other
            // theme uses its background text color.
            if (ui.isDefault() && !ui.isDark()) {
                ViewHelper.setTextColorInt(mQuotedMessage, settings.colorQuotedMessage);
            } else {
                ViewHelper.setTextColorInt(mQuotedMessage, ui.getBackgroundTextColor());
            }

            ViewHelper.setOrHide(mStatus, R.string.notification_status_format, notification.realmGet$action_status());
            ViewHelper.setTextColorInt(mStatus, ui.getBackgroundTextColor());

            ViewHelper.setOrHide(mTime, notification.realmGet$timestamp(), settings.relativeDateLanguage);
            ViewHelper.setTextColorInt(mTime, ui.getBackgroundTextColor());

            boolean hasActions = notification.hasActions();
            // A new actions adapter is built on each bind. Its click callback adds the clicked
            // button's tag position as the third argument, so the listener gets both the row
            // position and which action was pressed.
            if (hasActions) {
                NotificationActionsAdapter actionsAdapter = new NotificationActionsAdapter(itemView.getContext(), ui, v -> {
                    listener.onItemClick(v.getId(), getAdapterPosition(), ViewHelper.getTagPosition(v));
                });
                actionsAdapter.addAll(notification.getActions());
                mButtonsRecycler.setAdapter(actionsAdapter);
            }
            // Visibility is set even when there are no actions, so a recycled row that showed
            // buttons before hides them.
            ViewHelper.setVisible(mButtonsRecycler, hasActions);

            // The separator uses the dark gray in a dark theme, the light gray in the default
            // light theme, and the opaque background text color in any other light theme.
            if (ui.isDark()) {
                ViewHelper.setBackgroundTintInt(mSeparator, settings.colorSeparatorDark);
            } else if (ui.isDefault()) {
                ViewHelper.setBackgroundTintInt(mSeparator, settings.colorSeparator);
            } else {
                ViewHelper.setBackgroundTintInt(mSeparator, ui.getBackgroundTextColorOpaque());
            }

            if (ui.isDark()) {
                ViewHelper.setBackgroundTintInt(mReport, settings.colorReportButtonDark);
            } else {
                ViewHelper.setBackgroundTintInt(mReport, settings.colorReportButton);
            }

            // The delete button is always tinted with the theme's primary color, whatever the
            // mode.
            ViewHelper.setBackgroundTintInt(mDelete, ui.getPrimaryColor());
        }
    }
}
