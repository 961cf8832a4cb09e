// Stand-in for Cloud Firestore's DocumentSnapshot: in-memory replacement, see README.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
        return data == null ? null : valueType.cast(toType(data, valueType));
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
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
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
            throw new RuntimeException("Could not deserialize object to " + raw.getName(), e);
        }
    }
}
