/*
 * Contract with four notification switches, each true by default.
 */
package com.bravelin.api.contracts;

public class NotificationSettingsContract extends BaseContract {
    public boolean push_notifications_allowed = true;
    public boolean meet_ups = true;
    public boolean chats = true;
    public boolean events = true;
}
