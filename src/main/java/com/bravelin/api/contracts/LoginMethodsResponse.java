/*
 * Describes the account's login methods and whether a password is set. getMethod scans the list
 * for the first non-null entry whose method string equals the key. isConnected builds on getMethod
 * and returns false when no such entry exists. Each Boolean flag is read through a helper that
 * maps null to false.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginMethodsResponse extends BaseResponse implements Serializable {
    public Boolean password_set;
    public ArrayList<LoginMethod> methods = new ArrayList<>();

    public boolean isPasswordSet() {
        return null != password_set && password_set;
    }

    /**
     * Returns null for a null or empty list or when nothing matches; if several entries share one
     * type, the first in list order wins.
     */
    public LoginMethod getMethod(String key) {
        if (null == methods) return null;
        if (methods.isEmpty()) return null;

        for (LoginMethod m : methods)
            if (null == m) continue;
            else if (m.isMethodType(key)) return m;
        return null;
    }

    public boolean isConnected(String methodType) {
        LoginMethod m = getMethod(methodType);
        return null != m && m.isConnected();
    }

    public static class LoginMethod implements Serializable {
        public String method;
        public String value;
        public String name;
        public Boolean connected;
        public Boolean validated;
        public Boolean can_validate;

        public boolean isMethodType(String methodType) {
            return TextUtils.equals(method, methodType);
        }

        public boolean hasValue() {
            return false == TextUtils.isEmpty(value);
        }

        public boolean isConnected() {
            return null != connected && connected;
        }

        public boolean isValidated() {
            return null != validated && validated;
        }

        public boolean canValidate() {
            return null != can_validate && can_validate;
        }
    }

    /**
     * String keys to pass to getMethod and isConnected, matched against LoginMethod.method.
     */
    public static class LoginMethodType {
        public static final String Phone = "phone";
        public static final String Email = "email";
        public static final String Facebook = "facebook";
        public static final String Apple = "apple";
    }
}
