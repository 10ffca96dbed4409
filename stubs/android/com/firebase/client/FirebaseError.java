// Stand-in for the Firebase client's com.firebase.client.FirebaseError: why a listener was
// cancelled (here, the HTTP status the data's URL answered).
package com.firebase.client;

public class FirebaseError {

    private final String message;

    FirebaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
