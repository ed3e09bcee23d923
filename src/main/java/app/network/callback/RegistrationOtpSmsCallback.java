/*
 * Posts a registration OTP request through the service method without the Sms suffix, whose reply
 * type is RegistrationOtpSmsResponse. It passes that, or an error code mapped by the base class,
 * to the listener with the caller's request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.RegistrationOtpSmsResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RegistrationOtpSmsCallback extends BaseCallback implements retrofit2.Callback<RegistrationOtpSmsResponse> {

    /**
     * A token refresh does not resend this request, so an expired-token reply produces no listener
     * call.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<RegistrationOtpSmsResponse> call, Response<RegistrationOtpSmsResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // The error body is read as BaseResponse to pick code 6, 8 or 1, or to start a
            // refresh.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<RegistrationOtpSmsResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.requestRegistrationOtp(params).enqueue(this);
    }
}
