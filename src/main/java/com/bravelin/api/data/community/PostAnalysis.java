/*
 * Serializable response describing an analysed link, held by PostAdd as _link_analysis, with
 * fields for type, domain, url, author, title, text and thumbnail. The has and is helpers let
 * callers test for optional parts without null checks.
 */
package com.bravelin.api.data.community;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.Photo;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PostAnalysis extends BaseResponse implements Serializable {
    public String type;
    public String domain;
    public String url;
    public String author_name;
    public String author_url;
    public String title;
    public String text;
    public Photo thumbnail;

    public boolean hasPhoto() { return thumbnail != null; }
    // TextUtils.equals treats two nulls as equal, so isType(null) is true when no type was set.
    public boolean isType(String type) { return TextUtils.equals(this.type, type); }
    // An empty url counts as absent, the same as null; the author checks follow the same rule.
    public boolean hasUrl() { return !TextUtils.isEmpty(this.url); }
    public boolean hasAuthorName() { return !TextUtils.isEmpty(this.author_name); }
    public boolean hasAuthorUrl() { return !TextUtils.isEmpty(this.author_url); }

    public String getAuthorName() {
        return this.author_name;
    }

    public String getAuthorUrl() {
        return this.author_url;
    }
}
