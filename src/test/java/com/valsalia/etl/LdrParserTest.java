/*
 * Checks that LdrParser reads a loader control file, given as a URI string, into column specs with
 * zero-based start and end, a type and a Java date mask, and that it reports the record width. One
 * file is written by hand and one is written by LdrScriptWriter from an H2 table. A missing file
 * gives no columns.
 */
package com.valsalia.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LdrParserTest {

    @Test
    void parsesPositionsTypesMasksAndWidth(@TempDir File dir) throws Exception {
        File ldr = new File(dir, "SALES.ldr");
        Files.write(ldr.toPath(), List.of("LOAD DATA", "TRUNCATE", "INTO TABLE FSETL.SALES", "WHEN (1) != '#' (",
                "\tID\t\tPOSITION (1:10) \t INTEGER EXTERNAL", "\t\t\tNULLIF (1:10)  = BLANKS,",
                "\tBOOKED\t\tPOSITION (11:18) \t DATE 'YYYYMMDD'", "\t\t\tNULLIF (11:18)  = BLANKS,",
                "\tTS\t\tPOSITION (19:32) \t DATE 'YYYYMMDDHH24MISS'", "\t\t\tNULLIF (19:32)  = BLANKS", ")"));
        // The parser takes the file as a URI string, not as a path.
        String program = ldr.toURI().toString();
        List<ColumnSpec> columns = LdrParser.parseLdrColumns(program);
        assertEquals("[ID (10), BOOKED (8 , yyyyMMdd), TS (14 , yyyyMMddHHmmss)]", columns.toString());
        // POSITION (11:18) becomes start 10 and end 17: the one-based positions each drop by one,
        // and the end stays inclusive.
        assertEquals(10, columns.get(1).getStart());
        assertEquals(17, columns.get(1).getEnd());
        // Both date columns get type 1; ID, an INTEGER EXTERNAL column, carries no mask.
        assertEquals(1, columns.get(2).getType());
        // The width is the last position, 32, which is also 10 + 8 + 14.
        assertEquals(32, LdrParser.getRecordWidth(program));
    }

    @Test
    void ldrFileWrittenToPlainDirParsesBack(@TempDir File dir) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:ldrwriter", "sa", "")) {
            conn.createStatement().execute("CREATE TABLE SALES (NAME VARCHAR(10), BOOKED DATE, TS TIMESTAMP)");
            // VARCHAR(10) gives a width of 10, DATE gives 8 and TIMESTAMP gives 14, matching their
            // masks, and the file is named schema dot table.
            LdrScriptWriter.writeLdrFiles(conn, dir.getPath(), null, "PUBLIC", "SALES", "TRUNCATE");
        }
        String program = new File(dir, "PUBLIC.SALES.ldr").toURI().toString();
        assertEquals("[NAME (10), BOOKED (8 , yyyyMMdd), TS (14 , yyyyMMddHHmmss)]", LdrParser.parseLdrColumns(program).toString());
        assertEquals(32, LdrParser.getRecordWidth(program));
    }

    @Test
    void missingLdrResourceGivesNoColumns() {
        // A name that leads to no file gives an empty list and a width of 0 rather than an
        // exception.
        assertEquals(0, LdrParser.parseLdrColumns("NO_SUCH").size());
        assertEquals(0, LdrParser.getRecordWidth("NO_SUCH"));
    }
}
