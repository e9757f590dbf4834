/*
 * Error handler that passes any throwable to the shared Logger2 instance for logging.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1
import app.logging.Logger2

private object DefaultExceptionReporter : Function1<Throwable, Unit> {
    override operator fun invoke(error: Throwable) {
        Logger2.getInstance().logException(error)
    }
}
