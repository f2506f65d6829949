/*
 * Stand-in for the Firebase realtime database (not to be had here): the listener of a read.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
