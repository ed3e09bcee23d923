package app.network.callback;

import java.util.Map;

import p.t;

import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * The body is passed on as a plain Object; OtaCheckStatusCallback hits the same path and reads
 * FirmwareUpdate.
 */
public class OtaCheckCallback extends BaseCallback implements p.f<Object> {

    @Override
    public void onTokenRefreshed() {
        // The refreshed AT replaces any earlier one in the kept map before the check is resent.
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
        apiService.checkOta(params).R(this);
    }
}
