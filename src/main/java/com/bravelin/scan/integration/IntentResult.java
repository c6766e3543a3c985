/*
 * Wraps the library's scan result and forwards each getter to it unchanged.
 */
package com.bravelin.scan.integration;

/**
 * A scan's result: the code read, its barcode format and, when asked for, the saved barcode image.
 * A cancelled scan has no contents.
 */
public class IntentResult {
    private final com.google.zxing.integration.android.IntentResult result;

    /**
     * Package-private, so only IntentIntegrator builds one, and only from a non-null result.
     */
    IntentResult(com.google.zxing.integration.android.IntentResult result) {
        this.result = result;
    }

    public String getContents() {
        return result.getContents();
    }

    public String getFormatName() {
        return result.getFormatName();
    }

    public String getBarcodeImagePath() {
        return result.getBarcodeImagePath();
    }
}
