// Stand-in for the Firebase Realtime Database's DataSnapshot: in-memory replacement, see README.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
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
        return (T) toType(value, valueType);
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

    /** The stored value as the given type: numbers converted, maps into objects, lists item by item. */
    private static Object toType(Object value, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : Object.class;
        Type[] typeArguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()
                : new Type[] {Object.class, Object.class};
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                return number.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return number.longValue();
            }
            if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            }
            return raw == float.class || raw == Float.class ? (Object) number.floatValue() : number;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toType(item, typeArguments[0]));
            }
            return list;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        if (raw.isAssignableFrom(HashMap.class)) {
            Map<Object, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(entry.getKey(), toType(entry.getValue(), typeArguments[1]));
            }
            return copy;
        }
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Field field : raw.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !map.containsKey(field.getName())) {
                    continue;
                }
                Object fieldValue = toType(map.get(field.getName()), field.getGenericType());
                if (fieldValue != null || !field.getType().isPrimitive()) {
                    field.set(object, fieldValue);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to convert value to " + raw.getName());
        }
    }
}
