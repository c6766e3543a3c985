/*
 * Reduces a paged list of permission records to the permission names that are usable, skipping
 * null, disabled or unnamed entries.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

public class FacebookPermissionsResponse extends BaseResponsePagedList<FacebookPermission> implements Serializable {

    public Collection<String> getPermissionNames() {
        // A HashSet drops duplicate names; an empty list gives an empty set, never null.
        HashSet<String> ret = new HashSet<>();
        if ( false == this.isEmpty() )
            for ( FacebookPermission o : this.results )
                if ( o == null || false == o.isEnabled() || false == o.hasName() )
                    continue;
                else
                    ret.add(o.permission_name);
        return ret;
    }

}
