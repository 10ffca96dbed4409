// Stand-in for the Firebase client's com.firebase.client.ChildEventListener (the old client's
// shape, as the app calls it).
package com.firebase.client;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(FirebaseError error);
}
