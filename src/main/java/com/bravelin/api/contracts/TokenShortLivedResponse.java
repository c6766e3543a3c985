/*
 * Status reply carrying a single short-lived token string.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class TokenShortLivedResponse extends BaseStatusResponse implements Serializable {
  public String token;
}
