/*
 * Paged list of pages that adds no members to the paged base.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.community.Page;

import java.io.Serializable;

public class FollowedResponse
        extends BaseResponsePagedList<Page>
        implements Serializable {
}
