/*
 * Changelog reply with entries, two lists of deleted ids and a timestamp string; the lists start
 * empty rather than null.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Changelog;

import java.util.ArrayList;

public class ChangelogResponse extends BaseResponse {
    public static final int Platform = 0;

    public ArrayList<Changelog> changelogs = new ArrayList<>();
    public ArrayList<Integer> deleted_ids = new ArrayList<>();
    public ArrayList<Integer> deleted_records_ids = new ArrayList<>();

    public String timestamp;
}
