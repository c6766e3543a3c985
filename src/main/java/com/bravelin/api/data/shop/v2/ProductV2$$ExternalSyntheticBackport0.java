/*
 * Declares an empty final class with no fields or methods.
 */
package com.bravelin.api.data.shop.v2;

public final class ProductV2$$ExternalSyntheticBackport0 {}
