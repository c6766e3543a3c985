/*
 * Generic TomTom response that holds a list of results of one element type.
 */
package com.bravelin.api.tomtom.contracts;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseResponseArray<T> extends BaseResponse implements Serializable {

    public ArrayList<T> results = new ArrayList<>();

    /**
     * A null or empty results list counts as empty.
     */
    public boolean isEmpty() {
        return results == null || results.isEmpty();
    }

}
