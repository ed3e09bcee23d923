/*
 * Shared plumbing for the request callbacks. init stores the request state and adds device fields
 * to the map. handleFailure and handleResponse turn transport failures and non-2xx bodies into the
 * numeric error codes listed on ErrorListener. An expired token starts a refresh whose result
 * comes back here through onSuccess or onError under request code 9. The kept params, requestCode,
 * listener and utils are what let a subclass resend the same request after that refresh.
 */
package app.network.callback;

import android.os.Build;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import okhttp3.ResponseBody;

import app.lock.api.response.AccessToken;
import app.lock.api.response.BaseResponse;
import app.network.client.ApiClient;
import app.network.client.ApiService;
import app.network.client.ErrorListener;
import app.network.client.TokenRefreshListener;
import services.singularity.smartlock.utils.PreferenceStore;

public abstract class BaseCallback implements ErrorListener, TokenRefreshListener {

    protected ApiService apiService;
    protected ErrorListener listener;
    /**
     * This is the caller's own map, not a copy; keeping it lets a resend reuse every field with
     * only the token replaced.
     */
    protected Map<String, String> params;
    protected int requestCode;
    PreferenceStore utils;

    void handleFailure(Throwable t) {
        // SocketTimeoutException and ConnectException both extend IOException, so this test
        // matches any IOException. A socket timeout gives code 1, any other IOException gives code
        // 2, and any non-IO throwable gives code 1.
        if (t instanceof IOException || t instanceof SocketTimeoutException || t instanceof ConnectException) {
            if (t instanceof SocketTimeoutException || t instanceof TimeoutException) {

                listener.onError(1, requestCode, "Failed due to unknown error 2.1");

            } else {
                listener.onError(2, requestCode, "Please check your internet connection");
            }
        } else {
            listener.onError(1, requestCode, "Failed due to unknown error 2.2");
        }
    }

    /**
     * Reached when this callback is the listener of its own token refresh. The requestCode
     * parameter shadows the field, so this.requestCode is the original request's code. A refresh
     * failure of any kind, for example a network error reported as 2 under code 9, reaches the
     * caller as error 9.
     */
    @Override
    public void onError(int error, int requestCode, String errorMessage) {

        // request code 9 is the access token refresh
        if (requestCode == 9) {

            listener.onError(9, this.requestCode, "Unable to refresh AT. Logging out");
        }
    }

    void handleResponse(ResponseBody responseBody) {

        if (responseBody == null) {

            listener.onError(1, requestCode, "Failed due to unknown error 1.0");
            return;
        }

        com.google.gson.Gson gson = new com.google.gson.Gson();

        // The error body is read as BaseResponse whatever type the endpoint returns on success.
        BaseResponse response = gson.fromJson(responseBody.charStream(), BaseResponse.class);

        if (response != null) {

            // Expiry is tested before the other flags, so an expired token always leads to a
            // refresh, never to an error code. Passing this callback as listener with code 9
            // routes the refresh result back to onSuccess or onError here.
            if (response.getATExpired()) {
                Map<String, String> params = new HashMap<>();
                params.put("mobileNo", utils.getMobileNo());
                params.put("RT", utils.getRefreshToken());

                new RefreshTokenCallback().request(params, utils, this, 9);
            } else if (response.getDeviceRestricted()) {

                listener.onError(8, requestCode, response.getError());
            } else if (!response.getSuccess()) {

                listener.onError(6, requestCode, response.getError());
            } else {

                // The server reported success even though the HTTP status was not 2xx.
                listener.onError(1, requestCode, "Failed due to unknown error 1.2");
            }
        } else {

            listener.onError(1, requestCode, "Failed due to unknown error 1.1");
        }
    }

    void init(Map<String, String> params, int requestCode, PreferenceStore utils, ErrorListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        this.utils = utils;
        this.params = params;

        // These keys go into the caller's map. A resend runs init again and simply overwrites
        // them.
        params.put("OS", "ANDROID");
        params.put("OS_VERSION", Build.VERSION.SDK_INT + "");
        params.put("APP_VERSION", "13");
        params.put("uniqueID", this.utils.getUniqueId());

        apiService = ApiClient.createService(ApiService.class);
    }

    @Override
    public void onSuccess(Object data, int requestCode) {

        // Code 9 marks the refresh started in handleResponse. The token stored here is what a
        // subclass's onTokenRefreshed reads back into params.
        if (requestCode == 9) {

            AccessToken accessToken = (AccessToken) data;
            utils.setAccessToken(accessToken.getAT());
            onTokenRefreshed();
        }
    }
}
