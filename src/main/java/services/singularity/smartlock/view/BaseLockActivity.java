/*
 * Base activity that gives each lock screen a Volley request queue, a log database helper, a
 * preference store and an event logger, all created in onCreate and released in onDestroy. The
 * installation ID is first read from preferences and is later replaced when the Firebase
 * installation ID arrives asynchronously. Code that reads installationId right after onCreate
 * therefore sees the stored value, not the new one.
 */
package services.singularity.smartlock.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import app.log.LogDatabaseHelper;
import services.singularity.smartlock.utils.AppUtils;
import services.singularity.smartlock.utils.EventLogger;
import services.singularity.smartlock.utils.PreferenceStore;

public class BaseLockActivity extends AppCompatActivity {

	protected RequestQueue requestQueue;
	/**
	 * When true, the activity finishes as soon as it is paused; onCreate resets it to false.
	 */
	boolean finishOnPause;
	LogDatabaseHelper dbHelper;
	PreferenceStore preferences;
	EventLogger eventLogger;
	String installationId;

	public void cancelAllRequests() {
		// The filter accepts every request, so all pending requests on this queue are cancelled; a
		// null queue (before onCreate) is skipped.
		if (requestQueue != null)
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
	}

	void restartToStartScreen() {
		// Stored preferences are wiped before StartActivity opens. CLEAR_TOP removes activities
		// above an existing StartActivity in the task, and finish() closes this one.
		preferences.clear();
		Intent intent = new Intent(BaseLockActivity.this, StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestQueue = Volley.newRequestQueue(this);
		finishOnPause = false;
		if (dbHelper == null)
			dbHelper = new LogDatabaseHelper(this);
		preferences = new PreferenceStore(getApplicationContext());
		installationId = preferences.getUniqueId();

		eventLogger = new EventLogger(this, preferences);
		FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (task.isSuccessful()) {
					// The Firebase ID gets an ANDROID_ prefix and is saved to both preferences and
					// the event logger, overwriting the value read earlier in onCreate; on failure
					// the stored value stays.
					installationId = "ANDROID_" + task.getResult();
					AppUtils.logDebug("Firebase instance ID : " + installationId);
					preferences.setUniqueId(installationId);
					eventLogger.setUniqueId(installationId);
				} else {
					AppUtils.logDebug("Unable to get Installation ID");
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown runs in order: close the database, cancel pending requests, then stop the
		// queue. It relies on onCreate having set dbHelper and requestQueue.
		dbHelper.close();
		cancelAllRequests();
		requestQueue.stop();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (finishOnPause)
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
