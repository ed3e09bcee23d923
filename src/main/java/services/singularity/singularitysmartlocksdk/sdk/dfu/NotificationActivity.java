/*
 * This is the activity that DFU notifications open; it only runs the default creation steps.
 */
package services.singularity.singularitysmartlocksdk.sdk.dfu;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
