package com.bravelin.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.community.Page;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.widget.realm.RealmRecyclerViewAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.realm.OrderedRealmCollection;

/**
 * Lists pages from a Realm collection, with an unread badge, photo, name and type on each row.
 */
public class PagesActiveRecyclerAdapter
	extends RealmRecyclerViewAdapter<PageRealm, PagesActiveRecyclerAdapter.PageViewHolder> {

	public static class PageViewHolder
	    extends RecyclerView.ViewHolder {

		private final View	  badge;
		private final ImageView photo;
		private final TextView  name;
		private final TextView  type;

		public PageViewHolder (View view, View.OnClickListener listener) {
			super(view);

			badge		 = view.findViewById(R.id.badge);
			photo		 = view.findViewById(R.id.photo);
			name		 = (TextView	) view.findViewById(R.id.name);
			type		 = (TextView	) view.findViewById(R.id.type);

			ViewHelper.setClickListener(listener, photo);
		}

		public void setTag(int position) {
			itemView.setTag  (position);
			photo.setTag	 (position);
		}
	}

	private final View.OnClickListener	 listener;
	private final LayoutInflater		 inflater;
	private final Settings				 settings;

	public PagesActiveRecyclerAdapter (OrderedRealmCollection<PageRealm> data, View.OnClickListener listener) {
		super(data, true);

		this.listener  = listener;
		this.inflater  = LayoutInflater.from(BaseApplication.getAppContext());
		this.settings  = new Settings();
	}

	@Override
	public long getItemId(int position) {
		// The id is derived from the page uuid, so a page keeps its id when the collection changes
		// order.
		return getItem(position).getUuid().hashCode();
	}

	@Override
	public PageViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.list_view_row_page_with_badge, parent, false);
		ViewHelper.setClickListener(listener, view);
		return new PageViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder (final PageViewHolder holder, int position) {
		PageRealm item = getItem(position);

		holder.setTag (position);

		// The photo view is shown only when a path exists, and the load runs only in that case. A
		// failed load hides the view again.
		ViewHelper.setVisible(holder.photo, !TextUtils.isEmpty(item.realmGet$photo()));

		if (ViewHelper.anyVisible(holder.photo)) {
			RequestCreator picasso = Picasso.get()
				.load    (Resizer.resizeSquare250(item.realmGet$photo()))
				.noFade()
				.resize  (settings.width, settings.width)
				.centerCrop()
				.transform(new SquareRoundedCornersTransformation(settings.radius, 0, settings.width,
					SquareRoundedCornersTransformation.CornerType.ALL));
			ViewHelper.setPicasso (holder.photo, picasso, false, new Callback() {
				@Override
				public void onSuccess () {
					ViewHelper.setVisible (holder.photo, true);
				}

				@Override
				public void onError (Exception e) {
					ViewHelper.setVisible (holder.photo, false);
				}
			});
		}

		// The badge shows only while read equals 0.
		ViewHelper.setVisible(holder.badge, item.realmGet$read() == 0);

		ViewHelper.setOrHide(holder.name, item.realmGet$name());
		ViewHelper.setOrHide(holder.type, Page.getTypeDisplayName(item.realmGet$type()));
	}

	/**
	 * Reads the position stored by setTag. Returns -1 when the view carries no Integer tag.
	 */
	public int getPosition (View view) {
		Integer position = (Integer) ViewHelper.getTag(view, Integer.class);
		return position != null ? position : -1;
	}

	public PageRealm getItem (View view) {
		return getItem (getPosition (view));
	}

	public static class Settings {
		private final int width;
		private final int radius;

		public Settings () {
			// A 50 dp tile with a 25 dp radius has corners that meet, so the thumbnail renders as
			// a circle.
			width  = Tools.dpToPx(50);
			radius = Tools.dpToPx(25);
		}
	}
}
