/*
 * Request body carrying one ticket code; the no-argument constructor leaves it null.
 */
package com.bravelin.api.contracts;

public class TicketCodeImportContract {
  public TicketCodeImportContract () {
  }
  public TicketCodeImportContract (String ticket_code) {
    this.code = ticket_code;
  }
  public String code;
}
