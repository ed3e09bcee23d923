package app.network.callback;

import java.util.Map;

import p.t;

import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Unlike AccessLogCallback, which shares the path, this one resends after a token refresh.
 */
public class AccessLogBatchCallback extends BaseCallback implements p.f<Object> {

    @Override
    public void onTokenRefreshed() {

        // All other entries stay as first sent; only AT is replaced.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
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
        apiService.addAccessLogsBatch(params).R(this);
    }
}
