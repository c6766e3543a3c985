/*
 * Callback for a Facebook sign-in: success passes a login response, and failure passes the
 * registration contract.
 */
package com.bravelin.tools.facebook;

import com.bravelin.api.contracts.FacebookRegisterContract;
import com.bravelin.api.contracts.LoginResponse;

public interface FacebookDoneHandler {
    void onSuccess(LoginResponse contract);

    void onFailure(FacebookRegisterContract contract);
}
