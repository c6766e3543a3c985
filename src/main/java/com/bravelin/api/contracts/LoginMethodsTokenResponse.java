/*
 * Response with a token and its expiry string; getExpiresAt converts the string through the
 * inherited getDateAlsoISO helper, passing in the cached calendar and storing the result.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;
import java.util.Calendar;

public class LoginMethodsTokenResponse extends BaseResponse implements Serializable {
    public String token;
    public String expires_at;

    private Calendar _expires_at_calendar;
    public Calendar getExpiresAt() {
        return _expires_at_calendar = getDateAlsoISO(expires_at, _expires_at_calendar);
    }
}
