// Stand-in for the Firebase Realtime Database's FirebaseDatabase: in-memory replacement, see README.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One tree per process: each node a map of its children by key, each leaf a String, Boolean, Long,
 * Double or List. Writing null or an empty map removes the node, and a parent left empty with it.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private final Map<String, Object> root = new HashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] keys = keys(path);
        if (keys.length == 0) {
            root.clear();
            Object copy = copy(value);
            if (copy instanceof Map) {
                root.putAll((Map<String, Object>) copy);
            }
        } else {
            put(root, keys, 0, copy(value));
        }
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** Puts value at keys[index...] below node; returns whether node is left empty. */
    @SuppressWarnings("unchecked")
    private static boolean put(Map<String, Object> node, String[] keys, int index, Object value) {
        String key = keys[index];
        if (index == keys.length - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
        } else {
            if (!(node.get(key) instanceof Map)) {
                node.put(key, new HashMap<String, Object>());
            }
            if (put((Map<String, Object>) node.get(key), keys, index + 1, value)) {
                node.remove(key);
            }
        }
        return node.isEmpty();
    }

    /**
     * A deep copy as stored: whole numbers as Long, other numbers as Double, an object as the map
     * of its public fields; null for an empty map.
     */
    static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            try {
                for (Field field : value.getClass().getFields()) {
                    Object child = Modifier.isStatic(field.getModifiers()) ? null : copy(field.get(value));
                    if (child != null) {
                        map.put(field.getName(), child);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Failed to serialize " + value.getClass().getName());
            }
        }
        return map.isEmpty() ? null : map;
    }
}
