/*
 * An IOException whose getMessage always returns the same fixed text, whatever it was built with,
 * plus a public numeric ERROR_CODE constant for callers to compare against.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.exceptions;

import androidx.annotation.Keep;

import java.io.IOException;

@Keep
public class CancelOrderException extends IOException {
    @Override
    public String getMessage() {
        return ERROR_MSG;
    }

    public static final int ERROR_CODE = 169;
    private static final String ERROR_MSG = "Can't cancel order in current state";
}
