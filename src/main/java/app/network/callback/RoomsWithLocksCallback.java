/*
 * Fetches the user's memberships with rooms and locks through a GET with query parameters, parsed
 * into AppInfoResponse. When the token has expired, it refreshes it and repeats the same request.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.AppInfoResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RoomsWithLocksCallback extends BaseCallback implements retrofit2.Callback<AppInfoResponse> {

    @Override
    public void onTokenRefreshed() {
        // Only "AT" is replaced; every other query parameter from the first attempt is sent again
        // unchanged.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<AppInfoResponse> call, Response<AppInfoResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // A non-2xx body is mapped by the base class to code 6, 8 or 1, or starts a token
            // refresh.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<AppInfoResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getRoomsWithLocks(params).enqueue(this);
    }
}
