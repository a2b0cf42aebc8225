package org.jalvavo.instancefactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation of fields that can be initialised automatically using static instance.
 * <p>
 * The only condition for an annotated field to be considered is its class to be annotated with
 * {@link org.jalvavo.instancefactory.StaticallyInstantiable}. The static method or its alias is used.
 *
 * @see org.jalvavo.instancefactory.StaticallyInstantiable
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DynamicallyInitialisable {
}
