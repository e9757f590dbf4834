/*
 * The two tabs of the current-orders screen, passed to selectTab to switch between bundles and
 * orders.
 */
package orders;

public enum CurrentOrdersTab {
	BUNDLES,
	ORDERS,
}
