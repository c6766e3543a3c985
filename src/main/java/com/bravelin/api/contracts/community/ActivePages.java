/*
 * Paged list of PageRealm items that adds no members to the paged base.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.db.realm.community.PageRealm;

import java.io.Serializable;

public class ActivePages extends BaseResponsePagedList<PageRealm> implements Serializable {
}
