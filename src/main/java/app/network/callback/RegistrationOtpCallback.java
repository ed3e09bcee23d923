package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.RegistrationOtpResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * After an expired-token reply the token is stored, but the OTP request is not sent again.
 */
public class RegistrationOtpCallback extends BaseCallback implements p.f<RegistrationOtpResponse> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<RegistrationOtpResponse> call, t<RegistrationOtpResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<RegistrationOtpResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        // requestRegistrationOtpSms is the method typed RegistrationOtpResponse; the callback is
        // paired by response type, not by name.
        apiService.requestRegistrationOtpSms(params).R(this);
    }
}
