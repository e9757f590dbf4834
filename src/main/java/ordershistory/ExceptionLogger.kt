/*
 * Forwards a possibly null throwable to the wrapped logger's exception logging.
 */
package ordershistory

import app.logging.Logger2

class ExceptionLogger(private val logger: Logger2) {
    fun logException(e: Throwable?) = logger.logException(e)
}
