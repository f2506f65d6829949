/*
 * Stand-in for the Firebase realtime database, whose SDK and server are not to be had here: a
 * small working in-memory database holding one tree of nodes for the whole process. Only the
 * members the app calls are here.
 */
package com.google.firebase.database;

import java.util.HashMap;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;
    final HashMap<String, Object> root = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
