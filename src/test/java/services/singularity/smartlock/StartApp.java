/*
 * Starts the stub, optionally saves a session for the given user, then lets StartActivity run
 * until it hands off to HomeActivity or shows the no-house screen. The activity left on screen is
 * named on standard output and its decor view is rendered to a PNG.
 */
package services.singularity.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.network.ApiTestSupport;
import lockservice.LockServiceStub;
import services.singularity.smartlock.view.HomeActivity;
import services.singularity.smartlock.view.StartActivity;

/**
 * Starts the app (README): StartActivity under Robolectric against the lock-service stand-in,
 * logged in first when -Dlogin=mobileNo:password names a seeded user. Prints what the screen
 * shows and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        LockServiceStub server = ApiTestSupport.startServer();
        String login = System.getProperty("login");
        if (login != null) {
            // Split on ':', so a password containing a colon is cut there, and a value without one
            // throws on parts[1].
            String[] parts = login.split(":");
            ApiTestSupport.logIn(RuntimeEnvironment.getApplication(), parts[0], parts[1], "ANDROID_seeded-phone");
        }
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Without a login the condition holds after the first idle of the main looper.
        ApiTestSupport.waitUntil(() -> login == null || start.isFinishing()
                || start.findViewById(R.id.no_house_wait).getVisibility() == View.VISIBLE);
        Activity shown = start;
        if (start.isFinishing()) {
            // StartActivity's next started intent is replayed into a new HomeActivity, so its
            // extras reach the rendered screen.
            Intent home = shadowOf(start).getNextStartedActivity();
            shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            System.out.println("Showing: HomeActivity with the rooms");
        } else {
            // ids and names are parallel arrays; each visible form is printed, so more than one
            // line can appear.
            int[] ids = {R.id.login_form, R.id.register_form_step_1, R.id.reset_form, R.id.no_house_wait};
            String[] names = {"login form", "registration form", "password reset form", "no-house screen"};
            for (int i = 0; i < ids.length; i++) {
                if (start.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                    System.out.println("Showing: StartActivity, " + names[i]);
                }
            }
        }
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist already.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }
}
