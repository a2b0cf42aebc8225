package org.jalvavo.instancefactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation of class to make it shared application-wide. The option <i>method</i> can be used to alias
 * the default static method name.
 * <p>
 * Any annotated class <b>must</b> provide the static method.
 * The method should have no parameters and return the same type the class itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StaticallyInstantiable {
    // Holds only a method name, so the named static method must take no parameters and return this
    // class's own type.
    String method() default "getInstance";
}
