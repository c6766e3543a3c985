/*
 * Response that carries a personalization form, which starts as an empty list.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.form.FormEntries;

import java.io.Serializable;

public class PrizePersonalizeV5Response extends BaseResponse implements Serializable {
    public FormEntries form;

    public PrizePersonalizeV5Response() {
        form = new FormEntries();
    }
}
