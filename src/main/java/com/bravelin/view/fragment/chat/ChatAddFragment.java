/*
 * Collects a name for a new chat and, when an event id is passed in, a chat type, for a hosting
 * ChatAddActivity. The instance factory copies only the event id into the arguments, and
 * onCreateView reads it back to pick the event or plain wording and to decide whether the type
 * selector shows. Every text edit re-runs validation and pushes the result to the activity's next
 * button through toggleNextActive. A keyboard listener, attached in onResume and detached in
 * onPause, hides the title and footer while the keyboard is up. Callers read the result through
 * getName, getType and getExternalId.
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

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.chat.ChatAddActivity;
import com.bravelin.view.fragment.BaseFragment;

public class ChatAddFragment extends BaseFragment implements View.OnClickListener
{
    public static final int TypePublic = 0;
    public static final int TypePrivate = 1;

    private View root;
    private View mClear;
    private EditText mText;
    private TextView mTitle;
    private View mTypeTitle;
    private View mTypeContainer;
    private SegmentedButtonGroup mType;
    /**
     * Stays 0 when there are no arguments and becomes -1 when the arguments lack the key; only a
     * positive value counts as an event.
     */
    private int mEventId;

    private KeyboardLayoutListener mKeyboardListener;
    private View mFooterContainer;

    /**
     * Both 0 and -1 mean plain mode, so an id must be at least 1 to switch the wording and show
     * the type selector.
     */
    public boolean isModeEvent() {
        return mEventId > 0;
    }

    public ChatAddFragment()
    {
    }

    public static ChatAddFragment instance(Bundle args)
    {
        ChatAddFragment f = new ChatAddFragment();

        Bundle b = new Bundle();
        // args may be null; the key is copied only when present, so without it the new bundle
        // stays empty and onCreateView later reads the default -1.
        if (args != null && args.containsKey("com.bravelin.extra.EVENTID"))
            b.putInt("com.bravelin.extra.EVENTID", args.getInt("com.bravelin.extra.EVENTID", -1));
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_chat_add, container, false);
        // Without a host activity the bare view is returned and every field stays null, which is
        // why getName, getType and the lifecycle methods check for null.
        if (getActivity() == null)
            return root;

        Bundle args = getArguments();
        if (args != null)
        {
            mEventId = args.getInt("com.bravelin.extra.EVENTID", -1);
        }

        mTitle = root.findViewById(R.id.title);
        mClear = root.findViewById(R.id.text_clear);
        ViewHelper.setClickListener(mClear, this);
        mText = root.findViewById(R.id.text);
        mText.addTextChangedListener(new ClearTextWatcher(mClear));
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
                // Runs on every edit, so the next button tracks whether the trimmed name is
                // non-empty as the user types.
                updateValidationLayout();
            }
        });

        mTypeTitle = root.findViewById(R.id.type_title);
        mTypeContainer = root.findViewById(R.id.type_container);
        mType = root.findViewById(R.id.type_selector);
        // Event mode preselects type 3, which is the first segment; plain mode preselects 2, the
        // second segment. instant is true, so the position is set without animating.
        setType(isModeEvent() ? 3 : 2, true);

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
                // Acts only when the title's state must change. For example, when the keyboard is
                // shown (visible true) and the title is already hidden, anyVisible gives false,
                // which differs from true, so it returns.
                if (ViewHelper.anyVisible(mTitle) != visible)
                    return;
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                // The host activity's footer follows the same rule: it is hidden while the
                // keyboard is up.
                toggleFooter(!visible);
            }
        };

        ViewHelper.set(mTitle, isModeEvent() ? R.string.chat_add_event_name_title : R.string.chat_add_name_title);
        ViewHelper.setHint(mText, getString(isModeEvent() ? R.string.chat_add_event_name_hint : R.string.chat_add_name_hint));

        // The type title and the selector show only in event mode, so a plain chat always reports
        // type 2 from getType.
        ViewHelper.setVisible(isModeEvent(), mTypeTitle, mTypeContainer);

        return root;
    }

    public void updateValidationLayout()
    {
        toggleNextActive(validate());
    }

    public boolean validate()
    {
        // Uses the trimmed name, so input made only of spaces, such as "   ", fails and keeps next
        // inactive.
        return !TextUtils.isEmpty(getName());
    }

    public String getExternalId() {
        // Gives the event id as text only when it is positive; for 0 or -1 it returns null.
        return mEventId > 0 ? String.valueOf(mEventId) : null;
    }

    public String getName()
    {
        if (mText == null)
            return null;
        if (mText.getText() == null)
            return null;
        return mText.getText().toString().trim();
    }

    // type 3 selects the first segment, any other type the second
    private void setType(int pos, boolean instant)
    {
        // The second argument is the animate flag, so an instant change skips the animation.
        mType.setPosition(pos == 3 ? 0 : 1, !instant);
    }

    public int getType()
    {
        // This is the inverse of setType: position 0 gives 3, and any other position gives 2.
        // Before the view exists, mType is null, so the position counts as 1 and the result is 2.
        return (mType == null ? 1 : mType.getPosition()) == 0 ? 3 : 2;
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
                // Emptying the text makes validate fail, so next turns inactive; the method then
                // drops focus and hides the keyboard.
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

        // The listener is null when onCreateView returned early, so attach and detach are skipped
        // then.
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
        // Forwarded only when the host is a ChatAddActivity; under any other host the call does
        // nothing.
        if (activity instanceof ChatAddActivity)
            ((ChatAddActivity) activity).toggleFooter(visible);
    }

    protected void toggleNextActive(boolean active)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (activity instanceof ChatAddActivity)
            ((ChatAddActivity) activity).toggleNextActive(active);
    }
}
