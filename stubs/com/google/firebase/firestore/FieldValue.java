// Stand-in for Cloud Firestore's FieldValue: in-memory replacement, see README.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** A marker in written data, turned into the field's value when the write is committed. */
public class FieldValue {

    // The elements to add for arrayUnion, null for serverTimestamp.
    private final List<Object> elements;

    private FieldValue(List<Object> elements) {
        this.elements = elements;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    @SuppressWarnings("unchecked")
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue((List<Object>) WriteBatch.copy(Arrays.asList(elements)));
    }

    /** The value stored: the commit time, or the current list plus the elements it lacks. */
    Object apply(Object current, Date now) {
        if (elements == null) {
            return now;
        }
        ArrayList<Object> list = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
        for (Object element : elements) {
            if (!Query.containsValue(list, element)) {
                list.add(element);
            }
        }
        return list;
    }
}
