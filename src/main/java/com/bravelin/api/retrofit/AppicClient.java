package com.bravelin.api.retrofit;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.BaseStatusResponse;
import com.bravelin.api.contracts.ChangePasswordContract;
import com.bravelin.api.contracts.ChangePasswordMakeTokenContract;
import com.bravelin.api.contracts.ChangePasswordResponse;
import com.bravelin.api.contracts.ChangelogResponse;
import com.bravelin.api.contracts.ChatCreateRequest;
import com.bravelin.api.contracts.ChatCreateResponse;
import com.bravelin.api.contracts.CodeVerifyContract;
import com.bravelin.api.contracts.ContactEmailContract;
import com.bravelin.api.contracts.DeleteAccountContract;
import com.bravelin.api.contracts.EmailValidationContract;
import com.bravelin.api.contracts.EmailValidationResponse;
import com.bravelin.api.contracts.EventMapJoinGroupContract;
import com.bravelin.api.contracts.EventMapJoinGroupResponse;
import com.bravelin.api.contracts.EventPOIsResponse;
import com.bravelin.api.contracts.EventRelatedResponse;
import com.bravelin.api.contracts.EventSponsorsResponse;
import com.bravelin.api.contracts.EventVisitorsResponse;
import com.bravelin.api.contracts.EventsCuratedV4Response;
import com.bravelin.api.contracts.EventsHighlightedPagedResponse;
import com.bravelin.api.contracts.EventsHighlightedV4Response;
import com.bravelin.api.contracts.EventsHighlightedV5Response;
import com.bravelin.api.contracts.FacebookPermissionsResponse;
import com.bravelin.api.contracts.FacebookRegisterContract;
import com.bravelin.api.contracts.FeatureEnabledResponse;
import com.bravelin.api.contracts.FeedbackContract;
import com.bravelin.api.contracts.FeedbackResponse;
import com.bravelin.api.contracts.GetDeletedNotificationsResponse;
import com.bravelin.api.contracts.GetNotificationsResponse;
import com.bravelin.api.contracts.IdsContract;
import com.bravelin.api.contracts.InstagramPhotosResponse;
import com.bravelin.api.contracts.InstallReasonsResponse;
import com.bravelin.api.contracts.LikesResponse;
import com.bravelin.api.contracts.LoginMethodsResponse;
import com.bravelin.api.contracts.LoginMethodsTokenRequest;
import com.bravelin.api.contracts.LoginMethodsTokenResponse;
import com.bravelin.api.contracts.LoginMethodsUpdateRequest;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.LoginV2Contract;
import com.bravelin.api.contracts.MentionsResponse;
import com.bravelin.api.contracts.NewEventsResponse;
import com.bravelin.api.contracts.NotificationActionResponse;
import com.bravelin.api.contracts.NotificationTrackContract;
import com.bravelin.api.contracts.PagesBlockedResponse;
import com.bravelin.api.contracts.PagesFollowedResponse;
import com.bravelin.api.contracts.PartyBusJoinResponse;
import com.bravelin.api.contracts.PhoneValidationContract;
import com.bravelin.api.contracts.PhoneValidationResponse;
import com.bravelin.api.contracts.PhotosResponse;
import com.bravelin.api.contracts.PollVoteContract;
import com.bravelin.api.contracts.PostInterestedContract;
import com.bravelin.api.contracts.PostReferrerContract;
import com.bravelin.api.contracts.PrizeBarDealClaimResponse;
import com.bravelin.api.contracts.PrizePersonalizeContract;
import com.bravelin.api.contracts.PrizePersonalizeResponse;
import com.bravelin.api.contracts.PrizeTransferByEmailContract;
import com.bravelin.api.contracts.PrizeTransferToProfileContract;
import com.bravelin.api.contracts.ProfilesResponse;
import com.bravelin.api.contracts.RegisterContract;
import com.bravelin.api.contracts.RegisterV2Contract;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.ReportPhotoContract;
import com.bravelin.api.contracts.ReportProblemContract;
import com.bravelin.api.contracts.ResetPasswordContract;
import com.bravelin.api.contracts.ReviewContract;
import com.bravelin.api.contracts.ReviewsPreviousResponse;
import com.bravelin.api.contracts.ReviewsResponse;
import com.bravelin.api.contracts.SetProfileBiographyContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.ShareFriendsResponse;
import com.bravelin.api.contracts.ShareLinkClickResponse;
import com.bravelin.api.contracts.ShareLinkContract;
import com.bravelin.api.contracts.ShareLinkReportContract;
import com.bravelin.api.contracts.ShareLinkResponse;
import com.bravelin.api.contracts.StatusResponse;
import com.bravelin.api.contracts.TelemetryListContract;
import com.bravelin.api.contracts.TicketCodeImportContract;
import com.bravelin.api.contracts.TicketCodeImportErrorResponse;
import com.bravelin.api.contracts.TicketCodeImportResponse;
import com.bravelin.api.contracts.TicketCustomImportContract;
import com.bravelin.api.contracts.TicketUploadResponse;
import com.bravelin.api.contracts.TokenJWTResponse;
import com.bravelin.api.contracts.TokenShortLivedResponse;
import com.bravelin.api.contracts.VenuesHighlightedPagedResponse;
import com.bravelin.api.contracts.VideosResponse;
import com.bravelin.api.contracts.WelcomeResponse;
import com.bravelin.api.contracts.WinGameEventResponse;
import com.bravelin.api.contracts.WinGamePrizesResponse;
import com.bravelin.api.contracts.WinGameV2InitRequest;
import com.bravelin.api.contracts.WinGameV2PickRequest;
import com.bravelin.api.contracts.community.ActivePages;
import com.bravelin.api.contracts.community.CommentsResponse;
import com.bravelin.api.contracts.community.Feed;
import com.bravelin.api.contracts.community.FeedMain;
import com.bravelin.api.contracts.community.FollowedResponse;
import com.bravelin.api.contracts.community.FollowersResponse;
import com.bravelin.api.contracts.community.FollowingResponse;
import com.bravelin.api.contracts.community.LiveStreamsResponse;
import com.bravelin.api.contracts.community.PageNotificationsContract;
import com.bravelin.api.contracts.community.PhotoPositionContract;
import com.bravelin.api.contracts.community.PostAnalysisContract;
import com.bravelin.api.contracts.community.PostDestinationsResponse;
import com.bravelin.api.contracts.community.RelatedEventsResponse;
import com.bravelin.api.contracts.community.RelatedPagesResponse;
import com.bravelin.api.contracts.community.Search;
import com.bravelin.api.contracts.community.SearchByType;
import com.bravelin.api.contracts.community.SearchSuggestions;
import com.bravelin.api.contracts.community.SocialsGetResponse;
import com.bravelin.api.contracts.community.SocialsSetContract;
import com.bravelin.api.contracts.community.SocialsSetResponse;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.contracts.search.SearchPresetsResponse;
import com.bravelin.api.contracts.search.SearchUniversalResponse;
import com.bravelin.api.contracts.shop.ProductAutocompleteResponse;
import com.bravelin.api.data.BaseHasId;
import com.bravelin.api.data.BaseHasUuid;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.ProfileInfo;
import com.bravelin.api.data.community.Comment;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.data.community.PostAnalysis;
import com.bravelin.api.data.shop.v2.ShopV2;
import com.bravelin.api.data.win.v2.WinGameV2Session;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppicClient
{
    // ########### Authorization
    @POST("/api/v1/auth/register")
    Call<LoginResponse> register(@Body RegisterContract p);

    /**
     * Parsed into the same LoginResponse type as register, check and login, so any change to that
     * type's fields affects all of these endpoints together.
     */
    @POST("/rest-api/v1/users/reset_password")
    Call<LoginResponse> resetPassword(@Body ResetPasswordContract p);

    /**
     * Get the user profile object linked to current account
     */
    @GET("/rest-api/v2/users/me")
    Call<LoginResponse> check(@Query("os") String os, @Query("version") String version, @Query("language") String lang);

    /**
     * Returns LoginResponse like the other sign-in routes, so callers can handle a Facebook login
     * with the same code path as a password login.
     */
    @POST("/rest-api/v1/users/facebook_login")
    Call<LoginResponse> facebookLogin(@Body FacebookRegisterContract params);

    /**
     * Set contact email of current user
     *
     * @param params contact email contract
     */
    @POST("/rest-api/v2/users/contact_email")
    Call<Void> contactEmailSet(@Body ContactEmailContract params);

    /**
     * Delete current user account
     *
     * @param params delete account contract
     */
    @POST("/rest-api/v1/users/me/delete_account")
    Call<Void> deleteAccount(@Body DeleteAccountContract params);

    //###########  Facebook Settings
    /**
     * Load FacebookPages Permissions Enabled by Backend and supported by Frontend
     *
     * @param enabled Filter only enabled (true), or all (false)
     */
    @GET("/rest-api/facebook/permissions")
    Call<FacebookPermissionsResponse> facebookPermissionsGet(@Query("enabled") boolean enabled,
                                                             @Query("android") boolean android);


    //############ Partybus
    /**
     * Join party bus
     *
     * @param key - party bus id
     */
    @POST("/rest-api/v1/partybus/join/{id}")
    public Call<PartyBusJoinResponse> joinPartyBus(@Path("id") String key);

    // ############ Events
    /**
     * Get Event Details
     *
     * @param id int - Event ID
     */
    @GET("/rest-api/v3/events/{id}")
    Call<Event> getEvent(@Path("id") int id, @Query("language") String language);

    /**
     * Get event's ID by its permalink
     *
     * @param permalink - event permalink
     */
    @GET("/rest-api/v3/events/{permalink}")
    Call<BaseHasId> getEventIdByPermalink(@Path("permalink") String permalink, @Query("language") String language);

    /**
     * Get Highlighted Events
     */
    @GET("/rest-api/v4/events/highlighted")
    Call<EventsHighlightedV4Response> getHighlighted();

    /**
     * Search events with filters.
     *
     * @param searchSessionId  uniq id of search session
     * @param category         category id
     * @param styles           music_styles separated by comma
     * @param page             page number integer
     */
    @GET("/rest-api/v1/search/events")
    Call<NewEventsResponse> searchEvents(@Query("search_session_id") String searchSessionId,
                                         @Query("modified") String date,
                                         @Query("date") String dateMask,
                                         @Query("distance") String location,
                                         @Query("latitude") String latitude,
                                         @Query("longitude") String longitude,
                                         @Query("location_name") String locationName,
                                         @Query("name") String query,
                                         @Query("category") String category,
                                         @Query("music_styles") String styles,
                                         @Query("duration") String duration,
                                         @Query("has_live_stream") String hasLiveStream,
                                         @Query("limit") Integer limit,
                                         @Query("page") Integer page);

    /**
     * Search By Name
     *
     * @param query - search word
     */
    @GET("/rest-api/v1/search/events")
    Call<NewEventsResponse> searchEvents(@Query("name") String query, @Query("search_session_id") String searchSessionId,
                                         @Query("modified") String date, @Query("limit") int limit, @Query("page") int page);

    /**
     * Get Event Visitors
     *
     * @param id
     * @param limit            - number of visitors to return
     * @param meetUpOnly       - get only meetups
     * @param visitingIntenion - visiting intention
     * @param gender           - gender
     * @param ageMin           - minimal age
     * @param ageMax           - maximal age
     */
    @GET("/rest-api/v2/events/{id}/visitors")
    Call<EventVisitorsResponse> getEventVisitors(@Path("id") int id, @Query("limit") int limit
            , @Query("meet_ups_only") boolean meetUpOnly
            , @Query("visiting_intention") String visitingIntenion
            , @Query("gender") String gender
            , @Query("age_min") int ageMin
            , @Query("age_max") int ageMax);

    /**
     * Get Event's related events
     *
     * @param id Event ID
     */
    @GET("/rest-api/v1/events/{id}/related")
    Call<EventRelatedResponse> getEventRelated(@Path("id") int id);

    /**
     * Get User relation to a certain event
     *
     * @param id Event ID
     */
    @GET("/rest-api/v1/events/{id}/attending_status")
    Call<StatusResponse.EventSingleStatusResponse> getEventStatus(@Path("id") int id);

    /**
     * Get Event Sponsores
     *
     * @param id Event ID
     */
    @GET("/rest-api/v1/events/{id}/sponsors")
    Call<EventSponsorsResponse> getEventSponsors(@Path("id") int id);

    /**
     * Get event POIs
     *
     * @param id fest id
     * @return POIs
     */
    @GET("/rest-api/v1/events/{id}/map/pois")
    Call<EventPOIsResponse> getEventPOIs(@Path("id") int id);

    /**
     * Join a friends group
     *
     * @param params join group contract
     */
    @POST("/rest-api/v1/users/friends-groups")
    Call<EventMapJoinGroupResponse> eventMapGroupJoin(@Body EventMapJoinGroupContract params);

    //############ Features
    /**
     * Check whether a feature is enabled
     *
     * @param feature feature name
     */
    @GET("/rest-api/v1/feature-toggles/{feature}")
    Call<FeatureEnabledResponse> getFeatureEnabled(@Path("feature") String feature);

    //############ Changelog
    /**
     * Get Changelog
     *
     * @param language Language code
     * @param beenUpdate last date app been updated (to get only last changelog records)
     * @param osType current os type
     * @param showedChangelogIds - uuids list of changes that have been already showed
     */
    @GET("/rest-api/v1/app/changelog")
    Call<ChangelogResponse> changeLogGet(@Query("language") String language
            , @Query("last_updated") String beenUpdate
            , @Query("platform_os") int osType
            , @Query("tag_ids") String[] showedChangelogIds);

    //############ Search
    /**
     * Search Profiles
     *
     * @param query - search query
     */
    @GET("/rest-api/v1/search/profiles")
    Call<ProfilesResponse> searchProfiles(@Query("name") String query);

    /**
     * Universal search
     *
     * @param query - search query
     */
    @GET("/rest-api/v1/community/search/pages")
    Call<Search> searchAll(@Query("name") String query);

    /**
     * Get searchSuggestions by query
     *
     * @param query - search query
     */
    @GET("/rest-api/v1/community/search/suggestions")
    Call<SearchSuggestions.SearchSuggestionsResponse> searchSuggestions(@Query("name") String query);

    /**
     * Universal search by filter
     */
    @POST("/rest-api/v2/search/universal")
    Call<SearchUniversalResponse> searchUniversal(@Body SearchFilter filter, @Query("page") Integer page);

    /**
     * Get Search Presets
     */
    @GET("/rest-api/v2/search/presets")
    Call<SearchPresetsResponse> searchGetPresets();

    /**
     * Perform search by type
     *
     * @param type
     * @param query
     * @param genres
     * @param date
     * @param latitude
     * @param longitude
     * @param distance
     * @param streams
     */
    @GET("/rest-api/v1/community/search/pages/{type}")
    Call<SearchByType> searchType(@Path("type") String type, @Query("name") String query, @Query("music_styles") String genres,
                                  @Query("date_since") String date, @Query("latitude") Double latitude, @Query("longitude") Double longitude,
                                  @Query("distance") Double distance, @Query("has_live_stream") Boolean streams, @Query("page") int page);

    //############ Profile
    /**
     * Get Profile Info
     *
     * @param id - Profile ID
     */
    @GET("/rest-api/v1/profiles/{id}")
    Call<ProfileInfo> getProfileInfo(@Path("id") int id);

    /**
     * Set Profile Holder Details
     *
     * @param params HBD, Sex, Nickname
     */
    @POST("/api/v1/profile/settings/details")
    Call<BaseStatusResponse> setProfileDetails(@Body LoginResponse params);

    /**
     * Set Profile Biography
     *
     * @param contract - Profile Biography Contract
     */
    @PUT("/rest-api/v1/profiles/me/details")
    Call<Void> setProfileBiography(@Body SetProfileBiographyContract contract);

    /**
     * Set Profile Settings
     *
     * @param settings Profile Settings Contract
     */
    @POST("/rest-api/v1/users/me/profile_preferences")
    Call<Void> setProfileSettings(@Body SettingsContract settings);

    /**
     * Set Photo
     *
     * @param image_part - Multipart body
     */
    @Multipart
    @POST("/rest-api/v1/profiles/me/profile_photos")
    Call<Photo> photoProfileUpload(@Part MultipartBody.Part image_part);

    /**
     * Upload photo
     *
     * @param file      photo file part
     * @return Photo entity with entity id and photo_id
     */
    @Multipart
    @POST("/rest-api/v1/community/photos/upload")
    Call<Photo> photoUpload(@Part MultipartBody.Part file);

    /**
     * Delete uploaded photo
     *
     * @param photo_id Uploaded Photo ID
     */
    @DELETE("/rest-api/v1/community/photos/upload/{id}")
    Call<Void> photoUploadDelete(@Path("id") int photo_id);

    /**
     * Refresh Photo from Facebook
     */
    @POST("/rest-api/v1/profiles/me/sync_fb_photo")
    Call<Photo> photoProfileSyncFacebook();

    /**
     * Set Photo Position
     */
    @PUT("/rest-api/v1/profiles/me/profile_photos/{id}/position")
    Call<Void> photoProfilePosition(@Path("id") int id, @Body PhotoPositionContract params);

    /**
     * Set Photo As Default
     *
     * @param id
     */
    @PUT("/rest-api/v1/profiles/me/profile_photos/{id}/main")
    Call<Void> photoProfileDefault(@Path("id") int id);

    /**
     * Delete Photo
     */
    @DELETE("/rest-api/v1/profiles/me/profile_photos/{id}")
    Call<Void> photoProfileDelete(@Path("id") int id);

    /**
     * Upload Photo to Event
     *
     * @param file     photo file part
     * @param event_id Event identification
     * @return Photo entity with entity id and photo_id
     */
    @Multipart
    @POST("/api/v1/profile/photos/upload")
    Call<Photo> photoEventUpload(@Part MultipartBody.Part file, @Part("event") int event_id);

    /**
     * Report Photo
     */
    @POST("/api/v1/report/photo")
    Call<Void> reportPhoto(@Body ReportPhotoContract params);

    /**
     * Delete Photo
     */
    @DELETE("/rest-api/v1/photos/{id}")
    Call<Void> deletePhoto(@Path("id") int id);

    /**
     * Get Photos Taken on Certain Event
     *
     * @param id-   Event ID
     * @param page- Page number
     */
    @GET("/rest-api/v3/photos/events/{id}")
    Call<PhotosResponse> getEventPhotos(@Path("id") int id, @Query("page") int page);

    /**
     * Get Instagram Photos
     *
     * @param page- Page number
     */
    @GET("/rest-api/v1/events/{id}/instagram-photos/{page}")
    Call<InstagramPhotosResponse> getEventInstagramPhotos(@Path("id") int id, @Path("page") int page);

    /**
     * Get Movies Taken on Certain Event
     *
     * @param id-   Event ID
     * @param page- Page number
     */
    @GET("/rest-api/v1/movies/event/{id}")
    Call<VideosResponse> getEventMovies(@Path("id") int id, @Query("page") int page);

    /**
     * Like Movie
     *
     * @param id- Movie ID
     */
    @POST("/rest-api/v1/movies/{id}/like")
    Call<Void> likeMovie(@Path("id") int id);

    /**
     * Dislike Movie
     *
     * @param id- Movie ID
     */
    @DELETE("/rest-api/v1/movies/{id}/like")
    Call<Void> dislikeMovie(@Path("id") int id);

    /**
     * Like Photo
     *
     * @param id- Photo ID
     */
    @POST("/rest-api/v1/photos/{id}/like")
    Call<Void> likePhoto(@Path("id") int id);

    /**
     * Dislike Photo
     *
     * @param id- Photo ID
     */
    @DELETE("/rest-api/v1/photos/{id}/like")
    Call<Void> dislikePhoto(@Path("id") int id);

    //############ Check User Validation
    @POST("/rest-api/v2/users/validate_email")
    Call<EmailValidationResponse> validateEmail(@Body EmailValidationContract email);

    /**
     * Counterpart of validateEmail above; the contract is serialized as the JSON body by the
     * configured converter, and a null argument fails before any request is sent.
     */
    @POST("/rest-api/v2/users/validate_phone")
    Call<PhoneValidationResponse> validatePhone(@Body PhoneValidationContract phone);

    //############ Reviews
    /**
     * Like Review
     *
     * @param event_id - Event ID
     * @param id       - Review ID
     */
    @PUT("/rest-api/v1/events/{event}/reviews/{id}/like")
    Call<Void> likeReview(@Path("event") int event_id, @Path("id") int id);

    /**
     * Dislike Review
     *
     * @param event_id- Event ID
     * @param id      - Review ID
     */
    @DELETE("/rest-api/v1/events/{event}/reviews/{id}/like")
    Call<Void> dislikeReview(@Path("event") int event_id, @Path("id") int id);

    /**
     * Edit Review
     *
     * @param event_id - Event ID
     * @param review   - Review Contract
     */
    @PUT("/rest-api/v1/events/{event}/reviews/{review}")
    Call<Void> reviewEdit(@Path("event") int event_id, @Path("review") int id, @Body ReviewContract review);

    /**
     * Delete Review
     *
     * @param event_id - Event ID
     */
    @DELETE("/rest-api/v1/events/{event}/reviews/{review}")
    Call<Void> reviewRemove(@Path("event") int event_id, @Path("review") int id);

    /**
     * Add Review
     *
     * @param event_id - Event ID
     * @param review   - Review Contract
     */
    @POST("/rest-api/v1/events/{event}/reviews")
    Call<Void> reviewAdd(@Path("event") int event_id, @Body ReviewContract review);

    /**
     * Get Reviews of Specific Event
     *
     * @param event_id- Event ID
     * @param page    - Page number
     * @param default_ordering - ordering of reviews
     */
    @GET("/rest-api/v1/events/{event}/reviews")
    Call<ReviewsResponse> reviewGet(@Path("event") int event_id, @Query("page") int page, @Query("ordering") String default_ordering);

    /**
     * Get previous relevant events
     *
     * @param event_id- Event ID
     */
    @GET("/rest-api/v1/events/{event}/reviews/event_group")
    Call<ReviewsPreviousResponse> reviewGetPreviousEvents(@Path("event") int event_id);

    /**
     * Get previous relevant events overview
     *
     * @param event_id- Event ID
     */
    @GET("/rest-api/v1/events/{event}/reviews/event_group/overview")
    Call<ReviewsPreviousResponse> reviewGetPreviousEventsOverview(@Path("event") int event_id);

    /**
     * Report a click on a sharing link
     *
     * @param uuid link uuid
     * @param params click report contract
     */
    @POST("/rest-api/v1/sharing/links/{uuid}/clicks")
    Call<ShareLinkClickResponse> shareLinkReport(@Path("uuid") String uuid, @Body ShareLinkReportContract params);

    /**
     * Report an entity
     *
     * @param entity
     * @param report
     */
    @POST("/rest-api/v1/report_entity/{entity}")
    Call<Void> report(@Path("entity") String entity, @Body ReportContract report);

    /**
     * Report Timetable Problem
     *
     * @param event_id event id
     * @param contract Report Problem Contract
     */
    @POST("/rest-api/v1/events/{event}/report_timetable")
    Call<Void> reportTimetable(@Path("event") int event_id, @Body ReportProblemContract contract);

    //############ Sharing
    /**
     * Find friends to share with
     *
     * @param event_id shared object id
     * @param page     Page number
     * @param name     User name
     */
    @GET("/rest-api/v1/sharing/friends")
    Call<ShareFriendsResponse> shareFriends(@Query("sharing_context") String sharing_context, @Query("object_id") String event_id, @Query("page") Integer page, @Query("name") String name);

    /**
     * Create share link
     *
     * @param share ShareLinkContract object
     */
    @POST("/rest-api/v1/sharing/links")
    Call<ShareLinkResponse> shareLink(@Body ShareLinkContract share);

    /**
     * Create share link
     *
     * @param object raw request body
     */
    @POST("/rest-api/v1/sharing/links")
    Call<ShareLinkResponse> shareLink(@Body RequestBody object);

    /**
     * Send referral of current user
     *
     * @param params - referrer contract
     */
    @POST("/rest-api/v1/users/me/referrals")
    Call<BaseResponse> sendReferral(@Body PostReferrerContract params);

    /**
     * Change password
     *
     * @param p Contains password values
     */
    @POST("/rest-api/v1/users/change_password")
    public Call<ChangePasswordResponse> changePassword(@Body ChangePasswordContract p);

    /**
     * Create token for changing password
     *
     * @param p make token contract
     */
    @POST("/rest-api/v1/users/change_password/make_token")
    public Call<ChangePasswordContract> changePasswordMakeToken(@Body ChangePasswordMakeTokenContract p);


    /**
     * Create temporary JWT token
     *
     * @return short lived bearer token
     */
    @POST("/rest-api/v1/users/me/login-tokens")
    public Call<TokenShortLivedResponse> getTokenShortLived();

    /**
     * Swap JWT token
     *
     * @return associated JWT token
     */
    @GET("/rest-api/v1/login-tokens/{token}")
    public Call<TokenJWTResponse> getTokenJWT(@Path("token") String jwt);


    // ########### Registration v2
    @POST("/rest-api/v2/users/registration")
    public Call<LoginResponse> register(@Body RegisterV2Contract p);


    // ########### Notifications 2
    /**
     * Get Notifications
     *
     * @param timestamp_gt datetime of latest (previous) request
     */
    @GET("/rest-api/v1/users/me/notifications")
    Call<GetNotificationsResponse> notificationsGet(@Query("timestamp__gt") String timestamp_gt);

    /**
     * Delete Notification
     *
     * @param id Notification ID
     */
    @DELETE("/rest-api/v1/users/me/notifications/{id}")
    Call<Void> notificationsDelete(@Path("id") int id);

    /**
     * Set Notification Read
     *
     * @param id Notification ID
     */
    @POST("/rest-api/v1/users/me/notifications/{id}/read")
    Call<Void> notificationsSetRead(@Path("id") int id);

    /**
     * Perform an action on a notification
     *
     * @param id     Notification ID
     * @param result Action to Take
     */
    @POST("/rest-api/v1/users/me/notifications/{id}/{action}")
    Call<NotificationActionResponse> notificationsAction(@Path("id") int id, @Path("action") String result);

    /**
     * Track status change because of user action
     *
     * @param params notifications id and action performed
     */
    @PUT("/rest-api/v1/users/me/notifications/status")
    Call<Void> notificationTrack(@Body NotificationTrackContract params);

    /**
     * Delete notifications by an array of ids
     *
     * @param notification_ids notifications ID's
     */
    @POST("/rest-api/v1/users/me/notifications/delete_many")
    Call<Void> notificationsDelete(@Body IdsContract<Integer> notification_ids);

    /**
     * Set notifications read by an array of ids
     *
     * @param notification_ids notifications ID's
     */
    @POST("/rest-api/v1/users/me/notifications/read_many")
    Call<Void> notificationsSetRead(@Body IdsContract<Integer> notification_ids);

    /**
     * Get Deleted Notifications
     *
     * @param timestamp_gt datetime of latest (previous) request
     */
    @GET("/rest-api/v1/users/me/notifications/deleted")
    Call<GetDeletedNotificationsResponse> notificationsGetDeleted(@Query("timestamp__gt") String timestamp_gt);

    // ########### ChatList
    /**
     * Add Chat to ChatList
     *
     * @param params chat create request
     */
    @POST("/rest-api/v1/chats")
    Call<ChatCreateResponse> chatAdd(@Body ChatCreateRequest params);

    /**
     * Remove Chat from ChatList
     *
     * @param id - Chat ID
     */
    @DELETE("/rest-api/v1/chats/{id}")
    Call<Void> chatRemove(@Path("id") String id);

    // ############# Social integration

    /**
     * Get current status of the profile's social adapters
     */
    @GET("/rest-api/v1/community/me/socials")
    Call<SocialsGetResponse> getProfileSocials(@Query("language") String language);

    /**
     * Set required actions of the profile social adapters
     *
     * @param params
     */
    @POST("/rest-api/v1/community/me/socials")
    Call<SocialsSetResponse> setProfileSocials(@Body SocialsSetContract params, @Query("language") String language);


    // ########### Online Status Indicator
    /**
     * Get statuses of followed pages
     *
     * @param modified_date timestamp last update token
     */
    @GET("/rest-api/v1/community/me/statuses")
    Call<PagesFollowedResponse> pagesFollowedGet(@Query("last_update") String modified_date);

    // ########### App rating
    /**
     * Get the app rating of current profile
     */
    @GET("/rest-api/v1/app/rating/")
    Call<FeedbackResponse> feedbackGet();

    /**
     * Save an app rating to current profile.
     */
    @POST("/rest-api/v1/app/rating/")
    Call<Void> feedbackAdd(@Body FeedbackContract params);

    // ########### Social onboarding
    /**
     * Get the install reasons available for choice
     */
    @GET("/rest-api/v1/users/onboarding/install_reasons")
    Call<InstallReasonsResponse> onboardingGetInstallReasons();

    // ########### Login methods
    /**
     * Get login methods of current user
     */
    @GET("/rest-api/v2/users/login_methods")
    Call<LoginMethodsResponse> loginMethodsGet();

    /**
     * Update login methods.
     */
    @POST("/rest-api/v2/users/login_methods/update")
    Call<LoginMethodsResponse> loginMethodsUpdate(@Body LoginMethodsUpdateRequest params);

    /**
     * Submit validation code of a login method
     */
    @POST("/rest-api/v2/users/login_methods/{type}/validate")
    Call<Void> loginMethodVerify(@Path("type") String type, @Body CodeVerifyContract params);

    /**
     * Resend validation code of a login method
     */
    @POST("/rest-api/v2/users/login_methods/{type}/resend_validation")
    Call<Void> loginMethodVerifyResend(@Path("type") String type);

    /**
     * Create login method token
     */
    @POST("/rest-api/v2/users/login_methods/create_token")
    Call<LoginMethodsTokenResponse> loginMethodsCreateToken(@Body LoginMethodsTokenRequest params);


    // ########### Blocked pages
    /**
     * Block page BY user
     *
     * @param page_uuid page uuid to be blocked
     */
    @POST("/rest-api/v1/community/settings/blocked_users/{uuid}")
    Call<Void> pageBlockedAdd(@Path("uuid") String page_uuid);

    /**
     * Unblock page BY user
     *
     * @param page_uuid page uuid to be unblocked
     */
    @DELETE("/rest-api/v1/community/settings/blocked_users/{uuid}")
    Call<Void> pageBlockedRemove(@Path("uuid") String page_uuid);

    /**
     * Get blocked pages BY user
     */
    @GET("/rest-api/v1/community/settings/blocked_users")
    Call<PagesBlockedResponse> pagesBlockedGet();

    /**
     * Get pages FOLLOWED by user
     *
     * @param type     page type
     * @param top      offset
     * @param homepage limit
     */
    @GET("/rest-api/v1/community/settings/followed_pages")
    Call<FollowedResponse> pagesFollowedByMe(@Query("type") String type, @Query("offset") int top, @Query("limit") int homepage);

    // ############ Page follow
    /**
     * Start following Page
     *
     * @param perm_link page uuid
     */
    @POST("/rest-api/v1/community/pages/{uuid}/follow")
    Call<Void> pageFollowStart(@Path("uuid") String perm_link);

    /**
     * Stop following Page
     *
     * @param perm_link page uuid
     */
    @DELETE("/rest-api/v1/community/pages/{uuid}/follow")
    Call<Void> pageFollowStop(@Path("uuid") String perm_link);


    // ############ Event pages related
    /**
     * Get pages related TO event
     *
     * @param event_id event id
     */
    @GET("/rest-api/v1/community/pages/related_to_event/{event_id}")
    Call<RelatedPagesResponse> eventRelatedPages(@Path("event_id") Integer event_id);

    // ############ Page feed
    /**
     * Load page feed posts by page uuid
     *
     * @param page_perm_link page you want to load
     * @param categories     list of included categories
     * @param offset         offset in lazy loading
     * @param limit          limit in the single request
     */
    @GET("/rest-api/v1/community/pages/{uuid}/feed")
    Call<Feed> pageFeedGet(@Path("uuid") String page_perm_link, @Query("categories") List<String> categories, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load page feed posts by source
     *
     * @param source_type source type
     * @param source_id   permalink, or uuid
     * @param categories  list of included categories
     * @param offset      offset in lazy loading
     * @param limit       limit in the single request
     */
    @GET("/rest-api/v1/community/pages/{source_type}/{source_id}/feed")
    Call<Feed> pageFeedGet(@Path("source_type") String source_type,
                           @Path("source_id") String source_id, @Query("categories")
                                   List<String> categories, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load page by source
     *
     * @param source_type source type
     * @param source_id   permalink, or uuid
     */
    @GET("/rest-api/v1/community/pages/{source_type}/{source_id}")
    Call<Page> pageGet(@Path("source_type") String source_type,
                       @Path("source_id") String source_id);

    /**
     * Load page by uuid
     *
     * @param uuid - page uuid you want to load
     */
    @GET("/rest-api/v1/community/pages/{uuid}")
    Call<Page> pageGet(@Path("uuid") String uuid);

    /**
     * Get page's uuid by its permalink
     *
     * @param permalink page you want to load
     */
    @GET("/rest-api/v1/community/pages/{permalink}")
    Call<BaseHasUuid> pageGetIdByPermalink(@Path("permalink") String permalink);

    // ############ Page followers
    /**
     * Get page followers
     *
     * @param page_perm_link page you want to load
     * @param offset         offset lazy loading
     * @param limit          limit per request
     */
    @GET("/rest-api/v1/community/pages/{uuid}/followers")
    Call<FollowersResponse> pageFollowers(@Path("uuid") String page_perm_link, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Get page followers
     *
     * @param source_type source type
     * @param source_id   permalink, or uuid
     * @param offset      offset lazy loading
     * @param limit       limit per request
     */
    @GET("/rest-api/v1/community/pages/{source_type}/{source_id}/followers")
    Call<FollowersResponse> pageFollowers(@Path("source_type") String source_type, @Path("source_id") String source_id,
                                          @Query("offset") int offset, @Query("limit") int limit);


    /**
     * Get pages followed by page
     *
     * @param page_perm_link page you want to load
     * @param offset         offset lazy loading
     * @param limit          limit per request
     */
    @GET("/rest-api/v1/community/pages/{uuid}/following")
    Call<FollowingResponse> pageFollowing(@Path("uuid") String page_perm_link, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Get pages followed by page
     *
     * @param source_type source type
     * @param source_id   permalink, or uuid
     * @param offset      offset lazy loading
     * @param limit       limit per request
     */
    @GET("/rest-api/v1/community/pages/{source_type}/{source_id}/following")
    Call<FollowingResponse> pageFollowing(@Path("source_type") String source_type, @Path("source_id") String source_id,
                                          @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load LiveStreams attached to page
     *
     * @param page_perm_link page you want to load
     * @param offset         offset lazy loading
     * @param limit          limit per request
     */
    @GET("/rest-api/v1/community/pages/{uuid}/livestreams")
    Call<LiveStreamsResponse> pageLiveStreams(@Path("uuid") String page_perm_link, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load LiveStreams attached to page
     *
     * @param source_type source type
     * @param source_id   permalink, or uuid
     * @param offset      offset lazy loading
     * @param limit       limit per request
     */
    @GET("/rest-api/v1/community/pages/{source_type}/{source_id}/livestreams")
    Call<LiveStreamsResponse> pageLiveStreams(@Path("source_type") String source_type, @Path("source_id") String source_id,
                                              @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load photos realated to page
     *
     * @param uuid page you want to load
     * @param offset         offset lazy loading
     * @param limit          limit per request
     */
    @GET("/rest-api/v1/community/pages/{uuid}/profile_photos")
    Call<PhotosResponse> pagePhotos(@Path("uuid") String uuid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Remove a follower of current user's page
     *
     * @param remove_uuid page you want to remove
     */
    @DELETE("/rest-api/v1/community/me/followers/{remove_uuid}")
    Call<Void> pageMyFollowerRemove(@Path("remove_uuid") String remove_uuid);

    // ############ Page notifications
    /**
     * Page notifications status set
     *
     * @param status
     */
    @PUT("/rest-api/v1/community/pages/{uuid}/notification_settings")
    Call<Void> pageNotificationsSet(@Path("uuid") String uuid, @Body PageNotificationsContract status);

    /**
     * Page notifications status get
     *
     * @return status
     */
    @GET("/rest-api/v1/community/pages/{uuid}/notification_settings")
    Call<PageNotificationsContract> pageNotificationsGet(@Path("uuid") String uuid);

    // ############ Actual events related to page
    /**
     * Load actual events related to page
     *
     * @param type kind of related events
     * @param top  number of events returned in the row
     */
    @GET("/rest-api/v1/community/pages/{uuid}/{kind}")
    Call<RelatedEventsResponse> pageRelatedEvents(@Path("uuid") String uuid, @Path("kind") String type, @Query("offset") int offset, @Query("limit") int top);

    /**
     * Load actual events related to page
     *
     * @param type        kind of related events
     * @param top         number of events returned in the row
     * @param source_type source type
     * @param source_id   permalink, or uuid
     */
    @GET("/rest-api/v1/community/pages/{source_type}/{source_id}/{kind}")
    Call<RelatedEventsResponse> pageRelatedEvents(@Path("source_type") String source_type, @Path("source_id") String source_id,
                                                  @Path("kind") String type, @Query("offset") int offset, @Query("limit") int top);

    // ############ Page active
    /**
     * Get recently updated pages
     *
     * @param tracking date-time
     */
    @GET("/rest-api/v1/community/recent_updates")
    Call<ActivePages> pageActive(@Query("last_update") long tracking);

    /**
     * Saves on the server a user interest in a post
     *
     * @param params Interest contract
     */
    @POST("/rest-api/v1/community/posts/{uuid}/interested")
    Call<Void> interestInPost(@Path("uuid") String post_uuid, @Body PostInterestedContract params);

    /**
     * Send list view telemetry
     */
    @POST("/rest-api/v1/telemetry/list-views")
    Call<Void> sendListTelemetry(@Body TelemetryListContract params);

    /**
     * Pin post on page feed
     *
     * @param page_uuid page uuid
     * @param post_uuid post uuid
     */
    @POST("/rest-api/v1/community/pages/{uuid_page}/feed/pin/{uuid_post}")
    Call<Void> pinPost(@Path("uuid_page") String page_uuid
            , @Path("uuid_post") String post_uuid);

    /**
     * Unpin post from page feed
     *
     * @param page_uuid page uuid
     * @param post_uuid post uuid
     */
    @DELETE("/rest-api/v1/community/pages/{uuid_page}/feed/pin/{uuid_post}")
    Call<Void> unpinPost(@Path("uuid_page") String page_uuid
            , @Path("uuid_post") String post_uuid);

    /**
     * Get ticketing shop
     *
     * @param event_id Filter by event id
     * @param datatype query
     */
    @GET("/rest-api/v1/ticketing/shops/appic")
    Call<ShopV2> getEventTickets(@Query("event") Integer event_id, @Query("query") String datatype);

    // ############ Polls
    /**
     * Vote in a poll
     *
     * @param uuid   poll id
     * @param params vote contract
     */
    @POST("/rest-api/v1/community/polls/{uuid}/vote")
    Call<Post.Poll> pollVote(@Path("uuid") String uuid, @Body PollVoteContract params);

    // ############ Posts
    /**
     * Load post
     *
     * @param uuid uuid
     * @return post
     */
    @GET("/rest-api/v1/community/posts/{uuid}")
    Call<Post> postGet(@Path("uuid") String uuid);

    /**
     * Analyze post data
     *
     * @param params post data
     */
    @POST("/rest-api/v1/community/content/analyze")
    Call<PostAnalysis> postAnalyze(@Body PostAnalysisContract params);

    /**
     * Search post destinations
     */
    @GET("/rest-api/v1/community/posts/destinations")
    Call<PostDestinationsResponse> postDestinationsSearch(@Query("search") String query, @Query("page") int page);

    /**
     * Get post destinations
     */
    @GET("/rest-api/v1/community/posts/{uuid}/groups")
    Call<PostDestinationsResponse> postDestinations(@Path("uuid") String uuid);

    /**
     * Add post
     *
     * @param post   post
     */
    @POST("/rest-api/v1/community/posts")
    Call<Post> postAdd(@Body Post post);

    /**
     * Delete post
     *
     * @param uuid post uuid
     */
    @DELETE("/rest-api/v1/community/posts/{uuid}")
    Call<Void> removePost(@Path("uuid") String uuid);

    /**
     * Like post
     *
     * @param uuid post uuid
     */
    @POST("/rest-api/v1/community/posts/{uuid}/like")
    Call<Void> likePost(@Path("uuid") String uuid);

    /**
     * Dislike post
     *
     * @param uuid post uuid
     */
    @DELETE("/rest-api/v1/community/posts/{uuid}/like")
    Call<Void> dislikePost(@Path("uuid") String uuid);

    /**
     * Load post likes
     *
     * @param uuid post uuid
     */
    @GET("/rest-api/v1/community/posts/{uuid}/likes")
    Call<LikesResponse> postLikes(@Path("uuid") String uuid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Mute post
     *
     * @param uuid post uuid
     */
    @POST("/rest-api/v1/community/posts/{uuid}/mute")
    Call<Void> mutePost(@Path("uuid") String uuid);

    /**
     * Unmute post
     *
     * @param uuid post uuid
     */
    @DELETE("/rest-api/v1/community/posts/{uuid}/mute")
    Call<Void> unmutePost(@Path("uuid") String uuid);

    /**
     * Load main feed
     *
     * @param sort_by session id
     * @param modes   feed categories
     * @param offset  offset lazy loading
     * @param limit   limit in the single request
     */
    @GET("/rest-api/v1/community/feed")
    Call<FeedMain> mainFeedGet(@Query("categories") List<String> modes, @Query("session_id") String sort_by, @Query("offset") int offset, @Query("limit") int limit);

    // ############ Comments
    /**
     * Load comments to post request
     *
     * @param post_uuid post uuid
     * @return comments
     */
    @GET("/rest-api/v1/community/posts/{uuid}/comments")
    Call<CommentsResponse> comments(@Path("uuid") String post_uuid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Delete comment request
     *
     * @param comment_uuid comment uuid
     */
    @DELETE("/rest-api/v1/community/comments/{uuid}")
    Call<Void> removeComment(@Path("uuid") String comment_uuid);

    /**
     * Like comment
     *
     * @param uuid comment uuid
     */
    @POST("/rest-api/v1/community/comments/{uuid}/like")
    Call<Void> likeComment(@Path("uuid") String uuid);

    /**
     * Dislike comment
     *
     * @param uuid comment uuid
     */
    @DELETE("/rest-api/v1/community/comments/{uuid}/like")
    Call<Void> dislikeComment(@Path("uuid") String uuid);

    /**
     * Add comment request
     *
     * @param post_uuid      post uuid
     * @param parent_comment comment to add
     */
    @POST("/rest-api/v1/community/posts/{uuid}/comments")
    Call<Comment> commentAdd(@Path("uuid") String post_uuid, @Body Comment parent_comment);

    /**
     * Reply comment request
     *
     * @param parent_comment_uuid Comment id to be replied
     * @param comment             reply
     */
    @POST("/rest-api/v1/community/comments/{uuid}/replies")
    Call<Comment> commentReply(@Path("uuid") String parent_comment_uuid, @Body Comment comment);

    /**
     * Load comment replies by comment uuid
     *
     * @param post_comment_uuid comment uuid
     * @param offset            request offset
     * @param limit             request limit
     * @return replies
     */
    @GET("/rest-api/v1/community/comments/{uuid}/replies")
    Call<CommentsResponse> commentReplies(@Path("uuid") String post_comment_uuid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load comment likes
     *
     * @param uuid comment uuid
     */
    @GET("/rest-api/v1/community/comments/{uuid}/likes")
    Call<LikesResponse> commentLikes(@Path("uuid") String uuid, @Query("offset") int offset, @Query("limit") int limit);

    /**
     * Load a single comment by its uuid
     *
     * @param comment_uuid
     */
    @GET("/rest-api/v1/community/comments/{uuid}")
    Call<Comment> commentGet(@Path("uuid") String comment_uuid);

    /**
     * Look up mention candidates by name
     *
     * @param name name to look up
     */
    @GET("/rest-api/v1/community/comments/mention_lookup")
    Call<MentionsResponse> commentMentions(@Query("name") String name);

    // ############ Ticketing
    /**
     * Import codes from ticket sharing service
     * @param params import contract
     * @return status of import (in case of error, details)
     */
    @POST("/rest-api/v1/ticketing/sharing-codes/tickets")
    Call<TicketCodeImportResponse> ticketCodeImport(@Body TicketCodeImportContract params);

    /**
     * Get remaining ticket code imports
     * @return status of import (in case of error, details)
     */
    @GET("/rest-api/v1/ticketing/sharing-codes/tickets")
    Call<TicketCodeImportErrorResponse> ticketCodeImportRemaining();

    /**
     * Import tickets from custom providers
     * @param params import contract
     * @return status of import (in case of error, details)
     */
    @POST("/rest-api/v1/tickets/import")
    Call<TicketCodeImportResponse> ticketCustomImport(@Body TicketCustomImportContract params);

    /**
     * Upload pdf ticket
     *
     * @param file          pdf file
     * @param event_id      event id
     * @param event_title   event title
     * @param event_date    event date
     * @param ticket_title  ticket title
     */
    @Multipart
    @POST("/rest-api/v1/ticket-wallet/upload/pdf-ticket")
    Call<TicketUploadResponse> ticketUpload(@Part MultipartBody.Part file,
                                            @Part("event_id") RequestBody event_id,
                                            @Part("event_title") RequestBody event_title,
                                            @Part("event_date") RequestBody event_date,
                                            @Part("ticket_title") RequestBody ticket_title);

    /**
     * Download ticket
     *
     * @param params ticket id
     * @return status
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/download")
    Call<BaseResponse> ticketDownload(@Path("id") int params);

    /**
     * Get Ticket Wallet content
     */
    @GET("/rest-api/v1/ticket-wallet/tickets")
    Call<WinGamePrizesResponse> ticketsGet(@Query("page") int page, @Query("force") Boolean force);

    /**
     * Get Ticket Wallet for specific event content
     */
    @GET("/rest-api/v4/users/me/win-games/prizes")
    public Call<WinGamePrizesResponse> getEventUserTickets(@Query("event") int params);

    // ############ Prize Box
    /**
     * Get prize by id
     *
     * @param id ticket id
     */
    @GET("/rest-api/v1/ticket-wallet/tickets/{id}")
    Call<Prize> ticketGet(@Path("id") int id);

    /**
     * Send ticket to email request
     *
     * @param prize_id  ticket id
     * @param recipient params
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/email")
    Call<Void> ticketEmail(@Path("id") int prize_id, @Body PrizeTransferByEmailContract recipient);

    /**
     * Cancel Ticket
     *
     * @param prize_id  ticket id
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/cancel")
    Call<Void> ticketCancel(@Path("id") int prize_id);

    /**
     * Remove Ticket
     *
     * @param prize_id  ticket id
     */
    @DELETE("/rest-api/v1/ticket-wallet/tickets/{id}")
    Call<Void> ticketRemove(@Path("id") int prize_id);

    /**
     * Transfer to prize box
     *
     * @param prize_id  ticket id
     * @param recipient params
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/transfer")
    Call<Void> ticketTransfer(@Path("id") int prize_id, @Body PrizeTransferToProfileContract recipient);

    /**
     * Hide ticket
     *
     * @param prize_id  ticket id
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/archive")
    Call<Void> ticketArchive(@Path("id") int prize_id, @Body RequestBody contract);

    /**
     * Claim prize
     *
     * @param prize_id  ticket id
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/claim")
    Call<PrizeBarDealClaimResponse> ticketClaim(@Path("id") int prize_id);

    /**
     * Personalize the ticket
     *
     * @param prize_id  ticket id
     */
    @PUT("/rest-api/v1/ticket-wallet/tickets/{id}/personalize")
    Call<PrizePersonalizeResponse> ticketPersonalize(@Path("id") int prize_id, @Body PrizePersonalizeContract prize);

    // ############ Games
    /**
     * Load win game for specified event
     *
     * @param event_id event id
     */
    @GET("/rest-api/v4/events/{event_id}/win-game")
    public Call<WinGameEventResponse> gameGetByEventId(@Path("event_id") Integer event_id);

    /**
     * Acquire new game session by uuid
     *
     * @param game_uuid game uuid
     * @return active session
     */
    @POST("/rest-api/v4/win-games/{game_uuid}/sessions")
    Call<WinGameV2Session> gameSessionAdd(@Path("game_uuid") String game_uuid);

    /**
     * Acquire game session claim
     *
     * @param session_uuid game session uuid
     * @return active session
     */
    @POST("/rest-api/v4/win-games/sessions/{session_uuid}/claim")
    Call<WinGameV2Session> gameSessionClaim(@Path("session_uuid") String session_uuid);

    /**
     * Decline game session claim
     *
     * @param session_uuid game session uuid
     * @param reason       decline reason
     * @return active session
     */
    @DELETE("/rest-api/v4/win-games/sessions/{session_uuid}/claim")
    Call<WinGameV2Session> gameSessionDecline(@Path("session_uuid") String session_uuid, @Query("reason") String reason);

    /**
     * Send prizes of current session
     *
     * @param session_uuid game session uuid
     * @return active session
     */
    @POST("/rest-api/v4/win-games/sessions/{session_uuid}/send_prizes")
    Call<WinGameV2Session> gameSessionPlaySendPrizes(@Path("session_uuid") String session_uuid);

    /**
     * Get game session
     *
     * @param session_uuid game uuid
     * @return active session
     */
    @GET("/rest-api/v4/win-games/{game_uuid}/sessions")
    Call<WinGameV2Session> gameSessionGet(@Path("game_uuid") String session_uuid);

    /**
     * Initialize Game V2
     *
     * @param session_uuid game session uuid
     * @return active session
     */
    @POST("/rest-api/v4/win-games/sessions/{session_uuid}/play/init")
    Call<WinGameV2Session> gameSessionPlayInit(@Path("session_uuid") String session_uuid, @Body WinGameV2InitRequest record);

    /**
     * Play Game V2
     *
     * @param session_uuid game session uuid
     * @return active session
     */
    @POST("/rest-api/v4/win-games/sessions/{session_uuid}/play/pick")
    Call<WinGameV2Session> gameSessionPlayPick(@Path("session_uuid") String session_uuid, @Body WinGameV2PickRequest play);

    /**
     * Give newsletter consent for game
     *
     * @param session_uuid game uuid
     */
    @POST("/rest-api/v2/win-games/newsletter/{game_uuid}")
    Call<Void> gameNewsletterConsentAdd(@Path("game_uuid") String session_uuid);

    /**
     * Withdraw newsletter consent for game
     *
     * @param session_uuid game uuid
     */
    @DELETE("/rest-api/v2/win-games/newsletter/{game_uuid}")
    Call<Void> gameNewsletterConsentRemove(@Path("game_uuid") String session_uuid);

    // ############ Discover
    /**
     * Get greetings for current user
     */
    @GET("/rest-api/v1/users/me/greetings")
    Call<WelcomeResponse> getDiscoverGreetings(@Query("language") String language);

    /**
     * Discover category curated according to search params
     *
     * @param category category's name
     * @param page     page number
     */
    @POST("/rest-api/v1/recommender/curated/{key}")
    Call<EventsHighlightedPagedResponse> getDiscoverCurated(@Path("key") String category,
                                                            @Query("page") Integer page,
                                                            @Body SearchFilter filter);

    /**
     * Discover curated category page
     *
     * @param category category's name
     */
    @POST("/rest-api/v1/recommender/curated/{key}")
    Call<EventsHighlightedPagedResponse> getDiscoverCurated(@Path("key") String category,
                                                            @Query("page") Integer page);

    /**
     * Get venue events according to search params
     *
     * @param venue_uuid venue uuid
     * @param page       page number
     */
    @POST("/rest-api/v1/recommender/venues/{uuid}")
    Call<EventsHighlightedPagedResponse> getDiscoverVenueEvents(@Path("uuid") String venue_uuid,
                                                                @Query("page") Integer page,
                                                                @Body SearchFilter filter);

    /**
     * Get venue events
     *
     * @param venue_uuid venue uuid
     */
    @POST("/rest-api/v1/recommender/venues/{uuid}")
    Call<EventsHighlightedPagedResponse> getDiscoverVenueEvents(@Path("uuid") String venue_uuid,
                                                                @Query("page") Integer page);

    /**
     * Get venues list (Discover)
     *
     * @param page page number
     * @return list of venues paged
     */
    @GET("/rest-api/v1/recommender/venues")
    Call<VenuesHighlightedPagedResponse> getDiscoverVenues(@Query("page") Integer page);

    /**
     * Get discover curated info
     */
    @GET("/rest-api/v1/recommender/curated")
    Call<EventsHighlightedV5Response> getDiscoverCurated();

    /**
     * Get curated events list page by page
     *
     * @param curated_name curated id
     * @param page number
     * @return  list of events
     */
    @GET("/rest-api/v2/events/curated/{id}")
    Call<EventsCuratedV4Response> getCurated(@Path("id") String curated_name, @Query("page") int page);

    /**
     * Get products autocomplete data
     *
     * @return products autocomplete data
     */
    @GET("/rest-api/v3/shop/products/autocomplete")
    Call<ProductAutocompleteResponse> getProductsAutocomplete(@Query("name") String phrase);

    /**
     * Login
     *
     * @param params
     * @return authorization token and user profile data
     */
    @POST("/rest-api/v2/users/login")
    Call<LoginResponse> login(@Body LoginV2Contract params);

    /**
     * Get current user's events calendar
     *
     * @return list of my events
     */
    @GET("/rest-api/v1/events/me/calendar")
    Call<EventsHighlightedV4Response> getMyEvents();
}
