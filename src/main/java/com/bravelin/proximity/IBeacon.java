/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.bravelin.proximity;

public class IBeacon {
}
