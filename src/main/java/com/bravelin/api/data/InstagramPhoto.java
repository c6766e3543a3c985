/*
 * Serializable subtype of EventVenueBase that adds only a fixed serialVersionUID.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class InstagramPhoto extends EventVenueBase implements Serializable {
    private static final long serialVersionUID = 7677333859364761868L;
}
