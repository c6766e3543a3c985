/*
 * Base callback with no-op success and failure hooks, so subclasses override only what they need.
 */
package com.bravelin.tools.handler;

public abstract class SuccessHandler {

    public void onSuccess() {
        //nothing
    }

    public void onFailure() {
        //nothing
    }
}
