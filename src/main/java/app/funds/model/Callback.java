package app.funds.model;

/**
 * An action without arguments that a view runs when the user does something, such as a click.
 */
public interface Callback {
    void invoke();
}
