// Stand-in for Cloud Firestore's Query: in-memory replacement, see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The documents of one collection that have every filtered and ordered field and pass the filters.
 * Numbers compare numerically, strings, dates and booleans among their own kind; values of other
 * kinds never match a range filter. Ordered by the orderBy fields, then by id.
 */
public class Query {

    final String path;
    // Each filter is {field, operator, value}.
    private final List<Object[]> filters;
    private final List<String> orderFields;

    Query(String path) {
        this(path, new ArrayList<Object[]>(), new ArrayList<String>());
    }

    private Query(String path, List<Object[]> filters, List<String> orderFields) {
        this.path = path;
        this.filters = filters;
        this.orderFields = orderFields;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, ">", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query orderBy(String field) {
        List<String> newOrderFields = new ArrayList<>(orderFields);
        newOrderFields.add(field);
        return new Query(path, filters, newOrderFields);
    }

    /**
     * The task comes back already completed, with the documents read from the in-memory map at the
     * call, unlike Firestore, which completes it later from the server or the local cache.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> entry
                : FirebaseFirestore.documents.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                break;
            }
            String id = entry.getKey().substring(prefix.length());
            if (id.indexOf('/') < 0 && matches(entry.getValue())) {
                documents.add(new QueryDocumentSnapshot(id, entry.getValue()));
            }
        }
        Collections.sort(documents, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                for (String field : orderFields) {
                    int result = orderValues(a.data.get(field), b.data.get(field));
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
        return Tasks.forResult(new QuerySnapshot(documents));
    }

    private Query where(String field, String operator, Object value) {
        List<Object[]> newFilters = new ArrayList<>(filters);
        newFilters.add(new Object[] {field, operator, WriteBatch.copy(value)});
        return new Query(path, newFilters, orderFields);
    }

    private boolean matches(Map<String, Object> data) {
        for (String field : orderFields) {
            if (!data.containsKey(field)) {
                return false;
            }
        }
        for (Object[] filter : filters) {
            if (!data.containsKey(filter[0])) {
                return false;
            }
            Object stored = data.get(filter[0]);
            String operator = (String) filter[1];
            if (operator.equals("array-contains")) {
                if (!(stored instanceof List) || !containsValue((List<?>) stored, filter[2])) {
                    return false;
                }
                continue;
            }
            Integer result = compareValues(stored, filter[2]);
            if (result == null
                    || (operator.equals("==") && result != 0)
                    || (operator.equals("<") && result >= 0)
                    || (operator.equals(">") && result <= 0)) {
                return false;
            }
        }
        return true;
    }

    static boolean containsValue(List<?> list, Object value) {
        for (Object item : list) {
            Integer result = compareValues(item, value);
            if (result != null && result == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares two values of one kind; null when they are of different kinds and not equal. */
    static Integer compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return ((Long) a).compareTo((Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return Objects.equals(a, b) ? Integer.valueOf(0) : null;
    }

    /** Orders values of different kinds as the real one does: null, booleans, numbers, dates, strings. */
    private static int orderValues(Object a, Object b) {
        int kindOrder = kind(a) - kind(b);
        if (kindOrder != 0) {
            return kindOrder;
        }
        Integer result = compareValues(a, b);
        return result == null ? 0 : result;
    }

    private static int kind(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Date) {
            return 3;
        }
        // Arrays, maps, GeoPoints and every other kind share this last rank and tie with each
        // other in orderBy, unlike Firestore, which ranks geo points, then arrays, then maps after
        // strings and orders values within each.
        return value instanceof String ? 4 : 5;
    }
}
