// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves. The
// app signs in anonymously only for analytics; this stand-in has no Firebase project behind it,
// so it answers as a user who has not signed in: no current user, and sign-in fails. A test may
// sign a user in with setCurrentUser.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Only a test's own call signs a user in (null signs out). */
    public void setCurrentUser(FirebaseUser user) {
        currentUser = user;
    }

    /** Succeeds only when a user is signed in; otherwise there is no sign-in service to ask. */
    public Task<AuthResult> signInAnonymously() {
        if (currentUser != null) {
            return Tasks.forResult(new AuthResult(currentUser));
        }
        return Tasks.forException(new Exception("Firebase sign-in is not available"));
    }
}
