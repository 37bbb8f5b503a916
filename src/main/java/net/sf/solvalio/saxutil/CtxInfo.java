/*
 * Class-level runtime annotation listing child element and attribute names the reflective SAX
 * handler skips, hyphens written as underscores.
 */
package net.sf.solvalio.saxutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Specify additional information for whole definition class
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CtxInfo {
    String[] ignoreFields();
}
