/*
 * Paged list of tab definitions. The list can be searched by id.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.TabDefinition;

public class EventsHighlightedListsResponse extends BaseResponsePagedList<TabDefinition> {

    /**
     * Linear scan that skips null entries. Returns false at once when results is null or empty.
     */
    public boolean containsList(int id) {
        boolean result = false;
        if ((results != null) && !results.isEmpty()) {
            for (TabDefinition list : results) {
                if ((list != null) && (list.getId() == id)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
