package ru.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * Errors of the client's account that a request can end with.
 */
public final class AuthErrors {

    private AuthErrors() {
    }

    /**
     * The service has blocked the client, so no order can be made (MainActivity shows the black
     * list dialog).
     */
    public static class BlacklistedException extends RuntimeException {
        static final long serialVersionUID = 1;
    }
}
