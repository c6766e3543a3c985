/*
 * Callback that Mentions calls to show or hide the suggestion list.
 */
package com.bravelin.view.widget.mentions;

/**
 * Told when mention suggestions should be shown (a mention is being typed) or hidden.
 */
public interface SuggestionsListener {
    void displaySuggestions(boolean display);
}
