/*
 * Posts login form fields and hands the parsed UserInfo to the listener on a 2xx reply. Otherwise
 * the base class maps the error body or the failure to an error code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.UserInfo;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class LoginCallback extends BaseCallback implements retrofit2.Callback<UserInfo> {

    /**
     * Login is not resent after a token refresh, so an expired-token reply ends with no listener
     * call.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<UserInfo> call, Response<UserInfo> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<UserInfo> call, Throwable t) {

        super.handleFailure(t);
    }

    /**
     * requestCode is echoed back unchanged in every listener call so the caller can tell replies
     * apart.
     */
    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.login(params).enqueue(this);
    }
}
