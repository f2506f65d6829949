/*
 * Stand-in for the Firebase realtime database (not to be had here): a failed read. The in-memory
 * database never fails, so nothing makes one.
 */
package com.google.firebase.database;

public class DatabaseError {
}
