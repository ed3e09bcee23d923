/*
 * Declares the Retrofit endpoints the callbacks use. GET methods send the map as query parameters
 * and POST methods send it as URL-encoded form fields, so each callback's params map, including
 * the device fields and token added by BaseCallback, travels in the query string or the body.
 * Several methods share a path and differ only in the type Gson parses the reply into.
 */
package app.network.client;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import app.lock.api.AppInfoResponse;
import app.lock.api.OacSchedule;
import app.lock.api.response.AccessToken;
import app.lock.api.response.FirmwareUpdate;
import app.lock.api.response.KeyGrantListResponse;
import app.lock.api.response.LockInfo;
import app.lock.api.response.OtpInfo;
import app.lock.api.response.PasswordResetOtpResponse;
import app.lock.api.response.PasswordResetOtpStatusResponse;
import app.lock.api.response.RegisterResponse;
import app.lock.api.response.RegistrationOtpResponse;
import app.lock.api.response.RegistrationOtpSmsResponse;
import app.lock.api.response.ResetPasswordResponse;
import app.lock.api.response.UserInfo;

public interface ApiService {

    @GET("user/memberships/roomsWithLocks")
    Call<AppInfoResponse> getRoomsWithLocks(@QueryMap Map<String, String> params);

    /**
     * With Call<Object>, Gson produces generic maps, lists, strings and doubles rather than a
     * typed object.
     */
    @FormUrlEncoded
    @POST("room/addAccessLogs")
    Call<Object> addAccessLogs(@FieldMap Map<String, String> params);

    /**
     * This posts to the same path as addAccessLogs; the batch form differs only in the fields the
     * caller puts in the map.
     */
    @FormUrlEncoded
    @POST("room/addAccessLogs")
    Call<Object> addAccessLogsBatch(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("user/register")
    Call<RegisterResponse> register(@FieldMap Map<String, String> params);

    /**
     * This method returns RegistrationOtpSmsResponse and requestRegistrationOtpSms returns
     * RegistrationOtpResponse; both post to the same path.
     */
    @FormUrlEncoded
    @POST("user/sendRegistrationOTP")
    Call<RegistrationOtpSmsResponse> requestRegistrationOtp(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("user/sendRegistrationOTP")
    Call<RegistrationOtpResponse> requestRegistrationOtpSms(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("user/sendPasswordResetOTP")
    Call<PasswordResetOtpResponse> requestPasswordResetOtp(@FieldMap Map<String, String> params);

    /**
     * This uses the same path as requestPasswordResetOtp, with the reply parsed as a status type.
     */
    @FormUrlEncoded
    @POST("user/sendPasswordResetOTP")
    Call<PasswordResetOtpStatusResponse> requestPasswordResetOtpSms(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("user/resetPassword")
    Call<ResetPasswordResponse> resetPassword(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("user/login")
    Call<UserInfo> login(@FieldMap Map<String, String> params);

    /**
     * Called by RefreshTokenCallback with the mobileNo and RT fields that BaseCallback puts in the
     * map.
     */
    @FormUrlEncoded
    @POST("user/refreshAccessToken")
    Call<AccessToken> refreshAccessToken(@FieldMap Map<String, String> params);

    @GET("room/userOACs")
    Call<KeyGrantListResponse> getUserOacs(@QueryMap Map<String, String> params);

    @GET("room/OAC")
    Call<OtpInfo> getOac(@QueryMap Map<String, String> params);

    @FormUrlEncoded
    @POST("room/updateOAC")
    Call<OacSchedule> updateOac(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("lock/OTACheck")
    Call<Object> checkOta(@FieldMap Map<String, String> params);

    /**
     * This uses the same path as checkOta, but the reply is typed as FirmwareUpdate.
     */
    @FormUrlEncoded
    @POST("lock/OTACheck")
    Call<FirmwareUpdate> checkOtaStatus(@FieldMap Map<String, String> params);

    @GET("room/keyDetails")
    Call<LockInfo> getKeyDetails(@QueryMap Map<String, String> params);
}
