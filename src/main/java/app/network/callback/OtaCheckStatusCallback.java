package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.FirmwareUpdate;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Same path as OtaCheckCallback; the result reaches the listener as FirmwareUpdate.
 */
public class OtaCheckStatusCallback extends BaseCallback implements p.f<FirmwareUpdate> {

    @Override
    public void onTokenRefreshed() {
        // Resends checkOtaStatus with the same map after the new AT is written into it.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void b(p.d<FirmwareUpdate> call, t<FirmwareUpdate> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {
            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<FirmwareUpdate> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.checkOtaStatus(params).R(this);
    }
}
