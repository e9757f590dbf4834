/*
 * The seven screen states the orders history flow can be in.
 */
package ordershistory;

public enum OrdersHistoryScreen {
    ORDERS_LIST, ORDER_DETAIL, ORDER_TRACK, ORDER_CHAT, ORDER_CHAT_MAP, ORDER_FEEDBACK, ORDER_COMMENT
}
