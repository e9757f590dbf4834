package api.server;

/**
 * Redeclares poll() without IOException, so implementations cannot throw it from poll().
 */
public interface i_2 extends j_2 {
    @Override
    Object poll();
}
