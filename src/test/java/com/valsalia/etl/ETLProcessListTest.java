/*
 * Runs the processes of a control.xml resource on in-memory H2 databases registered as SRC and
 * TGT. prepare() resets the global variables, refills SALES and writes the control file into the
 * temp directory with @OUT@ replaced by that directory; setUp calls it before each test, so every
 * test starts from the same data and file. Tests that need a variant edit the file's text before
 * running it. They run one process, all of them in dependency order, or EtlRunner on a map of
 * processes, and watch progress through Logger handlers that match message patterns. GlobalVars
 * and ETLConnectionMap are static, so tests that change OUTPUT-FORMAT remove it again in finally.
 */
package com.valsalia.etl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs of the test control file (fixed width, gzip, CSV, table copy after a Groovy
 * script) on in-memory H2 databases.
 */
public class ETLProcessListTest {

    /**
     * JUnit gives each test its own empty temporary directory.
     */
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
        // COMPANY appears in the output file names (SALES.ACME.tmp) and in the extract's NAME
        // field when NAME is null, as the fixed-width test expects.
        GlobalVars.setValue("COMPANY", "ACME");
        GlobalVars.setValue("SKIP", "none");
        // Removed so the extract writes fixed width unless a test asks for CSV.
        GlobalVars.getAll().remove("OUTPUT-FORMAT");
        // The same URL reopens the same in-memory database, which DB_CLOSE_DELAY=-1 keeps between
        // tests; hence the DROP TABLE IF EXISTS before each CREATE.
        ETLConnectionMap.put("SRC", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:etlsrc;DB_CLOSE_DELAY=-1", "sa", ""));
        ETLConnectionMap.put("TGT", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:etltgt;DB_CLOSE_DELAY=-1", "sa", ""));
        ETLConnectionMap.executeUpdate("SRC", "DROP TABLE IF EXISTS SALES");
        ETLConnectionMap.executeUpdate("SRC", "CREATE TABLE SALES (ID INT PRIMARY KEY, NAME VARCHAR(10), D DATE, T TIMESTAMP)");
        ETLConnectionMap.executeUpdate("SRC", "INSERT INTO SALES VALUES (1, 'apple', DATE '2024-01-31', TIMESTAMP '2024-01-31 08:30:00'),"
                + " (2, NULL, DATE '2024-02-29', TIMESTAMP '2024-02-29 17:45:10')");
        // SALES_COPY is dropped so the load process's Groovy script must create it again.
        ETLConnectionMap.executeUpdate("TGT", "DROP TABLE IF EXISTS SALES_COPY");
        String xml;
        try (InputStream in = ETLProcessListTest.class.getResourceAsStream("control.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File control = new File(dir, "control.xml");
        // The separator is appended, so names in the control file such as ARCHIVE/... land under
        // dir.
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
            // The archive holds only ID and NAME, and row 2's NULL name stays blank here rather
            // than taking ACME.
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
        // CSV output has a header line, dd-MM-yyyy dates and an empty field for the NULL name.
        assertEquals("ID,NAME,D,T\n1,apple,31-01-2024,31-01-2024 08:30:00.000\n2,,29-02-2024,29-02-2024 17:45:10.000\n", read("SALES.ACME.tmp"));
        // the export gave its connection back once, so two callers get two connections
        assertNotSame(ETLConnectionMap.get("SRC").getConnection(), ETLConnectionMap.get("SRC").getConnection());
    }

    @Test
    void compoundFieldWithNullStringKeepsItsDate() throws Exception {
        // NAME becomes a compound field: the name followed by D in MMdd form. Row 2's null name
        // leaves only "0229".
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replace("name=\"NAME\" position=\"10\" end=\"19\" type=\"0\" value=\"$COMPANY\"",
                "name=\"NAME\" nameA=\"D\" position=\"10\" end=\"19\" type=\"2\" format=\"MMdd\""));
        ETLProcessList.runProcessFromFile(control.getPath(), "extract", null, System.out, System.err);
        assertEquals("1         apple0131 2024013120240131083000\n2         0229      2024022920240229174510\n", read("SALES.ACME.tmp"));
    }

    /**
     * The first try fails on row 3000, after the rows before it have reached the file; the bad
     * value is mended before the retry, whose rows are then the only ones in the file.
     */
    @Test
    void csvRetryAfterFailureWritesEachRowOnce() throws Exception {
        // LAZY_QUERY_EXECUTION streams rows, so the cast error at row 3000 arrives after rows 1 to
        // 2999 have been written.
        ETLConnectionMap.put("SRC", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:etlsrc;DB_CLOSE_DELAY=-1;LAZY_QUERY_EXECUTION=TRUE", "sa", ""));
        // Only row 3000 holds 'x', so CAST(V AS INT) fails there and nowhere else.
        ETLConnectionMap.executeUpdate("SRC", "CREATE TABLE N AS SELECT X ID, CASE WHEN X = 3000 THEN 'x' ELSE CAST(X AS VARCHAR) END V FROM SYSTEM_RANGE(1, 4000)");
        // replaceFirst changes only the first sqlStr in the file, the query the test expects the
        // extract to run.
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replaceFirst("<sqlStr>.*</sqlStr>", "<sqlStr>SELECT CAST(V AS INT) ID FROM N</sqlStr>"));
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                try {
                    // When the error is logged, the bad value is mended before the second attempt;
                    // the checked SQLException is wrapped because publish cannot throw it.
                    if ("error on thread {0}: {1}".equals(r.getMessage())) {
                        ETLConnectionMap.executeUpdate("SRC", "UPDATE N SET V = '3000' WHERE ID = 3000");
                    }
                } catch (java.sql.SQLException ex) {
                    throw new IllegalStateException(ex);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // A second attempt is allowed here, one more than prepare sets.
        GlobalVars.setValue("RETRY", "2");
        GlobalVars.setValue("OUTPUT-FORMAT", "csv");
        try {
            ETLProcessList.runProcessFromFile(control.getPath(), "extract", logger, System.out, System.err);
        } finally {
            GlobalVars.getAll().remove("OUTPUT-FORMAT");
            // N is dropped in finally because etlsrc outlives this test.
            ETLConnectionMap.executeUpdate("SRC", "DROP TABLE N");
        }
        String csv = read("SALES.ACME.tmp");
        // 4001 lines means the header plus rows 1 to 4000 once each, so the failed attempt's
        // partial rows are gone.
        assertEquals(4001, csv.split("\n").length);
        assertTrue(csv.startsWith("ID\n1\n") && csv.endsWith("\n4000\n"));
    }

    @Test
    void tableCopyIntoTableMadeByGroovyScript() throws Exception {
        ETLProcessList.runProcessFromFile(control.getPath(), "load", null, System.out, System.err);
        Object[][] rows = ETLConnectionMap.get("TGT").getResultSetData("SELECT ID, NAME FROM SALES_COPY ORDER BY ID");
        assertEquals("[[ID, NAME], [[1, apple], [2, null]]]", java.util.Arrays.deepToString(rows));
    }

    @Test
    void runAllInDependencyOrder() throws Exception {
        // Process ids come in file order, led by an empty string.
        assertArrayEquals(new String[]{"", "extract", "archive", "load", "noteA", "noteB"}, ETLProcessList.getProcessIDsFromFile(control));
        final List<String> started = new ArrayList<String>();
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if ("Start process {0} when all dependencies done.".equals(r.getMessage())) {
                    // Processes may log from several threads, so additions to the list are
                    // synchronized.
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
        // The first three starts follow the dependency chain: extract, archive, load.
        assertEquals(List.of("extract", "archive", "load"), started.subList(0, 3));
        // noteA and noteB run at the same time, each script with its own process's options
        assertEquals(5, started.size());
        // Each note file holds its own process's note option, so the two concurrent scripts did
        // not share options.
        assertEquals("A", read("noteA.txt"));
        assertEquals("B", read("noteB.txt"));
        assertTrue(new File(dir, "SALES.ACME.tmp").exists());
        assertTrue(new File(dir, "ARCHIVE/SALES_ARCHIVE.ACME.tmp.gz").exists());
        assertEquals("[[N], [[2]]]", java.util.Arrays.deepToString(ETLConnectionMap.get("TGT").getResultSetData("SELECT COUNT(*) N FROM SALES_COPY")));
    }

    /**
     * A source and field without regex attributes give the trimmed text; next gives null once
     * every row is read.
     */
    @Test
    void htmlSourceWithoutRegexReadsEveryPage() throws Exception {
        // Port 0 takes a free port on the loopback address only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The list page links to ids 1 and 2, which fill ${id} in the page URL; every other
            // path answers with "page" and the path, padded with spaces that must be trimmed.
            byte[] page = (path.equals("/list") ? "<a href='1'> 1 </a><a href='2'>2</a>" : "<p> page" + path + " </p>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            HtmlSource source = new HtmlSource();
            source.readFrom(DocumentHelper.parseText("<source mode='html' url='" + url + "/list' xpath='//html:a' page='" + url
                    + "/${id}'><field id='text' xpath='//html:p' type='0'/></source>").getRootElement());
            source.open();
            List<String> rows = new ArrayList<String>();
            while (source.isStarted()) {
                rows.add(HtmlSource.formatRow(source.next()));
            }
            // Sorted, since the two pages may come back in either order.
            Collections.sort(rows);
            assertEquals(List.of("page/1;", "page/2;"), rows);
            // Once the rows are used up, next must return null within five seconds rather than
            // block.
            assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> source.next()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void controlFileWithoutDtdLoadsAndNoExternalDtdIsRead() throws Exception {
        File plain = new File(dir, "plain.xml");
        Files.writeString(plain.toPath(), "<root><process id='x'><option id='connection' value='SRC'/></process></root>");
        assertEquals("SRC", ETLProcessList.getProcessListFromFile(plain).get("x").getProperty("connection"));
        // The DOCTYPE names a DTD that does not exist, yet the file must still load.
        Files.writeString(plain.toPath(), "<!DOCTYPE root SYSTEM 'absent.dtd'><root><process id='x'/></root>");
        assertTrue(ETLProcessList.getProcessListFromFile(plain).containsKey("x"));
    }

    @Test
    void dependentOfTwoProcessesEndingTogetherStartsOnce() throws Exception {
        // the scans after A and B end take their time over the dependencies of C
        HashMap<String, EtlProcess> processes = new HashMap<String, EtlProcess>() {
            @Override
            public EtlProcess get(Object key) {
                EtlProcess p = super.get(key);
                // Slows lookups of B while its status is 50, so the scans run after A and B end
                // overlap.
                if ("B".equals(key) && p.getStatus() == 50) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
                return p;
            }
        };
        for (String[] p : new String[][]{{"A", ""}, {"B", ""}, {"C", "A B"}}) {
            EtlProcess process = new EtlProcess();
            process.name = p[0];
            // C depends on both A and B, listed space-separated under the key spelled
            // "dependancies".
            process.properties.put("dependancies", p[1]);
            processes.put(p[0], process);
        }
        // The ready handlers of A and B each wait at this two-party barrier, so neither goes on
        // until both have ended.
        final CyclicBarrier together = new CyclicBarrier(2);
        final List<String> started = Collections.synchronizedList(new ArrayList<String>());
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Some log records carry no parameters, so name may be null.
                Object name = r.getParameters() == null ? null : r.getParameters()[0];
                if ("Start process {0} when all dependencies done.".equals(r.getMessage())) {
                    started.add(String.valueOf(name));
                } else if ("Process {0} is ready.".equals(r.getMessage()) && !"C".equals(name)) {
                    try {
                        together.await(10, TimeUnit.SECONDS); // A and B end together
                    } catch (Exception ex) {
                        throw new IllegalStateException(ex);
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
        new EtlRunner(processes, logger, System.out, System.err).executeWithDependencies();
        // C must start exactly once, though the scans after both A and B find its dependencies
        // done.
        assertEquals(1, Collections.frequency(started, "C"));
    }

    @Test
    void processThatThrowsFailsAndSoDoItsDependents() throws Exception {
        // extract has no compress option, so opening its file throws
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replace("<option id=\"compress\" value=\"0\"/>", ""));
        ETLProcessList processes = ETLProcessList.getProcessListFromFile(control);
        new EtlRunner(processes, null, System.out, System.err).executeWithDependencies();
        // The failing extract and its dependent noteB must both end with status 51.
        assertEquals(51, processes.get("extract").getStatus());
        assertEquals(51, processes.get("noteB").getStatus());
    }

    @Test
    void afterScriptReadsTheWholeGzipFile() throws Exception {
        // The Groovy script reads the gzip archive through destinationPath and saves its text as
        // archived.txt.
        String script = "<script id='check'><content>new File(destinationPath, 'archived.txt').text = new java.util.zip.GZIPInputStream("
                + "new File(destinationPath, 'ARCHIVE/SALES_ARCHIVE.ACME.tmp.gz').newInputStream()).text</content>"
                + "<option id='phase' value='after'/></script>";
        // The script is inserted just after the compress value="1" option, so it runs with the
        // archive process.
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replace("<option id=\"compress\" value=\"1\"/>",
                "<option id=\"compress\" value=\"1\"/>" + script));
        ETLProcessList.runProcessFromFile(control.getPath(), "archive", null, System.out, System.err);
        // The decompressed text equals the archive's full content, so the gzip file was complete
        // when the after-phase script ran.
        assertEquals("1         apple     \n2                   \n", read("archived.txt"));
    }

    @Test
    void deactivatedProcessRunsNoScript() throws Exception {
        // active=0 is added to noteA, so running it must leave no noteA.txt.
        Files.writeString(control.toPath(), Files.readString(control.toPath()).replace("<option id=\"note\" value=\"A\"/>",
                "<option id=\"note\" value=\"A\"/><option id=\"active\" value=\"0\"/>"));
        ETLProcessList.runProcessFromFile(control.getPath(), "noteA", null, System.out, System.err);
        assertFalse(new File(dir, "noteA.txt").exists());
    }
}
