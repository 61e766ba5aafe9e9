/*
 * Loads configuration, instrument and ledger data from the database into in-memory registries and
 * domain objects, through one shared static ETLConnection and SQL statements looked up by id in a
 * classpath resource. Most readers follow one pattern: open a result set for a named query, map
 * each row into a registry or onto an object, and close the set in a finally block. Some readers
 * chain others: readCalendarMap fetches holidays per calendar, readInstrument fills a new
 * instrument through a fixed sequence of per-part readers, and readAccountingScopes reads the
 * events of each scope and then all ledger accounts. Instruments look up calendars in
 * IndexedCalendarMap and fee measures look up FeeType objects in FeeTypeMap, so those lookups
 * depend on readCalendarMap and readFeeTypeMap having filled the maps.
 */
package com.valsalia.database;

import com.valsalia.accounting.ledger.Account;
import com.valsalia.accounting.ledger.AccountCodeResolver;
import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.accounting.ledger.AccountingEvent;
import com.valsalia.accounting.ledger.AccountingScope;
import com.valsalia.accounting.ledger.AccountingScopeMap;
import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedCalendarMap;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.CurrencyRegistry;
import com.valsalia.cashflowengine.configuration.CurveFitCache;
import com.valsalia.cashflowengine.configuration.CurveRegistry;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.configuration.RateHistRegistry;
import com.valsalia.cashflowengine.configuration.Script;
import com.valsalia.cashflowengine.instrument.AmortisedCostBond;
import com.valsalia.cashflowengine.instrument.DatedAmount;
import com.valsalia.cashflowengine.instrument.Instrument;
import com.valsalia.cashflowengine.instrument.Measure;
import com.valsalia.etl.database.ETLConnection;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Provides static read methods that load data through the ETL connection.
 *
 */
public class DataReader {

    public static final Logger logger = Logger.getLogger(DataReader.class.getName());
    /**
     * Classpath resource holding the SQL text of every query id used here, such as "READ
     * CALENDAR"; sql() resolves ids against it.
     */
    public static final String resourceName = "/com/valsalia/database/DataReader.sql";

    /**
     * Has no initializer, so it must be assigned before any read method runs; each method
     * dereferences it and would otherwise throw NullPointerException.
     */
    public static ETLConnection etlConnection;

    /**
     * Turns a query id into SQL text by looking it up in the resource named by resourceName.
     */
    public static String sql(String sql_id) {
        return ETLConnection.getSqlFromResource(resourceName, sql_id);
    }

    /**
     * A call with only an id binds to this overload rather than the varargs one, because Java
     * prefers a fixed-arity match.
     */
    public static ResultSet getResultSet(String sql_id) throws SQLException {
        return etlConnection.getResultSet(sql(sql_id));
    }

    /**
     * The arguments go to the connection together with the statement text, in order, so they must
     * line up with the parameters of the query named by sql_id.
     */
    public static ResultSet getResultSet(String sql_id, Object... arguments) {
        return etlConnection.getResultSet(sql(sql_id), arguments);
    }

    /**
     * Returns the query result as an array instead of an open ResultSet; readRateCurveMap reads
     * element 1 of it as the row array.
     */
    public static Object[][] getResultSetData(String sql_id, Object... arguments) {
        return etlConnection.getResultSetData(sql(sql_id), arguments);
    }

