/*
 * Error callback that logs each throwable through the Logger2 instance it was constructed with.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1
import app.logging.Logger2

private class HandledExceptionLogger(private val logger: Logger2) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        logger.logException(error)
    }
}
