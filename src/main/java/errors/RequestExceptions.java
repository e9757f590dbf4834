package errors;

/**
 * Failures of an order request that the main screen answers with their own dialog.
 */
public final class RequestExceptions {

    private RequestExceptions() {
    }

    /**
     * The order needs the client's e-mail (a receipt for a card payment) and none is set.
     */
    public static class NoMailException extends RuntimeException {
    }
}
