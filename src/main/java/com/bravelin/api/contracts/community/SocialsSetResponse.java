/*
 * Response type that adds no members to its base.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponse;

public class SocialsSetResponse extends BaseResponse {
}
