package org.jalvavo.instancefactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that is built with {@code new} and fills its own fields through
 * {@link InstanceFactory#inject(Object)}. The factory never keeps a shared instance of it:
 * {@link Fi#get(Class)} builds a fresh one on every call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ManualInjectOnly {
}
