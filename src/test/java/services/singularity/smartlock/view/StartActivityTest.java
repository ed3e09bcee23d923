/*
 * Robolectric tests that drive StartActivity through its own views. Before each test the activity
 * is built and brought to the resumed state. Most tests then click buttons or type text and read
 * back the visibility of views and the errors shown on TextInputLayouts. One test checks the
 * stored installation id, the analytics events and property it produces, and that destroying the
 * activity stops the Volley cache dispatcher thread. The last test feeds phone-number picker
 * results back through onActivityResult, one form at a time.
 */
package services.singularity.smartlock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    ActivityController<StartActivity> controller;
    StartActivity activity;

    @Before
    public void open() {
        // setup() runs the activity through create, start, postCreate, resume and visible, so
        // every test starts on a laid-out, interactive screen.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
    }

    String error(int layoutId) {
        // String.valueOf turns a missing error into the text "null", so a field with no error
        // fails assertEquals with a readable message rather than a NullPointerException.
        return String.valueOf(((TextInputLayout) activity.findViewById(layoutId)).getError());
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newUserSeesLoginFormAndEmptyFieldErrors() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heading_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_otp_wrap).getVisibility());

        // Clicking login with both fields untouched must put an "empty" error on each field at
        // once, not only on the first one.
        activity.findViewById(R.id.login).performClick();

        assertEquals("Mobile Number Can't be left empty", error(R.id.login_mobile_no_wrap));
        assertEquals("Password Can't be left empty", error(R.id.login_password_wrap));
    }

    @Test
    public void formsRejectWrongLengths() {
        // Each value is one step past its limit. "980000000" has nine digits, one short of ten,
        // and "abc12" has five characters, one under the six required.
        type(R.id.login_mobile_no, "980000000");
        type(R.id.login_password, "abc12");
        activity.findViewById(R.id.login).performClick();
        assertEquals("Please enter a valid 10 digit mobile number", error(R.id.login_mobile_no_wrap));
        assertEquals("Password needs to be at least 6 characters", error(R.id.login_password_wrap));

        activity.findViewById(R.id.new_user_register).performClick();
        // Eleven digits, one too many. The first name is left blank, so both checks must fire on
        // the same click.
        type(R.id.register_mobile_no, "98000000011");
        activity.findViewById(R.id.register).performClick();
        assertEquals("First Name Can't be left empty", error(R.id.register_fname_wrap));
        assertEquals("Please enter a valid 10 digit mobile number", error(R.id.register_mobile_no_wrap));

        activity.findViewById(R.id.forgot_password_reset).performClick();
        type(R.id.reset_mobile_no, "98");
        activity.findViewById(R.id.reset_proceed).performClick();
        assertEquals("Please enter a valid 10 digit mobile number", error(R.id.reset_mobile_no_wrap));
        // The OTP field staying GONE shows that a bad number stops the reset form before it moves
        // on to the OTP step.
        assertEquals(View.GONE, activity.findViewById(R.id.reset_otp_wrap).getVisibility());
    }

    @Test
    public void baseScreenStoresInstallationIdAndLogsEvents() throws Exception {
        // Runs everything queued on the main looper, such as completion callbacks for the
        // installation id, so the id is stored before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        String id = new PreferenceStore(activity).getUniqueId();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        assertTrue(id.startsWith("ANDROID_"));
        // The same id must also be set as the analytics user property "uniqueId". The test reads
        // the in-memory events and userProperties that this build's FirebaseAnalytics exposes.
        assertEquals(id, analytics.userProperties.get("uniqueId"));

        activity.findViewById(R.id.login).performClick();
        assertTrue(analytics.events.contains("LOGIN_INITIALIZED"));
        assertTrue(analytics.events.contains("LOGIN_CLICKED"));

        // Drives the lifecycle to destroyed, where the activity is expected to shut down its
        // request queue.
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
        // Volley keeps the cache dispatcher thread in a private RequestQueue field, so reflection
        // is the only way to reach it.
        Field cacheDispatcher = RequestQueue.class.getDeclaredField("mCacheDispatcher");
        cacheDispatcher.setAccessible(true);
        Thread dispatcher = (Thread) cacheDispatcher.get(activity.requestQueue);
        // Waits at most five seconds. If the thread is still alive after that, the queue was not
        // stopped when the activity was destroyed.
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
    }

    void pickNumber(int fieldId, String number) {
        // Uses the request code of the most recent startIntentSenderForResult call, so the result
        // is answered as a reply to the picker that was actually launched.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent picked = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder(number).build());
        activity.onActivityResult(requestCode, Activity.RESULT_OK, picked);
        // substring(3) drops the "+91" prefix, so "+919800000011" has to appear in the field as
        // "9800000011".
        assertEquals(number.substring(3), ((EditText) activity.findViewById(fieldId)).getText().toString());
    }

    /**
     * Switching forms between picks means each picker launch carries its own request code. The
     * picked number must land in the form that launched that picker and not in an earlier one.
     */
    @Test
    public void pickedPhoneNumberFillsTheFormThatAskedForIt() {
        pickNumber(R.id.login_mobile_no, "+919800000011");
        activity.findViewById(R.id.new_user_register).performClick();
        pickNumber(R.id.register_mobile_no, "+919800000012");
        activity.findViewById(R.id.forgot_password_reset).performClick();
        pickNumber(R.id.reset_mobile_no, "+919800000013");
    }
}
