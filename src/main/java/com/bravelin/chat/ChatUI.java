/*
 * Turns a chat API error body into a long toast. The JSON is parsed into a BaseResponse, and the
 * first error flag that matches picks the message. It returns whether a toast was shown.
 */
package com.bravelin.chat;

import android.content.Context;
import android.widget.Toast;

import com.bravelin.R;
import com.bravelin.apichat.contracts.BaseResponse;

public class ChatUI {

    public static boolean handleError(Context context, String errorBody) {
        if (context == null) return false;

        if (errorBody == null) return false;

        BaseResponse response = BaseResponse.fromJsonSafe(errorBody, BaseResponse.class);

        // Used when the body cannot be parsed or matches none of the known errors.
        int msg = R.string.error_chat_internal;
        // Checks run in this order and the first match wins, so an "exists" error outranks a
        // "private" one when both are present.
        if (response != null) {
            if (response.hasErrorChatExists()) {
                msg = R.string.error_chat_already_exists;
            }
            else if (response.hasErrorChatPrivate()) {
                msg = R.string.error_chat_private;
            }
            else if (response.hasErrorForbidden()) {
                msg = R.string.error_chat_forbidden;
            }
            else if (response.hasErrorRestricted()) {
                msg = R.string.error_chat_restricted;
            }
            else if (response.hasErrorNotFound()) {
                msg = R.string.error_chat_not_found;
            }
        }

        if (msg == R.string.empty) return false;

        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        return true;
    }
}
