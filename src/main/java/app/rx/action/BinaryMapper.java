/*
 * Untyped two-argument function that maps two Objects to one result.
 */
package app.rx.action;

public interface BinaryMapper {
    Object apply(Object a, Object b);
}
