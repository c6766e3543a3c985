/*
 * Dictionary of string keys to string values that adds no members.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponseDictionary;

public class SocialsSetContract
        extends BaseResponseDictionary<String, String> {
}
