/*
 * Adds an email field, plus a shared static map from gender strings to integer codes that is
 * filled once when the class loads.
 */
package com.bravelin.api.data;

import java.util.HashMap;

public class PersonPersonalization extends PersonBase {

    public static HashMap<String, Integer> GenderDictionary = new HashMap<>();
    static{
        GenderDictionary.put("male", 1);
        GenderDictionary.put("female", 2);
        GenderDictionary.put("nonbinary", 0);
    }

    public String email;


}
