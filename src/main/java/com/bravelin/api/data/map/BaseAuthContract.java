/*
 * Base for request bodies that need a token field alongside BaseContract's JSON helpers.
 */
package com.bravelin.api.data.map;

public class BaseAuthContract extends BaseContract {
    public String token;
}
