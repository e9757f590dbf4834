/*
 * Defines an untyped contract: build an Intent from any input, optionally return an immediate
 * result, and parse the returned code.
 */
package app.contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract {
    class Result(val value: Any?)

    abstract fun createIntent(context: Context, input: Any?): Intent

    open fun getSynchronousResult(context: Context, input: Any?): Result? {
        return null
    }

    abstract fun parseResult(resultCode: Int, intent: Intent?): Any?
}
