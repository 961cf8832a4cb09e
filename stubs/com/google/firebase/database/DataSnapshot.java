// Stand-in for the Firebase Realtime Database's DataSnapshot: in-memory replacement, see README.
package com.google.firebase.database;

import com.google.firebase.ModelMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A node as read, a copy of the tree's; children come sorted by key, a list's by index. */
public class DataSnapshot {

    private final String key;
    // null when the node does not exist.
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    /**
     * The value as valueType: String, Boolean, Long, Integer, Double as such, or a new object made
     * by its no-arg constructor with its public fields filled from the children of the same name.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        try {
            return (T) ModelMapper.toType(value, valueType);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName());
        }
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String childKey : path.split("/")) {
            node = children(node).get(childKey);
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<String, Object> entry : children(value).entrySet()) {
            snapshots.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return snapshots;
    }

    public long getChildrenCount() {
        return children(value).size();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        Map<String, Object> children = new LinkedHashMap<>();
        if (node instanceof Map) {
            children.putAll(new TreeMap<>((Map<String, Object>) node));
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) {
                children.put(String.valueOf(i), list.get(i));
            }
        }
        return children;
    }
}
