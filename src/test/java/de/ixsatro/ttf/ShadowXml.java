/*
 * Stands in for android.util.Xml.parse under Robolectric: the stream goes to a JAXP SAX reader,
 * and every parse event goes to the caller's handler.
 */
package de.ixsatro.ttf;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no native Expat behind android.util.Xml.parse; this parses the stream as a device does,
 * namespace-aware, so that handlers get their localName.
 */
@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The Xml.Encoding constant name becomes a charset name, for example UTF_8 becomes
        // "UTF-8", which is the form InputSource expects.
        source.setEncoding(encoding.name().replace('_', '-'));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is wrapped so the method throws only what
            // android.util.Xml.parse declares.
            throw new SAXException(e);
        }
    }
}
