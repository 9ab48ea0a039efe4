// Stand-in for the Realtime Database's value mapping (com.google.firebase.database): Java values to
// the Store's tree values and back. Numbers are kept as JSON keeps them (whole ones as Long, others
// as Double) and converted on read; lists are kept as children "0", "1", ...; a bean is kept as its
// properties (public getters and public fields; null ones are not stored) and read back through its
// no-argument constructor, public setters and public fields; stored keys with neither are dropped.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {

    private static final String TAG = "Mapper";

    private Mapper() {
    }

    /** A Java value as a tree value: null, Boolean, Long, Double, String or a non-empty sorted Map. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> out = new TreeMap<>(Store.KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be strings: " + e.getKey());
                }
                putTree(out, key((String) e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putTree(out, String.valueOf(i++), item);
            }
        } else {
            // Arrays and enums also end up in this bean branch. An array has no getters or fields
            // of its own, so it becomes null, which removes the value; the real client throws for
            // arrays instead. The real client stores an enum as its name, which this branch does
            // not do.
            Class<?> c = value.getClass();
            try {
                for (Method m : c.getMethods()) {
                    String property = getterProperty(m);
                    if (property != null) {
                        putTree(out, property, m.invoke(value));
                    }
                }
                for (Field f : c.getFields()) {
                    if (usable(f) && !out.containsKey(f.getName())) {
                        putTree(out, f.getName(), f.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + c.getName(), e);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putTree(Map<String, Object> out, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) {
            out.put(key, tree);
        }
    }

    /** A map key must be one valid child key. */
    private static String key(String key) {
        List<String> path = Store.path(Collections.<String>emptyList(), key);
        if (path.size() != 1 || !path.get(0).equals(key)) {
            throw new DatabaseException("Invalid key in a map: " + key);
        }
        return key;
    }

    /** A tree value as plain Java: children become a List when their keys are 0..n, else a Map. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = Store.asMap(node);
        List<Object> list = asList(children);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, plain(list.get(i)));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            out.put(e.getKey(), plain(e.getValue()));
        }
        return out;
    }

    /** The children by index (null where one is missing) if all keys are indexes, not too sparse. */
    private static List<Object> asList(Map<String, Object> children) {
        int max = -1;
        for (String key : children.keySet()) {
            Integer index = Store.intKey(key);
            if (index == null || index < 0) {
                return null;
            }
            max = Math.max(max, index);
        }
        if (max >= 2 * children.size()) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(children.get(String.valueOf(i)));
        }
        return list;
    }

    /** The tree value as the type. @throws DatabaseException when it has another shape */
    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> c = raw(type);
        if (c == Object.class) {
            return plain(node);
        } else if (c == String.class || c == Boolean.class || c == boolean.class || c == Long.class
                || c == long.class) {
            if (box(c).isInstance(node)) {
                return node;
            }
        } else if (c == Integer.class || c == int.class) {
            if (node instanceof Long && (Long) node == ((Long) node).intValue()) {
                return ((Long) node).intValue();
            }
        } else if (c == Double.class || c == double.class) {
            if (node instanceof Number) {
                return ((Number) node).doubleValue();
            }
        } else if (c == Float.class || c == float.class) {
            if (node instanceof Number) {
                return ((Number) node).floatValue();
            }
        } else if (node instanceof Map) {
            Map<String, Object> children = Store.asMap(node);
            if (c.isAssignableFrom(HashMap.class)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : children.entrySet()) {
                    out.put(e.getKey(), convert(e.getValue(), argument(type, 1)));
                }
                return out;
            }
            if (c.isAssignableFrom(ArrayList.class)) {
                List<Object> list = asList(children);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        list.set(i, convert(list.get(i), argument(type, 0)));
                    }
                    return list;
                }
            } else if (!c.isInterface() && !c.isPrimitive() && !c.isArray()) {
                return bean(children, c);
            }
        }
        throw new DatabaseException("Can't convert a value of type " + node.getClass().getName()
                + " to type " + type.getTypeName());
    }

    private static Object bean(Map<String, Object> children, Class<?> c) {
        try {
            Constructor<?> constructor;
            try {
                constructor = c.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor");
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : children.entrySet()) {
                Method setter = setter(c, e.getKey());
                Field field = setter == null ? field(c, e.getKey()) : null;
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                } else if (!c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w(TAG, "No setter/field for " + e.getKey() + " found on class " + c.getName());
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + c.getName(), e);
        }
    }

    /** The property a public getter (getX, or isX for a boolean) reads, else null. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        Class<?> r = m.getReturnType();
        if (name.startsWith("is") && name.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static Method setter(Class<?> c, String property) {
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (!Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && !m.isBridge()
                    && name.startsWith("set") && name.length() > 3
                    && decapitalize(name.substring(3)).equals(property)) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> c, String property) {
        for (Field f : c.getFields()) {
            if (usable(f) && !Modifier.isFinal(f.getModifiers()) && f.getName().equals(property)) {
                return f;
            }
        }
        return null;
    }

    private static boolean usable(Field f) {
        return !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers());
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Class<?> box(Class<?> c) {
        return c == boolean.class ? Boolean.class : c == long.class ? Long.class : c;
    }

    /** The type T of an anonymous subclass of GenericTypeIndicator&lt;T&gt;. */
    static Type typeOf(GenericTypeIndicator<?> indicator) {
        Class<?> c = indicator.getClass();
        while (c.getSuperclass() != GenericTypeIndicator.class) {
            c = c.getSuperclass();
        }
        Type t = c.getGenericSuperclass();
        if (!(t instanceof ParameterizedType)) {
            throw new DatabaseException("GenericTypeIndicator is missing its type argument");
        }
        return ((ParameterizedType) t).getActualTypeArguments()[0];
    }

    private static Type argument(Type type, int i) {
        return type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return raw(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return raw(((TypeVariable<?>) type).getBounds()[0]);
        }
        return type instanceof GenericArrayType ? Object[].class : Object.class;
    }
}
