/*
 * Lists the user's OACs through a GET with query parameters into a KeyGrantListResponse for the
 * listener. Errors are mapped to codes, and the query is repeated after a refreshed token is
 * stored.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.KeyGrantListResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class UserOacsCallback extends BaseCallback implements retrofit2.Callback<KeyGrantListResponse> {

    @Override
    public void onTokenRefreshed() {
        // The base class has already saved the new token in utils before this runs, so
        // getAccessToken returns the fresh value.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<KeyGrantListResponse> call, Response<KeyGrantListResponse> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // A reply with success false becomes error 6 carrying the server's message.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<KeyGrantListResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getUserOacs(params).enqueue(this);
    }
}
