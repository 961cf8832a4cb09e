// Stand-in for Cloud Firestore's WriteBatch: in-memory replacement, see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes applied together at commit, or none of them: an update of a missing document fails the
 * whole batch, as the real one does. Data is copied when it is given, so later changes to the
 * caller's map don't reach the store.
 */
public class WriteBatch {

    // Each write is {document path, copied data, whether it is an update}.
    private final List<Object[]> writes = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new Object[] {documentRef.path, copy(data), false});
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new Object[] {documentRef.path, copy(data), true});
        return this;
    }

    @SuppressWarnings("unchecked")
    public Task<Void> commit() {
        Date now = new Date();
        Map<String, Map<String, Object>> written = new HashMap<>();
        for (Object[] write : writes) {
            String path = (String) write[0];
            boolean isUpdate = (Boolean) write[2];
            Map<String, Object> old = written.containsKey(path)
                    ? written.get(path)
                    : FirebaseFirestore.documents.get(path);
            if (isUpdate && old == null) {
                return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + path));
            }
            Map<String, Object> document = isUpdate ? new HashMap<>(old) : new HashMap<String, Object>();
            for (Map.Entry<String, Object> field : ((Map<String, Object>) write[1]).entrySet()) {
                Object value = field.getValue();
                if (value instanceof FieldValue) {
                    value = ((FieldValue) value).apply(isUpdate ? old.get(field.getKey()) : null, now);
                }
                document.put(field.getKey(), value);
            }
            written.put(path, document);
        }
        FirebaseFirestore.documents.putAll(written);
        return Tasks.forResult(null);
    }

    /** A deep copy as stored: whole numbers as Long, other numbers as Double, maps and lists copied. */
    static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
