/*
 * Mutable state gathered while the user adds a ticket: event details, code, image path or file
 * uri, and barcode format. type holds a string resource id naming the chosen method. getTicketType
 * turns the barcode format name into a TicketCustomImportContract type.
 */
package com.bravelin.api.contracts;

import android.net.Uri;

import com.bravelin.R;
import com.bravelin.api.data.EventHighlighted;
import com.google.zxing.BarcodeFormat;

import java.util.Calendar;

public class TicketAddSession {
  public int _event_id;
  public String _event_name;
  public Calendar _event_date;
  public String _ticket_barcode_image_path;
  public String _ticket_code;
  public String _ticket_name;
  public String _ticket_title;
  public EventHighlighted _event;
  public Uri _ticket_uri;
  public long _ticket_size;
  public String _ticket_format;
  /**
   * The isType* checks compare this against R.string resource ids.
   */
  public int type;

  public int getType () {
    return type;
  }
  public boolean isTypeScan () {
    return type == R.string.ticket_add_scan_code;
  }
  public boolean isTypeClaim () {
    return type == R.string.ticket_add_claim_code;
  }
  public boolean isTypeUpload () {
    return type == R.string.ticket_add_upload;
  }

  /**
   * Matches the ZXing BarcodeFormat name ignoring case, so "qr_code" gives "qr"; null or any other
   * format gives null.
   */
  public String getTicketType () {
    if (BarcodeFormat.EAN_13.name ().equalsIgnoreCase (_ticket_format))
      return TicketCustomImportContract.Types.Ean13;
    if (BarcodeFormat.CODE_39.name ().equalsIgnoreCase (_ticket_format))
      return TicketCustomImportContract.Types.Code39;
    if (BarcodeFormat.QR_CODE.name ().equalsIgnoreCase (_ticket_format))
      return TicketCustomImportContract.Types.QR;
    if (BarcodeFormat.CODE_128.name ().equalsIgnoreCase (_ticket_format))
      return TicketCustomImportContract.Types.Code128;
    return null;
  }

}
