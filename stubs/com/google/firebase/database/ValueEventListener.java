// Stand-in for the Firebase Realtime Database's ValueEventListener: in-memory replacement, see README.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
