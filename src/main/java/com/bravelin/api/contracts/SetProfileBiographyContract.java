/*
 * Request setting the profile tag line, filled by setBiographyToHtml from plain text passed
 * through WebViewHelper.newLinesToBr.
 */
package com.bravelin.api.contracts;

import com.bravelin.tools.ui.WebViewHelper;

import java.io.Serializable;

public class SetProfileBiographyContract extends BaseContract implements Serializable {
    public String tag_line;

    public void setBiographyToHtml(String biographyPlainText){
        this.tag_line = WebViewHelper.newLinesToBr(biographyPlainText);
    }
}
