/*
 * Request body for personalizing a prize: an owner status and a map of answers keyed by form entry
 * uuid, which fromEntries builds.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.form.FormEntries;
import com.bravelin.api.data.form.FormEntry;

import java.util.HashMap;

public class PrizePersonalizeContract extends BaseContract {
    public String owner_status;
    public HashMap<String, Object> personalization;
    public PrizePersonalizeContract() {
        this.personalization = new HashMap<>();
    }

    /**
     * A null entries list gives an empty map; a repeated uuid keeps the value of the later entry.
     */
    public static HashMap<String, Object> fromEntries(FormEntries entries) {
        HashMap<String, Object> result = new HashMap<>();
        if (entries != null)
            for (FormEntry entry : entries)
                result.put(entry.getUuid(), entry.value);
        return result;
    }
}
