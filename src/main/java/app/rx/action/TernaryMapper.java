/*
 * Untyped three-argument function that maps three Objects to one result.
 */
package app.rx.action;

public interface TernaryMapper {
    Object apply(Object a, Object b, Object c);
}