    /*
     * CONFIGURATION
     */
    /**
     * Reads all calendars into memory
     *
     * @throws SQLException
     */
    public static void readCalendarMap() throws SQLException {
        // Starts as null so the finally block can still refer to it when getResultSet throws
        // before assigning it.
        ResultSet rs = null;
        try {
            rs = getResultSet("READ CALENDAR");
            while (rs.next()) {
                // Each row of the query describes one calendar; the id comes from id_calendar.
                IndexedCalendar cal = new IndexedCalendar(rs.getString("id_calendar"));
                // The weekday flags count as holidays only when the column holds exactly "1";
                // equals is called on each value, so these columns must not be NULL. Holidays are
                // fetched by a nested query while this result set is still open, and build() runs
                // only after every setter.
                cal.setYearOffset(rs.getInt("year_offset"))
                        .setFridayIsHoliday(rs.getString("friday_is_holiday").equals("1"))
                        .setSaturdayIsHoliday(rs.getString("saturday_is_holiday").equals("1"))
                        .setSundayIsHoliday(rs.getString("sunday_is_holiday").equals("1"))
                        .setHolidays(getCalendarHolidays(cal))
                        .build();
                // The calendar is registered only after build(), so the map holds fully configured
                // calendars.
                IndexedCalendarMap.put(cal);
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads all calendar holidays into a List object
     *
     * @param cal
     * @return
     * @throws SQLException
     */
    public static List<Date> getCalendarHolidays(IndexedCalendar cal)
            throws SQLException {
        // Stays empty when the calendar has no holiday rows, and is returned empty rather than
        // null.
        List<Date> holidays = new ArrayList<>();
        ResultSet rs = null;
        try {
            // The calendar id is the single query parameter.
            rs = getResultSet("READ CALENDAR HOLIDAY", cal.id);
            while (rs.next()) {
                holidays.add(rs.getDate("holiday"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        return holidays;
    }

    /**
     * Reads the currency map from database with FX rates history
     *
     * @throws SQLException
     */
    public static void readCurrencyMap() throws SQLException {
        ResultSet rs = null;
        try {
            // First pass registers every currency, so the FX pass below can look them up by code.
            rs = getResultSet("READ CURRENCY");
            while (rs.next()) {
                CurrencyRegistry.register(new Currency(rs.getString("id_currency")));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        // Reset so that, if the second getResultSet throws, the finally block below does not
        // receive the first, already closed result set.
        rs = null;
        try {
            rs = getResultSet("READ FX RATE");
            while (rs.next()) {
                // Both lookups rely on the currencies registered by the first pass of this method.
                Currency curRS_from = CurrencyRegistry.findByCode(rs.getString("id_currency_from"));
                Currency curRS_into = CurrencyRegistry.findByCode(rs.getString("id_currency_into"));
                java.sql.Date rsvalueDate = rs.getDate("value_date");
                BigDecimal rsfxrate = rs.getBigDecimal("fxrate");

                // The inner map for a currency pair is created on first use; as a TreeMap it keeps
                // that pair's rates sorted by value date, and a second row with the same date
                // replaces the earlier rate.
                if (!curRS_from.rates.containsKey(curRS_into)) {
                    curRS_from.rates.put(curRS_into, new TreeMap<>());
                }

                // Rates are stored only under the from-currency. Example: rows (EUR, USD, d1,
                // 1.10) and (EUR, USD, d2, 1.12) leave EUR.rates[USD] = {d1: 1.10, d2: 1.12} and
                // add nothing to USD.
                curRS_from.rates.get(curRS_into).put(rsvalueDate, rsfxrate);
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the rate historisation map from database into memory
     *
     * @throws SQLException
     */
    public static void readRateMap() throws SQLException {
        ResultSet rs = null;
        try {
            rs = getResultSet("READ RATE HIST");
            while (rs.next()) {
                // Each row adds one value-date/rate point to the history of its id_rate, creating
                // that history on the first row seen for the id.
                RateHistRegistry.getOrCreate(rs.getString("id_rate")).put(rs.getDate("value_date"), rs.getBigDecimal("rate"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Identifies Rate Curve Dates from Database and fits a curve for each rate
     * and date in the CurveFitCache
     *
     * @param cal The holiday calendar (for the Date Sequences).
     * @throws SQLException
     */
    public static void readRateCurveMap(IndexedCalendar cal) throws SQLException {
        Object[][] curveDates;
        ResultSet rs = null;

        // Called for its effect only, since the returned value is not kept; it runs before any
        // fitCurve call.
        CurveFitCache.getInstance(cal);
        // Only the distinct curve dates come from this query; the pillars of each curve are read
        // separately in the loop.
        curveDates = getResultSetData("READ RATE CURVE DATES");
        // Element 1 of the returned array is itself cast to a two-dimensional array and used as
        // the rows, each row holding the rate id at index 0 and the value date at index 1.
        curveDates = (Object[][]) curveDates[1];
        // Each (rate id, value date) pair costs one pillar query and one curve fit.
        for (Object[] curveDate : curveDates) {
            String id_rate = (String) curveDate[0];
            Date value_date = (Date) curveDate[1];
            try {
                // The same rs variable is reused per iteration, and the finally block closes each
                // iteration's set before the next one opens.
                rs = getResultSet("READ RATE CURVE", id_rate, value_date);
                List<Object[]> pillars = new ArrayList<>();
                while (rs.next()) {
                    // A pillar is a boxed triple {Integer period scalar, String period type,
                    // Double rate}; the rate is read as double, not BigDecimal.
                    pillars.add(new Object[]{rs.getInt("period_scalar"), rs.getString("id_period_type"), rs.getDouble("rate")});
                }
                // toArray produces an Object[n][] with one entry per pillar; a curve date without
                // pillar rows yields a zero-length array.
                CurveFitCache.fitCurve(id_rate, value_date, pillars.toArray(new Object[pillars.size()][]));
            } finally {
                etlConnection.closeResultSet(rs);
            }
        }
    }

    /**
     * Reads the fee types from database
     *
     * @throws SQLException
     */
    public static void readFeeTypeMap() throws SQLException {
        ResultSet rs = null;
        try {
            rs = getResultSet("READ FEETYPE");
            while (rs.next()) {
                // FeeType objects registered here are the ones readInstrumentMeasures_Fee later
                // looks up by id.
                FeeTypeMap.put(new FeeType(rs.getString("id_fee_type"), rs.getString("description")));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the script map from database into memory
     *
     * @throws SQLException
     */
    public static void readScriptMap() throws SQLException {
        ResultSet rs = null;
        try {
            rs = getResultSet("READ SCRIPT");
            while (rs.next()) {
                // Each script row is wrapped in a Script of id, language and content and
                // registered in CurveRegistry.
                CurveRegistry.register(new Script(
                        rs.getString("id_script"),
                        rs.getString("id_language"),
                        rs.getString("content")));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /*
     * INSTRUMENTS AND SCHEDULES
     */
 /*
     Instruments
     */
    public static List<String> getInstrumentIDList()
            throws SQLException {
        // Instrument ids are returned in the order the query delivers them; the list is empty when
        // there are none.
        List<String> list = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = getResultSet("GET INSTRUMENT LIST");
            while (rs.next()) {
                list.add(rs.getString("id_instrument"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        return list;
    }

    /**
     * Builds one instrument from its header row, then fills it through per-part readers, each
     * issuing its own query while the header result set stays open. Every row of a known type
     * creates a new object, so with several rows the one from the last such row is returned; rows
     * of another type leave it unchanged, and null is returned when no row has a known type.
     */
    public static Instrument readInstrument(String id, Date posting_date)
            throws Exception {
        Instrument newInstr = null;
        ResultSet rs = null;
        try {
            rs = getResultSet("READ INSTRUMENT", id);
            while (rs.next()) {
                // equals is called on the type value, so a NULL id_instrument_type throws
                // NullPointerException.
                String instrType = rs.getString("id_instrument_type");
                // A loan is built as a plain Instrument and gets no trades, prices or position
                // measures.
                if (instrType.equals("loan")) {
                    newInstr = new Instrument(
                            IndexedCalendarMap.get(rs.getString("id_calendar")),
                            rs.getString("id_instrument_commitment"),
                            rs.getString("id_instrument"),
                            rs.getString("id_instrument_type"),
                            rs.getDate("start_date"),
                            rs.getDate("end_date"),
                            rs.getString("id_currency"),
                            rs.getString("id_business_day_convention"));
                    // Set before the sub-readers run, straight from the discount_curve column.
                    newInstr.discountRate = rs.getString("discount_curve");
                    // Interest periods, schedules, one-time payments, reconciliation nominals and
                    // attributes are read in this order, each keyed by newInstr.id.
                    readInstrumentInterestPeriods(newInstr);
                    readInstrumentSchedules(newInstr);
                    readInstrumentOneTimePayments(newInstr);
                    readInstrumentReconciliationNominal(newInstr);
                    readInstrumentAttributes(newInstr);
                    // The three measure readers take posting_date, so only measures for that date
                    // are loaded.
                    readInstrumentMeasures_Balance(newInstr, posting_date);
                    readInstrumentMeasures_Income(newInstr, posting_date);
                    readInstrumentMeasures_Fee(newInstr, posting_date);
                } else if (instrType.equals("sec_htm")) {
                    newInstr = new AmortisedCostBond(
                            IndexedCalendarMap.get(rs.getString("id_calendar")),
                            rs.getString("id_instrument_commitment"),
                            rs.getString("id_instrument"),
                            rs.getString("id_instrument_type"),
                            rs.getDate("start_date"),
                            rs.getDate("end_date"),
                            rs.getString("id_currency"),
                            rs.getString("id_business_day_convention"));
                    newInstr.discountRate = rs.getString("discount_curve");

                    readInstrumentInterestPeriods(newInstr);
                    readInstrumentSchedules(newInstr);
                    readInstrumentOneTimePayments(newInstr);
                    readInstrumentReconciliationNominal(newInstr);
                    readInstrumentAttributes(newInstr);
                    // The casts hold because newInstr was just constructed as an
                    // AmortisedCostBond; trades and prices are read before any measures.
                    readTransactions((AmortisedCostBond) newInstr);
                    readPrices((AmortisedCostBond) newInstr);
                    readInstrumentMeasures_Balance(newInstr, posting_date);
                    // Position measures are read between balance and income measures; all of them
                    // write into the same measures_p.
                    readPositionMeasures(newInstr, posting_date);
                    readInstrumentMeasures_Income(newInstr, posting_date);
                    readInstrumentMeasures_Fee(newInstr, posting_date);
                } else if (instrType.equals("sec_hft")) {
                    newInstr = new AmortisedCostBond(
                            IndexedCalendarMap.get(rs.getString("id_calendar")),
                            rs.getString("id_instrument_commitment"),
                            rs.getString("id_instrument"),
                            rs.getString("id_instrument_type"),
                            rs.getDate("start_date"),
                            rs.getDate("end_date"),
                            rs.getString("id_currency"),
                            rs.getString("id_business_day_convention"));
                    newInstr.discountRate = rs.getString("discount_curve");

                    readInstrumentInterestPeriods(newInstr);
                    readInstrumentSchedules(newInstr);
                    readInstrumentOneTimePayments(newInstr);
                    readInstrumentReconciliationNominal(newInstr);
                    readInstrumentAttributes(newInstr);
                    readTransactions((AmortisedCostBond) newInstr);
                    readPrices((AmortisedCostBond) newInstr);
                    readInstrumentMeasures_Balance(newInstr, posting_date);
                    readPositionMeasures(newInstr, posting_date);
                    readInstrumentMeasures_Income(newInstr, posting_date);
                    readInstrumentMeasures_Fee(newInstr, posting_date);
                } else if (instrType.equals("sec_afs")) {
                    newInstr = new AmortisedCostBond(
                            IndexedCalendarMap.get(rs.getString("id_calendar")),
                            rs.getString("id_instrument_commitment"),
                            rs.getString("id_instrument"),
                            rs.getString("id_instrument_type"),
                            rs.getDate("start_date"),
                            rs.getDate("end_date"),
                            rs.getString("id_currency"),
                            rs.getString("id_business_day_convention"));
                    newInstr.discountRate = rs.getString("discount_curve");

                    readInstrumentInterestPeriods(newInstr);
                    readInstrumentSchedules(newInstr);
                    readInstrumentOneTimePayments(newInstr);
                    readInstrumentReconciliationNominal(newInstr);
                    readInstrumentAttributes(newInstr);
                    readTransactions((AmortisedCostBond) newInstr);
                    readPrices((AmortisedCostBond) newInstr);
                    readInstrumentMeasures_Balance(newInstr, posting_date);
                    readPositionMeasures(newInstr, posting_date);
                    readInstrumentMeasures_Income(newInstr, posting_date);
                    readInstrumentMeasures_Fee(newInstr, posting_date);
                }
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        // Null when the query returned no row or no row of a known type.
        return newInstr;
    }

    /*
     Instrument Schedules
     */
    public static void readInstrumentSchedules(Instrument instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            // Each row adds one schedule to the instrument, in query order.
            rs = getResultSet("READ SCHEDULE", instr.id);
            String str;
            while (rs.next()) {
                // Unlike the calendar flags, this one tolerates NULL: a NULL or any value other
                // than "1" means false.
                str = rs.getString("enforce_eom");
                instr.addSchedule(
                        rs.getString("id_cashflow_type"),
                        rs.getString("id_fee_type"),
                        rs.getDate("first_drop"),
                        rs.getDate("second_drop"),
                        str != null && str.equals("1"),
                        rs.getDate("last_drop"),
                        rs.getInt("period_scalar"),
                        rs.getString("id_period_type"),
                        rs.getString("id_business_day_convention"),
                        rs.getBigDecimal("amount"),
                        rs.getBigDecimal("yield_enhancing_rate"),
                        rs.getString("id_currency"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /*
    Instrument Interest Periods
     */
    public static void readInstrumentInterestPeriods(Instrument instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            // One interest period is added per row, in query order.
            rs = getResultSet("READ INTEREST PERIOD", instr.id);
            while (rs.next()) {
                // getShort returns 0 when id_fixingmode is SQL NULL, while the getBigDecimal and
                // getString columns come through as null.
                instr.addInterestPeriod(
                        rs.getShort("id_fixingmode"),
                        rs.getDate("fixing_date"),
                        rs.getDate("change_date"),
                        rs.getString("base_rate"),
                        rs.getBigDecimal("base_margin_rate"),
                        rs.getString("par_rate"),
                        rs.getBigDecimal("par_margin_rate"), // par margin rate
                        rs.getString("id_payment_convention"),
                        rs.getString("id_day_count_convention"),
                        rs.getString("id_day_incl_convention"),
                        rs.getBigDecimal("fix_amount"),
                        rs.getString("id_currency_fix_amount"),
                        rs.getString("id_script"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /*
    Instrument One Time Payment
     */
    public static void readInstrumentOneTimePayments(Instrument instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            // Each row adds one one-time payment, with its own start and end dates.
            rs = getResultSet("READ ONE TIME PAYMENT", instr.id);
            while (rs.next()) {
                instr.addOneTimePayment(
                        rs.getString("id_cashflow_type"),
                        rs.getString("id_fee_type"),
                        rs.getDate("value_date"),
                        rs.getString("id_business_day_convention"),
                        rs.getBigDecimal("amount"),
                        rs.getString("id_currency"),
                        rs.getDate("start_date"),
                        rs.getDate("end_date"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /*
    Instrument Reconciliation Nominal
     */
    public static void readInstrumentReconciliationNominal(Instrument instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            rs = getResultSet("READ RECONCILIATION NOMINAL", instr.id);
            while (rs.next()) {
                // Each row adds one reconciliation point of value date and nominal balance.
                instr.addReconciliationAmount(rs.getDate("value_date"), rs.getBigDecimal("nominal_balance"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * @param instr
     * @throws SQLException
     */
    public static void readInstrumentAttributes(Instrument instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            rs = getResultSet("READ INSTRUMENT ATTRIBUTES", instr.id);
            while (rs.next()) {
                // Attributes are kept as plain id/value strings.
                instr.putAttribute(rs.getString("id_attribute"), rs.getString("attribute_value"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the balance measures of an instrument for the given date
     *
     * @param instr
     * @param posting_date
     * @throws Exception
     */
    public static void readInstrumentMeasures_Balance(Instrument instr, Date posting_date)
            throws Exception {
        ResultSet rs = null;
        Measure measure = null;
        try {
            // Measures arrive as columns of the result, one column per measure, not one row per
            // measure.
            rs = getResultSet("READ BALANCE MEASURES BY VALUEDATE", instr.id, posting_date);
            // Column metadata is read once and reused for every row.
            ResultSetMetaData col_Meta = rs.getMetaData();
            while (rs.next()) {
                // JDBC columns are numbered from 1. Only columns reported as DECIMAL count as
                // measures; identifiers, dates, and columns reported as NUMERIC are skipped.
                // Example: columns (id_instrument VARCHAR, X DECIMAL) set only measure X.
                for (int i = 1; i <= col_Meta.getColumnCount(); i++) {
                    if (col_Meta.getColumnType(i) == java.sql.Types.DECIMAL) {
                        // The measure is found by the column name as the driver reports it; each
                        // further row sets the same measures again.
                        measure = Measure.findByName(col_Meta.getColumnName(i));
                        instr.measures_p.setMeasure(measure, rs.getBigDecimal(i));
                    }
                }
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the position measures of an instrument for the given date
     *
     * @param instr
     * @param posting_date
     * @throws Exception
     */
    public static void readPositionMeasures(Instrument instr, Date posting_date)
            throws Exception {
        ResultSet rs = null;
        Measure measure = null;
        try {
            // Same column-to-measure mapping as the balance reader, writing into measures_p rather
            // than a separate holder.
            rs = getResultSet("READ POSITION MEASURES BY VALUEDATE", instr.id, posting_date);
            ResultSetMetaData col_Meta = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= col_Meta.getColumnCount(); i++) {
                    if (col_Meta.getColumnType(i) == java.sql.Types.DECIMAL) {
                        measure = Measure.findByName(col_Meta.getColumnName(i));
                        instr.measures_p.setMeasure(measure, rs.getBigDecimal(i));
                    }
                }
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the income measures of an instrument for the given date
     *
     * @param instr
     * @param posting_date
     * @throws Exception
     */
    public static void readInstrumentMeasures_Income(Instrument instr, Date posting_date)
            throws Exception {
        ResultSet rs = null;
        Measure measure = null;
        try {
            // Same column-to-measure mapping, keyed by instrument id and posting date.
            rs = getResultSet("READ INCOME MEASURES BY VALUEDATE", instr.id, posting_date);
            ResultSetMetaData col_Meta = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= col_Meta.getColumnCount(); i++) {
                    if (col_Meta.getColumnType(i) == java.sql.Types.DECIMAL) {
                        measure = Measure.findByName(col_Meta.getColumnName(i));
                        instr.measures_p.setMeasure(measure, rs.getBigDecimal(i));
                    }
                }
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the fee measures of an instrument for the given date
     *
     * @param instr
     * @param posting_date
     * @throws Exception
     */
    public static void readInstrumentMeasures_Fee(Instrument instr, Date posting_date)
            throws Exception {
        ResultSet rs = null;
        Measure measure = null;
        try {
            rs = getResultSet("READ FEE MEASURES BY VALUEDATE", instr.id, posting_date);
            ResultSetMetaData col_Meta = rs.getMetaData();
            while (rs.next()) {
                // wasNull must follow the getString call on id_feetype, because it reports on the
                // last column read.
                String str = rs.getString("id_feetype");
                // Rows without a fee type are skipped entirely, so none of their DECIMAL columns
                // are stored.
                if (rs.wasNull() == false) {
                    for (int i = 1; i <= col_Meta.getColumnCount(); i++) {
                        if (col_Meta.getColumnType(i) == java.sql.Types.DECIMAL) {
                            measure = Measure.findByName(col_Meta.getColumnName(i));
                            // Fee measures are stored per FeeType taken from FeeTypeMap, so the
                            // map must already hold that fee type id.
                            instr.measures_p.setFeeMeasure(FeeTypeMap.get(str), measure, rs.getBigDecimal(i));
                        }
                    }
                }
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the imported balance measures of an instrument
     *
     * @param instr
     * @throws Exception
     */
    public static void readInstrumentImportMeasures_Balance(Instrument instr)
            throws Exception {
        ResultSet rs = null;
        Measure meas = null;
        try {
            // The imported measures are one row per measure, read from its "measure" and "value"
            // columns; a measure imported for several dates keeps the latest.
            rs = getResultSet("READ IMPORT MEASURES", instr.id);
            ResultSetMetaData col_Meta = rs.getMetaData();
            while (rs.next()) {
                // Here the measure name comes from the row's value, not from a column name as in
                // the other measure readers, and the result goes into measures_import instead of
                // measures_p.
                meas = Measure.findByName(rs.getString("measure"));
                instr.measures_import.setMeasure(meas, rs.getBigDecimal("value"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /*
     * LEDGER AND POSTINGS
     */
 /*
     Accounting Scopes, with available Events and Accounts
     */
    public static void readAccountingScopes()
            throws Exception {
        ResultSet rs = null;
        try {
            // Scopes are registered by id alone.
            rs = getResultSet("READ ACCOUNTING SCOPE");
            while (rs.next()) {
                String id = rs.getString("id_accounting_scope");
                String descr = rs.getString("description");
                AccountingScopeMap.register(new AccountingScope(id));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        // Events are read only after all scopes are registered, with one query per scope.
        for (AccountingScope scope : AccountingScopeMap.getAll()) {
            readAccountingEvents(scope);
        }
        // Ledger accounts are loaded once after all scopes and their events, with no scope passed.
        readAccounts(null);
    }

    /*
     Accounting Events (of AccountingScope)
     */
    public static void readAccountingEvents(AccountingScope aScope)
            throws Exception {
        ResultSet rs = null;
        try {
            // The scope id is the only parameter, so each scope gets only its own events.
            rs = getResultSet("READ ACCOUNTING EVENTS", aScope.id);
            while (rs.next()) {
                // getShort gives 0 when id_accounting_event is SQL NULL.
                short idevent = rs.getShort("id_accounting_event");
                String instrtype = rs.getString("id_instrument_type");
                String crm_prev = rs.getString("id_measure_previous");
                String crm_cur = rs.getString("id_measure_current");
                String crm_cur2 = rs.getString("id_measure_current_2");
                String al_flag = rs.getString("asset_liability_flag");
                String sp_flag = rs.getString("same_period_flag");
                String sign_flag = rs.getString("sign_flag");
                AccountingEvent aEvent = new AccountingEvent(
                        idevent, instrtype, crm_prev, crm_cur, crm_cur2, al_flag, sp_flag,
                        rs.getString("code_debit_account"),
                        rs.getString("code_credit_account"),
                        rs.getString("value_date_flag"),
                        rs.getString("description"));
                // Events are indexed in the scope by the event id the AccountingEvent carries.
                aScope.events.put(aEvent.eventId, aEvent);
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /*
     Accounts
     */
    public static void readAccounts(AccountingScope aScope)
            throws SQLException {
        ResultSet rs = null;
        try {
            // Every ledger account is registered in AccountCodeResolver, not attached to any
            // scope.
            rs = getResultSet("READ LEDGER ACCOUNTS");
            while (rs.next()) {
                AccountCodeResolver.register(
                        new Account(
                                rs.getInt("id_account"),
                                rs.getString("code"),
                                rs.getString("id_currency"),
                                rs.getString("id_fee_type"),
                                rs.getString("description")));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Builds Account objects for one instrument without registering them; the id fills both query
     * parameters.
     */
    public static ArrayList<Account> getAccountsByInstrument(String instr_id)
            throws SQLException {
        ArrayList<Account> accounts = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = getResultSet("READ ACCOUNTS BY INSTRUMENT ID", instr_id, instr_id);
            while (rs.next()) {
                Account acc = new Account(
                        rs.getInt("id_account"),
                        rs.getString("code"),
                        rs.getString("id_currency"),
                        rs.getString("id_fee_type"),
                        rs.getString("description"));
                accounts.add(acc);
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        return accounts;
    }

    /*
     * Accounting Entries
     */
    public static ArrayList<AccountingEntry> getAccountingEntriesByInstrument(String instr_id)
            throws SQLException {
        // getInt returns 0 for a NULL debit or credit account id, and getShort returns 0 for a
        // NULL event id.
        ArrayList<AccountingEntry> entries = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = getResultSet("READ ACCOUNTING ENTRIES BY INSTRUMENT ID", instr_id);
            while (rs.next()) {
                AccountingEntry entry = new AccountingEntry(
                        rs.getInt("id_account_debit"),
                        rs.getInt("id_account_credit"),
                        rs.getString("id_instrument"),
                        rs.getShort("id_accounting_event"),
                        rs.getDate("value_date"),
                        rs.getDate("posting_date"),
                        rs.getBigDecimal("amount"),
                        rs.getBigDecimal("amount_bc"));
                entries.add(entry);
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        return entries;
    }

    /*
     * Measure Value Dates
     */
    public static ArrayList<Object[]> getMeasureValueDatesByInstrument(String instr_id)
            throws SQLException {
        // Each element is {java.sql.Date report date, Long version}; a NULL version becomes 0
        // through getLong, and the instrument id fills both query parameters.
        ArrayList<Object[]> dates = new ArrayList<>();
        ResultSet rs = null;
        try {
            rs = getResultSet("READ POSTING DATES BY INSTRUMENT ID", instr_id, instr_id);
            while (rs.next()) {
                dates.add(new Object[]{
                    rs.getDate("REPORT_DATE"),
                    rs.getLong("VERSION")});
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
        return dates;
    }

    /*
     * Analytical Data
     */
    public static Object[][] getGLBalances(String codePattern) {
        // The same account code pattern fills all four parameters of the query.
        return getResultSetData("READ BALANCES BY GL", codePattern, codePattern, codePattern, codePattern);
    }

    /**
     * The account id fills all four parameters of the query, as the code pattern does in
     * getGLBalances.
     */
    public static Object[][] getGLPostings(String idAccount) {
        return getResultSetData("READ POSTINGS BY GL", idAccount, idAccount, idAccount, idAccount);
    }

    /*
     * INSTRUMENT TRADES
     */
 /*
     Transactions of an instrument
     */
    public static void readTransactions(AmortisedCostBond instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            // Each row adds one trade to the bond, in query order.
            rs = getResultSet("READ INSTRUMENT TRANSACTIONS", instr.id);
            while (rs.next()) {
                // The trade counts as clean when clean_flag is "1", "C", "Y" or "J", ignoring
                // case, so "c" is true and "N" is false; a NULL clean_flag throws
                // NullPointerException on the first comparison.
                instr.addTrade(
                        rs.getString("id_transaction"),
                        rs.getDate("value_date"),
                        rs.getDate("settlement_date"),
                        rs.getBigDecimal("quantity"),
                        rs.getBigDecimal("settlement_amount"),
                        rs.getBigDecimal("price"),
                        rs.getString("clean_flag").equalsIgnoreCase("1")
                        || rs.getString("clean_flag").equalsIgnoreCase("C")
                        || rs.getString("clean_flag").equalsIgnoreCase("Y")
                        || rs.getString("clean_flag").equalsIgnoreCase("J"));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

    /**
     * Reads the prices of a given instrument
     *
     * @param instr
     * @throws SQLException
     */
    public static void readPrices(AmortisedCostBond instr)
            throws SQLException {
        ResultSet rs = null;
        try {
            rs = getResultSet("READ INSTRUMENT PRICES", instr.id);
            while (rs.next()) {
                // Read as a Timestamp rather than a Date, so the time of day of the price is kept.
                Timestamp ts = rs.getTimestamp("valid_timestamp");
                BigDecimal price = rs.getBigDecimal("price");
                String idprice = rs.getString("id_price_type");
                Short days = rs.getShort("valid_days"); // VALID_DAYS not really used!
                // Each price becomes one fair value mark of timestamp, price and price type id.
                instr.addFairValueMark(new DatedAmount(ts, price, idprice));
            }
        } finally {
            etlConnection.closeResultSet(rs);
        }
    }

}
