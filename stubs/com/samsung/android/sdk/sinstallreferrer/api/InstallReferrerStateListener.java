// Replaces com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerStateListener (see
// InstallReferrerClient.java).
package com.samsung.android.sdk.sinstallreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
