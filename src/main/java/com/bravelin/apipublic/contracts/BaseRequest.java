/*
 * Empty common parent shared by the public API request bodies.
 */
package com.bravelin.apipublic.contracts;

public class BaseRequest {
}
