/*
 * Lets the user pick days for the event chosen earlier in the post flow. A recycler adapter lists
 * the days, and each click toggles one day on the shared PostAdd. accept posts that object plus a
 * one-step transition request once at least one day is set. onData, an Otto subscriber, watches
 * incoming PostAdd updates and clears the day selection whenever the event id changes.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PostAddEventDaysRecyclerAdapter;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

public class PostAdd05DaysFragment extends PostAddBaseFragment implements View.OnClickListener {

    /**
     * Id of the event the list was built for, 0 when no event is set; onData compares incoming
     * data against it.
     */
    private int event_id;
    private PostAdd post;

    private PostAddEventDaysRecyclerAdapter mAdapter;

    private RecyclerView mRecycler;
    private View root;

    public static PostAdd05DaysFragment instance () {
        return new PostAdd05DaysFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater mInflater, @Nullable ViewGroup mContainer, @Nullable Bundle mSavedInstanceState) {

        FragmentActivity mActivity = getActivity();
        root = mInflater.inflate(R.layout.fragment_post_add_05_days, mContainer, false);
        if (mActivity == null) return root;

        FontHelper.setTypeface(root);

        //region Data
        post = getActivityData();
        event_id = post._event == null ? 0 : post._event.getId();

        // The fragment is passed to the adapter as its click listener, so item clicks arrive in
        // onClick below.
        mAdapter = new PostAddEventDaysRecyclerAdapter(mActivity, this);
        mAdapter.setPost(post);

        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecycler.setAdapter(mAdapter);

        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        //endregion

        return root;
    }

    //region Listener

    @Override
    public void onClick(View mView) {
        switch (mView.getId()) {
            case R.id.item:

                // The adapter maps the clicked view back to its day string; null means there is no
                // matching item, and nothing changes.
                String mEventDay = mAdapter.getItem(mView);
                if (mEventDay == null) break;

                post.toggleEventDay(mEventDay);

                // The whole list is redrawn after each toggle, followed by the validation layout.
                mAdapter.notifyDataSetChanged();
                updateValidationLayout();

                break;
        }
    }

    //endregion

    //region PostAddFragment

    public boolean validate (){
        return post != null && post.hasEventDays();
    }

    public boolean accept (){
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        //Negotiation
        CommunityRepository.instance().getBus().post(post);
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    public boolean isFooterVisible() {
        return true;
    }

    @Subscribe
    public void onData(final PostAdd data){
        // Example: the list was built for event 5 and an update carries event 7, so the id is
        // stored as 7, the day set is replaced with an empty one and the adapter rebinds; a later
        // update again carrying event 7 returns here. A missing event counts as id 0.
        int tmp_event_id = event_id;
        event_id = data._event == null ? 0 : data._event.getId();
        if (tmp_event_id == event_id) return;

        //prepare DataSet
        if (mAdapter == null) return;
        // event_id is already updated at this point, even when the adapter check above returned.
        data._event_days = new HashSet<>();
        mAdapter.setPost(data);
        mAdapter.notifyDataSetChanged();
    }

    //endregion
}
