/*
 * Retrofit interface with a single GET on /servers that returns a ServersResponse.
 */
package com.bravelin.api.retrofit;

import com.bravelin.api.contracts.ServersResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface StagingsClient {

    @GET("/servers")
    Call<ServersResponse> getServers();
}
