package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The gate's "data" object of a tips payment ("tips_by_order"): the same shape as a refill.
 */
public class Tips extends Refill {
}
