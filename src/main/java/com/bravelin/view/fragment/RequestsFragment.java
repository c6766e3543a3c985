/*
 * Shows stored request records in a pull-to-refresh list and lets the user copy an entry or open
 * its request or response body in a collapsible JSON preview. The adapter's data comes from
 * getQuery, and each refresh builds a new query, hands it to the adapter and then stops the
 * spinner. Clicks on list items and on the preview's expand and collapse buttons all go through
 * onItemClick, where position -1 means no list item is involved. A nested title component owns the
 * logging switch and the title tap, and onBackPressed closes an open preview before the host
 * handles the back press.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.RequestsAdapter;
import com.bravelin.api.retrofit.interceptors.APIDatabaseLoggingInterceptor;
import com.bravelin.db.realm.requests.RequestRealm;
import com.bravelin.db.realm.requests.RequestsDatabase;
import com.bravelin.tools.ClipboardHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.widget.jsonpreview.JsonViewLayout;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;

import io.realm.OrderedRealmCollection;

public class RequestsFragment extends BaseFragment implements OnItemClickListener<Object>, SwipeRefreshLayout.OnRefreshListener {

	public static final String
			CORRELATION				= "RequestsFragment";

	/**
	 * Returns a new fragment with no arguments, so mTag starts as null.
	 */
	public static RequestsFragment 	instance() 	{ return new RequestsFragment(); }

	private SwipeRefreshLayout mPullRefresh;
	private RecyclerView mRecycler;
	private RequestsAdapter mAdapter;
	private PaddingDecoration mPaddingDecoration;
	private LinearLayoutManager mLayoutManager;
	private View mPreview, mPreviewExpand, mPreviewCollapse;
	private JsonViewLayout mPreviewJson;
	/**
	 * Passed to the database query in getQuery; nothing in this class assigns it, so every query
	 * gets null.
	 */
	private String mTag = null;
	private TitleComponent mTitleComponent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_requests, container, false);
		FragmentActivity activity = getActivity();
		// Without an activity, the layout is returned with no views bound, and every field set
		// below stays null.
		if (activity == null) return root;

		mAdapter = new RequestsAdapter(activity, getQuery(), this);

		// One height in px serves as the list's top padding and as the start of the refresh
		// spinner, which comes to rest 40dp lower.
		int toolbarHeight = getToolbarHeight();

		mLayoutManager = new LinearLayoutManager(activity);
		// The layout manager is created first so that the title component can scroll the list when
		// the title is tapped.
		mTitleComponent = new TitleComponent(activity, root, this, mLayoutManager);

		mRecycler = root.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mRecycler.addItemDecoration(mPaddingDecoration = new PaddingDecoration(toolbarHeight, 0));
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		mPreview = root.findViewById(R.id.preview_container);
		mPreviewJson = root.findViewById(R.id.text_1);
		mPreviewExpand = root.findViewById(R.id.expand);
		mPreviewCollapse = root.findViewById(R.id.collapse);

		// The preview buttons reuse onItemClick with position -1, so no adapter item is looked up
		// and only the view id picks the action.
		ViewHelper.setClickListener(mPreviewExpand, v->onItemClick(v.getId(), -1, null));
		ViewHelper.setClickListener(mPreviewCollapse, v->onItemClick(v.getId(), -1, null));

		mPullRefresh = root.findViewById(R.id.pull);
		mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
		mPullRefresh.setColorSchemeColors(
				ContextCompat.getColor(activity, R.color.appic),
				Color.BLACK);
		mPullRefresh.setProgressBackgroundColorSchemeColor(
				ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
		mPullRefresh.setOnRefreshListener(this);
		
		return root;
	}

	private OrderedRealmCollection<RequestRealm> getQuery() {
		return RequestsDatabase.instance().getAdapterQuery(mTag);
	}

	private int getToolbarHeight() {
		return Tools.dpToPx(74);
	}
	
	/**
	 * Only hiding is handled: passing true does nothing, because the swipe gesture already shows
	 * the spinner.
	 */
	public void showProgress(boolean of) {
		if (mPullRefresh != null && ! of) mPullRefresh.setRefreshing(false);
	}

	@Override
	public void onItemClick(int id, int position, Object bonus) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;

		// A negative position comes from the preview buttons; item stays null, and the cases that
		// need a record return early.
		RequestRealm item = position >= 0
				? mAdapter.getItem(position)
				: null;

		switch (id) {
			case R.id.item:
				if (item == null) return;
				ClipboardHelper.copy(activity, item.getCopyString());
				Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
				break;

			case R.id.collapse:
				mPreviewJson.collapseAll();
				break;

			case R.id.expand:
				mPreviewJson.expandAll();
				break;

			case R.id.request_body_title:
				if (item == null) return;
				showPreview(item.realmGet$requestBody());
				break;

			case R.id.response_body_title:
				if (item == null) return;
				showPreview(item.realmGet$responseBody());
				break;
		}
	}

	/**
	 * Null or empty text is ignored, and trimmed text is bound only if its first character is { or
	 * [. For example, " {\"a\":1}" opens the preview, while "ok" shows a toast. Only that first
	 * character is checked before bindJson is called.
	 */
	private void showPreview(String json) {
		if (TextUtils.isEmpty(json)) return;
		json = json.trim();

		if (json.startsWith("{") || json.startsWith("[")) {
			mPreviewJson.bindJson(json);
			ViewHelper.setVisible(mPreview, true);
		} else {
			Toast.makeText(getContext(), "Not json.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Also called by the title switch after stored records are cleared. It builds a new query
	 * rather than reusing the old one, then stops the spinner straight away.
	 */
	@Override
	public void onRefresh() {
		mAdapter.updateData(getQuery());
		showProgress(false);
	}

	/**
	 * Returns true when the back press was used to hide an open preview and clear its JSON, and
	 * false to let the caller handle it.
	 */
	public boolean onBackPressed() {
		if (ViewHelper.anyVisible(mPreview)) {
			ViewHelper.setVisible(mPreview, false);
			mPreviewJson.clear();
			return true;
		}
		return false;
	}

	/**
	 * Wires the title view and the logging switch to its own onClick, and holds a refresh listener
	 * and the list's layout manager to act on.
	 */
	private static class TitleComponent implements View.OnClickListener {

		private Activity activity;
		private View title;
		private SwitchCompat toggle;
		private LinearLayoutManager layoutManager;
		private SwipeRefreshLayout.OnRefreshListener refreshListener;

		public TitleComponent(Activity activity, View root, SwipeRefreshLayout.OnRefreshListener refreshListener, LinearLayoutManager layoutManager) {
			// With no activity, every field stays null, no listener is set, and onClick ignores
			// all clicks.
			if (activity == null) return;
			this.activity = activity;
			this.layoutManager = layoutManager;
			this.refreshListener = refreshListener;
			title = root.findViewById(R.id.title);
			toggle = root.findViewById(R.id.check_switch);
			// The switch starts from the current logging state instead of the layout's default.
			toggle.setChecked(APIDatabaseLoggingInterceptor.isOn());

			ViewHelper.setClickListener(this, title, toggle);
		}

		@Override
		public void onClick(View v) {
			if (activity == null) return;
			switch (v.getId()) {
				case R.id.check_switch:
					APIDatabaseLoggingInterceptor.toggle(activity, toggle.isChecked());
					// The interceptor's state is read again after toggling, so stored records are
					// removed and the list is refreshed only when logging is actually off.
					if (! APIDatabaseLoggingInterceptor.isOn()) {
						RequestsDatabase.instance().removeAll();
						if (refreshListener != null) refreshListener.onRefresh();
					}
					break;

				case R.id.title:
					if (layoutManager != null) {
						// Jumps straight to the first row with no offset, not a smooth scroll.
						layoutManager.scrollToPositionWithOffset(0, 0);
					}
					break;
			}
		}
	}
}
