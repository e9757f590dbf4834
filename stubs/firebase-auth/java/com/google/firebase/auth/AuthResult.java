// Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth in this folder): the user a
// sign-in produced.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    public AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
