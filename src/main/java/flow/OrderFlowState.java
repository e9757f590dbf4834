package flow;

/**
 * How the crew selection screen came to its order: a new order, a new order placed with auto
 * search, or an existing order restored.
 */
public enum OrderFlowState {
    CREATING_NEW_ORDER,
    CREATING_AUTO_SEARCH_ORDER,
    RESTORING_EXISTING_ORDER
}
