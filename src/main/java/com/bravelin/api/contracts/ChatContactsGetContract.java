/*
 * Request body asking for chat contacts since a given Calendar moment.
 */
package com.bravelin.api.contracts;

import java.util.Calendar;

public class ChatContactsGetContract extends BaseContract {
    public Calendar since;
}
