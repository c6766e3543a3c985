/*
 * Request listing notification ids to mark read; the constructor copies the given non-null list.
 */
package com.bravelin.api.contracts;

import java.util.ArrayList;
import java.util.List;

public class SetNotificationsReadContract extends BaseContract {
    public ArrayList<Integer> ids = new ArrayList<Integer>();

    public SetNotificationsReadContract(List<Integer> ids){
        this.ids.addAll(ids);
    }
}
