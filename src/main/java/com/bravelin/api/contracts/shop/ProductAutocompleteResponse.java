/*
 * Paged list response whose items are product autocomplete entries, with no extra fields.
 */
package com.bravelin.api.contracts.shop;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.shop.v1.ProductAutocomplete;

public class ProductAutocompleteResponse extends BaseResponsePagedList<ProductAutocomplete> {
}
