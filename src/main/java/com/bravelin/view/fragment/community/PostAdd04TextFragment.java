/*
 * Collects a free-text entry for a post being created. The field is filled from the shared PostAdd
 * data, and its trimmed content decides whether the step is valid. accept writes the text back,
 * then announces it on the community bus together with a request to move the pager on by one step.
 * Two text watchers keep the clear button and the validation layout in step with typing. A
 * keyboard listener, attached in onResume and detached in onPause, hides the title and footer
 * while the soft keyboard is up.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;

public class PostAdd04TextFragment extends PostAddBaseFragment implements View.OnClickListener {

    /**
     * String resource id for the heading, read from the arguments; falls back to R.string.empty
     * when the key is absent.
     */
    private int title;
    private TextView mTitle;

    private int hint;
    private EditText mText;

    private View mClear;
    private View root;

    private View mFooterContainer;
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Reads and writes the _text field of the activity-wide PostAdd; set fetches the current
     * object, changes only that field and hands it back through setActivityData, so values entered
     * in other steps are kept.
     */
    private final GetterSetterWithSource<String, PostAdd04TextFragment> accessor = new GetterSetterWithSource<String, PostAdd04TextFragment>() {
        public String get(final PostAdd04TextFragment target) {
            return target.getActivityData()._text;
        }

        public void set(final PostAdd04TextFragment target, final String value) {
            PostAdd data = target.getActivityData();
            data._text = value;
            target.setActivityData(data);
        }
    };

    /**
     * Stores the two resource ids under the TITLE and TEXT1 keys that onCreateView reads; without
     * these arguments onCreateView returns the bare layout with no views bound or listeners wired.
     */
    public static PostAdd04TextFragment instance (@StringRes @NonNull final int title, @StringRes @NonNull final int hint) {
        PostAdd04TextFragment mFragment = new PostAdd04TextFragment();

        Bundle mBundle = new Bundle();
        mBundle.putInt("com.bravelin.extra.TITLE", title);
        mBundle.putInt("com.bravelin.extra.TEXT1", hint);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater mInflater, @Nullable ViewGroup mContainer, @Nullable Bundle mSavedInstanceState) {

        FragmentActivity mActivity = getActivity();
        root = mInflater.inflate(R.layout.fragment_post_add_04_text, mContainer, false);
        // These early returns leave mText and mKeyboardListener null, which is why onResume and
        // onPause null-check the listener.
        if (mActivity == null) return root;

        Bundle mBundle = getArguments();
        if (mBundle == null) return root;

        title = mBundle.getInt("com.bravelin.extra.TITLE", R.string.empty);
        hint = mBundle.getInt("com.bravelin.extra.TEXT1", R.string.empty);

        FontHelper.setTypeface(root);

        //region Title
        mTitle = root.findViewById(R.id.title);
        ViewHelper.setOrHide(mTitle, title);
        //endregion

        //region Text
        mClear = root.findViewById(R.id.text_clear);

        mText = root.findViewById(R.id.text);
        mText.setHint(hint);
        // The first watcher drives the clear button from the text, and the second re-runs
        // validation after every edit.
        mText.addTextChangedListener(new ClearTextWatcher(mClear));
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                updateValidationLayout();
            }
        });

        // Prefills the field from stored data, with null or empty giving an empty field; it runs
        // after the watchers are added, so the prefill also refreshes validation.
        setName(accessor.get(PostAdd04TextFragment.this), true);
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

            // The title's visibility doubles as the record of whether the keyboard layout is
            // active. A shown event with the title visible passes the check and hides title and
            // footer. A second shown event finds the title hidden (false != true) and returns, so
            // repeated callbacks don't flip the layout back.
            private void toggleKeyboardVisible (boolean visible) {

                //If visibility state is the same, skip to avoid cycling
                if (ViewHelper.anyVisible(mTitle) != visible) return;

                //Toggle visibility accordingly
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                PostAdd04TextFragment.this.toggleFooter(!visible);
            }
        };
        //endregion

        ViewHelper.setClickListener(mClear, this);

        return root;
    }

    //region Fragment

    @Override
    public void onResume() {
        super.onResume();
        // Attach here and detach in onPause tie keyboard callbacks to the resumed state; detach
        // runs before super.onPause.
        if (mKeyboardListener != null) mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) mKeyboardListener.detach();
        super.onPause();
    }

    //endregion

    //region Listener

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_clear:
                // Empties the field and refreshes validation, then drops focus and hides the soft
                // keyboard.
                mText.setText("");
                updateValidationLayout();
                clearFocus();
                break;
        }
    }

    //endregion

    //region PostAddFragment

    public boolean validate (){
        // Text is trimmed first, so an entry of only spaces such as "   " becomes "" and fails.
        return !TextUtils.isEmpty(getName());
    }

    public boolean accept (){
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        //Negotiation
        accessor.set(PostAdd04TextFragment.this, getName());
        CommunityRepository.instance().getBus().post(getActivityData());
        CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

        return true;
    }

    public boolean isFooterVisible () {
        return true;

    }

    //endregion

    //region Fields

    private void setName(@Nullable final String text, boolean unused) {
        mText.setText(TextUtils.isEmpty(text) ? "" : text);
    }
    @Nullable
    private String getName() {
        // Returns null until the view exists, and a null result also fails validate.
        if (mText == null) return null;
        if (mText.getText() == null) return null;
        return mText.getText().toString().trim();
    }

    //endregion

    //region Utility

    private void clearFocus(){
        mText.clearFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    //endregion
}
