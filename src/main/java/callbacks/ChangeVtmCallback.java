package callbacks;

/**
 * Confirms the change of the taxi service.
 */
public interface ChangeVtmCallback {
    void onConfirm();
}
