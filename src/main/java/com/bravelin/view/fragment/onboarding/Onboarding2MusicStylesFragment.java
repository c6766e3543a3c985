/*
 * Shows the second onboarding step: a list with a header followed by the music-style preferences
 * loaded from assets, whose selection is kept in the shared session. Each tap on a sub-item
 * toggles that preference, copies the adapter's selection into the session settings, queues a save
 * job, stores the settings in the user session, posts them on the event bus and calls
 * setActivityData(1). getData returns the session unchanged, and setData ignores incoming data.
 */
package com.bravelin.view.fragment.onboarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.OnboardingMusicStylesRecyclerAdapter;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsJob;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.OnboardingActivity;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;

import java.util.ArrayList;

public class Onboarding2MusicStylesFragment extends OnboardingBaseFragment implements View.OnClickListener {

	private OnboardingActivity.Session mSession;
	private String mToken;
	private PreferencesResponse mPreferences;

	private RecyclerView mRecycler;
	private LinearLayoutManager mLayoutManager;
	private OnboardingMusicStylesRecyclerAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSession = getActivityData();
		mToken = Session.instance().getToken();
		mPreferences = AssetsManager.getPreferencesSafe(getContext());
		
		View view = inflater.inflate(R.layout.fragment_onboarding_2_music_styles, container, false);

		// The adapter starts from the session's current settings and sends item clicks to this
		// fragment's onClick.
		mAdapter = new OnboardingMusicStylesRecyclerAdapter(getContext(), mSession.settings, this);
		mLayoutManager = new LinearLayoutManager(getContext());

		mRecycler = view.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		// The header is added first, so the preferences follow it in the list.
		ArrayList<Object> items = new ArrayList<>();
		items.add(new OnboardingMusicStylesRecyclerAdapter.Header());
		items.addAll(mPreferences);
		mAdapter.addAll(items);
		mAdapter.notifyDataSetChanged();

		setData(mSession);
		
		return view;
	}

	// <editor-fold desc="Overrides">

	@Override
	public void onClick(View view) {
		int pos = this.mAdapter.getPosition(view);
		switch (view.getId()) {
			case R.id.subitem:
				String key = mAdapter.getKey(view);
				
				// A view without a preference key is ignored, so nothing is toggled, saved or
				// posted.
				if (!TextUtils.isEmpty(key)) {
					mAdapter.selectPreference(key, !mAdapter.isPreferenceSelected(key));
					mAdapter.notifyItemChanged(pos);
					mSession.settings = mAdapter.getPreferences();

					// Pending jobs tagged with PostSettingsJob's class name are cancelled first,
					// and the new job is queued only in the cancel callback, so rapid taps should
					// not pile up saves; the job reads mSession.settings when the callback runs,
					// so it gets the latest selection.
					JobManagerProvider.getInstance().provide().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
						@Override
						public void onCancelled(CancelResult cancelResult) {
							JobManagerProvider.getInstance().provide().addJobInBackground(new PostSettingsJob(mSession.settings, mToken, 1, false));
						}
					}, TagConstraint.ALL, PostSettingsJob.class.getName());
					
					// The user session and the bus subscribers get the new settings at once,
					// without waiting for the job.
					Session.instance().setSettings(mSession.settings);
					BusProvider.instance().post(mSession.settings);

					setActivityData(1);
				}

				break;
		}
	}

	// </editor-fold>

	@Override
	protected OnboardingActivity.Session getData() {
		return mSession;
	}

	@Override
	public void setData(OnboardingActivity.Session data) {
		// Do nothing.
	}
	
}
