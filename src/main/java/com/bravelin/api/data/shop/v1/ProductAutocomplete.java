/*
 * Autocomplete suggestion whose toString returns only its name, or null if the name is unset.
 */
package com.bravelin.api.data.shop.v1;

import java.io.Serializable;

public class ProductAutocomplete implements Serializable {
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
