/*
 * Measures a 60-second wait by saving the start moment in AuthPrefs and comparing it with the
 * current time on every query; nothing runs in the background. The nested exceptions are thrown by
 * AuthRequests.throwOnErrorCode, one for each server code in their names.
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import io.reactivex.Single;

import java.util.Date;
import java.util.Locale;

import settings.AuthPrefs;

public class AuthCodeTimer {

    private static final int TOTAL_SECONDS = 60;

    public void startTimer() {
        AuthPrefs.setAllowConfirmDate(new Date());
    }

    public Single<Boolean> getTimerState() {
        return Single.just(isTimerActive());
    }

    /**
     * The timer is active only for 0 <= elapsed < 60. It is inactive when it was never started
     * (null) or when the stored date is later than now.
     */
    public boolean isTimerActive() {
        Long elapsedSeconds = getElapsedSeconds();
        return elapsedSeconds != null
                && elapsedSeconds >= 0
                && getElapsedSeconds() < TOTAL_SECONDS;
    }

    public Long getElapsedSeconds() {
        Date allow_confirm_date = AuthPrefs.getAllowConfirmDate();

        if (allow_confirm_date == null) {
            return null;
        }

        long diff = (new Date()).getTime() - allow_confirm_date.getTime();
        return diff / 1000;
    }

    /**
     * Example: 15 s elapsed gives 45 left, which is "00:45". 70 s elapsed gives -10; integer
     * division makes 0 minutes and max clamps the remainder to 0, giving "00:00". A future start
     * date gives more than 60 left, for example "01:05".
     */
    public String getRemainingTimeText() {
        Long elapsedSeconds = getElapsedSeconds();
        if (elapsedSeconds == null) {
            return "";
        }

        long minutes = Math.max(0, (TOTAL_SECONDS - elapsedSeconds) / 60);
        long seconds = Math.max(0, (TOTAL_SECONDS - elapsedSeconds) % 60);

        return String.format(Locale.US, "%1$02d:%2$02d", minutes, seconds);
    }

    /**
     * Thrown when the server answers with an error code but none of the specific codes below.
     */
    public static class AuthCodeErrorException extends RuntimeException {
        static final long serialVersionUID = 1;
    }

    public static class AuthCode160Exception extends RuntimeException {
        static final long serialVersionUID = 1;
    }

    public static class AuthCode159Exception extends RuntimeException {
        static final long serialVersionUID = 1;
    }

    public static class AuthCode121Exception extends RuntimeException {
        static final long serialVersionUID = 1;
    }

    public static class AuthCode117Exception extends RuntimeException {
        static final long serialVersionUID = 1;
    }

    public static class AuthCode109Exception extends RuntimeException {
        static final long serialVersionUID = 1;
    }
}
