/*
 * Tests DataReader's queries against an in-memory H2 database built once per class from two
 * classpath SQL scripts. database() points the static etlConnection fields of DataReader and
 * DataWriter at that database and loads the reader's lookup maps, so it must run before any read.
 * seed() then stores one valuation of LOAN-1 and BOND-1 dated 2025-12-31, version 1, in each
 * measure table, plus two postings and one import measure. Each test reads these rows back and
 * checks row counts, amounts and order. Amounts are compared with compareTo, so 650000 and
 * 650000.00 count as equal.
 */
package com.valsalia.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.CurrencyRegistry;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.instrument.Instrument;
import com.valsalia.cashflowengine.instrument.Measure;
import com.valsalia.cashflowengine.ui.DataPanel;
import com.valsalia.cashflowengine.ui.ValueGridPanel;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ScriptRunner;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DataReader statements the IFRS tabs run, on the shipped schema with the test instruments and
 * one stored valuation (2025-12-31, version 1) of each.
 */
class DataReaderTest {

    /** The registry's own currencies, which readCurrencyMap replaces; put back for the other tests. */
    private static final Currency[] REGISTERED = {CurrencyRegistry.findByCode("EUR"), CurrencyRegistry.findByCode("USD")};

    /**
     * Builds a Date at hour:59:59 of the given day in the default time zone, with month taken as
     * 1-based and shifted for Calendar's 0-based months. clear() zeroes every field first, so
     * milliseconds are 0 and nothing of the current time remains; date(2025, 12, 31, 23) gives
     * 2025-12-31 23:59:59.000.
     */
    static Date date(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, 59, 59);
        return cal.getTime();
    }

    /** An in-memory IFRS-BOX built from the shipped schema and the test instruments. */
    static ETLConnection database(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
        // schema survives the release below. Each name is its own database, so the reader, writer
        // and measures tests share no rows.
        ETLConnection db = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
        Connection connection = db.getConnection();
        // The schema script runs first, since the test data inserts into the tables it creates.
        for (String script : new String[]{"com/valsalia/database/createDatabase.sql", "com/valsalia/database/testdata.sql"}) {
            new ScriptRunner(connection).runScript(new InputStreamReader(DataReaderTest.class.getClassLoader().getResourceAsStream(script)));
        }
        db.release(connection);
        // The static fields are set before the read*Map calls, which read through
        // DataReader.etlConnection; these maps stay loaded for every later test in the same JVM.
        DataReader.etlConnection = db;
        DataWriter.etlConnection = db;
        DataReader.readCalendarMap();
        DataReader.readCurrencyMap();
        DataReader.readRateMap();
        DataReader.readFeeTypeMap();
        DataReader.readScriptMap();
        return db;
    }

    @BeforeAll
    static void seed() throws Exception {
        ETLConnection db = database("reader");
        // Shared start of each insert's column list; each statement appends its own measure
        // columns and the closing parenthesis, e.g. "(id_instrument, report_date, version,
        // INTEREST)".
        String key = "(id_instrument, report_date, version, ";
        // BOND-1's book-currency balance (-910000) differs from its nominal (-1000000), so the
        // reports test can tell which column it summed.
        db.executeUpdate("INSERT INTO cfe.balance_measure " + key + "NOMINAL_BALANCE, NOMINAL_BALANCE_BC) VALUES (?, DATE '2025-12-31', 1, ?, ?), (?, DATE '2025-12-31', 1, ?, ?)",
                "LOAN-1", new BigDecimal("-650000"), new BigDecimal("-650000"), "BOND-1", new BigDecimal("-1000000"), new BigDecimal("-910000"));
        db.executeUpdate("INSERT INTO cfe.income_measure " + key + "INTEREST) VALUES (?, DATE '2025-12-31', 1, ?)", "LOAN-1", new BigDecimal("21000"));
        db.executeUpdate("INSERT INTO cfe.impairment_measure " + key + "IMPAIRMENT) VALUES (?, DATE '2025-12-31', 1, ?)", "LOAN-1", BigDecimal.ZERO);
        db.executeUpdate("INSERT INTO cfe.fee_measure " + key + "id_feetype, FEE) VALUES (?, DATE '2025-12-31', 1, ?, ?)", "LOAN-1", "ORIG", new BigDecimal("10000"));
        // Only BOND-1 gets a position_measure row, which is why the READ POSITION views are
        // queried with BOND-1.
        db.executeUpdate("INSERT INTO cfe.position_measure " + key + "PREMDISC) VALUES (?, DATE '2025-12-31', 1, ?)", "BOND-1", new BigDecimal("15000"));
        // No column list is given, so the values follow the column order of cfe.accounting_entry
        // as created by the schema script.
        db.executeUpdate("INSERT INTO cfe.accounting_entry VALUES (?, ?, ?, ?, DATE '2025-12-31', DATE '2025-12-31', ?, ?), (?, ?, ?, ?, DATE '2025-12-31', DATE '2025-12-31', ?, ?)",
                101, 109, "LOAN-1", (short) 1, new BigDecimal("650000"), new BigDecimal("650000"),
                203, 209, "BOND-1", (short) 11, new BigDecimal("1000000"), new BigDecimal("910000"));
        // The imported balance (-640000) differs from the stored one (-650000), so the reader test
        // can tell which source filled measures_import.
        db.executeUpdate("INSERT INTO cfe.instrument_import_measure VALUES (?, DATE '2025-12-31', ?, ?)", "LOAN-1", "NOMINAL_BALANCE", new BigDecimal("-640000"));
    }

    @AfterAll
    static void restoreCurrencies() {
        // REGISTERED was captured when the class loaded, before database() ran readCurrencyMap, so
        // it holds the registry's own currencies.
        for (Currency currency : REGISTERED) {
            CurrencyRegistry.register(currency);
        }
    }

    @Test
    void dataTabListsTheRowsOfEachTable() {
        for (String table : DataPanel.tableNames) {
            // Element [1] of getResultSetData is the row array; the id is bound as a LIKE
            // parameter.
            Object[][] rows = (Object[][]) DataReader.etlConnection.getResultSetData("select * from " + table + " where id_instrument like ?", new Object[]{"BOND-1"})[1];
            // Only LOAN-1 has an import measure and no reconciliation rows are seeded, so these
            // two tables must come back empty for BOND-1; all the others must hold at least one
            // row.
            boolean filled = !table.endsWith("reconciliation_nominal") && !table.endsWith("import_measure");
            assertEquals(filled, rows.length > 0, table);
        }
    }

    @Test
    void accountingTabReadsMeasuresAndPostingsOfAValueDate() throws Exception {
        // One stored valuation gives one value date; element [1] of each entry is the version and
        // must be a Long for assertEquals to match 1L.
        List<Object[]> dates = DataReader.getMeasureValueDatesByInstrument("LOAN-1");
        assertEquals(1, dates.size());
        assertEquals(1L, dates.get(0)[1]);
        for (String view : ValueGridPanel.viewDefs[1]) {
            // Every view in this group must return exactly one row for the seeded date and
            // version.
            String id = view.startsWith("READ POSITION") ? "BOND-1" : "LOAN-1";
            Object[][] rows = (Object[][]) DataReader.getResultSetData(view, id, dates.get(0)[0], dates.get(0)[1])[1];
            assertEquals(1, rows.length, view);
        }
        assertEquals(2, DataReader.getAccountsByInstrument("LOAN-1").size());
        ArrayList<AccountingEntry> entries = DataReader.getAccountingEntriesByInstrument("LOAN-1");
        assertEquals(1, entries.size());
        assertEquals(0, new BigDecimal("650000").compareTo(entries.get(0).amount));
    }

    @Test
    void ledgerTabReadsBalancesPerAccountAndItsPostings() {
        // getGLBalances takes a LIKE pattern; the first account must come back as Integer 101,
        // since assertEquals here compares boxed objects.
        Object[][] balances = (Object[][]) DataReader.getGLBalances("01.%")[1];
        assertEquals(2, balances.length);
        assertEquals(101, balances[0][0]);
        Object[][] postings = (Object[][]) DataReader.getGLPostings(balances[0][0].toString())[1];
        assertEquals(1, postings.length);
        // A pattern that matches no account yields an empty row array rather than null.
        assertEquals(0, ((Object[][]) DataReader.getGLBalances("02.%")[1]).length);
    }

    @Test
    void reportsTabSumsTheLatestBalancesPerAttributeValue() {
        Object[][] attributes = (Object[][]) DataReader.getResultSetData("GET USED ATTRIBUTES")[1];
        assertEquals(3, attributes.length);
        Object[][] segments = (Object[][]) DataReader.getResultSetData("GET BALANCE MEASURES BY ATTRIBUTE", "segment")[1];
        // Segments come back sorted, Retail before Treasury; column 2 of the Treasury row must
        // equal BOND-1's book-currency balance, -910000, not its nominal.
        assertArrayEquals(new Object[]{"Retail", "Treasury"}, new Object[]{segments[0][0], segments[1][0]});
        assertEquals(0, new BigDecimal("-910000").compareTo((BigDecimal) segments[1][2]));
    }

    @Test
    void storedMeasuresUpToTheDateBecomeThePreviousMeasures() throws Exception {
        // a date late in the day still finds the valuation of that day
        Instrument loan = DataReader.readInstrument("LOAN-1", date(2025, 12, 31, 23));
        assertEquals(0, new BigDecimal("-650000").compareTo(loan.measures_p.getValue(Measure.NOMINAL_BALANCE)));
        assertEquals(0, new BigDecimal("21000").compareTo(loan.measures_p.getValue(Measure.INTEREST)));
        assertEquals(0, new BigDecimal("10000").compareTo(loan.measures_p.getFeeValue(FeeTypeMap.get("ORIG"), Measure.FEE)));
        DataReader.readInstrumentImportMeasures_Balance(loan);
        assertEquals(0, new BigDecimal("-640000").compareTo(loan.measures_import.getValue(Measure.NOMINAL_BALANCE)));
        // No valuation is stored up to 2025-12-30 23:59:59, so the previous balance is zero rather
        // than null; signum would throw on null.
        Instrument before = DataReader.readInstrument("LOAN-1", date(2025, 12, 30, 23));
        assertTrue(before.measures_p.getValue(Measure.NOMINAL_BALANCE).signum() == 0);
        // An unknown id gives null instead of an exception.
        assertNull(DataReader.readInstrument("UNKNOWN", new Date()));
    }

    @Test
    void curvePillarsComeInOrderOfMaturity() throws Exception {
        ResultSet rs = DataReader.getResultSet("READ RATE CURVE", "USDSWAP", date(2026, 11, 30, 0));
        StringBuilder pillars = new StringBuilder();
        while (rs.next()) {
            pillars.append(rs.getInt("period_scalar")).append(rs.getString("id_period_type")).append(' ');
        }
        // The result set is closed before the assertion, so it is released even when the order
        // check fails.
        DataReader.etlConnection.closeResultSet(rs);
        // The pillars must come in maturity order; a text sort would put 10Y before 1Y and the Y
        // pillars before the M ones.
        assertEquals("3M 6M 1Y 2Y 3Y 5Y 10Y ", pillars.toString());
    }
}
