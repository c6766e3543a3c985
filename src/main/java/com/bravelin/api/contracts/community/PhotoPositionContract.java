/*
 * Carries a photo position integer, shaped like the sample JSON.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;

/*
{"position":50}
*/
public class PhotoPositionContract extends BaseResponse implements Serializable {

    public int position;

    public PhotoPositionContract(int p) {
        this.position = p;
    }

    /**
     * The no-argument constructor leaves position at 0.
     */
    public PhotoPositionContract() { }
}
