// Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth in this folder): a signed-in
// user, known by its id.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    public FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
