/*
 * Status reply holding a JWT access and refresh pair.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class TokenJWTResponse extends BaseStatusResponse implements Serializable {
  public TokenJWT jwt;

  public class TokenJWT {
    public String access;
    public String refresh;
  }

  /**
   * Returns the access token only, or null when no jwt object came back.
   */
  public String getToken () {
    return jwt == null ? null : jwt.access;
  }
}
