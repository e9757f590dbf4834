package api;

import java.io.IOException;

/**
 * The server did not accept the session: the token is unknown or expired (code 100) or the
 * client's access is closed (code 109). The screens answer it with the wrong-auth dialog.
 */
public class ApiErrorException extends IOException {

    public static final int CODE_NOT_AUTHORIZED = 100;
    public static final int CODE_ACCESS_CLOSED = 109;

    public ApiErrorException() {
        super("api error");
    }

    public static boolean isApiError(int code) {
        return code == CODE_NOT_AUTHORIZED || code == CODE_ACCESS_CLOSED;
    }

    public static boolean isApiErrorCode(int code) {
        return isApiError(code);
    }
}
