package ru.zenrenix.taxophone.provider.auth_provider.internal.data_provider;

import authdata.AuthStorage;

/**
 * Checks on the sign-in data kept on the device.
 */
public abstract class AuthHelper {

    /** Whether the password is the one a completed sign-in saved (a repeated login). */
    public static boolean isWorkDone(String password) {
        return password != null && password.equals(AuthStorage.getSecret());
    }
}
