/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.bravelin.api.data;

public class Translations
{
}
