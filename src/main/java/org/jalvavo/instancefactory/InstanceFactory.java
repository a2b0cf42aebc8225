package org.jalvavo.instancefactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of shared instances, one per class.
 * <ul>
 * <li>An ordinary class is built once with its no-argument constructor (which may be private); its
 * {@link Inject} fields are then filled, each with the shared instance of its own type.</li>
 * <li>A class marked {@link Static}, or {@link StaticallyInstantiable}, is asked on every request
 * through its static method, so it stays the owner of its single instance.</li>
 * <li>A class marked {@link ManualInjectOnly} is built anew on every request.</li>
 * <li>An instance registered with {@link #set(Object, Class)} is handed out until {@link #clear()}.</li>
 * </ul>
 */
public final class InstanceFactory {
    private static final Map<Class<?>, Object> instances = new HashMap<>();

    private InstanceFactory () {}

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get (final Class<T> type) {
        Object instance = instances.get(type);
        if (instance != null) {
            return (T) instance;
        }

        String staticMethod = getStaticMethod(type);
        if (staticMethod != null) {
            return (T) invokeStatic(type, staticMethod);
        }

        instance = construct(type);
        if (!type.isAnnotationPresent(ManualInjectOnly.class)) {
            // Kept before its fields are filled, so that instances referring to each other resolve.
            instances.put(type, instance);
            try {
                inject(instance);
            } catch (RuntimeException | Error e) {
                instances.remove(type);
                throw e;
            }
        }
        return (T) instance;
    }

    /**
     * Registers the instance handed out for the key from now on.
     */
    public static synchronized void set (final Object instance, final Class<?> key) {
        instances.put(key, instance);
    }

    /**
     * Forgets every shared instance; the next request builds a new one.
     */
    public static synchronized void clear () {
        instances.clear();
    }

    /**
     * Fills the {@link Inject} and {@link DynamicallyInitialisable} fields of the target and of its
     * superclasses.
     */
    public static void inject (final Object target) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }

                Object value;
                Inject inject = field.getAnnotation(Inject.class);
                if (inject != null) {
                    value = inject.type() == void.class ? get(field.getType()) : get(inject.type());
                    if (inject.type() != void.class && field.getType() == WeakReference.class) {
                        value = new WeakReference<>(value);
                    }
                } else if (field.isAnnotationPresent(DynamicallyInitialisable.class)) {
                    value = get(field.getType());
                } else {
                    continue;
                }

                try {
                    field.setAccessible(true);
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + c.getName() + "." + field.getName(), e);
                }
            }
        }
    }

    private static String getStaticMethod (final Class<?> type) {
        if (type.isAnnotationPresent(Static.class)) {
            return "getInstance";
        }
        StaticallyInstantiable staticallyInstantiable = type.getAnnotation(StaticallyInstantiable.class);
        return staticallyInstantiable == null ? null : staticallyInstantiable.method();
    }

    private static Object invokeStatic (final Class<?> type, final String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (InvocationTargetException e) {
            throw rethrow(type, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " has no static " + name + "()", e);
        }
    }

    private static <T> T construct (final Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw rethrow(type, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName() + " with a no-argument constructor", e);
        }
    }

    private static RuntimeException rethrow (final Class<?> type, final Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException("Building " + type.getName() + " failed", cause);
    }
}
