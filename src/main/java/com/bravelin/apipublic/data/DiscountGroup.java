/*
 * Groups the discounts offered for one product, keyed by product_uuid; discounts starts as an
 * empty list.
 */
package com.bravelin.apipublic.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DiscountGroup implements Serializable {
    public String               product_uuid;
    public ArrayList<Discount>  discounts   = new ArrayList<>();
}
