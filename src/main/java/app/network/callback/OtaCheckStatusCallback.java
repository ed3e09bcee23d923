/*
 * Posts to the same OTA check endpoint as OtaCheckCallback but parses the reply into a
 * FirmwareUpdate. It passes that or a mapped error code to the listener, and resends with the new
 * token after a refresh.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.FirmwareUpdate;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class OtaCheckStatusCallback extends BaseCallback implements retrofit2.Callback<FirmwareUpdate> {

    @Override
    public void onTokenRefreshed() {
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<FirmwareUpdate> call, Response<FirmwareUpdate> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {
            // The error body is parsed again as BaseResponse, not as FirmwareUpdate, to find the
            // cause: for example, a reply with success false gives error 6 with the server's
            // message.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<FirmwareUpdate> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.checkOtaStatus(params).enqueue(this);
    }
}
