/*
 * Paged list response whose items are community Page records; paging comes from the base class.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.community.Page;

public class LikesResponse extends BaseResponsePagedList<Page> {
}
