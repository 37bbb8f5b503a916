/*
 * Checks Raw's toString on a two-level subclass. The expected text lists only non-private fields,
 * the leaf's first in declaration order, with arrays in list form and a Date as a local timestamp
 * to milliseconds.
 */
package net.sf.solvalio.saxutil;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class RawTest {

    static class Base extends Raw {
        private String secret = "s";
        protected String base = "b";
        /**
         * GregorianCalendar months start at 0, so this is 2020-01-02 03:04:05 local time, as the
         * expected string shows.
         */
        Date when = new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime();
        private String secret2 = "s";
    }

    static class Leaf extends Base {
        private int hidden = 1;
        public int count = 2;
        private int hidden2 = 3;
        String[] tags = {"x", "y"};
        int[] sizes = {3, 4};
        private int hidden3 = 4;
    }

    @Test
    public void listsVisibleFieldsOwnBeforeInherited() {
        assertEquals("Leaf{count:2;tags:[x, y];sizes:[3, 4];base:b;when:2020-01-02T03:04:05.000}", new Leaf().toString());
    }
}
