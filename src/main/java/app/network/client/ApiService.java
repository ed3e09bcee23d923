package app.network.client;

import java.util.Map;

import p.a0.e;
import p.a0.o_2;
import p.a0.u;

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

/**
 * Every method takes a flat string map; BaseCallback.init adds OS, OS_VERSION, APP_VERSION and
 * uniqueID to it before each call.
 */
public interface ApiService {

    @p.a0.f("user/memberships/roomsWithLocks")
    p.d<AppInfoResponse> getRoomsWithLocks(@u Map<String, String> params);

    @e
    @o_2("room/addAccessLogs")
    p.d<Object> addAccessLogs(@p.a0.d Map<String, String> params);

    /**
     * Same path as addAccessLogs; the two methods differ only in which callback issues them.
     */
    @e
    @o_2("room/addAccessLogs")
    p.d<Object> addAccessLogsBatch(@p.a0.d Map<String, String> params);

    @e
    @o_2("user/register")
    p.d<RegisterResponse> register(@p.a0.d Map<String, String> params);

    @e
    @o_2("user/sendRegistrationOTP")
    p.d<RegistrationOtpSmsResponse> requestRegistrationOtp(@p.a0.d Map<String, String> params);

    /**
     * Same path as requestRegistrationOtp, but the body is read into RegistrationOtpResponse;
     * callbacks pick a method by its response type.
     */
    @e
    @o_2("user/sendRegistrationOTP")
    p.d<RegistrationOtpResponse> requestRegistrationOtpSms(@p.a0.d Map<String, String> params);

    @e
    @o_2("user/sendPasswordResetOTP")
    p.d<PasswordResetOtpResponse> requestPasswordResetOtp(@p.a0.d Map<String, String> params);

    /**
     * Same path as requestPasswordResetOtp, with the body read into
     * PasswordResetOtpStatusResponse.
     */
    @e
    @o_2("user/sendPasswordResetOTP")
    p.d<PasswordResetOtpStatusResponse> requestPasswordResetOtpSms(@p.a0.d Map<String, String> params);

    @e
    @o_2("user/resetPassword")
    p.d<ResetPasswordResponse> resetPassword(@p.a0.d Map<String, String> params);

    @e
    @o_2("user/login")
    p.d<UserInfo> login(@p.a0.d Map<String, String> params);

    @e
    @o_2("user/refreshAccessToken")
    p.d<AccessToken> refreshAccessToken(@p.a0.d Map<String, String> params);

    @p.a0.f("room/userOACs")
    p.d<KeyGrantListResponse> getUserOacs(@u Map<String, String> params);

    @p.a0.f("room/OAC")
    p.d<OtpInfo> getOac(@u Map<String, String> params);

    @e
    @o_2("room/updateOAC")
    p.d<OacSchedule> updateOac(@p.a0.d Map<String, String> params);

    @e
    @o_2("lock/OTACheck")
    p.d<Object> checkOta(@p.a0.d Map<String, String> params);

    /**
     * Same path as checkOta, but the body is read into FirmwareUpdate instead of being left as
     * Object.
     */
    @e
    @o_2("lock/OTACheck")
    p.d<FirmwareUpdate> checkOtaStatus(@p.a0.d Map<String, String> params);

    @p.a0.f("room/keyDetails")
    p.d<LockInfo> getKeyDetails(@u Map<String, String> params);
}
