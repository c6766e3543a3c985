/*
 * Paged list of pages plus a separate own_page entry.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.community.Page;

import java.io.Serializable;

public class PostDestinationsResponse
        extends BaseResponsePagedList<Page>
        implements Serializable {

    public Page own_page;
}
