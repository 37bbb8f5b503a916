/*
 * Builds a one-line text dump of an object's non-private, non-synthetic fields by reflection,
 * walking from its class up through each superclass, in the form Name{field:value;field:value};
 * subclasses get it as their toString.
 */
package net.sf.solvalio.saxutil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Raw {
    /**
     * obj must not be null. A class Point with int fields x=1 and y=2 gives "Point{x:1;y:2}"; a
     * subclass's own fields come before inherited ones, and static fields are included.
     */
    public static String toString(Object obj) {
        Class objClass = obj.getClass();
        StringBuilder sb = new StringBuilder(objClass.getSimpleName());
        sb.append('{');
        boolean first = true;
        for (Class c = objClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isPrivate(field.getModifiers()) || field.isSynthetic()) {
                    //skip

                } else {
                    if (first) first = false;
                    else sb.append(';');
                    sb.append(field.getName());
                    sb.append(':');
                    try {
                        // Needed to read protected or package-private fields declared in other
                        // packages.
                        field.setAccessible(true);
                        Object value = field.get(obj);
                        if (value == null) {
                            sb.append("null");
                        } else if (field.getType().isArray()) {
                            // Array.get boxes the items of primitive arrays too.
                            final Object[] items = new Object[Array.getLength(value)];
                            for (int i = 0; i < items.length; i++) items[i] = Array.get(value, i);
                            // The list form prints an int[] holding 1 and 2 as "[1, 2]".
                            sb.append(Arrays.asList(items));
                        } else if (value instanceof Date) {
                            // Dates and Calendars print as ISO date, 'T', time of day and
                            // milliseconds.
                            sb.append(String.format("%tFT%1$tT.%1$tL", value));
                        } else if (value instanceof Calendar) {
                            sb.append(String.format("%tFT%1$tT.%1$tL", value));
                        } else {
                            sb.append(String.valueOf(value));
                        }
                    } catch (IllegalAccessException e) {
                        // A failed read is written inline as !(exception:message) instead of
                        // aborting the whole dump.
                        sb.append("!(");
                        sb.append(e.getClass().getName());
                        sb.append(':');
                        sb.append(e.getMessage());
                        sb.append(')');
                    }
                }
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public String toString() {
        return toString(this);
    }
}
