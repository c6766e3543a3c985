/*
 * Paged list of products, plus a last_update string sent with the response.
 */
package com.bravelin.api.contracts.shop;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.shop.v1.Product;

public class ProductsResponse extends BaseResponsePagedList<Product> {

    public String last_update;
}
