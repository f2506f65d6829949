/*
 * Stand-in for the Firebase realtime database (not to be had here): a path in the in-memory tree
 * of FirebaseDatabase. A node with children is a map of them; setting null removes a node, and
 * single-value listeners are called on the main thread, as the real SDK calls them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String[] mPath;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        mDatabase = database;
        mPath = path;
    }

    /**
     * Unlike the SDK, this stub checks no path, so keys holding '.' or '#' are accepted.
     */
    public DatabaseReference child(String pathString) {
        String[] more = pathString.split("/");
        String[] path = Arrays.copyOf(mPath, mPath.length + more.length);
        System.arraycopy(more, 0, path, mPath.length, more.length);
        return new DatabaseReference(mDatabase, path);
    }

    /**
     * This stub returns nothing where the SDK returns a Task, and a non-Map value on the root path
     * only clears the tree instead of being stored.
     */
    public void setValue(Object value) {
        synchronized (mDatabase) {
            Map<String, Object> node = mDatabase.root;
            if (mPath.length == 0) {
                node.clear();
                if (value instanceof Map) node.putAll(copy((Map<String, Object>) value));
                return;
            }
            for (int i = 0; i < mPath.length - 1; i++) {
                Object next = node.get(mPath[i]);
                if (!(next instanceof Map)) {
                    if (value == null) return;
                    next = new HashMap<String, Object>();
                    node.put(mPath[i], next);
                }
                node = (Map<String, Object>) next;
            }
            String key = mPath[mPath.length - 1];
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value instanceof Map ? copy((Map<String, Object>) value) : value);
            }
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // The value is read once, when the listener is added, and this stub never calls
        // onCancelled, which the SDK can call when a read fails.
        final DataSnapshot snapshot = new DataSnapshot(read());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private Object read() {
        synchronized (mDatabase) {
            Object node = mDatabase.root;
            for (String key : mPath) {
                if (!(node instanceof Map)) return null;
                node = ((Map<String, Object>) node).get(key);
            }
            if (node instanceof Map) {
                return ((Map) node).isEmpty() ? null : copy((Map<String, Object>) node);
            }
            return node;
        }
    }

    private static HashMap<String, Object> copy(Map<String, Object> map) {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            copy.put(entry.getKey(), value instanceof Map ? copy((Map<String, Object>) value) : value);
        }
        return copy;
    }
}
