/*
 * Signs the user into Firebase anonymously when no Firebase user is present. checkAnonymousAuth
 * starts the sign-in only if getCurrentUser returns null, and the completion listener passes the
 * result to handleAuthResult. On success with a user, the analytics session is cleared when
 * AuthManager holds a token, and user data is cleared otherwise. A failed task, or a successful
 * one with no user, is logged.
 */
package ru.zenrenix.taxophone.view.activities;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import analytics.AnalyticsManager;
import app.logging.Logger2;
import auth.AuthManager;

public abstract class FireBaseActivity extends GooglePayBaseActivity {

    private static void handleAuthResult(final FirebaseAuth firebaseAuth, final AuthManager authManager,
                                         final Task<AuthResult> task) {
        FirebaseUser user;

        if (task.isSuccessful()) {
            user = firebaseAuth.getCurrentUser();

            if (user != null) {
                if (authManager.hasToken()) {
                    AnalyticsManager.getInstance().clearSession();
                } else {
                    AnalyticsManager.getInstance().clearUserData();
                }
            } else {
                // A successful task that still leaves no current user is logged as a new
                // exception, since the task itself carries none.
                Exception error = new Exception("Anonymous user authorization error");
                Logger2.getInstance().logException(error);
            }
        } else {
            Logger2.getInstance().logException(task.getException());
        }
    }

    protected void checkAnonymousAuth() {
        AuthManager authManager = AuthManager.getInstance();
        FirebaseAuth firebaseAuth = authManager.getFirebaseAuth();
        FirebaseUser user = firebaseAuth.getCurrentUser();

        if (user == null) {
            // Passing this activity scopes the listener to it, so the Task API removes the
            // listener when the activity stops.
            firebaseAuth.signInAnonymously().addOnCompleteListener(this, task ->
                    handleAuthResult(firebaseAuth, authManager, task));
        }
    }

}
