package api.server;

/**
 * Extends the j_2 contract with e(int), which maps one int to another.
 */
public interface f_2 extends j_2 {
    int e(int i);
}
