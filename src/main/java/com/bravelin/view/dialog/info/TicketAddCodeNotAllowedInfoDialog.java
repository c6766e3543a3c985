/*
 * Shows an info dialog built from the not-allowed ticket code title, description and photo, with
 * enter-another-code and close buttons, and remembers which one was pressed. onCreate has to run
 * before any click, because the click handler passes on the ok view that onCreate looks up.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;

public class TicketAddCodeNotAllowedInfoDialog extends InfoDialog implements View.OnClickListener {

  private int selection;
  private View ok;

  public TicketAddCodeNotAllowedInfoDialog(Context context) {

    super(R.layout.dialog_info_ticket_add_code_not_allowed, context, R.string.ticket_add_error_code_not_allowed_title, R.string.ticket_add_error_code_not_allowed_desc, R.string.enter_another_code, R.string.close, null);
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
        // The parent handler gets the ok view for either button, so callers can tell the buttons
        // apart only through getSelection.
        super.onClick(ok);
        break;

    }

  }

}
