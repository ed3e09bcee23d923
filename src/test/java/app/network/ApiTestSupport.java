package app.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.lock.api.response.UserInfo;
import app.network.callback.LoginCallback;
import app.network.client.ErrorListener;
import lockservice.LockServiceStub;
import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Starts the lock-service stand-in for a test and points the app at it. The host is made to look
 * like Android, so Retrofit calls back on the main looper as on a device.
 */
public final class ApiTestSupport {

    private ApiTestSupport() {
    }

    public static LockServiceStub startServer() throws IOException {
        System.setProperty("java.vm.name", "Dalvik");
        LockServiceStub server = new LockServiceStub().start();
        System.setProperty("api.base.url", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records what one request hands back to its ErrorListener. */
    public static class Result implements ErrorListener {
        public volatile boolean done;
        public int error, requestCode;
        public String message;
        public Object data;

        @Override
        public void onError(int error, int requestCode, String message) {
            this.error = error;
            this.requestCode = requestCode;
            this.message = message;
            done = true;
        }

        @Override
        public void onSuccess(Object data, int requestCode) {
            this.data = data;
            this.requestCode = requestCode;
            done = true;
        }

        public Result await() {
            waitUntil(() -> done);
            return this;
        }
    }

    /** Logs a seeded user in from a device it knows and saves the session as StartActivity does. */
    public static PreferenceStore logIn(Context context, String mobileNo, String password, String device) {
        PreferenceStore session = new PreferenceStore(context);
        session.setUniqueId(device);
        Map<String, String> request = new HashMap<>();
        request.put("mobileNo", mobileNo);
        request.put("password", password);
        Result result = new Result();
        new LoginCallback().request(request, session, result, 1);
        UserInfo user = (UserInfo) result.await().data;
        session.setUserId(user.getUserId());
        session.setFirstName(user.getFirstName());
        session.setMobileNo(user.getMobileNo());
        session.setAccessToken(user.getAT());
        session.setRefreshToken(user.getRT());
        return session;
    }

    /**
     * Logs in on StartActivity's form from a device the account doesn't know: waits for the OTP
     * field, enters the OTP the stand-in sent, and waits for the activity to restart itself.
     */
    public static void logInWithOtp(Activity activity, LockServiceStub server, String mobileNo, String password) {
        ((EditText) activity.findViewById(R.id.login_mobile_no)).setText(mobileNo);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        waitUntil(() -> activity.findViewById(R.id.login_otp_wrap).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.login_otp)).setText(server.lastOtp("+91" + mobileNo));
        activity.findViewById(R.id.login).performClick();
        waitUntil(activity::isFinishing);
    }
}
