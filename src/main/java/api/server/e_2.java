package api.server;

/**
 * Joins f_2 and j8.b_2 into one type without adding members.
 */
public interface e_2 extends f_2, j8.b_2 {
}
