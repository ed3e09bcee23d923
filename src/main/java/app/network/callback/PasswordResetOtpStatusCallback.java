/*
 * Posts to the same password-reset OTP endpoint as PasswordResetOtpCallback, through the service
 * method with the Sms suffix, and parses the reply as PasswordResetOtpStatusResponse. The listener
 * gets that object or an error code mapped by the base class.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.PasswordResetOtpStatusResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class PasswordResetOtpStatusCallback extends BaseCallback implements retrofit2.Callback<PasswordResetOtpStatusResponse> {

    /**
     * No resend follows a token refresh, so an expired-token reply leaves the listener without a
     * call.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<PasswordResetOtpStatusResponse> call, Response<PasswordResetOtpStatusResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<PasswordResetOtpStatusResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    /**
     * The same request code comes back in every listener call for this request.
     */
    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.requestPasswordResetOtpSms(params).enqueue(this);
    }
}
