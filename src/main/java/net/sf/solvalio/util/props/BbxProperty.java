/*
 * Marks a config interface, to set its key prefix, or a method, to set its key, default and
 * required flag; kept at runtime.
 */
package net.sf.solvalio.util.props;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface BbxProperty {
    String name() default "";

    String defaultValue() default "";

    boolean required() default false;
}
