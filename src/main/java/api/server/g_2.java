package api.server;

/**
 * Joins f_2 and kb.c_2 into one type without adding members.
 */
public interface g_2 extends f_2, kb.c_2 {
}
