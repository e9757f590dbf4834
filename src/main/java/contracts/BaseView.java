package contracts;

/**
 * The screen contract that activities showing the main screen implement.
 */
public interface BaseView {
}
