/*
 * Posts a registration OTP request through the Sms-suffixed service method, which is declared to
 * return RegistrationOtpResponse. It hands that parsed reply, or an error code mapped by the base
 * class, to the listener.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.RegistrationOtpResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RegistrationOtpCallback extends BaseCallback implements retrofit2.Callback<RegistrationOtpResponse> {

    /**
     * No resend follows a token refresh, so an expired-token reply ends without any listener call.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<RegistrationOtpResponse> call, Response<RegistrationOtpResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<RegistrationOtpResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        // Both registration OTP callbacks post to the same endpoint; they differ only in the
        // response type Gson fills.
        super.init(params, requestCode, utils, listener);
        apiService.requestRegistrationOtpSms(params).enqueue(this);
    }
}
