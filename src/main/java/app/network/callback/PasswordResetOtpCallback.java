/*
 * Posts the password-reset OTP request as form fields. It passes the parsed
 * PasswordResetOtpResponse, or an error code mapped by the base class, to the listener with the
 * caller's request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.PasswordResetOtpResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class PasswordResetOtpCallback extends BaseCallback implements retrofit2.Callback<PasswordResetOtpResponse> {

    /**
     * Nothing is resent after a token refresh, so an expired-token reply ends with no listener
     * call for this request.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<PasswordResetOtpResponse> call, Response<PasswordResetOtpResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<PasswordResetOtpResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    /**
     * params must be mutable, since init adds the OS, version and uniqueID fields to it.
     */
    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.requestPasswordResetOtp(params).enqueue(this);
    }
}
