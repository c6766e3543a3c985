package com.bravelin.api.contracts.shop;

import com.bravelin.api.data.shop.v1.Product;

/**
 * Used to deserialize single product response.
 */
public class ProductResponse extends Product {
}
