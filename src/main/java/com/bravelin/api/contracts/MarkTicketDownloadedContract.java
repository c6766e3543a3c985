/*
 * Contract with a token and the prize id of a downloaded ticket.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class MarkTicketDownloadedContract extends BaseContract implements Serializable {
    public String token;
    public int prizeId;
}
