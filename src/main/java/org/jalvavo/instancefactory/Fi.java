package org.jalvavo.instancefactory;

/**
 * Short entry point of {@link InstanceFactory}: {@code Fi.get(X.class)} returns the
 * application-wide instance of X.
 */
public final class Fi {
    private Fi () {}

    public static <T> T get (final Class<T> type) {
        return InstanceFactory.get(type);
    }
}
