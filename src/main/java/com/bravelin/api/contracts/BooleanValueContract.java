/*
 * Request body wrapping one nullable Boolean, which the constructor can set.
 */
package com.bravelin.api.contracts;

public class BooleanValueContract extends BaseContract {
    public BooleanValueContract() {
    }

    public BooleanValueContract(Boolean value) {
        this.value = value;
    }

    public Boolean value;
}
