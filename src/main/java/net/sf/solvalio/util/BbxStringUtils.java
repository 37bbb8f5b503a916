/*
 * Expands ${name} references in a string from JVM system properties, using one precompiled pattern
 * and a find-and-append loop over its matches.
 */
package net.sf.solvalio.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BbxStringUtils {

    private static final Pattern SYS_PROP = Pattern.compile("\\$\\{([^}]+)\\}");

    private BbxStringUtils() {
    }

    /**
     * Replaces each ${name} with System.getProperty(name); a reference to an unset property stays
     * as written.
     */
    public static String expandSysProps(String text) {
        final Matcher matcher = SYS_PROP.matcher(text);
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            final String value = System.getProperty(matcher.group(1));
            // quoteReplacement stops a `$` or backslash inside a property value from being read as
            // a group reference by appendReplacement. An unset name puts back the whole matched
            // ${name} text.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
