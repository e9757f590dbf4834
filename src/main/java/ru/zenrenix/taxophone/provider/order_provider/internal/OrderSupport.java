package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.UUID;

/**
 * The key of the client's ordering session (one per run of the order screens) and the check of
 * an order confirmation code.
 */
public abstract class OrderSupport {

    private static String sessionKey;

    /** Starts a new session and returns its key. */
    public static String requestSession() {
        sessionKey = UUID.randomUUID().toString();
        return sessionKey;
    }

    public static String getSessionKey() {
        return sessionKey != null ? sessionKey : requestSession();
    }

    public static void reset() {
        sessionKey = null;
    }

    /** A confirmation code is 4 to 6 digits. */
    public static Boolean isValidCode(String code) {
        return code != null && code.matches("\\d{4,6}");
    }
}
