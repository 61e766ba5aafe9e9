/*
 * Reads the control.xml resource, writes it to a file, checks that the copy passes isValid and
 * still holds five process elements under root, then checks that a file with an unclosed process
 * element fails isValid.
 */
package com.valsalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataMappingReaderTest {

    @Test
    void controlFileSurvivesReadAndWriteAndStaysValid(@TempDir File dir) throws Exception {
        Document doc;
        try (InputStream in = getClass().getResourceAsStream("/com/valsalia/etl/control.xml")) {
            doc = DataMappingReader.readXml(in);
        }
        File copy = new File(dir, "copy.xml");
        DataMappingReader.writeXml(doc, copy);
        assertTrue(DataMappingReader.isValid(copy));
        try (InputStream in = new FileInputStream(copy)) {
            // Parsing the written copy again proves writeXml kept every process element, not just
            // well-formed text.
            assertEquals(5, DataMappingReader.readXml(in).selectNodes("/root/process").size());
        }

        File bad = new File(dir, "bad.xml");
        Files.writeString(bad.toPath(), "<root><process id='x'></root>");
        assertFalse(DataMappingReader.isValid(bad));
    }
}
