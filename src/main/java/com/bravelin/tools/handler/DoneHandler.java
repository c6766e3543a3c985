/*
 * Callback that receives either a result of type T or the Throwable that prevented it.
 */
package com.bravelin.tools.handler;

public interface DoneHandler<T> {

    void onDone(T object);
    void onFailure(Throwable throwable);
    
}
