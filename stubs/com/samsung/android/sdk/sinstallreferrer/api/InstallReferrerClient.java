// Replaces com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient (Samsung's Galaxy
// Store install referrer, served by no registry; it binds to a store service that is not here): a
// plain stand-in whose connection always finishes with FEATURE_NOT_SUPPORTED, so no referrer is
// ever reported.
package com.samsung.android.sdk.sinstallreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    private static final int FEATURE_NOT_SUPPORTED = 2;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        // Calls back at once, inside this call, where the real client answers only after binding
        // its service.
        listener.onInstallReferrerSetupFinished(FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Service not connected.");
    }

    public void endConnection() {
    }
}
