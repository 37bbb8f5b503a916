/*
 * Exercises ReflectiveSaxHandler, which SaxUtils.parse drives over XML to fill an object of a
 * given class from a named root element. The fixture classes show the binding forms: attributes
 * and child text into fields, including inherited ones; nested objects; enums and booleans;
 * repeated elements into arrays; CollInfo lists; and maps. The failure tests check that an unknown
 * element, a wrong root or a bad enum value surfaces as a SAXException carrying the underlying
 * cause. They also check that names listed in CtxInfo are skipped.
 */
package net.sf.solvalio.saxutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReflectiveSaxHandlerTest {

    enum Mode { FAST, SLOW }

    static class Base {
        String owner;
    }

    static class Server {
        String host;
    }

    static class Item {
        String id;
    }

    static class Conf extends Base {
        String name;
        /**
         * Filled from the <max-size> element, so a hyphen in an XML name binds to an underscore in
         * the field name.
         */
        String max_size;
        Server server;
        Mode mode;
        boolean enabled;
        String[] tag;
        Mode[] step;
        /**
         * CollInfo gives the child element name inside <items> and the class built for each child.
         * Each Item's id is read from its attribute.
         */
        @CollInfo(item = "item", itemClass = Item.class)
        List<Item> items;
        /**
         * Here each <on> child's text is converted to a Boolean.
         */
        @CollInfo(item = "on", itemClass = Boolean.class)
        List<Boolean> checks;
        /**
         * With no CollInfo, each child of <props> becomes an entry keyed by its element name, with
         * its text as the value.
         */
        Map<String, String> props;
    }

    /**
     * The listed names are skipped whether they appear as elements (side-note, title) or as
     * attributes (lang).
     */
    @CtxInfo(ignoreFields = {"side_note", "lang", "title"})
    static class Doc {
        String title = "kept";
        String body;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static <T> T parse(Class<T> pojoClass, String root, String xml) throws Exception {
        return SaxUtils.parse(new InputSource(new StringReader(xml)), new ReflectiveSaxHandler<T>(pojoClass, root)).getResult();
    }

    /**
     * Returns the SAXException raised by parsing and fails the test if parsing succeeds. The final
     * return is never reached because fail throws.
     */
    private static SAXException parseFailure(Class<?> pojoClass, String root, String xml) throws Exception {
        try {
            parse(pojoClass, root, xml);
        } catch (SAXException e) {
            return e;
        }
        fail("accepted: " + xml);
        return null;
    }

    @Test
    public void bindsXmlFileToObject() throws Exception {
        File file = folder.newFile("conf.xml");
        Files.write(file.toPath(), ("<conf name='main'><owner>ann</owner><max-size>10</max-size>"
                + "<server><host>h1</host></server><mode>SLOW</mode><enabled>true</enabled>"
                + "<tag>a</tag><tag>b</tag><step>FAST</step><step>SLOW</step>"
                + "<checks><on>true</on></checks><items><item id='1'/><item id='2'/></items>"
                + "<props><x>1</x><y>2</y></props></conf>").getBytes(StandardCharsets.UTF_8));

        Conf conf = SaxUtils.parse(file, new ReflectiveSaxHandler<Conf>(Conf.class, "conf")).getResult();

        assertEquals("main", conf.name);
        assertEquals("ann", conf.owner);
        assertEquals("10", conf.max_size);
        assertEquals("h1", conf.server.host);
        assertEquals(Mode.SLOW, conf.mode);
        assertTrue(conf.enabled);
        assertArrayEquals(new String[]{"a", "b"}, conf.tag);
        assertArrayEquals(new Mode[]{Mode.FAST, Mode.SLOW}, conf.step);
        assertEquals(Boolean.TRUE, conf.checks.get(0));
        assertEquals(2, conf.items.size());
        assertEquals("2", conf.items.get(1).id);
        assertEquals("{x=1, y=2}", conf.props.toString());
    }

    @Test
    public void reportsMistakes() throws Exception {
        SAXException unknown = parseFailure(Conf.class, "conf", "<conf><server><port/></server></conf>");
        // The message is the path of the element where the unknown child <port> appeared.
        assertEquals("/conf/server", unknown.getMessage());
        assertTrue(unknown.getCause() instanceof NoSuchFieldException);

        // A root element other than the expected name is reported like an unknown field.
        SAXException wrongRoot = parseFailure(Conf.class, "conf", "<config/>");
        assertTrue(wrongRoot.getCause() instanceof NoSuchFieldException);

        // MEDIUM is not a Mode constant, so the enum conversion's IllegalArgumentException becomes
        // the cause.
        SAXException badEnum = parseFailure(Conf.class, "conf", "<conf><mode>MEDIUM</mode></conf>");
        assertTrue(badEnum.getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void skipsNamesListedInCtxInfo() throws Exception {
        // The side-note element is dropped together with its nested <p>. The title element is
        // ignored, so the field keeps its initializer.
        Doc doc = parse(Doc.class, "doc",
                "<doc lang='en'><side-note><p>x</p></side-note><title>new</title><body>b</body></doc>");
        assertEquals("kept", doc.title);
        assertEquals("b", doc.body);

        SAXException unlisted = parseFailure(Doc.class, "doc", "<doc><comment/></doc>");
        assertTrue(unlisted.getCause() instanceof NoSuchFieldException);
    }
}
