/*
 * Shows an info dialog built from the used ticket code title, description and photo, with
 * enter-another-code and close buttons, and remembers which one was pressed. onCreate must run
 * before a click, since the click handler passes on the ok view that onCreate looks up.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;

public class TicketAddCodeUsedInfoDialog extends InfoDialog implements View.OnClickListener {

  /**
   * Holds the id of the last pressed button, cancel_button or ok_button, and stays 0 until a click
   * arrives.
   */
  private int selection;
  private View ok;

  public TicketAddCodeUsedInfoDialog(Context context) {

    super(R.layout.dialog_info_ticket_add_code_used, context, R.string.ticket_add_error_code_used_title, R.string.ticket_add_error_code_used_desc, R.string.enter_another_code, R.string.close, null);
    setPhoto(R.drawable.ic_ticket_add_scan_incorrect_code_200dp);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    View root = getRoot();
    ok = root.findViewById(R.id.ok_button);

  }

  public int getSelection() {

    return selection;

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.cancel_button :
      case R.id.ok_button :
        selection = v.getId();
        super.onClick(ok);
        break;

    }

  }

}
