/*
 * Reply to a ticket upload, giving its id, title and resource.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.HasId;

import java.io.Serializable;

public class TicketUploadResponse extends BaseResponse implements HasId, Serializable {
  public Integer id;
  public String title;
  public String ticket; // resource

  @Override
  public int getId () {
    // A missing id reads as 0.
    return id == null ? 0 : id;
  }
}
