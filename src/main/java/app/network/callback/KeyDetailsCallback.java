package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.LockInfo;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class KeyDetailsCallback extends BaseCallback implements p.f<LockInfo> {

    @Override
    public void onTokenRefreshed() {
        // This is the same map as the first call, so its other keys are kept; request runs init
        // again and sends it afresh.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void b(p.d<LockInfo> call, t<LockInfo> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<LockInfo> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getKeyDetails(params).R(this);
    }
}
