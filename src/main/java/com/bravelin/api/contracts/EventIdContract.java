/*
 * Request body carrying one event id as a long.
 */
package com.bravelin.api.contracts;

public class EventIdContract extends BaseContract {
  public long event_id;
}
