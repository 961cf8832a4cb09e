// Stand-in for Cloud Firestore's DocumentReference: in-memory replacement, see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/** Each write is a batch of one; every task is returned already completed. */
public class DocumentReference {

    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<Void> set(Object data) {
        return new WriteBatch().set(this, data).commit();
    }

    public Task<Void> update(Map<String, Object> data) {
        return new WriteBatch().update(this, data).commit();
    }

    public Task<Void> delete() {
        FirebaseFirestore.documents.remove(path);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), FirebaseFirestore.documents.get(path)));
    }
}
