/*
 * Contract for fragments that report view events and time spent. StatProviderActivityHelper uses
 * it to start timing, send and stop on page changes and on pause.
 */
package com.bravelin.stats;

public interface StatProvider {

    String getStatEventName();
    StatViewEvent getStatEvent();

    void sendStatEvent();

    long getTimeSpent();
    void startTimeSpent();
    void stopTimeSpent();

    boolean isSendingStatsOnChangingTab();
    boolean isSendingStatsOnPause();
}
