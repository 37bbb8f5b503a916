/*
 * Tests BbxProperties.read, which builds an implementation of a config interface from a properties
 * file or a Properties object. Each annotated method returns its converted value. Keys are the
 * interface's package plus the method name, unless a BbxProperty name overrides the method part. A
 * name on the interface itself replaces the prefix. The tests cover defaults, required keys,
 * ${...} expansion, and conversion to String, Integer, Class, enum, File and int.
 */
package net.sf.solvalio.util.props;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BbxPropertiesTest {

    interface AppConfig extends BbxPropertyConfig {
        @BbxProperty(required = true)
        String name();

        /**
         * The key is taken from the annotation rather than the method name. The file has no such
         * key, so the default "4" is converted to Integer 4.
         */
        @BbxProperty(name = "threads", defaultValue = "4")
        Integer threadCount();

        @BbxProperty
        Class<?> type();

        @BbxProperty(defaultValue = "SECONDS")
        TimeUnit unit();

        @BbxProperty
        File dir();

        @BbxProperty(defaultValue = "3")
        int retries();
    }

    /**
     * "srv." replaces the package prefix, so port() reads the key srv.port.
     */
    @BbxProperty(name = "srv.")
    interface ServerConfig extends BbxPropertyConfig {
        @BbxProperty(required = true)
        Integer port();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTypedViewOfPropertiesFile() throws Exception {
        File file = folder.newFile("app.properties");
        Writer writer = new FileWriter(file);
        writer.write("net.sf.solvalio.util.props.name=app\n"
                + "net.sf.solvalio.util.props.type=java.lang.String\n"
                + "net.sf.solvalio.util.props.dir=${user.home}/data\n"
                + "srv.port=8080\n");
        writer.close();

        AppConfig app = BbxProperties.read(AppConfig.class, file);
        assertEquals("app", app.name());
        assertEquals(Integer.valueOf(4), app.threadCount());
        assertEquals(String.class, app.type());
        assertEquals(TimeUnit.SECONDS, app.unit());
        assertEquals(new File(System.getProperty("user.home") + "/data"), app.dir());
        assertEquals(3, app.retries());
        assertEquals(Integer.valueOf(8080), BbxProperties.read(ServerConfig.class, file).port());
    }

    @Test
    public void rejectsMissingOrBadValues() {
        try {
            // An empty Properties leaves the required srv.port unset. read then throws
            // IllegalArgumentException whose message names the full key.
            BbxProperties.read(ServerConfig.class, new Properties());
            fail("missing key accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("srv.port"));
        }
        Properties properties = new Properties();
        // A non-numeric value for an Integer method makes read throw NumberFormatException
        // directly rather than wrapping it.
        properties.setProperty("srv.port", "eighty");
        try {
            BbxProperties.read(ServerConfig.class, properties);
            fail("bad number accepted");
        } catch (NumberFormatException e) {
            // expected
        }
    }
}
