/*
 * Stand-in for com.google.firebase.firestore.Query (Cloud Firestore, in memory; see
 * FirebaseFirestore): the documents of one collection, filtered by whereGreaterThan (dotted paths
 * reach into maps), ordered by orderBy (documents without the field left out, ties by document
 * id), started after a snapshot and limited. Values compare as Firestore orders them: null,
 * booleans, numbers, dates, strings, lists, maps.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers a collection query from the in-memory document map. Each builder call returns a new
 * Query, and run() scans the sorted map under the store's lock, sorts the matches, then applies
 * startAfter and limit. Registration re-runs the query on each deliver and calls the listener only
 * when the documents differ.
 */
public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    /** Marks a field a document does not have. */
    private static final Object MISSING = new Object();

    final FirebaseFirestore mFirestore;
    final String mPath;
    private final List<Object[]> mGreaterThan; // {field path, value}
    private final List<Object[]> mOrderBy;     // {field path, Direction}
    private final long mLimit;
    private final DocumentSnapshot mStartAfter;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), new ArrayList<Object[]>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> greaterThan,
                  List<Object[]> orderBy, long limit, DocumentSnapshot startAfter) {
        mFirestore = firestore;
        mPath = path;
        mGreaterThan = greaterThan;
        mOrderBy = orderBy;
        mLimit = limit;
        mStartAfter = startAfter;
    }

    public Query whereGreaterThan(String field, Object value) {
        List<Object[]> greaterThan = new ArrayList<>(mGreaterThan);
        // A null value is accepted here, and since comparing null with null gives 0, the filter
        // then matches no document. Firestore rejects null in a greater-than filter with an
        // IllegalArgumentException.
        greaterThan.add(new Object[]{field, Mapper.write(value, null)});
        return new Query(mFirestore, mPath, greaterThan, mOrderBy, mLimit, mStartAfter);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> orderBy = new ArrayList<>(mOrderBy);
        orderBy.add(new Object[]{field, direction});
        return new Query(mFirestore, mPath, mGreaterThan, orderBy, mLimit, mStartAfter);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(mFirestore, mPath, mGreaterThan, mOrderBy, limit, mStartAfter);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot for a document that doesn't exist.");
        }
        return new Query(mFirestore, mPath, mGreaterThan, mOrderBy, mLimit, snapshot);
    }

    public Task<QuerySnapshot> get() {
        final QuerySnapshot snapshot = run();
        final TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        FirebaseFirestore.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(snapshot);
            }
        });
        return source.getTask();
    }

    /**
     * The listener gets the query's documents on the main looper now, and again after every write
     * that changes them, until the registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        final Registration registration = new Registration(listener);
        synchronized (mFirestore) {
            mFirestore.mRegistrations.add(registration);
        }
        FirebaseFirestore.post(new Runnable() {
            @Override
            public void run() {
                registration.deliver();
            }
        });
        return registration;
    }

    /** The query's documents as they are now. */
    QuerySnapshot run() {
        List<DocumentSnapshot> matches = new ArrayList<>();
        String prefix = mPath + "/";
        synchronized (mFirestore) {
            for (Map.Entry<String, Map<String, Object>> entry : mFirestore.mDocuments.tailMap(prefix).entrySet()) {
                String path = entry.getKey();
                if (!path.startsWith(prefix)) {
                    break;
                }
                if (path.indexOf('/', prefix.length()) < 0 && matches(entry.getValue())) {
                    matches.add(new DocumentSnapshot(new DocumentReference(mFirestore, path), Mapper.copy(entry.getValue())));
                }
            }
        }
        Comparator<DocumentSnapshot> order = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                return compareDocuments(a, b);
            }
        };
        Collections.sort(matches, order);
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (DocumentSnapshot document : matches) {
            if (mStartAfter != null && order.compare(document, mStartAfter) <= 0) {
                continue;
            }
            if (mLimit >= 0 && documents.size() >= mLimit) {
                break;
            }
            documents.add(new QueryDocumentSnapshot(document.reference(), document.data()));
        }
        return new QuerySnapshot(documents);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : mGreaterThan) {
            Object value = field(data, (String) filter[0]);
            if (value == MISSING || typeOrder(value) != typeOrder(filter[1]) || compareValues(value, filter[1]) <= 0) {
                return false;
            }
        }
        for (Object[] order : mOrderBy) {
            if (field(data, (String) order[0]) == MISSING) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no orderBy, results are sorted by document id alone, even when a whereGreaterThan
     * filter is set. Firestore instead orders such a query by the inequality field first, then by
     * id.
     */
    private int compareDocuments(DocumentSnapshot a, DocumentSnapshot b) {
        Direction last = Direction.ASCENDING;
        for (Object[] order : mOrderBy) {
            last = (Direction) order[1];
            int result = compareValues(field(a.data(), (String) order[0]), field(b.data(), (String) order[0]));
            if (result != 0) {
                return last == Direction.ASCENDING ? result : -result;
            }
        }
        int result = a.getId().compareTo(b.getId());
        return last == Direction.ASCENDING ? result : -result;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object field(Map<String, Object> data, String fieldPath) {
        Object value = data;
        for (String key : fieldPath.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private static int typeOrder(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Date) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        if (value instanceof Map) return 6;
        return 7;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int type = Integer.compare(typeOrder(a), typeOrder(b));
        if (type != 0) {
            return type;
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof List) {
            List<Object> left = (List<Object>) a;
            List<Object> right = (List<Object>) b;
            for (int i = 0; i < left.size() && i < right.size(); i++) {
                int result = compareValues(left.get(i), right.get(i));
                if (result != 0) {
                    return result;
                }
            }
            return Integer.compare(left.size(), right.size());
        }
        if (a instanceof Map) {
            Iterator<Map.Entry<String, Object>> left = new TreeMap<>((Map<String, Object>) a).entrySet().iterator();
            Iterator<Map.Entry<String, Object>> right = new TreeMap<>((Map<String, Object>) b).entrySet().iterator();
            while (left.hasNext() && right.hasNext()) {
                Map.Entry<String, Object> l = left.next();
                Map.Entry<String, Object> r = right.next();
                int result = l.getKey().compareTo(r.getKey());
                if (result == 0) {
                    result = compareValues(l.getValue(), r.getValue());
                }
                if (result != 0) {
                    return result;
                }
            }
            return Boolean.compare(left.hasNext(), right.hasNext());
        }
        return 0;
    }

    /** One snapshot listener: it is called when the query's documents differ from the last call. */
    class Registration implements ListenerRegistration {
        private final EventListener<QuerySnapshot> mListener;
        private QuerySnapshot mLast;
        private boolean mRemoved;

        Registration(EventListener<QuerySnapshot> listener) {
            mListener = listener;
        }

        void deliver() {
            if (mRemoved) {
                return;
            }
            if (mFirestore.mDeniedReads.contains(mPath)) {
                // As on the real server, a refused listen ends with one error.
                remove();
                mListener.onEvent(null, new FirebaseFirestoreException(
                        "PERMISSION_DENIED: Missing or insufficient permissions.",
                        FirebaseFirestoreException.Code.PERMISSION_DENIED));
                return;
            }
            QuerySnapshot snapshot = run();
            if (mLast != null && mLast.sameDocuments(snapshot)) {
                return;
            }
            mLast = snapshot;
            mListener.onEvent(snapshot, null);
        }

        @Override
        public void remove() {
            mRemoved = true;
            synchronized (mFirestore) {
                mFirestore.mRegistrations.remove(this);
            }
        }
    }
}
