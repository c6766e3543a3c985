/*
 * Request contract for universal search that adds nothing to SearchFilter except a public
 * no-argument constructor.
 */
package com.bravelin.api.contracts.search;

import java.io.Serializable;

public class SearchUniversalContract extends SearchFilter implements Serializable {

    public SearchUniversalContract() {

    }
}
