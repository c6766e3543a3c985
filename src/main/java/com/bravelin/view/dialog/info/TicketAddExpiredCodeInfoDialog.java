/*
 * Shows the expired-code info dialog, using the shared code-error layout and the expired-code
 * photo, with enter-another-code and close buttons, and records the pressed one. onCreate must run
 * first, because the click handler passes on the ok view that onCreate looks up.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;

public class TicketAddExpiredCodeInfoDialog extends InfoDialog implements View.OnClickListener {

  private int selection;
  private View ok;

  public TicketAddExpiredCodeInfoDialog(Context context) {

    super(R.layout.dialog_info_ticket_add_code_error, context, R.string.ticket_add_error_expired_code_title, R.string.ticket_add_error_expired_code_desc, R.string.enter_another_code, R.string.close, null);
    setPhoto(R.drawable.ic_ticket_add_scan_expired_code_200dp);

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
        // Either button stores its own id here, then hands the ok view to the parent, so
        // getSelection is the only way to tell them apart.
        selection = v.getId();
        super.onClick(ok);
        break;

    }

  }

}
