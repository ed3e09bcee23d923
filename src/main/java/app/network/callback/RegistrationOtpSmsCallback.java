package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.RegistrationOtpSmsResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * The OTP request is not resent after a token refresh.
 */
public class RegistrationOtpSmsCallback extends BaseCallback implements p.f<RegistrationOtpSmsResponse> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<RegistrationOtpSmsResponse> call, t<RegistrationOtpSmsResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<RegistrationOtpSmsResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        // requestRegistrationOtp is the method typed RegistrationOtpSmsResponse; both methods
        // share user/sendRegistrationOTP and differ only in how the body is read.
        apiService.requestRegistrationOtp(params).R(this);
    }
}
