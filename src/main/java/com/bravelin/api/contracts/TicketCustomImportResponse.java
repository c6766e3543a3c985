/*
 * Reply to a ticket import, giving the new user ticket id and its event.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventNew;
import com.bravelin.api.data.HasId;

import java.io.Serializable;

public class TicketCustomImportResponse extends BaseResponse implements HasId, Serializable {
  public Integer user_ticket_id;
  public EventNew event;

  @Override
  public int getId () {
    // -1 stands for a missing id here.
    return user_ticket_id == null ? -1 : user_ticket_id;
  }
}
