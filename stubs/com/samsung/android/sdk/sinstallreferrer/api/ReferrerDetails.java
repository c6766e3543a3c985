// Replaces com.samsung.android.sdk.sinstallreferrer.api.ReferrerDetails (see
// InstallReferrerClient.java): the referrer a connected client would report.
package com.samsung.android.sdk.sinstallreferrer.api;

public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
