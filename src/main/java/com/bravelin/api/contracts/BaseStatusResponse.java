/*
 * Status response with a numeric status and an optional app update. Only code 2 counts as
 * outdated, and a null status never does.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.AppUpdate;

public class BaseStatusResponse extends BaseResponse {
    public static final int STATUS_CODE_OK = 1;
    public static final int STATUS_CODE_OUTDATED = 2;

    public Integer status;
    public AppUpdate app_update;

    public boolean isStatusOutdated() {
        return status != null && status == STATUS_CODE_OUTDATED;
    }

    public boolean hasAppUpdate() {
        return app_update != null;
    }
}
