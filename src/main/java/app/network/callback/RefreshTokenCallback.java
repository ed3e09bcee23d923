package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.AccessToken;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RefreshTokenCallback extends BaseCallback implements p.f<AccessToken> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<AccessToken> call, t<AccessToken> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            // Skips handleResponse, so a rejected refresh cannot start another refresh;
            // BaseCallback.onError turns this into code 9.
            listener.onError(1, requestCode, "Unable to refresh access token");
        }
    }

    @Override
    public void c(p.d<AccessToken> call, Throwable t) {

        // Network failures also arrive under request code 9, so they too end as code 9.
        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.refreshAccessToken(params).R(this);
    }
}
