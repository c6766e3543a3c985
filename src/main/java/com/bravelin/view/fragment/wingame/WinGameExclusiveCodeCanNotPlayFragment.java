/*
 * Shows the screen that tells the user they cannot play an exclusive-code game, and turns a tap on
 * its contact button into a prepared email. The static instance method copies the game id, the
 * serialized game and a data string from the launching intent into the fragment arguments. Once
 * the base class supplies mGame, setGameData fills the header from it. The email body is built
 * from the game title, the last code saved by WinGameExclusiveCodeFragment, and the logged-in
 * user's name and id.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.session.Session;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class WinGameExclusiveCodeCanNotPlayFragment extends BaseWinGameFragment implements View.OnClickListener {

    private HeaderWidgetExclusive mHeaderWidgetExclusive;
    private View mContactButton;
    private String mPromoCode;

    /**
     * Returns null when the intent has no extras; otherwise the id (default 0), game and data
     * string (default "") are copied into a fresh arguments bundle.
     */
    public static BaseWinGameFragment instance(Intent intent) {
        BaseWinGameFragment fragment = new WinGameExclusiveCodeCanNotPlayFragment();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt("com.bravelin.extra.ID", bundle.getInt("com.bravelin.extra.ID", 0));
        args.putSerializable("com.bravelin.extra.GAME", bundle.getSerializable("com.bravelin.extra.GAME"));
        args.putString("com.bravelin.extra.DATA", bundle.getString("com.bravelin.extra.DATA", ""));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPromoCode = bundle.getString("com.bravelin.extra.DATA", "");
        }
        View view = inflater.inflate(R.layout.fragment_win_game_exclusive_code_can_not_play, container, false);

        mHeaderWidgetExclusive = new HeaderWidgetExclusive(view, false);
        mContactButton = view.findViewById(R.id.contact_button);
        ViewHelper.setClickListener(mContactButton, this);

        FontHelper.setTypeface(view);

        if (!super.onCreateViewHelper(view)) {
            return view;
        }


        return view;
    }

    @Override
    protected void setGameData() {
        if (mGame == null) {
            return;
        }
        mHeaderWidgetExclusive.setGameData(mGame);
    }

    @Override
    public void onClick(View view) {

        if (mGame == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The contact button is the only view wired to this listener, so it is the only id
        // checked.
        if (view.getId() == R.id.contact_button) {
            attemptComplain(activity, mGame);
        }
    }

    /**
     * Static so other screens can open the same complaint email without this fragment. It does
     * nothing if the activity, the game or the current login session is null.
     */
    public static void attemptComplain(Activity activity, WinGameV1 game) {

        if (activity == null) {
            return;
        }

        if (game == null) {
            return;
        }

        // Read from default shared preferences; this is whatever code was last submitted on the
        // exclusive-code screen, or "" if none was ever stored.
        String lastCode = WinGameExclusiveCodeFragment.getLastCode();

        LoginResponse loginResponse = Session.instance().get();
        if (loginResponse == null) {
            return;
        }

        // The code slot gets " (" + code + ")" only when a code exists, for example "AB12" becomes
        // " (AB12)"; with no stored code the slot gets "", so the body has no empty brackets.
        EmailHelper.startActivity(
                activity,
                activity.getString(R.string.contact_email),
                activity.getString(R.string.win_game_exclusive_can_not_play_email_subject),
                activity.getString(
                        R.string.win_game_exclusive_can_not_play_email_body_format,
                        game.title,
                        TextUtils.isEmpty(lastCode)
                                ? ""
                                : " (" + lastCode + ")",
                        loginResponse.getFullName(),
                        loginResponse.id));
    }
}
