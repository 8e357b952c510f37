/*
 * Declares one Retrofit call that trades an OAuth authorization code for an access token.
 */
package com.callazo.data;

import io.reactivex.Single;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Dropbox's OAuth 2 token endpoint.
 */
public interface DropboxEndpoints {

    class Token {
        String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }

    /**
     * Sends the five arguments as form-encoded fields; the Single emits the decoded Token once, or
     * an error.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Single<Token> getToken(@Field("code") String code,
                           @Field("grant_type") String grantType,
                           @Field("client_id") String clientId,
                           @Field("client_secret") String clientSecret,
                           @Field("redirect_uri") String redirectUri);
}
