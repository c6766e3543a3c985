/*
 * Static entry points that forward to zxing-android-embedded's IntentIntegrator and wrap its
 * result in this package's IntentResult. A scan starts through forSupportFragment and returns to
 * the fragment's onActivityResult, where parseActivityResult reads it.
 */
package com.bravelin.scan.integration;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The ticket code scanner: zxing-android-embedded's integrator, reached under the name this code
 * imports. forSupportFragment gives the library's integrator, whose setters configure the scan
 * and whose initiateScan starts its capture screen for the fragment's result.
 */
public class IntentIntegrator {

    public static com.google.zxing.integration.android.IntentIntegrator forSupportFragment(Fragment fragment) {
        return com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(fragment);
    }

    /**
     * Null when the result does not belong to a scan.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // The library returns null for a request code that is not its own, and that null is passed
        // on unwrapped.
        return result == null ? null : new IntentResult(result);
    }
}
