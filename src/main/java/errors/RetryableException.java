package errors;

/**
 * A start-up failure the user can retry (the selected service has no key yet).
 */
public class RetryableException extends RuntimeException {
}
