package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.AppInfoResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * The result reaches the listener as AppInfoResponse under the caller's request code.
 */
public class RoomsWithLocksCallback extends BaseCallback implements p.f<AppInfoResponse> {

    @Override
    public void onTokenRefreshed() {
        // Resends getRoomsWithLocks with the same map; the fresh AT overwrites any earlier AT.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void b(p.d<AppInfoResponse> call, t<AppInfoResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<AppInfoResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getRoomsWithLocks(params).R(this);
    }
}
