/*
 * Reads one room's OAC through a GET with query parameters into an OtpInfo. It passes that, or a
 * mapped error code, to the listener, and an expired token is refreshed and the query resent.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.response.OtpInfo;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class RoomOacCallback extends BaseCallback implements retrofit2.Callback<OtpInfo> {

    @Override
    public void onTokenRefreshed() {

        // The new token replaces the old "AT" entry in the kept map; because this is a GET, the
        // retry carries it in the query string.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<OtpInfo> call, Response<OtpInfo> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<OtpInfo> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.getOac(params).enqueue(this);
    }
}
