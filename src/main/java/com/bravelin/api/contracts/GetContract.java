/*
 * Request carrying a single integer id; the no-argument constructor leaves it at zero.
 */
package com.bravelin.api.contracts;

public class GetContract extends BaseContract {

    public int id;

    public GetContract(){

    }

    public GetContract(int id){
        this.id = id;
    }
}
