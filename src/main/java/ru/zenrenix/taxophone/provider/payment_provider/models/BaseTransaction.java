package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Common part of the gate's transactions (refills, tips): the status and the parsing of the gate's
 * string amounts.
 */
public abstract class BaseTransaction {

    public enum Status {
        PENDING, HOLDED, CREATED, SUCCESS, FAILED, CANCELLED, WAITING_CONFIRM, WAITING_ORDER_END, NOT_EXIST, UNKNOWN
    }

    public abstract Status getStatus();

    public boolean isSuccess() {
        return getStatus() == Status.SUCCESS;
    }

    public boolean isFailed() {
        return getStatus() == Status.FAILED || getStatus() == Status.CANCELLED;
    }

    public boolean isWaitingConfirm() {
        return getStatus() == Status.WAITING_CONFIRM;
    }

    /** A missing or unparsable amount is 0. */
    protected static double getDoubleFromString(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The gate's status string ("waiting_confirm", ...) as a Status; null or unknown is UNKNOWN. */
    protected static Status getFromString(String value) {
        if (value != null) {
            for (Status status : Status.values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
        }
        return Status.UNKNOWN;
    }
}
