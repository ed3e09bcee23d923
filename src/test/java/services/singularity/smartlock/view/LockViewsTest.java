/*
 * Checks the lock animations by setting their animators' play times directly and reading the
 * views' fields, and checks that NotificationActivity stays open after setup.
 */
package services.singularity.smartlock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import services.singularity.singularitysmartlocksdk.sdk.dfu.NotificationActivity;
import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class LockViewsTest {

    @Test
    public void unlockViewPulsesThenGrowsToUnlockedAndDraws() {
        CustomUnlockView view = new CustomUnlockView(RuntimeEnvironment.getApplication(), null);
        // The inner paint takes its color from the lock_animation_inner resource.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.lock_animation_inner), view.innerPaint.getColor());

        view.startPulseAnimation();
        // Seeking the pulse to 1250 ms sets progress to 0.35.
        view.pulseAnimator.setCurrentPlayTime(1250);
        assertEquals(0.35f, view.progress, 0.001f);

        view.playUnlockAnimation();
        // 800 ms of main-looper time carries the unlock animation to progress 0.98.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(0.98f, view.progress, 0.001f);

        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // After drawing on a 100 by 100 canvas the radius is 50, half the side.
        assertEquals(50f, view.radius, 0.001f);
    }

    @Test
    public void glowAnimatesOnTheSplashOfALoggedInStart() {
        // Points the API at port 1 on loopback and saves user id 1, so StartActivity starts as
        // logged in and shows the splash with the glow.
        System.setProperty("api.base.url", "http://127.0.0.1:1/");
        new PreferenceStore(RuntimeEnvironment.getApplication()).setUserId(1);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        GlowView glow = activity.findViewById(R.id.glow_view);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, glow.getVisibility());
        glow.animator.setCurrentPlayTime(500);
        // At 500 ms the glow's radius fraction is about 0.5867.
        assertEquals(0.5866666f, glow.radiusFraction, 0.001f);
        glow.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));

        activity.hideGlow();
        assertEquals(View.GONE, glow.getVisibility());
    }

    @Test
    public void notificationActivityOpens() {
        assertFalse(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
    }
}
