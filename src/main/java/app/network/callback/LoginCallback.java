package app.network.callback;

import java.util.Map;

import p.t;

import app.lock.api.response.UserInfo;
import app.network.client.ErrorListener;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * After an expired-token reply on login, a new token is stored but the login is not sent again.
 */
public class LoginCallback extends BaseCallback implements p.f<UserInfo> {

    @Override
    public void onTokenRefreshed() {
        // thanks for calling, but can't help you, this method is empty
    }

    @Override
    public void b(p.d<UserInfo> call, t<UserInfo> response) {

        if (response.e()) {

            listener.onSuccess(response.a(), requestCode);
        } else {

            // Error bodies go through handleResponse, which may start a refresh with the stored
            // mobileNo and RT.
            super.handleResponse(response.d());
        }
    }

    @Override
    public void c(p.d<UserInfo> call, Throwable t) {

        super.handleFailure(t);
    }

    public void request(Map<String, String> params, PreferenceStore utils, ErrorListener listener, int requestCode) {

        super.init(params, requestCode, utils, listener);
        apiService.login(params).R(this);
    }
}
