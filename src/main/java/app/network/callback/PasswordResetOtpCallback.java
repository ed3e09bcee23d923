package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.PasswordResetOtpResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Paired with requestPasswordResetOtp by response type; after an expired-token reply a new token
 * is stored, but the request is not repeated.
 */
public class PasswordResetOtpCallback extends BaseCallback implements p.f<PasswordResetOtpResponse> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<PasswordResetOtpResponse> call, t<PasswordResetOtpResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<PasswordResetOtpResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        // requestPasswordResetOtpSms shares this path but returns a different type.
        apiService.requestPasswordResetOtp(params).R(this);
    }
}
