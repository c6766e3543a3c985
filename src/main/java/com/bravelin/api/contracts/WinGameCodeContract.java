/*
 * Request body carrying a single code string, shaped like the sample JSON.
 */
package com.bravelin.api.contracts;

/*
{"code": "123"}
 */
public class WinGameCodeContract extends BaseContract {
    public String code;
}
