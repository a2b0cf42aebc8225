package org.jalvavo.instancefactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instance is not built by the factory but fetched, on every request, through
 * its own public static no-argument method {@code getInstance()}. The class may be abstract and its
 * method may return a supertype (the application context is handed out this way).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Static {
}
