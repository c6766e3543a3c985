/*
 * Request body carrying post text, shaped like the sample JSON.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseContract;

/*
{"text":"some post text"}
 */
public class PostAnalysisContract extends BaseContract {

    public String text;
}
