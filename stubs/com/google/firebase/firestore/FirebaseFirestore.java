// Stand-in for Cloud Firestore's FirebaseFirestore: in-memory replacement, see README.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.TreeMap;

/**
 * One store per process: every document by its full path ("users/uid"), each a map of its fields.
 * Sorted by path, so a collection's documents come in id order, as the real queries return them.
 */
public class FirebaseFirestore {

    static final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }
}
