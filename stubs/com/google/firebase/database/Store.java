// Stand-in for the Realtime Database server and client cache (com.google.firebase.database): the data
// of this process as one in-memory tree, and the listeners on it.
// A tree value is null, Boolean, Long, Double, String, or a Map of children sorted by key (never
// empty). Maps are never changed once in the tree: a write builds new ones along its path, so every
// version of the root stays whole. Each write gets a version; on the main looper each listener is
// then shown that version's root and told what changed for it since what it was last told.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

final class Store {

    /** Integer keys first, by number, then the others as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a);
            Integer y = intKey(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Object NOTHING_YET = new Object();

    private static Object sRoot;
    private static long sVersion;
    private static final List<Registration> sRegistrations = new ArrayList<>();
    private static final Random sRandom = new Random();
    private static long sLastPushTime;
    private static final int[] sPushTail = new int[12];
    private static final List<List<String>> sDenied = new ArrayList<>();

    private Store() {
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        /** The version of the root when added: it hears only of later writes. */
        final long since;
        volatile boolean active = true;
        Object lastValue = NOTHING_YET;
        final List<String> childKeys = new ArrayList<>();
        final Map<String, Object> childValues = new HashMap<>();

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once,
                     long since) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
            this.since = since;
        }
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    /** base followed by the keys of the '/'-separated path. */
    static List<String> path(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Paths must not contain '.', '#', '$', '[' or ']'");
            }
            out.add(key);
        }
        return Collections.unmodifiableList(out);
    }

    /** 8 characters of time then 12 that count up within one millisecond, so keys sort in time order. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= sLastPushTime) {
            now = sLastPushTime;
            int i = sPushTail.length - 1;
            while (i >= 0 && sPushTail[i] == 63) {
                sPushTail[i--] = 0;
            }
            if (i >= 0) {
                sPushTail[i]++;
            }
        } else {
            sLastPushTime = now;
            for (int i = 0; i < sPushTail.length; i++) {
                sPushTail[i] = sRandom.nextInt(64);
            }
        }
        StringBuilder key = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6) {
            key.append(PUSH_CHARS.charAt((int) (now >> shift) & 63));
        }
        for (int digit : sPushTail) {
            key.append(PUSH_CHARS.charAt(digit));
        }
        return key.toString();
    }

    /** Writes at or under these paths are refused, as the server's security rules would. */
    static synchronized void deny(List<List<String>> paths) {
        sDenied.clear();
        sDenied.addAll(paths);
    }

    /** Applies all the writes (tree values by path) as one change, or none if one is refused. */
    static Task<Void> write(Map<List<String>, Object> writes) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        final Object root;
        final long version;
        synchronized (Store.class) {
            for (List<String> path : writes.keySet()) {
                for (List<String> denied : sDenied) {
                    if (path.size() >= denied.size() && path.subList(0, denied.size()).equals(denied)) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                done.setException(new DatabaseException("Firebase Database error: Permission denied"));
                            }
                        });
                        return done.getTask();
                    }
                }
            }
            for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
                sRoot = put(sRoot, e.getKey(), 0, e.getValue());
            }
            root = sRoot;
            version = ++sVersion;
        }
        post(new Runnable() {
            @Override
            public void run() {
                List<Registration> registrations;
                synchronized (Store.class) {
                    registrations = new ArrayList<>(sRegistrations);
                }
                for (Registration r : registrations) {
                    if (r.since < version) {
                        deliver(r, root);
                    }
                }
                done.setResult(null);
            }
        });
        return done.getTask();
    }

    private static Object put(Object node, List<String> path, int at, Object value) {
        if (at == path.size()) {
            return value;
        }
        Map<String, Object> children = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            children.putAll(asMap(node));
        }
        Object child = put(children.get(path.get(at)), path, at + 1, value);
        if (child == null) {
            children.remove(path.get(at));
        } else {
            children.put(path.get(at), child);
        }
        return children.isEmpty() ? null : children;
    }

    static synchronized void listen(Query query, ValueEventListener value, ChildEventListener child,
                                    boolean once) {
        final Registration r = new Registration(query, value, child, once, sVersion);
        final Object root = sRoot;
        sRegistrations.add(r);
        post(new Runnable() {
            @Override
            public void run() {
                deliver(r, root);
            }
        });
    }

    static synchronized void unlisten(Query query, ValueEventListener value, ChildEventListener child) {
        for (int i = sRegistrations.size() - 1; i >= 0; i--) {
            Registration r = sRegistrations.get(i);
            if (r.value == value && r.child == child && r.query.sameAs(query)) {
                r.active = false;
                sRegistrations.remove(i);
            }
        }
    }

    /** Tells the listener what changed for it in this root since it was last told. */
    private static void deliver(Registration r, Object root) {
        if (!r.active) {
            return;
        }
        Query q = r.query;
        Object node = root;
        for (String key : q.mPath) {
            node = node instanceof Map ? asMap(node).get(key) : null;
        }
        if (r.value != null) {
            Object value = node instanceof Map && (q.mOrderChild != null || q.mLimit != 0)
                    ? inOrder(node, q) : node;
            if (r.lastValue != NOTHING_YET && Objects.equals(r.lastValue, value)) {
                return;
            }
            r.lastValue = value;
            if (r.once) {
                unlisten(q, r.value, null);
            }
            r.value.onDataChange(new DataSnapshot(q.getRef(), value));
            return;
        }
        Map<String, Object> now = node instanceof Map ? inOrder(node, q) : Collections.<String, Object>emptyMap();
        DatabaseReference ref = q.getRef();
        for (String key : new ArrayList<>(r.childKeys)) {
            if (!now.containsKey(key)) {
                r.childKeys.remove(key);
                Object old = r.childValues.remove(key);
                if (!r.active) {
                    return;
                }
                r.child.onChildRemoved(new DataSnapshot(ref.child(key), old));
            }
        }
        // Only a child whose value changed can change place: the others keep their order. Each
        // changed child goes after the nearest child before it (in the new order) already in place.
        String placed = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String key = e.getKey();
            Object old = r.childValues.get(key);
            if (old == null) {
                continue;
            }
            if (!old.equals(e.getValue())) {
                r.childValues.put(key, e.getValue());
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
                if (!r.active) {
                    return;
                }
                r.child.onChildChanged(snapshot, before(now, key));
                int was = r.childKeys.indexOf(key);
                r.childKeys.remove(was);
                int at = placed == null ? 0 : r.childKeys.indexOf(placed) + 1;
                r.childKeys.add(at, key);
                if (at != was) {
                    if (!r.active) {
                        return;
                    }
                    r.child.onChildMoved(snapshot, placed);
                }
            }
            placed = key;
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String key = e.getKey();
            if (!r.childValues.containsKey(key)) {
                r.childValues.put(key, e.getValue());
                r.childKeys.add(previous == null ? 0 : r.childKeys.indexOf(previous) + 1, key);
                if (!r.active) {
                    return;
                }
                r.child.onChildAdded(new DataSnapshot(ref.child(key), e.getValue()), previous);
            }
            previous = key;
        }
    }

    /** The key just before this one in the map's order, null for the first. */
    private static String before(Map<String, Object> children, String key) {
        String previous = null;
        for (String k : children.keySet()) {
            if (k.equals(key)) {
                break;
            }
            previous = k;
        }
        return previous;
    }

    /** The children of node in the query's order, cut to its limit. */
    private static Map<String, Object> inOrder(Object node, final Query q) {
        final Map<String, Object> children = asMap(node);
        List<String> keys = new ArrayList<>(children.keySet());
        if (q.mOrderChild != null) {
            final List<String> by = path(Collections.<String>emptyList(), q.mOrderChild);
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = compareValues(at(children.get(a), by), at(children.get(b), by));
                    return c != 0 ? c : KEYS.compare(a, b);
                }
            });
        }
        if (q.mLimit < 0) {
            keys = keys.subList(Math.max(0, keys.size() + q.mLimit), keys.size());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            if (q.mLimit > 0 && out.size() == q.mLimit) {
                break;
            }
            out.put(key, children.get(key));
        }
        return out;
    }

    private static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? asMap(node).get(key) : null;
        }
        return node;
    }

    /** null, then false, true, numbers, strings, and last children (all equal). */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a instanceof Map) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
