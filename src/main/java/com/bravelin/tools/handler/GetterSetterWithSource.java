/*
 * Base for getting and setting a T through a source S; the defaults ignore writes and return null.
 */
package com.bravelin.tools.handler;

public class GetterSetterWithSource<T, S> {

    public void set (S s, T t) {
        //nothing
    }

    public T get (S s) {
        //nothing
        return null;
    }
}
