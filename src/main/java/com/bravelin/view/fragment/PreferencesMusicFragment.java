/*
 * Shows the music style preferences as a list. A header row comes first, followed by the entries
 * from AssetsManager.getPreferencesSafe, and the adapter gets the Session settings object. Tapping
 * a style toggles its key in the adapter and redraws that row. It then replaces any queued
 * settings post job with a new one that carries the settings, stores them in Session and posts
 * them on the bus.
 */
package com.bravelin.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PreferencesMusicStylesRecyclerAdapter;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsJob;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;

import java.util.ArrayList;

public class PreferencesMusicFragment extends BaseFragment implements View.OnClickListener {

    private PreferencesMusicStylesRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecycler;

    private SettingsContract mSession;
    private PreferencesResponse mPreferences;
    private String mToken;

    /**
     * The bundle is ignored, and the fragment is created without arguments.
     */
    public static PreferencesMusicFragment instance(final Bundle bundle) {
        return new PreferencesMusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This settings object goes to the adapter, and later to PostSettingsJob, Session and the
        // bus.
        mSession = Session.instance().getSettings();
        mToken = Session.instance().getToken();
        mPreferences = AssetsManager.getPreferencesSafe(getContext());

        View view = inflater.inflate(R.layout.fragment_preferences_music, container, false);

        mAdapter = new PreferencesMusicStylesRecyclerAdapter(getContext(), mSession, this);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // The header is added first, so it sits at position 0 and the preference entries follow
        // it.
        ArrayList<Object> array = new ArrayList<>();
        array.add(new PreferencesMusicStylesRecyclerAdapter.Header());
        array.addAll(mPreferences);
        mAdapter.addAll(array);
        mAdapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onClick(View v) {
        // The row position is read before the switch so the toggled row can be redrawn.
        int pos = mAdapter.getPosition(v);
        switch(v.getId()) {
            case R.id.subitem:
                String key = mAdapter.getKey(v);
                // Rows with no key are ignored.
                if (TextUtils.isEmpty(key)) return;
                // Flips the key between selected and not selected.
                mAdapter.selectPreference(key, !mAdapter.isPreferenceSelected(key));
                mAdapter.notifyItemChanged(pos);
                // All pending jobs with the PostSettingsJob tag are cancelled before the new job
                // is queued in the callback, so quick toggles leave only the latest post queued.
                JobManagerProvider.getInstance().provide().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                    @Override
                    public void onCancelled(CancelResult cancelResult) {
                        JobManagerProvider.getInstance().provide().addJobInBackground(new PostSettingsJob(mSession, mToken, 1, false));
                    }
                }, TagConstraint.ALL, "com.bravelin.job.PostSettingsJob");

                // Session and bus listeners get the settings right away, before the job runs.
                Session.instance().setSettings(mSession);
                BusProvider.instance().post(mSession);
                break;
        }
    }
}
