/*
 * Shows the first step of adding a post, a three-column grid of top-level categories. Choosing a
 * category, by tapping it or through a one-time preselection for shared content, writes it into
 * the activity's shared PostAdd, posts that object on the bus and asks the pager to move on. The
 * step has no footer and never blocks, so validate and accept always return true.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.adapters.PostCategoryRecyclerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.font.FontHelper;

public class PostAdd01CategoryFragment extends PostAddBaseFragment implements View.OnClickListener {

    private PostCategoryRecyclerAdapter adapter;
    private RecyclerView recycler;

    public static PostAdd01CategoryFragment instance() {
        return new PostAdd01CategoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View root = inflater.inflate(R.layout.fragment_post_add_01_category, container, false);
        // Matches isFooterVisible returning false, because picking a category moves on by itself
        // and needs no footer button.
        toggleFooter(false);

        adapter = new PostCategoryRecyclerAdapter(activity, this);
        adapter.addAll(PostAddTabsPagerAdapter.getCategories());

        recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(activity, 3));
        recycler.setAdapter(adapter);

        FontHelper.setTypeface(root);

        // Runs only after the grid is built, because it may post a transition straight away.
        selectAutomatic();

        return root;
    }

    /**
     * Preselects the shared category only once. The flag is set before select, so a later
     * onCreateView for this step does not advance the pager again. The category must be nonzero
     * and the data must come from a share.
     */
    private void selectAutomatic() {
        PostAdd data = getActivityData();
        if (data == null) {
            return;
        }

        if (!data._share_category_selected && data._category != 0 && data.isFromShare()) {
            data._share_category_selected = true;
            select(data._category, false);
        }
    }

    /**
     * Stores the category, marks the share selection as used and saves the data. It then posts the
     * data before the TransitionRequest, so subscribers see the new category before the page
     * changes. data_changed is true for taps and false for preselection.
     */
    private void select(int category, boolean data_changed) {
        PostAdd data = getActivityData();
        data._category = category;
        data._share_category_selected = true;
        setActivityData(data);

        CommunityRepository.instance().getBus().post(data);
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1, data_changed));
    }

    @Override
    public boolean isFooterVisible() {
        return false;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public boolean accept() {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item: {
                // The item's int name field is the category value that gets stored.
                PostCategoryRecyclerAdapter.PostCategory item = adapter.getItem(view);
                if (item != null) {
                    select(item.name, true);
                }
            }
            break;
        }
    }
}
