/*
 * Request body that carries a discount code to add.
 */
package com.bravelin.apipublic.contracts;

import java.io.Serializable;

public class DiscountAddRequest extends BaseRequest implements Serializable {
    public String code;
}
