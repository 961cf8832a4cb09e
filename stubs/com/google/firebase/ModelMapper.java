// Shared by the Cloud Firestore and Realtime Database stand-ins: turns stored values into the
// app's models, as the real clients' class mappers do.
package com.google.firebase;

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

public final class ModelMapper {

    private ModelMapper() {
    }

    /** The stored value as the given type: numbers converted, maps into objects, lists item by item. */
    public static Object toType(Object value, Type type) throws ReflectiveOperationException {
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
        // A model without a no-argument constructor fails here with NoSuchMethodException, where
        // the Firebase mappers throw their own runtime exception.
        Constructor<?> constructor = raw.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        // Only public non-final fields are filled here, while the Firebase class mappers also call
        // public setters and honour annotations such as @PropertyName.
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
    }
}
