/*
 * Starts StartActivity with a saved session against the stub and checks where it goes:
 * HomeActivity with the rooms, the no-house screen, an update prompt driven by the stub's version
 * settings, a retry dialog when the API cannot be reached, and a token refresh that either
 * succeeds or clears the session. Each test sets stub state before logging in. awaitHome and
 * awaitDialog poll the main looper until the activity finishes or a dialog appears.
 */
package services.singularity.smartlock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.network.ApiTestSupport;
import lockservice.LockServiceStub;
import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class LoggedInStartTest {

    LockServiceStub server;

    @Before
    public void startServer() throws Exception {
        server = ApiTestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Logs in from the device the stub knows, so no OTP step is needed, and saves the session that
     * StartActivity reads.
     */
    PreferenceStore logIn(String mobileNo, String password) {
        return ApiTestSupport.logIn(RuntimeEnvironment.getApplication(), mobileNo, password, "ANDROID_seeded-phone");
    }

    StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * Requires exactly one started activity, HomeActivity; a second started intent fails the test.
     */
    Intent awaitHome(StartActivity activity) {
        ApiTestSupport.waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return next;
    }

    AlertDialog awaitDialog() {
        // Only an AlertDialog ends the wait; another dialog type keeps it polling until the
        // timeout.
        ApiTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void roomsOpenHomeWhichListsThem() {
        logIn("+919800000001", "secret1");
        Intent home = awaitHome(start());

        // The intent StartActivity built is reused, so HomeActivity gets whatever StartActivity
        // put in it; user 1 has the two rooms Office and Store room.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ListView list = activity.findViewById(R.id.room_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Office", list.getAdapter().getItem(0));
        assertEquals("Store room", list.getAdapter().getItem(1));
    }

    @Test
    public void noRoomsShowsNoHouseScreenAndSignOutReturnsToLogin() {
        logIn("+919800000002", "secret2");
        StartActivity activity = start();
        TextView noHouse = activity.findViewById(R.id.no_house_wait);
        ApiTestSupport.waitUntil(() -> noHouse.getVisibility() == View.VISIBLE);
        // User 2 has no rooms, so the no-house text, which includes the first name, shows instead
        // of HomeActivity.
        assertTrue(noHouse.getText().toString().contains("Ravi"));

        activity.findViewById(R.id.signout).performClick();
        // Signing out clears the saved user id and brings back the login form.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, noHouse.getVisibility());
        assertFalse(new PreferenceStore(activity).hasUserId());

        // Logging in again through the form goes through the OTP step and ends with StartActivity
        // restarting.
        ApiTestSupport.logInWithOtp(activity, server, "9800000002", "secret2");
        assertEquals("Ravi", new PreferenceStore(activity).getFirstName());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerForcedVersionAsksToUpdateOrQuit() {
        // Version code 14 with force set gives a dialog that can't be cancelled; its negative
        // button finishes the activity.
        server.androidVersionCode = 14;
        server.androidForceUpdate = true;
        logIn("+919800000001", "secret1");
        StartActivity activity = start();

        AlertDialog dialog = awaitDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ApiTestSupport.waitUntil(activity::isFinishing);
    }

    @Test
    public void newerVersionCanBeLeftForLater() {
        // Without force the negative button reads Later and the app goes on to HomeActivity.
        server.androidVersionCode = 14;
        logIn("+919800000001", "secret1");
        StartActivity activity = start();

        AlertDialog dialog = awaitDialog();
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitHome(activity);
    }

    @Test
    public void noInternetDialogRetriesOnOk() {
        logIn("+919800000001", "secret1");
        String live = System.getProperty("api.base.url");
        System.setProperty("api.base.url", "http://127.0.0.1:1/");
        StartActivity activity = start();

        AlertDialog dialog = awaitDialog();
        // The live URL is restored before OK, so the retry reaches the stub and the flow goes on
        // to HomeActivity.
        System.setProperty("api.base.url", live);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHome(activity);
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndRoomsAskedAgain() {
        // A zero lifetime makes the login token already expired; the lifetime is raised again so
        // the refreshed token stays usable.
        server.accessTokenLifetimeMillis = 0;
        PreferenceStore session = logIn("+919800000001", "secret1");
        String expired = session.getAccessToken();
        server.accessTokenLifetimeMillis = 60_000;

        awaitHome(start());
        assertNotEquals(expired, session.getAccessToken());
    }

    @Test
    public void failedRefreshReturnsToStartScreenWithPreferencesCleared() {
        server.accessTokenLifetimeMillis = 0;
        PreferenceStore session = logIn("+919800000001", "secret1");
        // A refresh token the stub doesn't accept makes the refresh fail; the activity then clears
        // the session and restarts StartActivity.
        session.setRefreshToken("not-a-refresh-token");

        StartActivity activity = start();
        ApiTestSupport.waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new PreferenceStore(activity).hasUserId());
    }
}
