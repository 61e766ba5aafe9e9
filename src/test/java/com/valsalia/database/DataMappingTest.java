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
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The data-mapping file IFRSApplication installs: its processes and the batch run of "calculate".
 */
class DataMappingTest {

    private static File shipped() throws Exception {
        return new File(DataMappingTest.class.getResource("/com/valsalia/database/ifrsbox_DataMapping.xml").toURI());
    }

    private static String date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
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
        ETLConnectionMap.put("IFRS-BOX", db);
        // value dates as IFRSApplication sets them, on dates the fixture has curves for
        GlobalVars.setValue("VALUE_DATE", date(2025, 12, 31));
        GlobalVars.setValue("VALUE_DATE_P", date(2025, 11, 28));
        GlobalVars.setValue("VALUE_DATE_PP", date(2024, 12, 31));

        ETLProcessList.runProcessFromFile(shipped().getPath(), "calculate", Logger.getLogger(getClass().getName()), System.out, System.err);

        // each instrument's balance-sheet accounts carry its nominal and accrued interest as measured
        Object[][] rows = (Object[][]) db.getResultSetData("SELECT m.id_instrument, m.NOMINAL_BALANCE + m.ACCRUED_INTEREST,"
                + " (SELECT SUM(e.amount) FROM cfe.accounting_entry e JOIN cfe.ledger_account a ON a.id_account = e.id_account_debit"
                + " WHERE e.id_instrument = m.id_instrument AND e.value_date = m.report_date AND a.code LIKE '01.%'),"
                + " (SELECT COUNT(*) FROM cfe.income_measure i WHERE i.id_instrument = m.id_instrument AND i.report_date = m.report_date)"
                + " FROM cfe.balance_measure m WHERE m.report_date = DATE '2025-12-31' ORDER BY 1")[1];
        assertEquals(2, rows.length);
        assertArrayEquals(new Object[]{"BOND-1", "LOAN-1"}, new Object[]{rows[0][0], rows[1][0]});
        for (Object[] row : rows) {
            assertTrue(((BigDecimal) row[1]).signum() < 0, row[0].toString());
            assertTrue(((BigDecimal) row[1]).add((BigDecimal) row[2]).abs().compareTo(new BigDecimal("0.01")) < 0, row[0] + ": " + row[1] + " posted " + row[2]);
            assertEquals(1L, row[3]);
        }
    }
}
