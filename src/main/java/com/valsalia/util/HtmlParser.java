package com.valsalia.util;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parses HTML, well formed or not, into a document whose elements are in the XHTML namespace,
 * which XPath expressions reach with the prefix "html".
 */
public final class HtmlParser {

    private HtmlParser() {
    }

    /**
     * Parses the HTML read from the stream.
     */
    public static Document parse(InputStream in) throws SAXException, DocumentException {
        // A factory of its own, so the prefix mapping leaves the shared default factory unchanged.
        DocumentFactory factory = new DocumentFactory();
        // Expressions must use the html prefix, because the elements carry the XHTML namespace and
        // bare names would not match them.
        factory.setXPathNamespaceURIs(Collections.singletonMap("html", "http://www.w3.org/1999/xhtml"));
        SAXReader reader = new SAXReader(factory);
        // TagSoup accepts malformed HTML and reports it as well-formed SAX events.
        reader.setXMLReader(new Parser());
        return reader.read(in);
    }

    /**
     * Removes scripts, style sheets and comments and merges adjacent text.
     */
    public static void clean(Document document) {
        @SuppressWarnings("unchecked")
        List<Node> nodes = document.selectNodes("//html:script | //html:style | //comment()");
        for (Node node : nodes) {
            node.detach();
        }
        // Text nodes on both sides of a removed node are merged into one.
        document.normalize();
    }
}
