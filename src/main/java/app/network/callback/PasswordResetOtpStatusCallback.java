package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.PasswordResetOtpStatusResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Only the reading of the body differs from PasswordResetOtpCallback; no resend follows a token
 * refresh.
 */
public class PasswordResetOtpStatusCallback extends BaseCallback implements p.f<PasswordResetOtpStatusResponse> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<PasswordResetOtpStatusResponse> call, t<PasswordResetOtpStatusResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<PasswordResetOtpStatusResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        // requestPasswordResetOtpSms is the method typed PasswordResetOtpStatusResponse; it shares
        // its path with requestPasswordResetOtp.
        apiService.requestPasswordResetOtpSms(params).R(this);
    }
}
