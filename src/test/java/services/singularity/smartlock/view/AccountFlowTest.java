/*
 * Drives StartActivity's forms against the stub: login from an unknown device through its OTP
 * step, registration and password reset each with an OTP resend, and filling the registration OTP
 * from the SMS user consent flow. Clicks start requests whose replies arrive on the main looper,
 * so each step waits for the view or toast it expects before typing into the next field.
 */
package services.singularity.smartlock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.network.ApiTestSupport;
import lockservice.LockServiceStub;
import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    LockServiceStub server;
    StartActivity activity;

    /**
     * Each test gets a fresh stub and a freshly set-up StartActivity.
     */
    @Before
    public void start() throws Exception {
        server = ApiTestSupport.startServer();
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void waitVisible(int id) {
        ApiTestSupport.waitUntil(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /**
     * Clearing the toast record first keeps an earlier toast from satisfying the wait.
     */
    void resendOtp(int resendId) {
        ShadowToast.reset();
        click(resendId);
        ApiTestSupport.waitUntil(() -> "Successfully sent OTP again".equals(ShadowToast.getTextOfLatestToast()));
    }

    void requestRegistrationOtp() {
        click(R.id.new_user_register);
        type(R.id.register_fname, "Meera");
        type(R.id.register_lname, "Das");
        // Entered without +91; the stub records the OTP under +919811111111, which the tests read
        // back.
        type(R.id.register_mobile_no, "9811111111");
        click(R.id.register);
        waitVisible(R.id.register_otp_wrap);
    }

    @Test
    public void loginFromNewDeviceAsksForOtpThenSavesSession() {
        ApiTestSupport.logInWithOtp(activity, server, "9800000001", "secret1");

        // A new PreferenceStore reads the session the activity saved.
        PreferenceStore session = new PreferenceStore(activity);
        assertTrue(session.hasUserId());
        assertEquals("Asha", session.getFirstName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // After saving the session the activity restarts itself rather than opening HomeActivity
        // directly.
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registrationAsksForOtpResendsItAndSignsUp() {
        requestRegistrationOtp();
        assertNotNull(server.lastOtp("+919811111111"));

        resendOtp(R.id.resend_otp);

        // Read after the resend, so the latest OTP the stub sent is entered.
        type(R.id.register_otp, server.lastOtp("+919811111111"));
        type(R.id.register_password, "meera123");
        click(R.id.register);
        // Signing up returns to the login form with the first registration step hidden, and the
        // stub now holds the user.
        waitVisible(R.id.login_form);

        assertEquals(View.GONE, activity.findViewById(R.id.register_form_step_1).getVisibility());
        assertEquals("Meera", server.user("+919811111111").firstName);
    }

    @Test
    public void passwordResetAsksForOtpResendsItAndSetsPassword() {
        click(R.id.forgot_password_reset);
        type(R.id.reset_mobile_no, "9800000002");
        click(R.id.reset_proceed);
        waitVisible(R.id.reset_otp_wrap);

        resendOtp(R.id.resend_reset_otp);

        type(R.id.reset_otp, server.lastOtp("+919800000002"));
        type(R.id.reset_password, "newpass2");
        click(R.id.reset_proceed);
        waitVisible(R.id.login_form);

        assertEquals("newpass2", server.user("+919800000002").password);
        // After the reset the form is back on its first step with the mobile number field shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_mobile_no_wrap).getVisibility());
    }

    @Test
    public void smsConsentFillsRegistrationOtp() {
        requestRegistrationOtp();

        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        // The test grants SmsRetriever.SEND_PERMISSION before sending the SMS_RETRIEVED broadcast
        // with a success status and the consent intent; idling delivers it.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The activity starts the consent intent for a result with request code 21.
        assertEquals(21, started.requestCode);
        // onActivityResult is called directly with the SMS text; its six digits fill the
        // registration OTP field.
        activity.onActivityResult(21, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your lock OTP is 907314. Do not share it."));
        assertEquals("907314", ((EditText) activity.findViewById(R.id.register_otp)).getText().toString());
    }
}
