/*
 * Edits the price of a post through three inputs: an amount field, a currency label that opens a
 * currency dialog, and an optional switch whose label comes from a second string resource. Initial
 * values come from the shared PostAdd's _price, or from a default with currency EUR. accept, or an
 * ok_button click, packs the three inputs into a new Price, stores it, and posts the data and a
 * one-step transition request on the community bus. While the switch is on, updateUI disables the
 * currency and price inputs. A keyboard listener hides the title, footer and switch row while the
 * soft keyboard is shown.
 */
package com.bravelin.view.fragment.community;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.CurrenciesDialog;
import com.bravelin.view.widget.CurrencyEditText;

public class PostAdd07PriceFragment extends PostAddBaseFragment implements View.OnClickListener {

    private int title;
    private TextView mTitle;

    private View mCheckContainer;
    private SwitchCompat mCheck;
    private TextView mCheckText;

    private TextView mCurrency;
    private CurrencyEditText mPriceText;

    private View root;
    /**
     * String resource id for the switch label; R.string.empty when absent.
     */
    private int check;

    private View mFooterContainer;
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * get never returns null: with no stored price it builds one with currency EUR without storing
     * it, while set replaces the whole _price object.
     */
    private final GetterSetterWithSource<PostAdd.Price, PostAdd07PriceFragment> accessor = new GetterSetterWithSource<PostAdd.Price, PostAdd07PriceFragment>() {
        public PostAdd.Price get(final PostAdd07PriceFragment target) {
            PostAdd.Price mPrice = target.getActivityData()._price;
            if (mPrice == null) {
                mPrice = new PostAdd.Price();
                mPrice.currency = "EUR";
            }
            return mPrice;
        }

        public void set(final PostAdd07PriceFragment target, final PostAdd.Price value) {
            PostAdd data = target.getActivityData();
            data._price = value;
            target.setActivityData(data);
        }
    };

