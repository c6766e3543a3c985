/*
 * Empty common base class extended by the chat request contracts here.
 */
package com.bravelin.apichat.contracts;

public class BaseRequest {
    public BaseRequest(){
    }
}
