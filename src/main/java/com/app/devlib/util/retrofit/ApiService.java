/*
 * Each call takes a full URL and passes the given token as the Authorization header. Every call
 * returns a Call of String, so the caller parses the response body itself.
 */
package com.app.devlib.util.retrofit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Requests on full URLs with the token header; bodies come back as plain text.
 */
public interface ApiService {

    @GET
    Call<String> getCall(@Url String url, @Header("Authorization") String token);

    @POST
    Call<String> postJsonCall(@Url String url, @Body RequestBody body, @Header("Authorization") String token);

    @Multipart
    @POST
    Call<String> upload(@Url String url, @Part MultipartBody.Part part, @Header("Authorization") String token);
}
