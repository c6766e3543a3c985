/*
 * Paged list of Page entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.community.Page;

public class MentionsResponse extends BaseResponsePagedList<Page> {
}
