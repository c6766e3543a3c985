/*
 * Request body naming the shopping cart and the product to reserve.
 */
package com.bravelin.apipublic.contracts;

import java.io.Serializable;

public class ReservationRequest extends BaseRequest implements Serializable {
    public String shopping_cart_uuid;
    public String product_uuid;
}
