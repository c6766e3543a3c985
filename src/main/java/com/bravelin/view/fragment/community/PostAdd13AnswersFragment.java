/*
 * Edits the list of answers for a poll in a step of the post-creation flow. It loads the answers
 * from the shared activity data into a recycler adapter that keeps a footer row after them, and
 * lets the user add, remove and drag answers into a new order. Showing the soft keyboard hides the
 * title, subtitle and footer. Confirming checks the count of non-blank answers against the min and
 * max bounds, writes the trimmed answers back to the activity data, posts that data on the
 * community bus, then asks the pager to move one tab forward.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PostAddPollAnswersRecyclerAdapter;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.recyclerview.drag.ItemTouchHelperAdapter;
import com.bravelin.view.widget.recyclerview.drag.SimpleItemTouchHelperCallback;

import java.util.ArrayList;

/**
 * Click handling for the add, remove and OK buttons goes through this fragment, which is passed to
 * the adapter as its listener.
 */
@SuppressWarnings("Convert2Diamond")
public class PostAdd13AnswersFragment extends PostAddBaseFragment implements
        View.OnClickListener {

    /**
     * title is a string resource id; min and max bound the number of non-blank answers, and
     * Integer.MAX_VALUE in max means no upper limit.
     */
    private int title, min, max;
    private View root;
    private TextView mTitle;
    private TextView mSubtitle;
    private RecyclerView mRecycler;
    private PostAddPollAnswersRecyclerAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private View mFooterContainer;
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * A null min becomes 2 and a null max becomes Integer.MAX_VALUE, so instance(t, null, null)
     * accepts two or more answers and shows no subtitle.
     */
    public static PostAdd13AnswersFragment instance(int title, Integer min, Integer max) {
        PostAdd13AnswersFragment fragment = new PostAdd13AnswersFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("com.bravelin.extra.TITLE", title);
        arguments.putInt("com.bravelin.extra.EXTRA_MIN", min == null ? 2 : min);
        arguments.putInt("com.bravelin.extra.EXTRA_MAX", max == null ? Integer.MAX_VALUE : max);
        fragment.setArguments(arguments);
        return fragment;
    }

    public PostAdd13AnswersFragment() {
    }

    /**
     * set stores a new list built from result, or an empty list for null, so later changes to the
     * caller's list do not reach the stored data.
     */
    private final GetterSetterWithSource<ArrayList<String>, PostAdd13AnswersFragment> accessor
            = new GetterSetterWithSource<ArrayList<String>, PostAdd13AnswersFragment>() {
        @Override
        public ArrayList<String> get(PostAdd13AnswersFragment source) {
            return source.getActivityData()._answers;
        }

        @Override
        public void set(PostAdd13AnswersFragment source, ArrayList<String> result) {
            PostAdd data = source.getActivityData();
            data._answers = new ArrayList<String>(result == null ? new ArrayList<String>() : result);
            source.setActivityData(data);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final View view = inflater.inflate(
                R.layout.fragment_post_add_13_answers, container, false);
        this.root = view;

        // Returning early here leaves mAdapter null, which is why the click and drag handlers
        // check it before use.
        if (null == activity) return view;

        final Bundle arguments = getArguments();
        if (null == arguments) return root;

        this.title = arguments.getInt("com.bravelin.extra.TITLE", R.string.empty);
        this.min = arguments.getInt("com.bravelin.extra.EXTRA_MIN", 2);
        this.max = arguments.getInt("com.bravelin.extra.EXTRA_MAX", Integer.MAX_VALUE);

        final PostAdd data = getActivityData();

        FontHelper.setTypeface(root);

        ViewHelper.setOrHide(mTitle = root.findViewById(R.id.title), title);
        // The subtitle is filled only when max is bounded; with max 5 it is formatted with 5,
        // otherwise null is passed so the view can be hidden.
        ViewHelper.setOrHide(mSubtitle = root.findViewById(R.id.subtitle),
                max == Integer.MAX_VALUE ? null : getString(
                        R.string.post_add_poll_answers_subtitle, max));

        // Swipe and long-press drag are both turned off below, so a drag starts only when
        // ItemTouchHelper.startDrag is called, which is why the helper is handed to the adapter.
        mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(
                new ItemTouchHelperAdapter() {
            @Override
            public boolean onItemMove(int fromPosition, int toPosition) {
                if (null == mAdapter) return false;
                // The data is swapped before notifyItemMoved so the adapter's order matches what
                // the row shows during the drag.
                mAdapter.swap(fromPosition, toPosition);
                mAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onItemDismiss(int position) {
                if (null == mAdapter) return;
                removeAnswer(position);
            }

            @Override
            public void onItemMoved(RecyclerView.ViewHolder viewHolder) {
                // After a drop the footer is re-established and the whole list is rebound, because
                // the drag may have left rows out of step with the data.
                mAdapter.ensureFooter();
                mAdapter.notifyDataSetChanged();
            }
        }) {
            @Override
            public boolean isItemViewSwipeEnabled() { return false; }

            @Override
            public boolean isLongPressDragEnabled() { return false; }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder v) {
                // The footer row is fixed; answers may only be dragged vertically
                return v instanceof PostAddPollAnswersRecyclerAdapter.FooterViewHolder
                        ? makeMovementFlags(0, 0)
                        : makeMovementFlags(
                                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                                0);
            }
        });

        mAdapter = new PostAddPollAnswersRecyclerAdapter(
                activity, min, max, this, mItemTouchHelper);

        // notify is false because the adapter is not yet attached to the recycler; this must run
        // after mAdapter is built.
        setAnswers(data._answers, false);

        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mRecycler.setAdapter(mAdapter);

        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // The helper is attached only after the adapter is set, so drag callbacks always find
        // mAdapter.
        mItemTouchHelper.attachToRecyclerView(mRecycler);

        mFooterContainer = root.findViewById(R.id.footer);
        // The listener is created here but attached only in onResume and detached in onPause.
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }
            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean isKeyboardUp) {
                // The footer's visibility tracks the keyboard state, so it acts only on a change:
                // keyboard up with the footer visible, or keyboard down with the footer hidden;
                // anything else is already in the wanted state.
                if (ViewHelper.anyVisible(mFooterContainer) != isKeyboardUp) return;
                // A title or subtitle with empty text stays hidden even when the keyboard goes
                // down.
                ViewHelper.setVisible(mTitle, !TextUtils.isEmpty(mTitle.getText())
                        && !isKeyboardUp);
                ViewHelper.setVisible(mSubtitle, !TextUtils.isEmpty(mSubtitle.getText())
                        && !isKeyboardUp);
                ViewHelper.setVisible(mFooterContainer, !isKeyboardUp);
                toggleFooter(!isKeyboardUp);
                updateValidationLayout();
            }
        };

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mKeyboardListener) mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        if (null != mKeyboardListener) mKeyboardListener.detach();
        super.onPause();
    }

    @Override
    public void onClick(final View view) {

        int id = view.getId();

        if (id == R.id.item_add) {
            if (null != mAdapter) {
                // A new empty answer is added only below max, but the footer and validation layout
                // are refreshed either way.
                boolean isInRangeForAdd = mAdapter.getAnswersCount() < max;
                if (isInRangeForAdd)
                    mAdapter.add(mAdapter.getAnswersCount(), "");
                mAdapter.ensureFooter();
                mAdapter.notifyDataSetChanged();
                updateValidationLayout();
                // A hidden footer means the keyboard is up, so the new row is focused to keep
                // typing there; posting to the Handler lets the recycler first lay out the row
                // added by notifyDataSetChanged.
                if (isInRangeForAdd && !ViewHelper.anyVisible(mFooterContainer))
                    new Handler().post(() -> {
                        if (null == mAdapter) return;

                        // The new answer was appended at index getAnswersCount() before the add,
                        // so after it the last answer index is the count minus one.
                        int last = mAdapter.getAnswersCount() - 1;
                        if (last < 0) return;

                        RecyclerView.ViewHolder viewHolder
                                = mRecycler.findViewHolderForAdapterPosition(last);
                        if (null == viewHolder
                                || !(viewHolder instanceof PostAddPollAnswersRecyclerAdapter.AnswerViewHolder))
                            return;

                        ((PostAddPollAnswersRecyclerAdapter.AnswerViewHolder) viewHolder)
                                .focus();
                    });
            }

        } else if (id == R.id.remove_button) {
            if (null == mAdapter) return;

            int position = mAdapter.getPosition(view);
            // A negative position means the button's row was not found in the adapter, so nothing
            // is removed.
            if (position < 0) return;

            removeAnswer(position);

        } else if (id == R.id.ok_button) {

            if (!validate()) {
                ViewHelper.shake(root);
                return;
            }

            // Only trimmed, non-blank answers are stored, in their on-screen order.
            accessor.set(this, getAnswers());
            CommunityRepository.instance().getBus().post(getActivityData());
            // The data is posted before the transition request, so listeners receive the updated
            // answers before the pager moves on.
            CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(+1));
        }
    }

    @Override
    public boolean validate() {
        // Blank answers do not count: with min 2, answers "Yes", "  ", "No" give a count of 2 and
        // pass, while "Yes", "" give 1 and fail.
        ArrayList<String> answers = getAnswers();
        int count = null == answers ? 0 : answers.size();
        return count >= min && count <= max;
    }

    @Override
    public boolean accept() {

        // Validation, saving, posting and the forward transition follow the same order as the OK
        // button path.
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        accessor.set(this, getAnswers());
        CommunityRepository.instance().getBus().post(getActivityData());
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(+1));

        return true;
    }

    private void removeAnswer(int position) {
        if (null == mAdapter) return;

        // Footer and full rebind follow each removal so the add row and validation layout match
        // the new count.
        mAdapter.removeAt(position);
        mAdapter.ensureFooter();
        mAdapter.notifyDataSetChanged();
        updateValidationLayout();
    }

    private void setAnswers(ArrayList<String> answers, boolean notify) {
        // The list is cleared and refilled before ensureFooter, so the footer comes after all
        // answers.
        mAdapter.clear();
        mAdapter.addAll(answers);
        mAdapter.ensureFooter();
        if (notify) mAdapter.notifyDataSetChanged();
        updateValidationLayout();
    }

    private ArrayList<String> getAnswers() {
        ArrayList<String> result = new ArrayList<String>();
        // The adapter's items may include non-String rows; only String entries with text left
        // after trimming are collected.
        for (Object item : mAdapter.getItems()) {
            if (null == item || !(item instanceof String)) continue;
            String value = ((String) item).trim();
            if (TextUtils.isEmpty(value)) continue;
            result.add(value);
        }
        return result;
    }

    /**
     * Focus is cleared in the adapter rows and the soft keyboard is hidden for this fragment's
     * activity.
     */
    private void clearFocus() {
        if (null != mAdapter) mAdapter.clearFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    /**
     * Reports the footer as visible in every case, whatever the keyboard listener has done to it.
     */
    @Override
    public boolean isFooterVisible() { return true; }
}
