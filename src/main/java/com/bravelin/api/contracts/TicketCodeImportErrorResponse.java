/*
 * Error reply for a code import, giving remaining attempts and blocked minutes.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class TicketCodeImportErrorResponse extends BaseResponse implements Serializable {
  public Integer remaining;
  public Integer blocked_minutes;

  /**
   * A missing value reads as 0.
   */
  public int getRemaining() {
    return remaining == null ? 0 : remaining;
  }

  /**
   * Also 0 when absent.
   */
  public int getBlockedMinutes () {
    return blocked_minutes == null ? 0 : blocked_minutes;
  }
}
