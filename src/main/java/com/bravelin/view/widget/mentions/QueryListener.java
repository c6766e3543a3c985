/*
 * Callback that Mentions calls with each new @query as it changes.
 */
package com.bravelin.view.widget.mentions;

/**
 * Receives what is typed after "@" while a mention is being written ("" right after the "@").
 */
public interface QueryListener {
    void onQueryReceived(String query);
}
