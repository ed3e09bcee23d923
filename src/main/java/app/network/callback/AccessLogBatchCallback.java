/*
 * Sends a batch of access logs as form fields to the access-log endpoint. It passes the untyped
 * parsed reply, or an error code mapped by the base class, to the listener along with the caller's
 * request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class AccessLogBatchCallback extends BaseCallback implements retrofit2.Callback<Object> {

    @Override
    public void onTokenRefreshed() {

        // The new token overwrites the old "AT" entry in the same params map, so the resend
        // repeats the first attempt except for the token.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<Object> call, Response<Object> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<Object> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        // Enqueue is asynchronous: the result arrives later in onResponse or onFailure.
        apiService.addAccessLogsBatch(params).enqueue(this);
    }
}
