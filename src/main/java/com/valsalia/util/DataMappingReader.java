package com.valsalia.util;

import com.valsalia.etl.ETLProcessList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Reads and writes the XML files of the ETL tools (control files, connections) and checks whether
 * a file is a loadable control file.
 */
public final class DataMappingReader {

    private static final Logger logger = Logger.getLogger(DataMappingReader.class.getName());

    private DataMappingReader() {
    }

    /**
     * Reads a control file without validating it, keeping its DTD declarations, comments and
     * whitespace.
     */
    public static Document readXml(InputStream in) throws DocumentException {
        // The same reading as readDocument.
        return readDocument(in);
    }

    /**
     * Reads an XML document without validation; external entities are not loaded.
     */
    public static Document readDocument(InputStream in) throws DocumentException {
        // false turns off validation against the DTD.
        SAXReader reader = new SAXReader(false);
        // Internal DTD declarations are kept so that writeXml writes them back unchanged.
        reader.setIncludeInternalDTDDeclarations(true);
        // Whitespace-only text stays, keeping the file's layout on a later write.
        reader.setStripWhitespaceText(false);
        reader.setIgnoreComments(false);
        try {
            // External entities and the external DTD are never loaded.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // A parser that does not know one of these features throws, and that fails the read as
            // a DocumentException.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            throw new DocumentException(ex);
        }
        return reader.read(in);
    }

    /**
     * Reads an XML document from a class path resource such as "/etlTemplate.xml".
     */
    public static Document readDocument(String resource) throws DocumentException {
        // The name is resolved from the class path root when it starts with "/".
        InputStream in = DataMappingReader.class.getResourceAsStream(resource);
        if (in == null) {
            // A missing resource fails like a bad document instead of passing null to the reader.
            throw new DocumentException("resource not found: " + resource);
        }
        return readDocument(in);
    }

    /**
     * Writes the document as it is, UTF-8 encoded, including its document type.
     */
    public static void writeXml(Document document, File file) {
        try {
            // The default format adds no indentation or new lines, so the document is written as
            // read.
            write(document, file, new OutputFormat());
        } catch (IOException ex) {
            // Unchecked so that callers need not handle IOException.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Writes the document indented, UTF-8 encoded.
     */
    public static void writeDocument(Document document, File file) throws IOException {
        write(document, file, OutputFormat.createPrettyPrint());
    }

    private static void write(Document document, File file, OutputFormat format) throws IOException {
        // The encoding is set on both formats, so it names the declaration and the bytes written.
        format.setEncoding("UTF-8");
        // Any existing file is overwritten; the stream is closed even when writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            // The writer buffers, so flushing before the stream closes writes out everything.
            writer.flush();
        }
    }

    /**
     * Transforms the document with the XSL style sheet at xslUrl into the file outPath.
     */
    public static void transformXml(Document document, String xslUrl, String outPath) {
        try {
            // xslUrl is read as a system id, a URL or file path.
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslUrl));
            transformer.transform(new DocumentSource(document), new StreamResult(new File(outPath)));
        } catch (TransformerException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Tells whether the file is a control file that the ETL runner can load.
     */
    public static boolean isValid(File file) {
        try {
            // The process list is only loaded as a test and then discarded.
            ETLProcessList.getProcessListFromFile(file);
            return true;
        } catch (RuntimeException ex) {
            logger.log(Level.INFO, "not a valid control file {0}: {1}", new Object[]{file, ex.getMessage()});
            return false;
        }
    }
}
