package api.server;

/**
 * Joins QueueFuseable and Subscription into one type without adding members.
 */
public interface QueueSubscription extends QueueFuseable, org.reactivestreams.Subscription {
}
