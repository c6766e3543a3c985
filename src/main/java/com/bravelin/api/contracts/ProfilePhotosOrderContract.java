/*
 * One photo's new position in a profile photo ordering.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class ProfilePhotosOrderContract implements Serializable {
    public int photo_id;
    public int position;
}