    /**
     * The check resource goes under the TEXT1 key, the same key the text step uses for its hint.
     */
    public static PostAdd07PriceFragment instance (@StringRes @NonNull final int title, @StringRes @NonNull final int check) {
        PostAdd07PriceFragment mFragment = new PostAdd07PriceFragment();

        Bundle mBundle = new Bundle();
        mBundle.putInt("com.bravelin.extra.TITLE", title);
        mBundle.putInt("com.bravelin.extra.TEXT1", check);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater mInflater, @Nullable ViewGroup mContainer, @Nullable Bundle mSavedInstanceState) {

        FragmentActivity mActivity = getActivity();
        root = mInflater.inflate(R.layout.fragment_post_add_07_price, mContainer, false);
        if (mActivity == null) return root;

        Bundle mBundle = getArguments();
        if (mBundle == null) return root;

        title = mBundle.getInt("com.bravelin.extra.TITLE", R.string.empty);
        check = mBundle.getInt("com.bravelin.extra.TEXT1", R.string.empty);

        FontHelper.setTypeface(root);

        PostAdd.Price mPrice = accessor.get(this);

        //region Title
        mTitle = root.findViewById(R.id.title);
        ViewHelper.setOrHide(mTitle, title);
        //endregion

        //region Price
        mPriceText = root.findViewById(R.id.price);
        mPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                updateValidationLayout();
            }
        });
        mPriceText.setTypeface(Typeface.DEFAULT_BOLD);

        // The stored price goes through String.valueOf(double), so a price of 12 appears as
        // "12.0".
        setPrice(mPrice == null ? 0 : mPrice.price, true);
        //endregion

        //region Currency
        mCurrency = root.findViewById(R.id.currency);
        // The currency label takes the stored code, which is EUR when no price was stored.
        ViewHelper.setOrHide(mCurrency, mPrice == null ? "" : mPrice.currency);
        //endregion

        //region Check
        mCheckContainer = root.findViewById(R.id.check);
        mCheck = root.findViewById(R.id.check_switch);

        mCheckText = root.findViewById(R.id.check_text);
        ViewHelper.setOrHide(mCheckText, check);
        // The switch row's visibility follows its label's visibility as set on the line above.
        ViewHelper.setVisible(mCheckContainer, ViewHelper.anyVisible(mCheckText));

        // The switch state comes from the stored price; updateUI applies the matching lock in
        // onResume.
        mCheck.setChecked(mPrice != null && mPrice.checked);
        //endregion

        //region Footer
        mFooterContainer = root.findViewById(R.id.footer);
        //endregion

        //region Keyboard
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) { toggleKeyboardVisible(true); }
            @Override
            protected void onKeyboardHidden() { toggleKeyboardVisible(false); }

            // Title visibility records the current mode, and the check skips a repeated event of
            // the same kind, as in the text step.
            private void toggleKeyboardVisible (boolean visible) {

                //If visibility state is the same, skip to avoid cycling
                if (ViewHelper.anyVisible(mTitle) != visible) return;

                //Toggle visibility accordingly
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);

                // The switch row is toggled only while its label is visible, so a row hidden along
                // with its label stays hidden after the keyboard closes.
                if (ViewHelper.anyVisible(mCheckText))
                    ViewHelper.setVisible(mCheckContainer, !visible);

                PostAdd07PriceFragment.this.toggleFooter(!visible);
            }
        };
        //endregion

        ViewHelper.setClickListener(PostAdd07PriceFragment.this, mCurrency, mCheckContainer);

        return root;
    }

    //region Fragment

    @Override
    public void onResume() {
        super.onResume();
        if (mKeyboardListener != null) mKeyboardListener.attach();
        // Reapplies the switch lock every time the fragment resumes, including the first time
        // after onCreateView has set the initial switch state.
        updateUI();
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) mKeyboardListener.detach();
        super.onPause();
    }

    //endregion

    //region Listener

    @Override
    public void onClick(View mView) {
        switch (mView.getId()) {
            case R.id.currency:

                FragmentActivity mActivity = getActivity();
                if (mActivity == null) break;

                // The dialog opens on the current currency, and the new one is applied only when
                // the dialog reports success.
                CurrenciesDialog dialog = new CurrenciesDialog(mActivity);
                dialog.setSelection(getCurrency());
                dialog.setListener(new SuccessHandler() {
                    public void onSuccess() {
                        setCurrency(dialog.getSelection());
                    }
                });
                dialog.show();

                break;

            case R.id.check:

                // Tapping anywhere on the row toggles the switch, and then the lock on currency
                // and price is recomputed.
                mCheck.setChecked(!mCheck.isChecked());
                updateUI();

                break;

            case R.id.ok_button:

                if (!validate()) {
                    ViewHelper.shake(root);
                    return;
                }

                //Negotiation
                PostAdd.Price mPrice = new PostAdd.Price();
                mPrice.currency = getCurrency();
                mPrice.price = getPrice();
                mPrice.checked = mCheck.isChecked();

                accessor.set(PostAdd07PriceFragment.this, mPrice);
                CommunityRepository.instance().getBus().post(getActivityData());
                CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

                break;
        }
    }

    //endregion

    //region UI

    private void updateUI() {
        // Does nothing while the switch itself isn't visible, so the inputs keep their enabled
        // state.
        if (!ViewHelper.anyVisible(mCheck)) return;

        //While the switch is on, currency and price are locked
        if (mCurrency != null) {
            mCurrency.setEnabled(!mCheck.isChecked());
            // The greyed colour marks the currency as locked.
            ViewHelper.setTextColor(mCurrency, mCheck.isChecked() ? R.color.gray_22_transparent_30 : R.color.gray_22);
        }
        if (mPriceText != null) mPriceText.setEnabled(!mCheck.isChecked());
    }

    //endregion

    //region PostAddFragment

    public boolean validate (){
        // 0 passes; only negative values fail.
        return getPrice() >= 0;
    }

    public boolean accept (){
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        //Negotiation
        PostAdd.Price price = new PostAdd.Price();
        // Reads the label text directly, while the ok_button path goes through getCurrency; both
        // give the same code once the view exists.
        price.currency = mCurrency.getText().toString();
        price.price = getPrice();
        price.checked = mCheck.isChecked();

        accessor.set(PostAdd07PriceFragment.this, price);
        CommunityRepository.instance().getBus().post(getActivityData());
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    public boolean isFooterVisible () {
        return true;
    }

    //endregion

    //region Fields

    @Nullable
    private String getCurrency() {
        return mCurrency == null ? null : mCurrency.getText().toString();
    }

    private void setCurrency(@Nullable final String currency) {
        // EUR is passed alongside the dialog's selection, the same code the accessor uses as its
        // default.
        ViewHelper.set(mCurrency, currency, "EUR");
    }

    private void setPrice(double price, boolean unused) {
        mPriceText.setText(String.valueOf(price));
    }
    private double getPrice() {
        // The value comes from the widget's own parsing of its text.
        return mPriceText.getCleanDoubleValue();
    }

    /**
     * Drops focus from the price field and hides the soft keyboard for the hosting activity.
     */
    private void clearFocus(){
        mPriceText.clearFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    //endregion
}
