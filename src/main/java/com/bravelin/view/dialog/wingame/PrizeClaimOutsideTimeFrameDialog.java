/*
 * Explains that a bar-deal prize cannot be claimed right now. When the claim response holds a
 * valid closest claiming window, the dialog adds a line with that window. onCreate formats the
 * window into description_2, and the first description shows only if that text is shown. A null
 * response or range leaves both hidden.
 */
package com.bravelin.view.dialog.wingame;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.PrizeBarDealClaimResponse;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.dialog.GenericDialog;

public class PrizeClaimOutsideTimeFrameDialog extends GenericDialog implements View.OnClickListener {

  private final PrizeBarDealClaimResponse data;

  private View mDesc1;
  private TextView mDesc2;

  public PrizeClaimOutsideTimeFrameDialog(final Context fragment, final PrizeBarDealClaimResponse data, final SuccessHandler listener) {

    super(R.layout.dialog_prize_claim_outside_time_frame, fragment, R.string.win_game_prize_dialog_bar_deal_outside_time_frame_title, R.string.win_game_prize_dialog_bar_deal_outside_time_frame_desc, R.string.empty, R.string.close, R.color.text, listener);

    this.data = data;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    View root = getRoot();

    mDesc1 = root.findViewById(R.id.description);
    mDesc2 = root.findViewById(R.id.description_2);

    // A null response gives a null range, so no window line is built.
    PrizeBarDealClaimResponse.DateRange range = data == null ? null : data.getClosestClaimingHours();

    String desc = null;
    if (range != null && range.isValid()) {

      // Builds two lines: the date of the range start, then the start and end times joined by " -
      // ". All three parts use the shared BaseApplication formats.
      desc = BaseApplication.DateFormat.format(range.getStart().getTime()) + "\n";
      desc += BaseApplication.HourMinuteFormat.format(range.getStart().getTime()) + " - " + BaseApplication.HourMinuteFormat.format(range.getEnd().getTime());

    }

    ViewHelper.setOrHide(mDesc2, desc);
    // description is shown exactly when description_2 ended up visible, so the lead-in text never
    // appears without a window below it.
    ViewHelper.setVisible(mDesc1, ViewHelper.anyVisible(mDesc2));

  }

}
