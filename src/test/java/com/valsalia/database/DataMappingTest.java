/*
 * Tests the shipped data-mapping file. The file must be valid and list "import" before
 * "calculate". Running "calculate" against an in-memory H2 database with the test fixture must
 * write balance measures, income measures and accounting entries for each instrument. The checks
 * tie these tables together: balance-sheet postings against the measured nominal plus accrued
 * interest, one accrued amount to the cent, a coupon posting against the income measures, and
 * book-currency amounts against the exchange rate.
 */
package com.valsalia.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.etl.ETLProcessList;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.etl.database.ScriptRunner;
import com.valsalia.util.DataMappingReader;

import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The data-mapping file IFRSApplication installs: its processes and the batch run of "calculate".
 */
class DataMappingTest {

    private static File shipped() throws Exception {
        // Reads the mapping file from the test classpath as a file on disk.
        return new File(DataMappingTest.class.getResource("/com/valsalia/database/ifrsbox_DataMapping.xml").toURI());
    }

    private static String date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        // Formats in the default locale's short date form, which is the form the VALUE_DATE
        // variables are given in below.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(cal.getTime());
    }

    @Test
    void shippedFileIsValidAndImportsBeforeItCalculates() throws Exception {
        assertTrue(DataMappingReader.isValid(shipped()));
        // "" stands for all processes in the Processing tab's choice
        assertArrayEquals(new String[]{"", "import", "calculate"}, ETLProcessList.getProcessIDsFromFile(shipped()));
    }

    @Test
    void calculateWritesMeasuresAndPostsThemForEachInstrument() throws Exception {
        ETLConnection db = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:mapping;DB_CLOSE_DELAY=-1", "sa", "");
        Connection connection = db.getConnection();
        for (String script : new String[]{"com/valsalia/database/createDatabase.sql", "com/valsalia/database/testdata.sql"}) {
            new ScriptRunner(connection).runScript(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(script)));
        }
        db.release(connection);
        // Registered under the name the mapping's processes use, so "calculate" reaches this
        // database.
        ETLConnectionMap.put("IFRS-BOX", db);
        // value dates as IFRSApplication sets them; the fixture has no curve on 2025-09-30
        GlobalVars.setValue("VALUE_DATE", date(2025, 12, 31));
        GlobalVars.setValue("VALUE_DATE_P", date(2025, 9, 30));
        GlobalVars.setValue("VALUE_DATE_PP", date(2024, 12, 31));

        ETLProcessList.runProcessFromFile(shipped().getPath(), "calculate", Logger.getLogger(getClass().getName()), System.out, System.err);

        // each instrument's balance-sheet accounts carry its nominal and accrued interest as measured
        Object[][] rows = (Object[][]) db.getResultSetData("SELECT m.id_instrument, m.NOMINAL_BALANCE + m.ACCRUED_INTEREST,"
                + " (SELECT SUM(e.amount) FROM cfe.accounting_entry e JOIN cfe.ledger_account a ON a.id_account = e.id_account_debit"
                + " WHERE e.id_instrument = m.id_instrument AND e.value_date = m.report_date AND a.code LIKE '01.%'),"
                + " (SELECT COUNT(*) FROM cfe.income_measure i WHERE i.id_instrument = m.id_instrument AND i.report_date = m.report_date)"
                + " FROM cfe.balance_measure m WHERE m.report_date = DATE '2025-12-31' ORDER BY 1")[1];
        // For each instrument on 2025-12-31, the query gives its nominal plus accrued interest,
        // the sum of its entries debiting an account coded 01.*, and its number of income-measure
        // rows. The fixture yields two instruments.
        assertEquals(2, rows.length);
        assertArrayEquals(new Object[]{"BOND-1", "LOAN-1"}, new Object[]{rows[0][0], rows[1][0]});
        for (Object[] row : rows) {
            // The measured carrying amount is negative for both instruments.
            assertTrue(((BigDecimal) row[1]).signum() < 0, row[0].toString());
            // The 01.* debits offset the measured amount to within a cent; for example, -1,000,000
            // measured needs 1,000,000 posted.
            assertTrue(((BigDecimal) row[1]).add((BigDecimal) row[2]).abs().compareTo(new BigDecimal("0.01")) < 0, row[0] + ": " + row[1] + " posted " + row[2]);
            // Exactly one income-measure row per instrument for the report date.
            assertEquals(1L, row[3]);
        }
        // the bond's accrued interest to the cent: 1,000,000 at 4% (30/360) for the 195 days since the coupon of Monday 2025-06-16
        Object[][] accrued = (Object[][]) db.getResultSetData("SELECT ACCRUED_INTEREST FROM cfe.balance_measure"
                + " WHERE id_instrument = 'BOND-1' AND report_date = DATE '2025-12-31'")[1];
        // 1,000,000 × 4% × 195/360 = 21,666.67, negated like the accrued interest in the loan
        // tests.
        assertEquals(new BigDecimal("-21666.67"), ((BigDecimal) accrued[0][0]).setScale(2, RoundingMode.HALF_UP));
        // the loan's coupon of 2025-10-15, received in the period: Dr settlement / Cr interest income
        Object[][] coupon = (Object[][]) db.getResultSetData("SELECT d.code, c.code, e.amount, i.INTEREST - i.INTEREST_P FROM cfe.accounting_entry e"
                + " JOIN cfe.ledger_account d ON d.id_account = e.id_account_debit JOIN cfe.ledger_account c ON c.id_account = e.id_account_credit"
                + " JOIN cfe.income_measure i ON i.id_instrument = e.id_instrument AND i.report_date = e.value_date WHERE e.id_accounting_event = 3")[1];
        // In the fixture run, event 3 produces a single entry, the loan's coupon.
        assertEquals(1, coupon.length);
        assertArrayEquals(new Object[]{"0x.100", "06.100"}, Arrays.copyOf(coupon[0], 2));
        // The posted amount equals the interest measured over the period, INTEREST − INTEREST_P,
        // rounded to cents.
        assertEquals(0, ((BigDecimal) coupon[0][2]).compareTo(((BigDecimal) coupon[0][3]).setScale(2, RoundingMode.HALF_UP)));
        // postings in book currency: the USD bond's at 0.91, the EUR loan's at 1
        Object[][] bookCurrency = (Object[][]) db.getResultSetData("SELECT id_instrument, SUM(amount), SUM(amount_bc) FROM cfe.accounting_entry"
                + " GROUP BY id_instrument ORDER BY 1")[1];
        // The rows are ordered by id, so row 0 is BOND-1. Its book-currency sum must be exactly
        // 0.91 times its sum in its own currency.
        assertEquals(0, ((BigDecimal) bookCurrency[0][1]).multiply(new BigDecimal("0.91")).compareTo((BigDecimal) bookCurrency[0][2]));
        assertEquals(0, ((BigDecimal) bookCurrency[1][1]).compareTo((BigDecimal) bookCurrency[1][2]));
    }
}
