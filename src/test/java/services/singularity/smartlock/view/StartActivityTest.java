package services.singularity.smartlock.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.singularity.smartlock.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void newUserSeesLoginFormAndEmptyFieldErrors() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.heading_logo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_otp_wrap).getVisibility());

        activity.findViewById(R.id.login).performClick();

        TextInputLayout mobile = activity.findViewById(R.id.login_mobile_no_wrap);
        TextInputLayout password = activity.findViewById(R.id.login_password_wrap);
        assertEquals("Mobile Number Can't be left empty", String.valueOf(mobile.getError()));
        assertEquals("Password Can't be left empty", String.valueOf(password.getError()));
    }
}
