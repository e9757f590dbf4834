/*
 * Reports whether a fixed package is installed; any lookup failure counts as not installed.
 */
package app.installcheck

import android.content.Context

class SberbankInstallChecker {
    fun isSberbankInstalled(context: Context) = try {
        context.packageManager.getPackageInfo("ru.sberbankmobile", 0)
        true
    } catch (ignored: Throwable) {
        false
    }
}
