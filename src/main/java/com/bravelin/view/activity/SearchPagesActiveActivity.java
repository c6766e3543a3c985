/*
 * Lists pages stored in the local community Realm database whose name contains the text typed into
 * a search field, leaving out every uuid in the blocked list and sorting by name. Text edits go
 * through a DelayedTextWatcher, and the Enter key and pull-to-refresh also call onRefresh.
 * onRefresh hands the adapter a freshly built async query from getQuery. Row clicks come back to
 * onClick and open the page or its photo. The close button finishes the screen with no transition
 * animation.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PagesActiveRecyclerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.view.widget.DelayedTextWatcher;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.RealmQuery;
import io.realm.Sort;

public class SearchPagesActiveActivity extends BaseActivity implements View.OnClickListener,
												 SwipeRefreshLayout.OnRefreshListener {

	/**
	 * A null activity is ignored. Otherwise the screen opens with the transition animation turned
	 * off.
	 */
	public static void startActivity(Activity activity) {

		if (activity == null) {
			return;
		}

		Intent intent = new Intent(activity, SearchPagesActiveActivity.class);
		activity.startActivity(intent);
		TransitionsHelper.setNone(activity);
	}

	private RecyclerView mRecycler;
	private SwipeRefreshLayout mPullRefreshView;
	private PagesActiveRecyclerAdapter mAdapter;
	private EditText mNameText;
	private DelayedTextWatcher mNameTextWatcher;
	private View mNameClear;
	private View mClose;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setupWhiteActionBar();

		setContentView(R.layout.activity_pages_active_search);

		toggleBottomToolbar(false);

		mClose = findViewById(R.id.close);

		mNameClear = findViewById(R.id.name_clear);

		mNameText = findViewById(R.id.name);
		mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
		// The number 500 is passed to DelayedTextWatcher. Its afterTextChangedDelayed callback
		// runs the same query rebuild as pull-to-refresh.
		mNameText.addTextChangedListener(mNameTextWatcher = new DelayedTextWatcher(this, 500) {
			public void afterTextChangedDelayed() {
				SearchPagesActiveActivity.this.onRefresh();
			}
		});
		mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only a real Enter key event is handled here. An IME action sent with a null
				// event returns false, so the framework's default handling still runs.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					SearchPagesActiveActivity.this.clearFocus();
					SearchPagesActiveActivity.this.onRefresh();
					return true;
				} else {
					return false;
				}
			}
		});

		// getQuery reads mNameText, which is already assigned at this point. The first list
		// therefore uses whatever the field holds, and an empty field means no name filter.
		mAdapter = new PagesActiveRecyclerAdapter(getQuery(), this);

		mRecycler = findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(false);
		mRecycler.setLayoutManager(new LinearLayoutManager(this));
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		mPullRefreshView = findViewById(R.id.pull);
		mPullRefreshView.setOnRefreshListener(this);
		mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.appic),
				Color.BLACK);
		mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this,
				R.color.appic_toolbar_bg));

		ViewHelper.setClickListener(this, mClose, mNameClear);

		// Starts with the field unfocused and the keyboard hidden.
		clearFocus();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Redraws rows from the current collection, so items edited elsewhere in Realm show their
		// new values on return.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {

		if (mAdapter != null) {
			// The new collection replaces the old one, so the list always matches the field's
			// current text.
			mAdapter.updateData(getQuery());
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		TransitionsHelper.setNone(this);
	}

	@Override
	public void onClick(View v) {

		Activity activity = getActivity();
		PageRealm item;

		if (activity != null) {
			switch (v.getId()) {

				case R.id.close:
					clearFocus();
					finish();
					TransitionsHelper.setNone(activity);
					break;

				// Row and photo clicks reach this listener because the adapter was built with this
				// activity. getItem maps the clicked view back to its PageRealm, and a null result
				// is skipped.
				case R.id.item:
					item = mAdapter.getItem(v);
					if (item == null) {
						break;
					}
					PageActivity.startActivity(activity, item.getUuid());
					break;

				case R.id.photo:
					item = mAdapter.getItem(v);
					if (item == null) {
						break;
					}
					PhotoFullActivity.startActivityPage(activity, item);
					break;

				case R.id.name_clear:
					// setText fires the text watchers, so clearing the field also drives the
					// delayed refresh back to the unfiltered list.
					mNameText.setText("");
					clearFocus();
					break;
			}
		}
	}

	private void clearFocus() {

		mNameText.clearFocus();
		BaseActivity.hideKeyboard(getActivity());
	}

	/**
	 * A name filter is added only for non-empty text. For example, "ca" matches "Cafe" and
	 * "Arcade" in any case. Blocked uuids are then excluded and results are sorted ascending by
	 * name. findAllAsync returns a collection that Realm fills in the background.
	 */
	private OrderedRealmCollection<PageRealm> getQuery() {

		String name = getName();

		RealmQuery<PageRealm> q = RealmHelper.instanceCommunity().where(PageRealm.class);

		if (!TextUtils.isEmpty(name)) {
			q = q.contains("name", name, Case.INSENSITIVE);
		}

		return q
				.not().in("uuid", CommunityRepository.BlockedManager.instance().getArray())
				.sort("name", Sort.ASCENDING)
				.findAllAsync();
	}

	/**
	 * Returns null before the field exists. TextUtils.isEmpty treats both null and "" as "no
	 * filter".
	 */
	private String getName() {

		return mNameText == null ? null : mNameText.getText().toString();
	}

}
