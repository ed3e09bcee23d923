package app.network.callback;

import java.util.Map;

import p.t;

import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Uses addAccessLogs; after an expired-token reply the new token is stored, but this call is not
 * sent again.
 */
public class AccessLogCallback extends BaseCallback implements p.f<Object> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<Object> call, t<Object> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<Object> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.addAccessLogs(params).R(this);
    }
}
