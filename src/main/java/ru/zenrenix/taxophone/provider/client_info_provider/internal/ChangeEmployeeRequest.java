/*
 * Immutable request for one change to a client's employee list. The constructor is private, so the
 * three static factories are the only way to build one. Each factory fixes the action string and
 * which fields are filled, and the isXxxAction checks let a consumer branch on the action without
 * comparing strings.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.internal;

/**
 * Adds, edits or removes a member (employee) of a client's family account. An edit carries only
 * the name or phone that changed; the others are null.
 */
public class ChangeEmployeeRequest {
    public static final String ACTION_ADD = "add";
    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_DELETE = "delete";

    private final String action;
    private final int clientId;
    private final int employeeId;
    private final String name;
    private final String phone;

    private ChangeEmployeeRequest(String action, int clientId, int employeeId, String name, String phone) {
        this.action = action;
        this.clientId = clientId;
        this.employeeId = employeeId;
        this.name = name;
        this.phone = phone;
    }

    /**
     * Creation has no employee id yet, so 0 is passed.
     */
    public static ChangeEmployeeRequest getForEmployeeCreate(int clientId, String name, String phone) {
        return new ChangeEmployeeRequest(ACTION_ADD, clientId, 0, name, phone);
    }

    public static ChangeEmployeeRequest getForEmployeeEdit(int clientId, int employeeId, String name, String phone) {
        return new ChangeEmployeeRequest(ACTION_EDIT, clientId, employeeId, name, phone);
    }

    /**
     * Deletion needs only the two ids; name and phone are null.
     */
    public static ChangeEmployeeRequest getForEmployeeDelete(int clientId, int employeeId) {
        return new ChangeEmployeeRequest(ACTION_DELETE, clientId, employeeId, null, null);
    }

    public String getAction() {
        return action;
    }

    public int getClientId() {
        return clientId;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Each factory passes one of the three constants, so exactly one of these checks returns true
     * for any instance.
     */
    public boolean isAddAction() {
        return ACTION_ADD.equals(action);
    }

    public boolean isEditAction() {
        return ACTION_EDIT.equals(action);
    }

    public boolean isDeleteAction() {
        return ACTION_DELETE.equals(action);
    }
}
