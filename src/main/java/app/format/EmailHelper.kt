package app.format

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.zenrenix.taxophone.R

/**
 * Opens the device's mail app with a letter to the address; without a mail app the error
 * callback gets the message to show.
 */
object EmailHelper {
    @JvmStatic
    fun sendEmail(context: Context, email: String, onError: (Int) -> Unit) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            onError(R.string.activity_taxi_company_no_email_client)
        }
    }
}

/** The same helper under the name the feedback screen uses. */
object MailUtils {
    @JvmStatic
    fun sendMail(context: Context, email: String, onError: (Int) -> Unit) =
        EmailHelper.sendEmail(context, email, onError)
}
