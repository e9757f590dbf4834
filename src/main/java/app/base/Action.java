package app.base;

//interface для действий, например, установленных на тулбар
public interface Action {
    /**
     * Runs the action, for example one set on a toolbar.
     */
    void call();
}
