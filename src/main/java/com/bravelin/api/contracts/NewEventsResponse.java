/*
 * Paged list of EventHighlighted entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.EventHighlighted;

public class NewEventsResponse extends BaseResponsePagedList<EventHighlighted> {

}
