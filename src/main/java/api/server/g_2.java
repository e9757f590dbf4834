package api.server;

/**
 * Joins f_2 and Subscription into one type without adding members.
 */
public interface g_2 extends f_2, org.reactivestreams.Subscription {
}
