/*
 * Shows a horizontal row of pages as rounded thumbnails, each with a name and an unread-activity
 * badge. A position gets the page row type only when its entry is non-null and not known to the
 * blocked-pages manager. Null or blocked entries fall through to the base adapter for both type
 * and view, and only page rows are bound here. Taps go to the listener given at construction,
 * which can read the tapped position from the row's view tag.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.CommunityRepository;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.session.Session;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class FeedActivePagesRecyclerAdapter extends BaseRecyclerAdapter<PageRealm> {
    public static class PageViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final View mBadge;
        public final TextView mName;

        public PageViewHolder(View itemView) {
            super(itemView);

            this.mPhoto = itemView.findViewById(R.id.photo);
            this.mBadge = itemView.findViewById(R.id.badge);
            this.mName = itemView.findViewById(R.id.name);
        }
    }

    private final View.OnClickListener listener;
    private final int userId;
    private final int width;
    private final CommunityRepository repo;

    public FeedActivePagesRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        this.userId = Session.instance().getId();
        // Thumbnail edge in pixels, with 64dp converted once (for example 128px on a 2x-density
        // screen). It is used for both the Picasso resize and the corner transformation.
        this.width = Tools.dpToPx(64);
        this.repo = CommunityRepository.instance();
    }

    @Override
    public int getItemViewType(int position) {
        PageRealm item = this.data.get(position);
        // A null slot or a page on the blocked list counts as a placeholder and takes the base
        // adapter's type, so such pages never get a page row.
        boolean isFake = item == null || CommunityRepository.BlockedManager.instance().exists(item);

        if (item != null && !isFake) {
            return PageViewHolder.TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case PageViewHolder.TYPE:
                View v1 = inflater.inflate(R.layout.list_view_row_page_horizontal, parent, false);
                ViewHelper.setClickListener(v1, listener);
                return new PageViewHolder(v1);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PageViewHolder) {
            PageViewHolder vh = (PageViewHolder)holder;
            PageRealm item = this.data.get(position);
            String photo;

            // The position tag lets the shared click listener find which page was tapped. It is
            // rewritten on every bind because holders are recycled across positions.
            vh.itemView.setTag(position);
            // Deleted pages stay in the list but their row is hidden. The photo, badge and name
            // are loaded only while the row is still visible.
            ViewHelper.setVisible(vh.itemView, !item.isDeleted());

            if (ViewHelper.anyVisible(vh.itemView)) {
                // The 250px square variant of the photo is fetched, then scaled to the 64dp width
                // with a center crop before the corners are rounded.
                photo = Resizer.resizeSquare250(item.realmGet$photo());

                RequestCreator creator = Picasso.get()
                        .load(photo)
                        .noFade()
                        .resize(this.width, this.width)
                        .centerCrop()
                        .transform(new SquareRoundedCornersTransformation(this.width, 0, this.width, SquareRoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(vh.mPhoto, creator, false);

                setStatus(vh, item);
                ViewHelper.setOrHide(vh.mName, item.realmGet$name());
            }
        }
    }

    /**
     * The badge shows only when the repository reports unread activity for this page's uuid.
     * Otherwise it is hidden, which also clears a badge left over from a recycled row.
     */
    private void setStatus(PageViewHolder vh, PageRealm item) {
        boolean active = item != null && this.repo.isActiveUnread(item.getUuid());
        ViewHelper.setVisible(vh.mBadge, active);
    }
}
