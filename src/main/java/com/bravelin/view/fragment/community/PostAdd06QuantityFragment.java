/*
 * Holds a counter for the quantity in a post, from 0 to 99, shown in a bold TextView. That view is
 * the only store of the current value until accept writes it to the shared PostAdd. Increment and
 * decrement clicks pass through a rate-limited wrapper, and each change re-runs validation.
 * accept, or an ok_button click, stores the amount, then posts the data and a one-step transition
 * request on the community bus.
 */
package com.bravelin.view.fragment.community;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;

public class PostAdd06QuantityFragment extends PostAddBaseFragment implements View.OnClickListener {

    private int title;
    private TextView mTitle;

    private View mDecrement, mIncrement;
    private TextView mAmount;

    private View root;

    /**
     * Inclusive bounds for the counter; a click that would leave this range is ignored.
     */
    private final static int MIN = 0, MAX = 99;

    /**
     * Wraps the _quantity field of the activity PostAdd; set rewrites just that field and saves
     * the object back.
     */
    private final GetterSetterWithSource<Integer, PostAdd06QuantityFragment> accessor = new GetterSetterWithSource<Integer, PostAdd06QuantityFragment>() {
        public Integer get(final PostAdd06QuantityFragment target) {
            return target.getActivityData()._quantity;
        }

        public void set(final PostAdd06QuantityFragment target, final Integer value) {
            PostAdd data = target.getActivityData();
            data._quantity = value;
            target.setActivityData(data);
        }
    };

    public static PostAdd06QuantityFragment instance (@StringRes @NonNull final int title) {
        PostAdd06QuantityFragment mFragment = new PostAdd06QuantityFragment();

        Bundle mBundle = new Bundle();
        mBundle.putInt("com.bravelin.extra.TITLE", title);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater mInflater, @Nullable ViewGroup mContainer, @Nullable Bundle mSavedInstanceState) {

        FragmentActivity mActivity = getActivity();
        root = mInflater.inflate(R.layout.fragment_post_add_06_quantity, mContainer, false);
        if (mActivity == null) return root;

        Bundle mBundle = getArguments();
        if (mBundle == null) return root;

        title = mBundle.getInt("com.bravelin.extra.TITLE", R.string.empty);

        FontHelper.setTypeface(root);

        //region Title
        mTitle = root.findViewById(R.id.title);
        ViewHelper.setOrHide(mTitle, title);
        //endregion

        //region Amount
        mDecrement = root.findViewById(R.id.decrement);
        mIncrement = root.findViewById(R.id.increment);

        mAmount = root.findViewById(R.id.amount);
        // The stored quantity may be null, which setAmount shows as 0.
        setAmount(accessor.get(this));
        mAmount.setTypeface(Typeface.DEFAULT_BOLD);
        //endregion

        ViewHelper.setClickListener(new ViewHelper.OnClickRateLimitedDecoratedListener(PostAdd06QuantityFragment.this, 10), mIncrement, mDecrement);

        return root;
    }

    //region Listener

    @Override
    public void onClick(View mView) {
        switch (mView.getId()) {

            case R.id.decrement:
                //Decrement
                int mDecrement = getAmount() - 1;
                if (mDecrement < MIN) break;

                setAmount(mDecrement);

                break;
            case R.id.increment:
                //Increment
                int mIncrement = getAmount() + 1;
                if (mIncrement > MAX) break;

                setAmount(mIncrement);

                break;

            // Runs the same steps as accept for a confirm button routed to this listener.
            case R.id.ok_button:

                if (!validate()) {
                    ViewHelper.shake(root);
                    return;
                }

                //Negotiation
                accessor.set(PostAdd06QuantityFragment.this, getAmount());
                CommunityRepository.instance().getBus().post(getActivityData());
                CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

                break;
        }
    }

    //endregion

    //region PostAddFragment

    public boolean validate (){
        // Zero is reachable through decrement but rejected here, so the lowest accepted amount is
        // 1.
        return getAmount() > 0;
    }

    public boolean accept (){
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        //Negotiation
        accessor.set(PostAdd06QuantityFragment.this, getAmount());
        CommunityRepository.instance().getBus().post(getActivityData());
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    public boolean isFooterVisible () {
        return true;
    }

    //endregion

    //region Fields

    private void setAmount(@Nullable final Integer amount) {
        // Every displayed change also refreshes validation.
        ViewHelper.setOrHide(mAmount, String.valueOf(amount == null ? 0 : amount));
        updateValidationLayout();
    }
    private int getAmount() {
        // Parses back the displayed text; a missing view, null text or empty string reads as 0.
        String mValue = mAmount == null || mAmount.getText() == null ? "0" : mAmount.getText().toString();
        return Integer.parseInt(TextUtils.isEmpty(mValue) ? "0" : mValue);
    }

    //endregion
}
