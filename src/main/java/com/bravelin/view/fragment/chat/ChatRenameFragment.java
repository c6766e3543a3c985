/*
 * Edits the name of an existing chat for a hosting ChatRenameActivity, starting from the name
 * passed as the DETAILS argument. Each text edit re-runs validation and forwards the result to the
 * activity's next button. A keyboard listener, attached in onResume and detached in onPause, hides
 * the title and footer while the keyboard is up. The activity reads the edited name back through
 * getName.
 */
package com.bravelin.view.fragment.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.chat.ChatRenameActivity;
import com.bravelin.view.fragment.BaseFragment;

public class ChatRenameFragment extends BaseFragment implements View.OnClickListener
{
    private View root;
    private View mClear;
    private EditText mText;
    private TextView mTitle;
    /**
     * The current chat name read from the arguments. It may be null when the key is missing.
     */
    private String mName;

    private KeyboardLayoutListener mKeyboardListener;
    private View mFooterContainer;

    public ChatRenameFragment()
    {
    }

    /**
     * args must not be null, since both keys are read from it directly; missing keys are stored as
     * null.
     */
    public static ChatRenameFragment instance(Bundle args)
    {
        ChatRenameFragment f = new ChatRenameFragment();

        Bundle b = new Bundle();
        // The id is carried in the arguments, but only DETAILS is read back in onCreateView.
        b.putString("com.bravelin.extra.ID", args.getString("com.bravelin.extra.ID"));
        b.putString("com.bravelin.extra.DETAILS", args.getString("com.bravelin.extra.DETAILS"));
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_chat_rename, container, false);
        // Without an activity the fields stay null; getName handles that by returning null.
        if (getActivity() == null)
            return root;

        Bundle args = getArguments();
        if (args != null)
        {
            mName = args.getString("com.bravelin.extra.DETAILS");
        }

        mTitle = root.findViewById(R.id.title);
        mClear = root.findViewById(R.id.text_clear);
        ViewHelper.setClickListener(mClear, this);
        mText = root.findViewById(R.id.text);
        mText.addTextChangedListener(new ClearTextWatcher(mClear));
        // Added before the text is prefilled, so the first validation runs from that setText call.
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateValidationLayout();
            }
        });
        // Setting the name fires afterTextChanged, so next is enabled at once when the old name is
        // not blank.
        mText.setText(mName);

        mFooterContainer = root.findViewById(R.id.footer);
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int heightDiff) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // Returns early when the title already matches the wanted state. For example, when
                // the keyboard hides and the title is already visible, anyVisible gives true,
                // which differs from false, so nothing changes.
                if (ViewHelper.anyVisible(mTitle) != visible)
                    return;
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                toggleFooter(!visible);
            }
        };

        return root;
    }

    public void updateValidationLayout()
    {
        toggleNextActive(validate());
    }

    public boolean validate()
    {
        // Spaces alone fail because getName trims them, so renaming to "  " keeps next inactive.
        return !TextUtils.isEmpty(getName());
    }

    public String getName()
    {
        if (mText == null)
            return null;
        if (mText.getText() == null)
            return null;
        return mText.getText().toString().trim();
    }

    private void clearFocus()
    {
        mText.clearFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.text_clear:
                // Clears the field, recomputes validation so next turns inactive, then drops focus
                // and hides the keyboard.
                mText.setText("");
                updateValidationLayout();
                clearFocus();
                break;
        }
    }

    @Override
    public void onResume()
    {
        startTimeSpent();

        super.onResume();

        // Skipped when onCreateView returned before creating the listener.
        if (mKeyboardListener != null)
            mKeyboardListener.attach();
    }

    @Override
    public void onPause()
    {
        if (mKeyboardListener != null)
            mKeyboardListener.detach();

        super.onPause();
    }

    protected void toggleFooter(boolean visible)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        // Does nothing unless the host is a ChatRenameActivity.
        if (activity instanceof ChatRenameActivity)
            ((ChatRenameActivity) activity).toggleFooter(visible);
    }

    protected void toggleNextActive(boolean active)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (activity instanceof ChatRenameActivity)
            ((ChatRenameActivity) activity).toggleNextActive(active);
    }
}
