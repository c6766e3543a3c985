/*
 * Base callback that processes one object and reports a boolean, false unless overridden.
 */
package com.bravelin.tools.handler;

public abstract class ProcessHandler<T> {

    public boolean onProcess(T object) {
        return false;

    }

}
