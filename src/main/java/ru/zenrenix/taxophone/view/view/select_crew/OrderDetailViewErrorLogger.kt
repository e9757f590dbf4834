/*
 * Forwards every throwable it receives to the shared Logger2 instance for logging.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import app.logging.Logger2

object OrderDetailViewErrorLogger : (Throwable) -> Unit {


    override operator fun invoke(throwable: Throwable) {
        Logger2.getInstance().logException(throwable)
    }


}
