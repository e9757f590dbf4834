package app.funds.model;

/**
 * An action with one argument that a view runs when the user does something, such as picking an
 * item of a list.
 */
public interface ArgCallback<T> {
    void invoke(T value);
}
