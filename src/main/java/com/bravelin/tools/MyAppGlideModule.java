/*
 * Declares an empty class with no fields or methods.
 */
package com.bravelin.tools;

public class MyAppGlideModule {
}
