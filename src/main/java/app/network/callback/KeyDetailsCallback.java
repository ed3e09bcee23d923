/*
 * Fetches key details as query parameters into a LockInfo and passes it, or a mapped error code,
 * to the listener with the caller's request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.LockInfo;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class KeyDetailsCallback extends BaseCallback implements retrofit2.Callback<LockInfo> {

    @Override
    public void onTokenRefreshed() {
        // request runs init again, which re-adds the device fields and creates a fresh service,
        // then enqueues a new call carrying the stored token.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<LockInfo> call, Response<LockInfo> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // A non-2xx body may start a token refresh instead of reporting an error right away.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<LockInfo> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getKeyDetails(params).enqueue(this);
    }
}
