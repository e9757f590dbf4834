package api.server;

/**
 * Extends the SimpleQueue contract with requestFusion(int), which maps one int to another.
 */
public interface QueueFuseable extends SimpleQueue {
    int requestFusion(int mode);
}
