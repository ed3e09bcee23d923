/*
 * Receives SMS Retriever broadcasts and forwards the outcome to a listener: on success the consent
 * intent taken from the extras, on timeout a timeout callback.
 */
package services.singularity.smartlock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SmsRetrieverReceiver extends BroadcastReceiver {

	SmsConsentListener listener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions and status codes are ignored. The listener must be set before a matching
		// broadcast arrives, because it is called without a null check.
		if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
			switch (status.getStatusCode()) {
				case CommonStatusCodes.SUCCESS:
					Intent consentIntent = (Intent) extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
					listener.onConsentIntent(consentIntent);
					break;
				case CommonStatusCodes.TIMEOUT:
					listener.onTimeout();
					break;
			}
		}
	}

	public interface SmsConsentListener {
		void onConsentIntent(Intent consentIntent);

		void onTimeout();
	}
}
