/*
 * A list of form entries that can be read into a PersonPersonalization. The caller passes the
 * entry names that stand for each person field. Each entry name is compared against those field
 * names, and a matching entry's value fills that field.
 */
package com.bravelin.api.data.form;

import android.text.TextUtils;

import com.bravelin.api.data.PersonPersonalization;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;

public class FormEntries extends ArrayList<FormEntry> implements Serializable {

    /**
     * Returns null only for an empty list; otherwise returns a new person even if no entry
     * matched. An empty or null field name disables that field.
     */
    public PersonPersonalization getPerson(String first_name, String last_name, String email, String age, String gender) {
        if (this.isEmpty()) return null;

        PersonPersonalization person = new PersonPersonalization();

        for (FormEntry entry: this) {
            if (entry == null) continue;

            // The else-if chain lets an entry fill at most one field, tried in order first name,
            // last name, email, age, gender. If the same name is passed for first_name and email,
            // only first_name is filled. A later entry with a matching name overwrites an earlier
            // one.
            if (!TextUtils.isEmpty(first_name) && Tools.equalsIgnoreCase(entry.name, first_name)) {
                person.first_name = entry.getValueString();
            } else if (!TextUtils.isEmpty(last_name) && Tools.equalsIgnoreCase(entry.name, last_name)) {
                person.last_name = entry.getValueString();
            } else if (!TextUtils.isEmpty(email) && Tools.equalsIgnoreCase(entry.name, email)) {
                person.email = entry.getValueString();
            } else if (!TextUtils.isEmpty(age) && Tools.equalsIgnoreCase(entry.name, age)) {
                person.setAge(entry.getValueInteger());
            } else if (!TextUtils.isEmpty(gender) && Tools.equalsIgnoreCase(entry.name, gender)) {
                person.gender = entry.getValueEnum(PersonPersonalization.GenderDictionary);
            }
        }

        return person;
    }
}
