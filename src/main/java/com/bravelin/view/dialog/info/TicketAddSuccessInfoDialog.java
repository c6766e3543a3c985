/*
 * Shows the ticket-added success dialog with open-ticketbox and close buttons. It keeps a
 * code-import or upload response handed in by the caller and records which button was pressed.
 * onCreate must run before a click, because the click handler passes on the ok view that onCreate
 * looks up.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;
import com.bravelin.api.contracts.TicketCodeImportResponse;
import com.bravelin.api.contracts.TicketUploadResponse;

public class TicketAddSuccessInfoDialog extends InfoDialog implements View.OnClickListener {

  private TicketCodeImportResponse codeImportResponse;
  private TicketUploadResponse uploadResponse;
  private int selection;
  private View ok;

  public TicketAddSuccessInfoDialog(Context fragment) {

    // This reuses the code-used layout, with the success title, description and photo.
    super(R.layout.dialog_info_ticket_add_code_used, fragment, R.string.ticket_add_success_title, R.string.ticket_add_success_desc, R.string.open_ticketbox, R.string.close, null);
    setPhoto(R.drawable.ic_ticket_add_ok_200dp);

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

  /**
   * The two setData overloads each replace only their own field, so a dialog can hold both
   * response kinds at once.
   */
  public void setData(TicketCodeImportResponse data) {

    codeImportResponse = data;

  }

  public void setData(TicketUploadResponse data) {

    uploadResponse = data;

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.cancel_button :
      case R.id.ok_button :
        // Either button stores its own id, and the parent handler then always gets the ok view.
        selection = v.getId();
        super.onClick(ok);
        break;

    }

  }

}
