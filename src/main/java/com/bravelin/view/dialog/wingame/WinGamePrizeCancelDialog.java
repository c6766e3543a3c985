/*
 * Asks a yes/no question about cancelling a won prize. The title and description text depend on
 * the prize kind.
 */
package com.bravelin.view.dialog.wingame;

import android.content.Context;
import android.view.View;

import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.dialog.GenericDialog;

public class WinGamePrizeCancelDialog extends GenericDialog implements View.OnClickListener {

  public WinGamePrizeCancelDialog(final Context fragment, final Prize prize, final boolean withSecondDesc, final SuccessHandler listener) {

    // Both texts check the kinds in the same order: guest list, then bar deal, then other, and
    // anything else falls to ticket. A null prize therefore gets the ticket texts. Only the
    // guest-list description looks at withSecondDesc and picks desc_2 when it is true. The title
    // is upper-cased in the default locale.
    super(fragment, fragment.getString(prize != null && prize.isGuestList() ? R.string.win_game_prize_dialog_cancel_guest_list_title : (prize != null && prize.isBarDeal() ? R.string.win_game_prize_dialog_cancel_bar_deal_title : (prize != null && prize.isOther() ? R.string.win_game_prize_dialog_cancel_other_title : R.string.win_game_prize_dialog_cancel_ticket_title))).toUpperCase(), fragment.getString(prize != null && prize.isGuestList() ? (withSecondDesc ? R.string.win_game_prize_dialog_cancel_guest_list_desc_2 : R.string.win_game_prize_dialog_cancel_guest_list_desc) : (prize != null && prize.isBarDeal() ? R.string.win_game_prize_dialog_cancel_bar_deal_desc : (prize != null && prize.isOther() ? R.string.win_game_prize_dialog_cancel_other_desc : R.string.win_game_prize_dialog_cancel_ticket_desc))), fragment.getString(R.string.yes), fragment.getString(R.string.no), R.color.text, listener);

  }

}
