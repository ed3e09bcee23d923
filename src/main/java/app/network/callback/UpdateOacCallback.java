/*
 * Posts an OAC update as form fields and passes the returned OacSchedule, or a mapped error code,
 * to the listener. After an expired-token reply it resends with the refreshed token.
 */
package app.network.callback;

import java.util.Map;

import retrofit2.Response;

import app.lock.api.OacSchedule;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

public class UpdateOacCallback extends BaseCallback implements retrofit2.Callback<OacSchedule> {

    @Override
    public void onTokenRefreshed() {
        // request runs init again, so the device fields are put again and a fresh service is
        // created before the new call is enqueued.
        params.put("AT", utils.getAccessToken());
        request(params, utils, listener, requestCode);
    }

    @Override
    public void onResponse(retrofit2.Call<OacSchedule> call, Response<OacSchedule> response) {

        if (response.isSuccessful()) {

            listener.onSuccess(response.body(), requestCode);
        } else {

            // The error body decides between a token refresh and error codes 6, 8 or 1.
            super.handleResponse(response.errorBody());
        }
    }

    @Override
    public void onFailure(retrofit2.Call<OacSchedule> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.updateOac(params).enqueue(this);
    }
}
