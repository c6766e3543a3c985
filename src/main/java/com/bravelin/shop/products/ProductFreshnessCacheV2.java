/*
 * Fixes the key type to String, giving a concrete class the stored cache can be read back as.
 */
package com.bravelin.shop.products;

public class ProductFreshnessCacheV2 extends PreferenceCache<String> {
}
