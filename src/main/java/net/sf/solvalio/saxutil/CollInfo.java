package net.sf.solvalio.saxutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define parsed item element inside collection (both if element name is not same as field name and if inner element is
 * something else than String.
 * @see net.sf.solvalio.saxutil.CtxInfo
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CollInfo {
    // Every child element of the collection must have this name, or parsing fails.
    String item();

    // Type built for each item.
    Class itemClass() default String.class;
}
