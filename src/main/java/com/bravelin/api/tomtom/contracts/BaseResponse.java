/*
 * Root type for TomTom responses, adding Serializable to the shared JSON base.
 */
package com.bravelin.api.tomtom.contracts;

import com.bravelin.api.contracts.BaseJson;

import java.io.Serializable;

public class BaseResponse extends BaseJson implements Serializable {
}
