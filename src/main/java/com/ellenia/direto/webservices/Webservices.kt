/*
 * Retrofit API resolved against the base URL with its trailing slash. Every call returns an RxJava
 * 1 Observable of a raw Gson JsonObject. POST bodies are form-encoded, and Authorization headers
 * carry the session token unchanged, with no scheme prefix.
 */
package com.ellenia.direto.webservices

import com.google.gson.JsonObject
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

interface Webservices {

    @GET("brands/{brand}") fun brandInfo(@Path("brand") brandEncoded: String, @Query("latitude") latitude: Int, @Query("longitude") longitude: Int): Observable<JsonObject>

    /**
     * Both path values are the encoded names kept in AppSettings, such as brandEncoded and
     * storeEncoded.
     */
    @GET("brands/{brand}/stores/{store}") fun storeInfo(@Path("brand") brandEncoded: String, @Path("store") storeEncoded: String): Observable<JsonObject>

    @FormUrlEncoded @POST("login") fun login(@Field("email") email: String, @Field("password") password: String): Observable<JsonObject>

    @FormUrlEncoded @POST("login/facebook") fun loginWithFacebook(@Field("facebook_id") facebookId: Long, @Field("email") email: String, @Field("facebook_token") facebookToken: String): Observable<JsonObject>

    /**
     * FieldMap sends every map entry as a form field, so the caller chooses the field names.
     */
    @FormUrlEncoded @POST("users/{user}/password") fun changePassword(@Path("user") userId: Long, @Header("Authorization") token: String, @FieldMap fields: Map<String, String>): Observable<JsonObject>

    /**
     * Retrofit leaves out a header whose value is null, so a logged-out registration is sent
     * without Authorization.
     */
    @FormUrlEncoded @POST("push-tokens") fun registerPushToken(@Field("token") token: String, @Header("Authorization") authToken: String?): Observable<JsonObject>
}
