// Stand-in for Cloud Firestore's DocumentSnapshot: in-memory replacement, see README.
package com.google.firebase.firestore;

import com.google.firebase.ModelMapper;

import java.util.Map;

/**
 * A document as read. The stored maps are replaced, never changed, by later writes, so holding
 * one keeps what was read; callers get copies.
 */
public class DocumentSnapshot {

    private final String id;
    // null when the document does not exist.
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) WriteBatch.copy(data);
    }

    public Object get(String field) {
        return data == null ? null : WriteBatch.copy(data.get(field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    /**
     * A new valueType made by its no-arg constructor, its public fields filled from the fields of
     * the same name; null when the document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        try {
            return data == null ? null : valueType.cast(ModelMapper.toType(data, valueType));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object to " + valueType.getName(), e);
        }
    }
}
