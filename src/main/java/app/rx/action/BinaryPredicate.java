/*
 * Untyped two-argument test returning true or false for a pair.
 */
package app.rx.action;

public interface BinaryPredicate {
    boolean test(Object a, Object b);
}
