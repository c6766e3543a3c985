/*
 * Lets the user pick a person from a given list through an autocomplete field, and confirms the
 * transfer only once a list entry has been chosen. The chosen entry lives in mPerson: selecting a
 * suggestion sets it and any edit to the field clears it, so getUserId reflects only a pick made
 * after the last keystroke. onClick runs validate for the ok button and passes that click to the
 * base dialog only when a person is set; every other click goes straight to the base dialog.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.adapters.PersonBaseAutocompleteAdapter;
import com.bravelin.api.contracts.PersonBaseResponse;
import com.bravelin.api.data.PersonBase;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.autocomplete.DelayAutocompleteTextViewCompat;

public class TicketTransferDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private final PersonBaseResponse mUsers;
    private final Activity mActivity;
    private TextView ok;
    private DelayAutocompleteTextViewCompat mUsersView;
    private PersonBaseAutocompleteAdapter mUsersTextAdapter;
    private PersonBase mPerson;

    public String text;

    public TicketTransferDialog(final Activity activity, final PersonBaseResponse users) {
        super(R.layout.dialog_ticket_transfer_bottom, activity, R.string.win_game_prize_dialog_transfer_confirm_title, R.string.empty, R.string.action_transfer, R.string.cancel, R.color.text_light, null);

        mUsers = users;
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before a dialog's content is set, so these calls
        // precede super.onCreate. ADJUST_RESIZE lets the layout shrink when the keyboard opens
        // instead of being covered by it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        super.onCreate(savedInstanceState);

        final View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        ViewHelper.setClickListener(ok, this);

        // Suggestions come from the results list passed to the constructor; a threshold of 1
        // starts suggesting after the first typed character.
        mUsersTextAdapter = new PersonBaseAutocompleteAdapter(getContext(), mUsers.results);
        mUsersView = root.findViewById(R.id.users);
        mUsersView.setThreshold(1);
        mUsersView.setAdapter(mUsersTextAdapter);

        mUsersView.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));

        mUsersView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change updates the adapter's highlight text and drops any earlier pick,
                // because the typed text may no longer match the chosen person.
                if (mUsersTextAdapter != null) {
                    mUsersTextAdapter.setHighlightText(s);
                }

                mPerson = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mUsersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the tapped suggestion as the transfer target and hides the keyboard;
                // nothing is stored when the dialog has no context.
                if (getContext() == null) {
                    return;
                }

                mPerson = (PersonBase) adapterView.getItemAtPosition(i);
                BaseActivity.hideKeyboard(mActivity);
            }
        });

        mUsersView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key event carrying Enter hides the keyboard; editor actions that arrive
                // with a null event do nothing here. Returning false in every case leaves the
                // default editor action handling in place.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    if (mActivity == null) {
                        return false;
                    }

                    BaseActivity.hideKeyboard(mActivity);

                }

                return false;
            }
        });

        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    /**
     * With no context the check is skipped and the input counts as valid. Otherwise the old error
     * is cleared first, then a missing pick (an id below 1) sets the required-field error, moves
     * focus to the field and makes this return false.
     */
    private boolean validate(Context context) {
        if (context == null) {
            return true;
        }

        boolean valid = true;
        View focusView = null;

        mUsersView.setError(null);

        if (getUserId() < 1) {
            mUsersView.setError(context.getString(R.string.validation_field_required_from_autocomplete));
            focusView = mUsersView;
            valid = false;
        }

        if (!valid && focusView != null) {
            focusView.requestFocus();
        }

        return valid;
    }

    /**
     * Returns 0 when no suggestion has been picked since the last edit, which validate treats as
     * missing.
     */
    public int getUserId() {
        if (mPerson == null) {
            return 0;
        }

        return mPerson.getId();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            // An invalid form returns early, so the base dialog never sees this confirm click and
            // the error stays visible on the field.
            case R.id.ok_button: {

                if (!validate(getContext())) {
                    return;
                }

                super.onClick(v);
                return;

            }

        }
        super.onClick(v);
    }

    public String getText() {
        return text;
    }
}
