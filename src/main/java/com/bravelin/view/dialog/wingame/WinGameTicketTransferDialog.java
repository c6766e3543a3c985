/*
 * Lets the user pick one person from a preloaded PersonBaseResponse through an autocomplete field,
 * then confirm or cancel. Picking a suggestion stores it in mPerson, and any later edit of the
 * text clears it again. OK runs validate, which needs an id of at least 1, then calls the
 * listener's onSuccess and dismisses. Cancel calls onFailure and dismisses. The listener is
 * optional and is only notified if set before the click.
 */
package com.bravelin.view.dialog.wingame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravelin.R;
import com.bravelin.adapters.PersonBaseAutocompleteAdapter;
import com.bravelin.api.contracts.PersonBaseResponse;
import com.bravelin.api.data.PersonBase;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.autocomplete.DelayAutocompleteTextViewCompat;

public class WinGameTicketTransferDialog extends AlertDialog implements View.OnClickListener {

    private final Context mContext;

    /**
     * Its results are read in onCreate, so the dialog cannot be shown with a null response.
     */
    private final PersonBaseResponse mUsers;

    private TextView mTitleView;

    private DelayAutocompleteTextViewCompat mUsersView;

    private PersonBaseAutocompleteAdapter mUsersTextAdapter;

    private TextView mCancelButton;
    private TextView mOkButton;

    private SuccessHandler mListener;

    /**
     * The picked suggestion, or null when nothing was picked since the last text change; getUserId
     * maps null to 0.
     */
    private PersonBase mPerson;

    public WinGameTicketTransferDialog(Context context, PersonBaseResponse users) {
        super(context, R.style.DialogNoBorder);
        this.mContext = context;
        this.mUsers = users;
    }

    public void setListener(SuccessHandler listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_win_game_ticket_transfer, null);

        mTitleView = view.findViewById(R.id.title);

        mUsersTextAdapter = new PersonBaseAutocompleteAdapter(getContext(), mUsers.results);
        mUsersView = view.findViewById(R.id.users);
        // A threshold of 1 starts filtering suggestions from the first typed character.
        mUsersView.setThreshold(1);
        mUsersView.setAdapter(mUsersTextAdapter);
        mUsersView.setLoadingIndicator((ProgressBar)findViewById(R.id.pb_loading_indicator));
        mUsersView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mUsersTextAdapter != null) {
                    mUsersTextAdapter.setHighlightText(s);
                }

                // Typing invalidates an earlier pick, so a name that is typed but not chosen from
                // the list fails validation.
                mPerson = null;
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mUsersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                if (mContext == null) {
                    return;
                }

                // The adapter must hold PersonBase items for this cast, and the Activity cast
                // below requires the dialog's context to be an Activity.
                mPerson = (PersonBase) parent.getItemAtPosition(position);

                BaseActivity.hideKeyboard((Activity) mContext);
            }
        });
        mUsersView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key event for Enter hides the keyboard; IME actions that arrive with a
                // null event skip it. Returning false in every case leaves the action to the
                // default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (mContext == null) {
                        return false;
                    }
                    BaseActivity.hideKeyboard((Activity) mContext);
                }
                return false;
            }
        });

        mCancelButton = view.findViewById(R.id.cancel_button);
        mOkButton = view.findViewById(R.id.ok_button);

        ViewHelper.setClickListener(this, mCancelButton, mOkButton);

        FontHelper.setTypeface(view);
        FontHelper.setTypefaceMedium(mTitleView);

        setView(view);

        // setView must come before super.onCreate, because AlertDialog's onCreate installs the
        // view that setView registered.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel_button) {

            if (mListener != null) {
                mListener.onFailure();
            }
            dismiss();

        } else if (id == R.id.ok_button) {

            // On failure the dialog stays open, with the error shown on the field.
            if (!validate(getContext())) {
                return;
            }

            if (mListener != null) {
                mListener.onSuccess();
            }
            dismiss();

        }
    }

    /**
     * Returns true only when a person was picked. For example, typing a name without choosing a
     * suggestion leaves getUserId() at 0, so the field gets the required error and takes focus,
     * and false is returned. A null context skips the check and returns true.
     */
    private boolean validate(Context context) {

        if (context == null) {
            return true;
        }

        View focusView = null;
        boolean cancel = false;

        mUsersView.setError(null);

        int userId = getUserId();

        if (userId < 1) {
            mUsersView.setError(context.getString(R.string.validation_field_required_from_autocomplete));
            focusView = mUsersView;
            cancel = true;
        }

        if (cancel && focusView != null) {
            focusView.requestFocus();

            return false;
        }

        return !cancel;
    }

    @Override
    public void show() {
        // Showing a dialog over a finishing activity can fail, so the call is dropped in that
        // case.
        if (ViewHelper.isActivityFinishing(mContext)) {
            return;
        }
        super.show();
    }

    /**
     * Returns the picked person's id, or 0 with no pick. It stays readable after dismiss, because
     * dismissing does not clear mPerson.
     */
    public int getUserId() {
        if (mPerson == null) {
            return 0;
        }

        return mPerson.getId();
    }
}
