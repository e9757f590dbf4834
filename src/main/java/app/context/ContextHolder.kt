/*
 * Holds one Android Context and returns it unchanged to callers.
 */
package app.context

import android.content.Context

class ContextHolder(private val context: Context) {
    fun getContext(): Context {
        return context
    }
}
