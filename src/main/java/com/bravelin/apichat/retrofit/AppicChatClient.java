/*
 * Declares the chat REST endpoints for Retrofit: each method maps to one HTTP request and returns
 * an unexecuted Call that the caller runs synchronously or enqueues. Bodies and responses go
 * through the Gson converter the service generator adds, and methods returning Call<Void> have no
 * response body to read.
 */
package com.bravelin.apichat.retrofit;

import com.bravelin.apichat.contracts.ChatBadgeResponse;
import com.bravelin.apichat.contracts.ChatBadgeTimeResponse;
import com.bravelin.apichat.contracts.ChatCreateRequest;
import com.bravelin.apichat.contracts.ChatEventsResponse;
import com.bravelin.apichat.contracts.ChatHistoryResponse;
import com.bravelin.apichat.contracts.ChatMuteRequest;
import com.bravelin.apichat.contracts.ChatOverviewResponse;
import com.bravelin.apichat.contracts.ChatRenameRequest;
import com.bravelin.apichat.contracts.ChatUsersRequest;
import com.bravelin.apichat.contracts.ChatUsersResponse;
import com.bravelin.apichat.data.Chat;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppicChatClient {
    /**
     * Paths start with a slash, so Retrofit resolves them against the host root of the base URL
     * and drops any path segment the base URL carries. Retrofit leaves out a query parameter whose
     * value is null, so the nullable String, array and Boolean filters are optional. Each element
     * of the type array is sent as its own repeated type parameter.
     */
    @GET("/v1.0/overview")
    Call<ChatOverviewResponse> overview(@Query("limit") int limit, @Query("offset") int offset,
                                        @Query("external_type") String external_type,
                                        @Query("external_id") String external_id,
                                        @Query("type") int[] type,
                                        @Query("chat_id") String chat_id,
                                        @Query("is_public") Boolean is_public);

    /**
     * Retrofit URL-encodes the id before putting it into the path.
     */
    @GET("/v1.0/chat/with/{id}")
    Call<Chat> chatWith(@Path("id") String uid);

    @POST("/v1.0/chat")
    Call<Chat> chatCreate(@Body ChatCreateRequest request);

    @GET("/v1.0/chat/history/{id}")
    Call<ChatHistoryResponse> chatHistory(@Path("id") String id,
                                          @Query("limit") int limit, @Query("offset") int offset);

    @GET("/v1.0/chat/events/{id}")
    Call<ChatEventsResponse> chatEvents(@Path("id") String id,
                                        @Query("limit") int limit, @Query("offset") int offset,
                                        @Query("type") int[] type);

    @POST("/v1.0/chat/name")
    Call<Void> chatRename(@Body ChatRenameRequest request);

    @GET("/v1.0/chat/{id}/users")
    Call<ChatUsersResponse> chatGetUsers(@Path("id") String id);

    @POST("/v1.0/chat/users/block")
    Call<Void> chatUsersBlock(@Body ChatUsersRequest request);

    @POST("/v1.0/chat/users/unblock")
    Call<Void> chatUsersUnblock(@Body ChatUsersRequest request);

    @POST("/v1.0/chat/users/mute")
    Call<Void> chatUsersMute(@Body ChatMuteRequest request);

    @POST("/v1.0/chat/users/unmute")
    Call<Void> chatUsersUnmute(@Body ChatUsersRequest request);

    /**
     * Retrofit's DELETE annotation does not allow a body parameter, so this request uses the
     * generic HTTP annotation with hasBody set.
     */
    @HTTP(method = "DELETE", path = "/v1.0/chat/users", hasBody = true)
    Call<Void> chatUsersDelete(@Body ChatUsersRequest request);

    /**
     * Takes the same filters as overview, without the paging parameters.
     */
    @GET("/v1.0/badge")
    Call<ChatBadgeResponse> badge(@Query("external_type") String external_type,
                                  @Query("external_id") String external_id,
                                  @Query("type") int[] type,
                                  @Query("chat_id") String chat_id,
                                  @Query("is_public") Boolean is_public);

    @GET("/v1.0/badge/time")
    Call<ChatBadgeTimeResponse> badgeTime(@Query("external_type") String external_type,
                                          @Query("external_id") String external_id,
                                          @Query("type") int[] type,
                                          @Query("chat_id") String chat_id,
                                          @Query("is_public") Boolean is_public);
}
