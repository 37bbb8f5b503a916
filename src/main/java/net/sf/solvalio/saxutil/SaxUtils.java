/*
 * Parses XML from a file or an InputSource into a caller-supplied ContentHandler and returns that
 * same handler, so a result can be read straight off it. All parsers come from one shared,
 * namespace-aware factory, set up once at class load to refuse external entities and external DTDs
 * where the underlying parser supports those features.
 */
package net.sf.solvalio.saxutil;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class SaxUtils {

    private static final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    static {
        // Namespace awareness gives handlers local names and namespace URIs for attributes, which
        // the reflective handler relies on.
        saxParserFactory.setNamespaceAware(true);
        // keep the parser from resolving external entities and DTDs
        disableFeature("http://xml.org/sax/features/external-general-entities");
        disableFeature("http://xml.org/sax/features/external-parameter-entities");
        disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }

    private SaxUtils() {
    }

    /**
     * A parser that does not recognise a feature keeps its own default, since both exceptions are
     * ignored.
     */
    private static void disableFeature(String feature) {
        try {
            saxParserFactory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        } catch (SAXException e) {
            // feature not supported by this parser
        }
    }

    public static <T extends ContentHandler> T parse(File file, T handler) throws IOException, SAXException {
        try {
            XMLReader xmlReader = createXmlReader(handler);
            // The file's URI is passed as the system ID.
            xmlReader.parse(file.getAbsoluteFile().toURI().toString());
        } catch (ParserConfigurationException e) {
            throw new SAXException(e.getMessage(), e);
        }
        return handler;
    }

    public static <T extends ContentHandler> T parse(InputSource input, T handler) throws IOException, SAXException {
        try {
            XMLReader xmlReader = createXmlReader(handler);
            xmlReader.parse(input);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e.getMessage(), e);
        }
        return handler;
    }

    /**
     * Each call gets its own parser and reader, so readers are not shared between parses; only the
     * content handler is set.
     */
    private static XMLReader createXmlReader(ContentHandler handler) throws ParserConfigurationException, SAXException {
        SAXParser saxParser = saxParserFactory.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setContentHandler(handler);
        return xmlReader;
    }

}
