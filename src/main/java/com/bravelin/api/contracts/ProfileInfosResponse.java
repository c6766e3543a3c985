/*
 * Paged list of ProfileInfo items.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.ProfileInfo;

public class ProfileInfosResponse extends BaseResponsePagedList<ProfileInfo> {
}
