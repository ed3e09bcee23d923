/*
 * Static helpers for UI and time handling: dp-to-pixel conversion, colors, epoch seconds for the
 * 6th of a month, date formatting, six-digit code extraction, keyboard and focus control, toasts,
 * and starting SMS user consent.
 */
package services.singularity.smartlock.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static float dpToPx(float dp) {
        // Multiplies by the system display density and truncates, so 10 dp at density 2.75 gives
        // 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId);
    }

    /**
     * Moves today to local midnight on the 6th of the current month. On 20 March, for example, it
     * returns 6 March 00:00 in epoch seconds, which is already past.
     */
    public static long getSixthOfMonthSeconds() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.DAY_OF_MONTH, 6);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    public static String formatTimestamp(Integer timestamp) {
        if (timestamp == null) return null;
        // The input is epoch seconds. It is widened to long before multiplying, so large values
        // cannot overflow int.
        long timeInMillis = ((long) timestamp) * 1000L;
        Date date = new Date(timeInMillis);
        // Formatting uses the device's default time zone and locale.
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return format.format(date);
    }

    public static long getSixthOfNextMonthSeconds() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Adding the month first may clamp the day; for example, 31 January becomes the end of
        // February before the day is set to 6.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 6);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    public static String extractSixDigitCode(String message) {
        // Returns the first run of six digits anywhere in the text, or null if there is none.
        // "code 1234567" yields 123456.
        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }

    public static String currentTimestampSeconds() {
        // The result is the current epoch time in whole seconds, written as a decimal string.
        Timestamp ts = new Timestamp(System.currentTimeMillis() / 1000L);
        return Long.toString(ts.getTime());
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard unconditionally; the view only supplies the window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void clearFocus(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public static void logDebug(String str) {
    }


    public static void showToast(final Activity activity, final String str, final int toastType) {
        // Posting to the UI thread lets callers show a toast from any thread. toastType is passed
        // to Toast as its duration.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), str, toastType).show();
                }
            }
        });
    }

    public static void startSmsUserConsent(Context context) {
        // A null sender asks for consent on messages from any sender. The SMS itself arrives later
        // through a broadcast, not through these listeners.
        SmsRetriever.getClient(context).startSmsUserConsent(null).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });
    }
}
