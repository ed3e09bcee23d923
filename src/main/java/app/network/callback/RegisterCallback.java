/*
 * Posts registration form fields and passes the parsed RegisterResponse, or an error code mapped
 * by the base class, to the listener together with the caller's request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.RegisterResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RegisterCallback extends BaseCallback implements retrofit2.Callback<RegisterResponse> {

    /**
     * Registration is not resent after a token refresh, so an expired-token reply yields no
     * listener call.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<RegisterResponse> call, Response<RegisterResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // For example, a body with success false gives error 6 with the server's message, and
            // a restricted device gives error 8.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<RegisterResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.register(params).enqueue(this);
    }
}
