/*
 * Group join request with a sharing link uuid and a confirmation flag.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class EventMapJoinGroupContract  extends BaseContract implements Serializable {
    public String sharing_link_uuid;
    public boolean confirmation;
}
