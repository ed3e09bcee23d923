/*
 * Posts the password reset form and passes the parsed ResetPasswordResponse, or an error code
 * mapped by the base class, to the listener with the caller's request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.ResetPasswordResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class ResetPasswordCallback extends BaseCallback implements retrofit2.Callback<ResetPasswordResponse> {

    /**
     * The reset is not resent after a token refresh, so an expired-token reply leaves the listener
     * without a call.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<ResetPasswordResponse> call, Response<ResetPasswordResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<ResetPasswordResponse> call, Throwable t) {

        // A socket timeout maps to code 1, any other IOException to code 2, and other throwables
        // to code 1.
        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.resetPassword(params).enqueue(this);
    }
}
