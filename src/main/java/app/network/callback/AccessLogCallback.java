/*
 * Posts access logs as form fields and passes the untyped parsed reply, or an error code mapped by
 * the base class, to the listener with the caller's request code.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class AccessLogCallback extends BaseCallback implements retrofit2.Callback<Object> {

    /**
     * After an expired-token reply the base class still refreshes the token, but nothing is resent
     * here, so the listener gets no further call for this request.
     */
    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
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

    /**
     * params must be a mutable map, because init adds the device fields to it.
     */
    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.addAccessLogs(params).enqueue(this);
    }
}
