/*
 * Posting permissions for a page, shaped like the sample JSON; a missing flag reads as false
 * through its getter.
 */
package com.bravelin.api.contracts.community;

import java.io.Serializable;

/*
{
	"all": true,
	"owner": false
}
 */
public class PagePostingContract implements Serializable {

    public Boolean all;
    public boolean isAll() { return this.all == null ? false : this.all; }

    public Boolean owner;
    public boolean isOwner() { return this.owner == null ? false : this.owner; }
}
