/*
 * Contract for a view that toggles a loading indicator and shows data.
 */
package app.base;

public interface LoadingView {
    void showLoading();
    void hideLoading();
    void showData(Object data);
}
