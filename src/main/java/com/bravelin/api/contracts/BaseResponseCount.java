/*
 * A response with an optional count: getCount reads a missing count as 0, and hasCount tells that
 * case apart.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class BaseResponseCount extends BaseResponse implements Serializable {
    public Integer count;

    public int getCount() {
        return count == null ? 0 : count;
    }

    public boolean hasCount() {
        return count != null;
    }
}
