/*
 * Passes the caller's Intent through unchanged, then wraps the returned result code and Intent in
 * an ActivityResult.
 */
package app.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

class StartActivityContract() : ActivityResultContract() {

    override fun createIntent(context: Context, input: Any?): Intent {
        // The input must be an Intent; any other type throws ClassCastException.
        return buildIntent(context, input as Intent)
    }

    fun buildIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        return ActivityResult(resultCode, intent)
    }

    companion object
}
