/*
 * Exchanges the stored refresh token for a new access token. Here it is started by BaseCallback
 * with itself as listener and request code 9, so the result flows back to that callback's
 * onSuccess or onError.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.AccessToken;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RefreshTokenCallback extends BaseCallback implements retrofit2.Callback<AccessToken> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void onResponse(retrofit2.Call<AccessToken> call, Response<AccessToken> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // A non-2xx reply is not parsed, so a failed refresh never starts another refresh; the
            // listening callback then forwards it to its own caller as error 9.
            listener.onError(1, requestCode, "Unable to refresh access token");
        }
    }

    @Override
    public void onFailure(retrofit2.Call<AccessToken> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.refreshAccessToken(params).enqueue(this);
    }
}
