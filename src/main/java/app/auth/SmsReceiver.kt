/*
 * Receives the SMS retriever broadcast and hands its result to the callback in
 * smsBroadcastReceiverListener: the consent intent on success, or a timeout call when no matching
 * SMS was found.
 */
package app.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsReceiver : BroadcastReceiver() {

    /**
     * Must be set before any broadcast arrives, because onReceive calls it for both the success
     * and the timeout status.
     */
    lateinit var smsBroadcastReceiverListener: SmsReceiverCallback

    interface SmsReceiverCallback {
        fun onConsentIntent(data: Intent?)
        fun onTimeout()
    }

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION -> {
                val extras = intent.extras
                val smsRetrieverStatus = extras?.get(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_STATUS)

                // Status codes other than SUCCESS and TIMEOUT match neither branch and reach no
                // callback.
                when ((smsRetrieverStatus as Status).statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Get consent intent
                        val consentIntent: Intent? = extras?.getParcelable(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_CONSENT_INTENT)
                        // The consent intent may be null, and the callback receives it as it is.
                        smsBroadcastReceiverListener.onConsentIntent(consentIntent)
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        // SMS service did not find a matched SMS
                        smsBroadcastReceiverListener.onTimeout()
                    }
                }
            }
        }
    }

    companion object
}
