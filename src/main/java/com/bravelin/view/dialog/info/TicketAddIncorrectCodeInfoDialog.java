/*
 * Shows the incorrect-code info dialog, using the shared code-error layout, with try-again and
 * close buttons, and records which was pressed. onCreate must run before a click, since the click
 * handler passes on the ok view that onCreate looks up.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;

public class TicketAddIncorrectCodeInfoDialog extends InfoDialog implements View.OnClickListener {

  private int selection;
  private View ok;

  public TicketAddIncorrectCodeInfoDialog(Context context) {

    // The positive button reads try_again here, not enter_another_code as in the other code-error
    // dialogs.
    super(R.layout.dialog_info_ticket_add_code_error, context, R.string.ticket_add_error_incorrect_code_title, R.string.ticket_add_error_incorrect_code_desc, R.string.try_again, R.string.close, null);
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
