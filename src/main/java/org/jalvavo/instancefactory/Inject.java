package org.jalvavo.instancefactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the factory fills with the shared instance of the field's type. Final fields
 * are filled too.
 * <p>
 * With <i>type</i> set, the instance of that type is used instead; a field of type
 * {@link java.lang.ref.WeakReference} then receives a weak reference to it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Inject {
    Class<?> type() default void.class;
}
