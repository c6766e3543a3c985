/*
 * Shows the second step, a grid of subcategories for the category chosen in the shared PostAdd.
 * Tapping a subcategory, or a one-time preselection for shared content, stores it, posts the data
 * on the bus and requests a transition. The Otto handler rebuilds the grid when a posted PostAdd
 * carries a different category, so the grid follows changes made in the first step.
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
import com.squareup.otto.Subscribe;

public class PostAdd02SubcategoryFragment extends PostAddBaseFragment implements View.OnClickListener {

    private PostCategoryRecyclerAdapter adapter;
    private RecyclerView recycler;
    /**
     * Holds the category the grid was last filled for, so onData can tell whether a rebuild is
     * needed.
     */
    private int category;

    public static PostAdd02SubcategoryFragment instance() {
        return new PostAdd02SubcategoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Reads the category once at view creation. Later changes arrive only through onData.
        category = getActivityData()._category;

        View root = inflater.inflate(R.layout.fragment_post_add_01_category, container, false);

        adapter = new PostCategoryRecyclerAdapter(activity, this);
        adapter.addAll(PostAddTabsPagerAdapter.getSubcategories(category));

        recycler = root.findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(activity, 3));
        recycler.setAdapter(adapter);

        FontHelper.setTypeface(root);

        selectAutomatic();

        return root;
    }

    /**
     * Same one-time rule as the category step, but it uses the subcategory flag and value. The
     * flag is set before select, so the pager is not advanced again when the view is rebuilt.
     */
    private void selectAutomatic() {
        PostAdd data = getActivityData();
        if (data == null) {
            return;
        }

        if (!data._share_subcategory_selected && data._subcategory != 0 && data.isFromShare()) {
            data._share_subcategory_selected = true;
            select(data._subcategory, false);
        }
    }

    /**
     * The parameter holds a subcategory value, and it is written to _subcategory, not _category.
     */
    private void select(int category, boolean data_changed) {
        PostAdd data = getActivityData();
        data._subcategory = category;
        data._share_subcategory_selected = true;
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
                PostCategoryRecyclerAdapter.PostCategory item = adapter.getItem(view);
                if (item != null) {
                    select(item.name, true);
                }
            }
            break;
        }
    }

    /**
     * Rebuilds only when the category differs from the cached one. For example, if the grid was
     * filled for category A and a PostAdd with category B arrives, the grid is cleared and
     * refilled with B's subcategories. A PostAdd posted by this step's own select keeps the same
     * category, so the grid stays as it is.
     */
    @Subscribe
    public void onData(PostAdd data) {
        if (data._category != category) {
            category = data._category;
            adapter.clear();
            adapter.addAll(PostAddTabsPagerAdapter.getSubcategories(category));
            adapter.notifyDataSetChanged();
        }
    }
}
