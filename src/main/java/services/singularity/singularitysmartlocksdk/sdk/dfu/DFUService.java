/*
 * Gives the DFU base service the activity that its progress notification opens, and turns off its
 * debug logging.
 */
package services.singularity.singularitysmartlocksdk.sdk.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return false;
    }
}
