/*
 * Stand-in for Cloud Firestore's mapping of values (part of the Firestore stand-in, see
 * FirebaseFirestore): turns written values into stored ones and back. Whole numbers are stored as Long, other numbers as Double, Dates as Dates, maps
 * and lists as copies, and beans as maps of their properties (public getters and
 * public fields; read back through public setters and public fields, following the generic types
 * of Maps and Lists). A null @ServerTimestamp Date property is written as the write time.
 */
package com.google.firebase.firestore;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts values for the in-memory store: writeDocument and write turn values into stored form,
 * recursing through maps, lists and beans via writeBean, and read and convert rebuild typed values
 * and beans through readBean. The stub handles fewer cases than Firestore's own mapper.
 */
final class Mapper {

    private static final String TAG = "Firestore";

    private Mapper() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> writeDocument(Object data, Date now) {
        Object value = write(data, now);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was "
                    + (data == null ? "null" : "of type: " + data.getClass().getName()));
        }
        return (Map<String, Object>) value;
    }

    /** The stored form of a value; now is the write time for @ServerTimestamp properties. */
    static Object write(Object value, Date now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) entry.getKey(), write(entry.getValue(), now));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(write(item, now));
            }
            return list;
        }
        // Anything not matched above goes through writeBean, including enums. This stub has no
        // case for enums, unlike Firestore, which stores an enum as its name string.
        return writeBean(value, now);
    }

    private static Map<String, Object> writeBean(Object bean, Date now) {
        Class<?> type = bean.getClass();
        Map<String, Object> map = new TreeMap<>();
        try {
            // Every public getter becomes a property here, and @Exclude and @PropertyName are
            // never consulted. Firestore's mapper skips excluded properties and renames annotated
            // ones.
            for (Method method : type.getMethods()) {
                String name = getterProperty(method);
                if (name != null) {
                    Object value = method.invoke(bean);
                    // The null Date becomes the caller's now. Firestore instead fills a null
                    // @ServerTimestamp with the server's own time when it commits the write.
                    if (value == null && now != null && Date.class.equals(method.getReturnType())
                            && (method.isAnnotationPresent(ServerTimestamp.class) || fieldAnnotated(type, name))) {
                        value = now;
                    }
                    map.put(name, write(value, now));
                }
            }
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && !map.containsKey(field.getName())) {
                    Object value = field.get(bean);
                    if (value == null && now != null && Date.class.equals(field.getType())
                            && field.isAnnotationPresent(ServerTimestamp.class)) {
                        value = now;
                    }
                    map.put(field.getName(), write(value, now));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of class " + type.getName(), e);
        }
        if (map.isEmpty()) {
            throw new IllegalArgumentException("No properties to serialize found on class " + type.getName());
        }
        return new LinkedHashMap<>(map);
    }

    private static boolean fieldAnnotated(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name).isAnnotationPresent(ServerTimestamp.class);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return false;
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return property(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return property(name.substring(2));
        }
        return null;
    }

    /** "FechaHoraCreado" → "fechaHoraCreado", "URL" → "url". */
    private static String property(String name) {
        int upper = 0;
        while (upper < name.length() && Character.isUpperCase(name.charAt(upper))) {
            upper++;
        }
        return name.substring(0, upper).toLowerCase(Locale.US) + name.substring(upper);
    }

    /** A deep copy of stored data. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> data) {
        return (Map<String, Object>) copyValue(data);
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copyValue(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> T read(Map<String, Object> data, Class<T> type) {
        return (T) convert(data, type);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Type type) {
        if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            if (value != null && Map.class.isAssignableFrom(raw)) {
                if (!(value instanceof Map)) {
                    throw failed(value, type);
                }
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), generic.getActualTypeArguments()[1]));
                }
                return map;
            }
            if (value != null && Collection.class.isAssignableFrom(raw)) {
                if (!(value instanceof List)) {
                    throw failed(value, type);
                }
                List<Object> list = new ArrayList<>();
                for (Object item : (List<Object>) value) {
                    list.add(convert(item, generic.getActualTypeArguments()[0]));
                }
                return list;
            }
            type = raw;
        }
        if (!(type instanceof Class)) {
            return copyValue(value);
        }
        Class<?> target = (Class<?>) type;
        if (value == null) {
            return null;
        }
        if (target == Object.class || ((Map.class.isAssignableFrom(target) || Collection.class.isAssignableFrom(target))
                && target.isInstance(value))) {
            return copyValue(value);
        }
        if (target == String.class) {
            if (value instanceof String) {
                return value;
            }
        } else if (target == Boolean.class || target == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (target == Long.class || target == long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } else if (target == Integer.class || target == int.class) {
            // A long outside the int range wraps silently here, where Firestore's mapper throws a
            // deserialization error.
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        } else if (target == Double.class || target == double.class) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
        } else if (target == Float.class || target == float.class) {
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
        } else if (target == Date.class) {
            if (value instanceof Date) {
                return new Date(((Date) value).getTime());
            }
        } else if (value instanceof Map) {
            return readBean((Map<String, Object>) value, target);
        }
        throw failed(value, type);
    }

    private static Object readBean(Map<String, Object> data, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method method : type.getMethods()) {
                String name = method.getName();
                if (!Modifier.isStatic(method.getModifiers()) && name.startsWith("set") && name.length() > 3
                        && method.getParameterTypes().length == 1 && !setters.containsKey(property(name.substring(3)))) {
                    setters.put(property(name.substring(3)), method);
                }
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Method setter = setters.get(entry.getKey());
                Field field = publicField(type, entry.getKey());
                if (setter != null) {
                    Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                } else if (field != null) {
                    Object value = convert(entry.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(bean, value);
                    }
                } else if (!type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w(TAG, "No setter/field for " + entry.getKey() + " found on class " + type.getName());
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static RuntimeException failed(Object value, Type type) {
        return new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + type);
    }
}
