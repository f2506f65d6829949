/*
 * Stand-in for the Firebase realtime database (not to be had here): the value read at one path.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public boolean exists() {
        return mValue != null;
    }

    /** A node with children gives a HashMap of them, a leaf its value, a missing node null. */
    public Object getValue() {
        return mValue;
    }
}
