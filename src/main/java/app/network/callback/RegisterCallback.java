package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.RegisterResponse;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Registration is not resent after a refresh; error bodies still pass through handleResponse and
 * its token check.
 */
public class RegisterCallback extends BaseCallback implements p.f<RegisterResponse> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<RegisterResponse> call, t<RegisterResponse> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<RegisterResponse> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.register(params).R(this);
    }
}
