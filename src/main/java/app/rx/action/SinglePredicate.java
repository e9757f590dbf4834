/*
 * Untyped one-argument test returning true or false for an Object.
 */
package app.rx.action;

public interface SinglePredicate {
    boolean test(Object object);
}
