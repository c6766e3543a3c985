/*
 * Paged list of PersonInvite entries for sharing with friends.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.PersonInvite;

public class ShareFriendsResponse extends BaseResponsePagedList<PersonInvite> {
}
