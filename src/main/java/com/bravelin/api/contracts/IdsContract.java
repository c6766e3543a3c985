/*
 * Generic request wrapping a collection of ids; the no-argument constructor starts with an empty
 * ArrayList rather than null.
 */
package com.bravelin.api.contracts;

import java.util.ArrayList;
import java.util.Collection;

public class IdsContract<T> {
    public Collection<T> ids;

    public IdsContract(Collection<T> ids) {
        this.ids = ids;
    }

    public IdsContract() { this.ids = new ArrayList<>(); }
}
