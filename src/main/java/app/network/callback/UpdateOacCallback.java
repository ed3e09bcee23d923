package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.OacSchedule;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class UpdateOacCallback extends BaseCallback implements p.f<OacSchedule> {

    @Override
    public void onTokenRefreshed() {
        // The whole original map is resent with the new AT, so updateOac repeats with the same
        // values.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void b(p.d<OacSchedule> call, t<OacSchedule> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<OacSchedule> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        // init writes the device keys into the map before each send, resends included.
        apiService.updateOac(params).R(this);
    }
}
