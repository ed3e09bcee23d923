package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.KeyGrantListResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Each expired-token reply starts one refresh, and each refresh is followed by a resend.
 */
public class UserOacsCallback extends BaseCallback implements p.f<KeyGrantListResponse> {

    @Override
    public void onTokenRefreshed() {
        // Puts the fresh AT into the kept map; request then runs init and getUserOacs again with
        // it.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void b(p.d<KeyGrantListResponse> call, t<KeyGrantListResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<KeyGrantListResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getUserOacs(params).R(this);
    }
}
