/*
 * Paged list of Profile items.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Profile;

public class ProfilesResponse extends BaseResponsePagedList<Profile> {
}
