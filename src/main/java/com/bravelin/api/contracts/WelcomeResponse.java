/*
 * Serializable response with welcome text, a deeplink and a list of highlighted strings that
 * starts empty.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;
import java.util.ArrayList;

public class WelcomeResponse extends BaseResponse implements Serializable {
    public ArrayList<String> highlighted = new ArrayList<>();
    public String text;
    public String deeplink;
}
