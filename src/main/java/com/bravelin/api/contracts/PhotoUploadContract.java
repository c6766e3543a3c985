/*
 * Contract with a file string, an untyped id and a tag id list.
 */
package com.bravelin.api.contracts;

import java.util.ArrayList;

public class PhotoUploadContract extends BaseContract {
    public String file;
    public Object id;
    public ArrayList<Integer> tags = new ArrayList<>();
}
