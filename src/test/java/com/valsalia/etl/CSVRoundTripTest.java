/*
 * Tests CSVExport and CSVImport on an in-memory H2 database registered under "CSV" in
 * ETLConnectionMap. Each test puts a new connection under that key with its own database name, so
 * the tests share no tables. The first exports table T to a file in the temp directory and imports
 * that file into T2, which has the same columns. The second imports a hand-written file and
 * expects unparsable values to arrive as null.
 */
package com.valsalia.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVRoundTripTest {

    @Test
    void exportedTableImportsBack(@TempDir File dir) throws Exception {
        ETLConnectionMap.put("CSV", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:csvtest;DB_CLOSE_DELAY=-1", "sa", ""));
        ETLConnectionMap.executeUpdate("CSV", "CREATE TABLE T (ID INT, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), D DATE, TS TIMESTAMP)");
        // WITH NO DATA copies T's columns and types but no rows, giving an empty import target.
        ETLConnectionMap.executeUpdate("CSV", "CREATE TABLE T2 AS SELECT * FROM T WITH NO DATA");
        // The NAME value holds a comma, double quotes and a newline, so the round trip covers
        // quoting; row 2 is all NULL except its id.
        ETLConnectionMap.executeUpdate("CSV", "INSERT INTO T VALUES (1, 'a, \"b\"\nc', 1000.5, DATE '2024-01-31', TIMESTAMP '2020-05-01 08:30:00'),"
                + " (2, NULL, NULL, NULL, NULL)");

        CSVExport export = new CSVExport("CSV", dir.getPath());
        // The export entry "t" and the import entry "t" below name the same file in dir.
        export.addEntry("t", "SELECT * FROM T ORDER BY ID");
        export.run();
        CSVImport imp = new CSVImport("CSV", dir.getPath());
        imp.addEntry("t", "T2");
        imp.run();

        // Element 0 holds the column names and element 1 the rows. A NULL NAME comes back as an
        // empty string and a NULL AMOUNT as 0.00, while the NULL date and timestamp stay null.
        assertEquals("[[ID, NAME, AMOUNT, D, TS], [[1, a, \"b\"\nc, 1000.50, 2024-01-31, 2020-05-01 08:30:00.0], [2, , 0.00, null, null]]]",
                Arrays.deepToString(ETLConnectionMap.get("CSV").getResultSetData("SELECT * FROM T2 ORDER BY ID")));
    }

    @Test
    void unparsableValuesImportAsNull(@TempDir File dir) throws Exception {
        ETLConnectionMap.put("CSV", new ETLConnection("org.h2.Driver", "jdbc:h2:mem:csvbad;DB_CLOSE_DELAY=-1", "sa", ""));
        ETLConnectionMap.executeUpdate("CSV", "CREATE TABLE N (ID INT, F FLOAT, A DECIMAL(10,2), D DATE, TS TIMESTAMP)");
        // Row 1 uses dd-MM-yyyy dates and timestamps with milliseconds, which must parse; in row 2
        // every value but the id is unparsable.
        Files.writeString(new File(dir, "n.csv").toPath(),
                "ID,F,A,D,TS\n1,1.5,2.25,31-01-2024,31-01-2024 08:30:00.000\n2,x,y,2024-99,later\n");
        CSVImport imp = new CSVImport("CSV", dir.getPath());
        imp.addEntry("n.csv", "N");
        imp.run();

        assertEquals("[[ID, F, A, D, TS], [[1, 1.5, 2.25, 2024-01-31, 2024-01-31 08:30:00.0], [2, null, null, null, null]]]",
                Arrays.deepToString(ETLConnectionMap.get("CSV").getResultSetData("SELECT * FROM N ORDER BY ID")));
    }
}
