/*
 * Reply to a ticket code import, typed as an array of TicketCustomImportResponse items. The
 * constants are the raw error code strings the import can return, and received codes must match
 * them exactly as written.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class TicketCodeImportResponse extends BaseResponseArray<TicketCustomImportResponse> implements Serializable {
  /** Error codes for the ticket import. */

  public static final String ERROR_CODE_FORMAT_INVALID = "invalid_ticket_code_format";

  public static final String ERROR_CODE_BLOCKED = "blocked";

  public static final String ERROR_CODE_USED_BY_OTHER_USER =
          "used_by_another_user";
  public static final String ERROR_CODE_ALREADY_EXISTS =
          "ticket_code_already_exists";
  public static final String ERROR_CODE_IMPORT_NOT_ALLOWED =
          "ticket_code_not_allowed_for_import";
  public static final String ERROR_CODE_INCORRECT = "incorrect_code";
  public static final String ERROR_CODE_ALREADY_ADDED = "already_added";
  public static final String ERROR_CODE_EXPIRED = "expired_code";
  public static final String ERROR_CODE_INVALIDATED = "invalidated_code";
}
