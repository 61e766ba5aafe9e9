/*
 * Tests the capture workbook end to end. setUpInstallation, invoked by reflection with user.home
 * pointed at a temporary directory, installs the workbook and the data-mapping file there. type()
 * then appends rows to the workbook's sheets, and the mapping's "import" process loads them into
 * the IFRS-BOX database. A second round types more rows and imports again; the tables must then
 * hold exactly what the sheets hold. user.home is restored in the finally block.
 */
package com.valsalia.cashflowengine.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsalia.etl.ETLProcessList;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Date;
import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The capture workbook a first start installs, typed into and imported by the "import" process.
 * A model that fails ends the JVM (LoaderThread), which fails the run as well.
 */
class DataCaptureTest {

    /** Types the values into the next row of the sheet, from column B on, as the column is formatted. */
    private static void type(File workbook, String sheetName, Object... values) throws Exception {
        // The whole file is read into memory, changed and written back, so each call sees the rows
        // that earlier calls added.
        HSSFWorkbook wb;
        try (InputStream in = new FileInputStream(workbook)) {
            wb = new HSSFWorkbook(in);
        }
        Sheet sheet = wb.getSheet(sheetName);
        // getLastRowNum is the last row in use, the header included, so the new row goes directly
        // below it.
        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // Column A stays empty and value i goes to column i + 1. A null leaves its cell
                // out altogether.
                Cell cell = row.createCell(i + 1);
                // Copies the column's style onto the new cell, as typing into a formatted column
                // would.
                cell.setCellStyle(sheet.getColumnStyle(i + 1));
                if (values[i] instanceof Date) {
                    cell.setCellValue((Date) values[i]);
                } else if (values[i] instanceof Number) {
                    // A numeric cell holds only a double, so 3, 50000 and 0.039 are all stored as
                    // doubles.
                    cell.setCellValue(((Number) values[i]).doubleValue());
                } else {
                    cell.setCellValue(values[i].toString());
                }
            }
        }
        try (OutputStream out = new FileOutputStream(workbook)) {
            wb.write(out);
        }
    }

    @Test
    void importCopiesTheTypedRowsAndASecondImportReplacesThem(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        // setUpInstallation is pointed at this directory, and the workbook and mapping file are
        // then read from it.
        System.setProperty("user.home", home.toString());
        try {
            File dataMap = home.resolve("ifrsbox_DataMapping.xml").toFile();
            // Found with getDeclaredMethod and made accessible, then invoked with a null target,
            // as a static method.
            Method setUp = IFRSApplication.class.getDeclaredMethod("setUpInstallation", File.class, File.class, File.class);
            setUp.setAccessible(true);
            setUp.invoke(null, home.resolve("connections.xml").toFile(), dataMap, home.resolve("license").toFile());
            File workbook = home.resolve("ifrsbox_DataCapture.xls").toFile();
            type(workbook, "instrument", "LOAN-9", null, "loan", Date.valueOf("2024-01-15"), Date.valueOf("2029-01-15"), "EUR", "XETRA", "N");
            type(workbook, "schedule", "LOAN-9", "R", null, Date.valueOf("2024-04-15"), null, "0", Date.valueOf("2029-01-15"), 3, "M", null, 50000);
            type(workbook, "rate_hist", "$EURIBOR3M", Date.valueOf("2024-01-02"), 0.039);
            GlobalVars.setValue("RETRY", "1");
            GlobalVars.setValue("DATAROWS", "10");
            ETLConnection db = ETLConnectionMap.get("IFRS-BOX");
            String schedule = "SELECT s.id_instrument, i.start_date, i.id_instrument_commitment, s.enforce_eom, s.period_scalar, s.amount,"
                    + " (SELECT COUNT(*) FROM cfe.rate_hist) FROM cfe.schedule s JOIN cfe.instrument i ON i.id_instrument = s.id_instrument";

            ETLProcessList.runProcessFromFile(dataMap.getPath(), "import", Logger.getLogger(getClass().getName()), System.out, System.err);
            // Element 1 of getResultSetData's result holds the rows.
            Object[][] rows = (Object[][]) db.getResultSetData(schedule)[1];
            assertEquals(1, rows.length);
            // The first five columns are the id, the instrument's start date through the join, no
            // commitment, enforce_eom 0 and a period scalar of 3.
            assertEquals("[LOAN-9, 2024-01-15, null, 0, 3]", Arrays.toString(Arrays.copyOf(rows[0], 5)));
            // Uses compareTo rather than equals, so the stored scale of the amount does not
            // matter.
            assertEquals(0, new BigDecimal("50000").compareTo((BigDecimal) rows[0][5]));
            // The subquery counts all rate_hist rows, and the one typed rate gives 1 as a long.
            assertEquals(1L, rows[0][6]);

            // imported again with one more row each: the sheets' rows replace the stored ones, none twice
            type(workbook, "schedule", "LOAN-9", "I", null, Date.valueOf("2024-04-15"), null, "0", Date.valueOf("2029-01-15"), 6, "M");
            // Had the second import added to the first, the schedule would hold 3 rows (1 + 2) and
            // rate_hist 3 rates.
            type(workbook, "rate_hist", "$EURIBOR3M", Date.valueOf("2024-07-01"), 0.037);
            ETLProcessList.runProcessFromFile(dataMap.getPath(), "import", Logger.getLogger(getClass().getName()), System.out, System.err);
            // Ordered by period scalar, so rows[0] is the 3-month schedule and rows[1] the 6-month
            // one.
            rows = (Object[][]) db.getResultSetData(schedule + " ORDER BY s.period_scalar")[1];
            assertEquals(2, rows.length);
            assertEquals(6, rows[1][4]);
            assertEquals(2L, rows[0][6]);
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
