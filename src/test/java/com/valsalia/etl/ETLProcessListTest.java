package com.valsalia.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of the test control file (fixed width, gzip, CSV, table copy after a Groovy
 * script) on in-memory H2 databases.
 */
public class ETLProcessListTest {

    @TempDir
    File dir;
    File control;

    /**
     * Fills the source SALES table, empties the target and writes the control file with its
     * output directory set to dir; returns the control file.
     */
    public static File prepare(File dir) throws Exception {
        GlobalVars.setValue("RETRY", "1");
        GlobalVars.setValue("DATAROWS", "10");
        GlobalVars.setValue("COMPANY", "ACME");
        GlobalVars.setValue("SKIP", "none");
        GlobalVars.getAll().remove("OUTPUT-FORMAT");
        ETLConnectionMap.put("SRC", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:etlsrc;DB_CLOSE_DELAY=-1", "sa", ""));
        ETLConnectionMap.put("TGT", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:etltgt;DB_CLOSE_DELAY=-1", "sa", ""));
        ETLConnectionMap.executeUpdate("SRC", "DROP TABLE IF EXISTS SALES");
        ETLConnectionMap.executeUpdate("SRC", "CREATE TABLE SALES (ID INT PRIMARY KEY, NAME VARCHAR(10), D DATE, T TIMESTAMP)");
        ETLConnectionMap.executeUpdate("SRC", "INSERT INTO SALES VALUES (1, 'apple', DATE '2024-01-31', TIMESTAMP '2024-01-31 08:30:00'),"
                + " (2, NULL, DATE '2024-02-29', TIMESTAMP '2024-02-29 17:45:10')");
        ETLConnectionMap.executeUpdate("TGT", "DROP TABLE IF EXISTS SALES_COPY");
        String xml;
        try (InputStream in = ETLProcessListTest.class.getResourceAsStream("control.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File control = new File(dir, "control.xml");
        Files.write(control.toPath(), xml.replace("@OUT@", dir.getAbsolutePath() + File.separator).getBytes(StandardCharsets.UTF_8));
        return control;
    }

    @BeforeEach
    void setUp() throws Exception {
        control = prepare(dir);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void fixedWidthFileTakesDefaultsAndDateFormat() throws Exception {
        ETLProcessList.runProcessFromFile(control.getPath(), "extract", null, System.out, System.err);
        // a TIMESTAMP keeps its time of day, a DATE its date
        assertEquals("1         apple     2024013120240131083000\n2         ACME      2024022920240229174510\n", read("SALES.ACME.tmp"));
    }

    @Test
    void gzipFileWithNormalizedSqlOption() throws Exception {
        ETLProcessList.runProcessFromFile(control.getPath(), "archive", null, System.out, System.err);
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "ARCHIVE/SALES_ARCHIVE.ACME.tmp.gz")))) {
            assertEquals("1         apple     \n2                   \n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void csvFileWhenOutputFormatIsCsv() throws Exception {
        GlobalVars.setValue("OUTPUT-FORMAT", "csv");
        try {
            ETLProcessList.runProcessFromFile(control.getPath(), "extract", null, System.out, System.err);
        } finally {
            GlobalVars.getAll().remove("OUTPUT-FORMAT");
        }
        assertEquals("ID,NAME,D,T\n1,apple,31-01-2024,31-01-2024 08:30:00.000\n2,,29-02-2024,29-02-2024 17:45:10.000\n", read("SALES.ACME.tmp"));
    }

    @Test
    void tableCopyIntoTableMadeByGroovyScript() throws Exception {
        ETLProcessList.runProcessFromFile(control.getPath(), "load", null, System.out, System.err);
        Object[][] rows = ETLConnectionMap.get("TGT").getResultSetData("SELECT ID, NAME FROM SALES_COPY ORDER BY ID");
        assertEquals("[[ID, NAME], [[1, apple], [2, null]]]", java.util.Arrays.deepToString(rows));
    }

    @Test
    void runAllInDependencyOrder() throws Exception {
        assertArrayEquals(new String[]{"", "extract", "archive", "load", "noteA", "noteB"}, ETLProcessList.getProcessIDsFromFile(control));
        final List<String> started = new ArrayList<String>();
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if ("Start process {0} when all dependencies done.".equals(r.getMessage())) {
                    synchronized (started) {
                        started.add(String.valueOf(r.getParameters()[0]));
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ETLProcessList.runAllProcessFromFile(control.getPath(), logger, System.out, System.err);
        assertEquals(List.of("extract", "archive", "load"), started.subList(0, 3));
        // noteA and noteB run at the same time, each script with its own process's options
        assertEquals(5, started.size());
        assertEquals("A", read("noteA.txt"));
        assertEquals("B", read("noteB.txt"));
        assertTrue(new File(dir, "SALES.ACME.tmp").exists());
        assertTrue(new File(dir, "ARCHIVE/SALES_ARCHIVE.ACME.tmp.gz").exists());
        assertEquals("[[N], [[2]]]", java.util.Arrays.deepToString(ETLConnectionMap.get("TGT").getResultSetData("SELECT COUNT(*) N FROM SALES_COPY")));
    }
}
