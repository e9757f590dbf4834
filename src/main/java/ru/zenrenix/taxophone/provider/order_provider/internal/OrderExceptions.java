package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * Why an order could not be sent as it stands: the price changed since the client saw it, or the
 * chosen crew has to be confirmed again.
 */
public final class OrderExceptions {

    private OrderExceptions() {
    }

    public static class CostChangedException extends Exception {
    }

    public static class CrewException extends Exception {
    }
}
