/*
 * Persists cash-flow engine data through a shared ETLConnection, running SQL texts that are looked
 * up by name in the DataWriter.sql resource. Reference data (calendars with holidays, rate
 * histories, scripts, fee types) is written per id, with a delete before each insert. An
 * instrument is inserted together with its interest periods, schedules, one-time payments and
 * reconciliation nominals. Computed measures follow a separate path: instruments are put on the
 * static instrumentQueue, prepare() creates six long-lived batch statements,
 * writeInstrumentMeasures drains the queue and executes the batches one instrument at a time while
 * translating amounts into a book currency, and closeStatements() releases the statements.
 * etlConnection must be assigned before any method runs, and prepare() must come before
 * writeInstrumentMeasures.
 */
package com.valsalia.database;

import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedCalendarMap;
import com.valsalia.cashflowengine.configuration.CurrencyRegistry;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.CurveRegistry;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.configuration.RateHist;
import com.valsalia.cashflowengine.configuration.Script;
import com.valsalia.cashflowengine.instrument.Instrument;
import com.valsalia.cashflowengine.instrument.InterestPeriod;
import com.valsalia.cashflowengine.instrument.Measure;
import com.valsalia.cashflowengine.instrument.FeeEntry;
import com.valsalia.cashflowengine.instrument.PeriodSchedule;
import com.valsalia.etl.database.ETLConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static, so the connection, the six prepared statements and the queue form a
 * single set of state shared by every caller in the process.
 */
public class DataWriter {
    /**
     * FINE messages report insert counts for reference data and instruments, and SEVERE messages
     * report each instrument whose measures could not be written.
     */
    public static final Logger logger = Logger.getLogger(DataWriter.class.getName());
    /**
     * This resource path is passed along with every statement name to getSqlFromResource, so each
     * name used in this class must be a tag in that resource.
     */
    public static final String resourceName = "/com/valsalia/database/DataWriter.sql";
    /**
     * It starts as null and is never assigned in this class, so it must be set from outside before
     * any read or write method is called, otherwise the first dereference throws
     * NullPointerException.
     */
    public static ETLConnection etlConnection = null;

    /**
     * The six statement fields are null until prepare() creates them and are set back to null by
     * closeStatements(). Each non-null statement holds its own connection from etlConnection.
     */
    private static PreparedStatement balanceMeasuresStatement = null;
    private static PreparedStatement incomeMeasuresStatement = null;
    private static PreparedStatement impairmentMeasuresStatement = null;
    private static PreparedStatement feeTypeMeasuresStatement = null;
    private static PreparedStatement positionMeasuresStatement = null;
    private static PreparedStatement accountEntryStatement = null;

    /**
     * Producers add instruments here, and writeInstrumentMeasures drains whatever is queued at the
     * moment it runs. The capacity is fixed at 1024, so while 1024 instruments are waiting, a
     * producer calling put blocks and one calling offer gets false.
     */
    public static ArrayBlockingQueue<Instrument> instrumentQueue = new ArrayBlockingQueue<>(1024);

    /**
     * sql - get the sql statement from the sql-resource-file identified with the given name. The sql-resource name is
     * defined in the constant 'resourceName'
     * @param name - the name that identify the sql-code tag
     * @return - the sql-code found
     */
    public static String sql(String name) {
        // Every name used below, such as "INSERT CALENDAR" or "INSERT BALANCE MEASURES", resolves
        // through this one resource, so renaming a tag there means changing the matching string
        // literal here.
        return ETLConnection.getSqlFromResource(resourceName, name);
    }

    /**
     * Runs the named query with no parameters. Unlike the overload below, it declares
     * SQLException.
     */
    public static ResultSet getResultSet(String name) throws SQLException {
        return etlConnection.getResultSet(sql(name));
    }

    /**
     * The values in o are handed on in order, so their sequence must match the placeholders of the
     * named query.
     */
    public static ResultSet getResultSet(String name, Object... o) {
        return etlConnection.getResultSet(sql(name), o);
    }

    /**
     * executeUpdate - execute an update statement with given name and parameters
     * @param name - the name of the sql-statement (must be defined the resource-file)
     * @param o - the parameters to be used on execution
     * @return - the number of records affected
     */
    public static int executeUpdate(String name, Object... o) {
        // All reference-data and instrument writers go through this method, with one statement
        // execution per call, and the counts it returns are what those writers add up.
        return etlConnection.executeUpdate(sql(name), o);
    }

    /**
     * Clears the instrument-level tables of the cfe schema using literal SQL instead of resource
     * statements. Calendars, rate histories, scripts and fee types are not in the list, so they
     * remain in place.
     */
    public static int deleteAllData() throws SQLException {
        String[] tableNames = {"instrument","instrument_attribute","interest_period","schedule","one_time_payment",
                "reconciliation_nominal", "instrument_import_measure","position","position_transaction"};
        // Holds the sum of the per-table counts. For example, with 3 instrument rows, 7
        // interest_period rows and the other tables empty, the method returns 10.
        int result = 0;

        for(String tableName : tableNames) {
            // Each table name is appended to "delete from cfe.", so a new table only needs adding
            // to the array above.
            result = result + etlConnection.executeUpdate("delete from cfe." + tableName);
        }
        return result;
    }

    /**
     * writeCalendar - write one IndexedCalendar instance to the database.
     * The calendar holidays list set is also written.
     * @param calendar - the IndexedCalendar instance that will be persisted to the database.
     * @return - the number of calendar records inserted.
     */
    public static int writeCalendar(IndexedCalendar calendar) {
        int result = 0;

        // The two deletes keyed by calendar.id run before the inserts, and their counts are
        // discarded, so the result reflects only the calendar insert.
        executeUpdate("DELETE CALENDAR", calendar.id);
        executeUpdate("DELETE CALENDAR HOLIDAY", calendar.id);
        // The weekend flags are bound as the strings "1" or "0". For example, a calendar whose
        // only weekend holidays are Saturday and Sunday is stored with "0", "1", "1".
        result = executeUpdate("INSERT CALENDAR", calendar.id, calendar.initialYearOffset,
            calendar.fridayIsHoliday ? "1" : "0", calendar.saturdayIsHoliday ? "1" : "0",
                calendar.sundayIsHoliday ? "1" : "0");

        // Holidays are inserted only when the calendar row went in. Their insert counts are not
        // added, so a calendar with 12 holidays still returns the single calendar count.
        if (result > 0) {
            logger.log(Level.FINE, "insert {0} record.", result);
            for (Date holiday : calendar.holidays) {
                executeUpdate("INSERT CALENDAR HOLIDAY", calendar.id, holiday);
            }
        }
        return result;
    }

    /**
     * Writes every calendar in IndexedCalendarMap and sums only the calendar-row counts, not the
     * holiday rows. An empty map returns 0.
     */
    public static int writeCalendarMap() {
        int result = 0;

        for (IndexedCalendar calendar : IndexedCalendarMap.values()) {
            result = result + writeCalendar(calendar);
        }
        return result;
    }

    /**
     * Deletes the history for histRate.id, then inserts one row per dated rate and returns the
     * number of rows inserted. Three dated rates give 3 when each insert affects one row, and an
     * empty history runs only the delete and returns 0.
     */
    public static int writeRateHist(RateHist histRate) {
        int result = 0;

        executeUpdate("DELETE RATE HIST", histRate.id);
        for( Map.Entry<Date, BigDecimal> entry : histRate.entrySet()) {
            result = result + executeUpdate("INSERT RATE HIST", histRate.id, entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static int writeScript(Script script) {
        int result = 0;

        // The delete count is discarded, and only the insert count of the script's id, language
        // and text is returned.
        executeUpdate("DELETE SCRIPT", script.id);
        result = executeUpdate("INSERT SCRIPT",script.id, script.language, script.text);
        if (result > 0) {
            logger.log(Level.FINE, "insert {0} record.", result);
        }
        return result;
    }

    /**
     * Sums writeScript over every Script returned by CurveRegistry.getAll(), so an empty registry
     * returns 0.
     */
    public static int writeScriptMap() {
        int result = 0;

        for(Script script : CurveRegistry.getAll()) {
            result = result + writeScript(script);
        }
        return result;
    }

    /**
     * A null fee type, or one whose id is null, is skipped without running any SQL and returns 0.
     */
    public static int writeFeeType(FeeType feeType) {
        int result = 0;

        if (feeType != null) {
            if (feeType.id != null) {
                executeUpdate("DELETE FEETYPE", feeType.id);
                result = executeUpdate("INSERT FEETYPE", feeType.id, feeType.name);
                if (result > 0) {
                    logger.log(Level.FINE, "insert {0} record.", result);
                }
            }
        }
        return result;
    }

    /**
     * Totals writeFeeType over all values of FeeTypeMap, where skipped entries add 0.
     */
    public static int writeFeeTypeMap() {
        int result = 0;

        for (FeeType feeType : FeeTypeMap.values()) {
            result = result + writeFeeType(feeType);
        }
        return result;
    }

    /**
     * Inserts the instrument row without deleting first, so rows already present for the id are
     * not cleared here. currency and calendar are dereferenced and must be non-null, while a null
     * businessDayConvention is stored as null.
     */
    public static int writeInstrument(Instrument instrument) {
        int result = 0;

        result = executeUpdate("INSERT INSTRUMENT", instrument.id, instrument.idCommitment,
                instrument.idInstrumentType, instrument.getStartDate(), instrument.getEndDate(),
                instrument.currency.code, instrument.calendar.id,
                (instrument.businessDayConvention != null ? instrument.businessDayConvention.id : null),
                instrument.discountRate, instrument.discountSpread);

        // The dependent rows are written only after the instrument row went in. Their counts are
        // discarded, so the method returns just the instrument insert count.
        if (result > 0) {
            logger.log(Level.FINE, "insert {0} record.", result);
            // If one of these child writers throws, the later ones do not run, and the instrument
            // row and any earlier children remain.
            writeInterestPeriods(instrument);
            writeSchedules(instrument);
            writeOneTimePayments(instrument);
            writeReconciliationNominal(instrument);
        }
        return result;
    }

    /**
     * Inserts one row per PeriodSchedule and returns the number inserted. The anchor, fixed and
     * last dates are turned into date-times through instrument.calendar.getDateTime. The unit is
     * stored as its entry in PeriodSchedule.periodCodes, so unit must be a valid index into that
     * array, or the call throws ArrayIndexOutOfBoundsException.
     */
    public static int writeSchedules(Instrument instrument) {
        int result = 0;

        // source must be non-null, while a missing feeType, calendarRule or currency is stored as
        // null. The argument order must match the placeholders of INSERT SCHEDULE.
        for(PeriodSchedule schedule : instrument.getScheduleList()) {
            result = result + executeUpdate("INSERT SCHEDULE", instrument.id,
                    schedule.source.symbol,
                    (schedule.feeType != null ? schedule.feeType.id : null),
                    instrument.calendar.getDateTime(schedule.anchorDate),
                    instrument.calendar.getDateTime(schedule.fixedDate),
                    schedule.endOfMonth ? "1" : "0",
                    instrument.calendar.getDateTime(schedule.lastDate),
                    schedule.interval,
                    PeriodSchedule.periodCodes[schedule.unit],
                    schedule.calendarRule != null ? schedule.calendarRule.id : null,
                    schedule.baseAmount,
                    schedule.capAmount,
                    schedule.currency != null ? schedule.currency.code : null
            );
        }
        return result;
    }

    /**
     * Returns the number of interest-period rows inserted, one per element of
     * getInterestPeriodSet(), and 0 for an empty set.
     */
    public static int writeInterestPeriods(Instrument instrument) {
        int result = 0;

        for(InterestPeriod period : instrument.getInterestPeriodSet()) {
            // The start and end indexes are converted to dates on the instrument's calendar. The
            // rate curve, accrual mode, day count, and inclusion rule must be non-null, while the alternate
            // curve, currency, and script may be null.
            result = result + executeUpdate("INSERT INTEREST PERIOD", instrument.id, period.mode,
                        instrument.calendar.getDateTime(period.startIndex.intValue()),
                        instrument.calendar.getDateTime(period.endIndex.intValue()),
                        period.rateCurve.getID(),
                        period.spread,
                        period.altRateCurve != null ? period.altRateCurve.getID() : null,
                        period.altSpread,
                        period.accrualMode.name, period.dayCountConvention.id,
                        period.inclusionRule.name,
                        period.fixedAmount,
                        period.currency != null ? period.currency.code : null,
                        period.script != null ? period.script.id : null
                );
        }
        return result;
    }

    /**
     * Inserts one row per one-time payment, converting the value date and the start and end
     * indexes through the instrument's calendar. source must be non-null, while a missing fee
     * type, basis or currency is stored as null.
     */
    public static int writeOneTimePayments(Instrument instrument) {
        int result = 0;

        for(FeeEntry oneTimePayment : instrument.getOneTimePaymentList()) {
            result = result + executeUpdate("INSERT ONE TIME PAYMENT", instrument.id,
                        oneTimePayment.source.symbol,
                        oneTimePayment.feeType != null ? oneTimePayment.feeType.id : null,
                        instrument.calendar.getDateTime(oneTimePayment.valueDate),
                        oneTimePayment.basis != null ? oneTimePayment.basis.id : null,
                        oneTimePayment.amount,
                        null,
                        oneTimePayment.currency != null ? oneTimePayment.currency.code : null,
                        instrument.calendar.getDateTime(oneTimePayment.startIndex),
                        instrument.calendar.getDateTime(oneTimePayment.endIndex)
                );
        }
        return result;
    }

    /**
     * Each integer key of the reconciliation-nominal map is converted to a date by
     * instrument.calendar.getDateTime and inserted with its amount. The method returns the rows
     * inserted, and an empty map returns 0.
     */
    public static int writeReconciliationNominal(Instrument instrument) {
        int result = 0;

        for(Map.Entry<Integer, BigDecimal> entry : instrument.getReconciliationNominal().entrySet()) {
            result = result + executeUpdate("INSERT RECONCILIATION NOMINAL", instrument.id,
                        instrument.calendar.getDateTime(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * The currencyCode names the book currency into which every amount is translated. An unknown
     * code fails before the queue is touched, so the instruments stay queued. Instruments that
     * cannot be written are logged and, once the others are written, named in the exception thrown.
     */
    public static int writeInstrumentMeasures(Date asOfDate, long endpointID, String currencyCode) throws Exception {
        Currency currency = CurrencyRegistry.findByCode(currencyCode);
        // rate is reassigned at the start of every iteration, so the null check below always tests
        // the current instrument's rate and never one carried over from the previous instrument.
        BigDecimal rate;

        if (currency == null) {
            throw new Exception("Book currency not found! Requested was: " + currencyCode);
        }
        // The list starts with the queue's capacity, so draining a full queue never grows it.
        // failedList collects the instrument ids reported after the loop.
        List<Instrument> instrumentList = new ArrayList<>(1024);
        List<String> failedList = new ArrayList<>();
        // drainTo moves the instruments queued at this moment into the list and removes them from
        // the queue, and instruments added later wait for the next call. Failed instruments are
        // not put back, so the final exception and the log are the only record of them.
        instrumentQueue.drainTo(instrumentList);
        // The array copies the six field values at this point and fixes the execution order:
        // balance, income, impairment, fee type, account entries, then position. A statement with
        // nothing batched for an instrument, such as position for a non-security, still has
        // executeBatch called, and it then sends no rows.
        PreparedStatement[] statements = {balanceMeasuresStatement, incomeMeasuresStatement,
                impairmentMeasuresStatement, feeTypeMeasuresStatement, accountEntryStatement, positionMeasuresStatement};
        // Each iteration stands alone. Any exception inside the try, whether from the rate lookup,
        // a null instrument field, a measure value or the database, marks only that instrument as
        // failed, and the loop carries on with the next one.
        for(Instrument instrument : instrumentList) {
            try {
                // When the instrument is already in the book currency, the rate is exactly one,
                // and the currency code is compared without regard to case. Otherwise the rate used is
                // the latest one dated on or before asOfDate. For example, with rates dated the
                // 1st and the 15th and an asOfDate of the 10th, the rate of the 1st is used.
                Map.Entry<Date, BigDecimal> rateEntry = instrument.currency.code.equalsIgnoreCase(currency.code)
                        ? new AbstractMap.SimpleEntry<>(asOfDate, BigDecimal.ONE)
                        : instrument.currency.rates.get(currency).floorEntry(asOfDate);

                // floorEntry returns null when every rate is dated after asOfDate or the history
                // is empty, and rate then becomes null, which fails the instrument.
                rate = rateEntry != null ? rateEntry.getValue() : null;
                // A missing rate aborts only this instrument, because the exception is caught at
                // the end of the loop body and the instrument is reported after the loop.
                if (rate == null) {
                    throw new Exception("No rate for translation into book-currency found for instrument "
                            + instrument.id);
                }
                // Balance, income and impairment rows are batched for every instrument that has a
                // rate. Each translated column is the raw measure multiplied by rate, so a
                // NOMINAL_BALANCE of 1000 at a rate of 1.1 writes 1000 and 1100.0. Balance rows
                // are flagged 'A' when al is 1 and 'L' otherwise, and income rows 'I' or 'E' on
                // the same test. Impairment rows always carry 'A' and the impairment category '1'.
                // Yields are written once each, untranslated. The argument order must follow each
                // statement's placeholders.
                etlConnection.addBatch(balanceMeasuresStatement,
                        instrument.id, null, instrument.al == 1 ? 'A' : 'L', asOfDate, endpointID,
                        // nominal
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE).multiply(rate),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_P),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_P).multiply(rate),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_PP),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_PP).multiply(rate),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_D),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_D).multiply(rate),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_DD),
                        instrument.measures.getValue(Measure.NOMINAL_BALANCE_DD).multiply(rate),
                        // accrued interest
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST).multiply(rate),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_P),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_P).multiply(rate),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_PP),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_PP).multiply(rate),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_D),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_D).multiply(rate),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_DD),
                        instrument.measures.getValue(Measure.ACCRUED_INTEREST_DD).multiply(rate),
                        // amortised cost (dirty)
                        instrument.measures.getValue(Measure.AMORTISED_COST_DIRTY),
                        instrument.measures.getValue(Measure.AMORTISED_COST_DIRTY).multiply(rate),
                        instrument.measures.getValue(Measure.AMORTISED_COST_DIRTY_P),
                        instrument.measures.getValue(Measure.AMORTISED_COST_DIRTY_P).multiply(rate),
                        instrument.measures.getValue(Measure.AMORTISED_COST_DIRTY_PP),
                        instrument.measures.getValue(Measure.AMORTISED_COST_DIRTY_PP).multiply(rate),
                        // amortised cost (clean)
                        instrument.measures.getValue(Measure.AMORTISED_COST_CLEAN),
                        instrument.measures.getValue(Measure.AMORTISED_COST_CLEAN).multiply(rate),
                        instrument.measures.getValue(Measure.AMORTISED_COST_CLEAN_P),
                        instrument.measures.getValue(Measure.AMORTISED_COST_CLEAN_P).multiply(rate),
                        instrument.measures.getValue(Measure.AMORTISED_COST_CLEAN_PP),
                        instrument.measures.getValue(Measure.AMORTISED_COST_CLEAN_PP).multiply(rate),
                        // fair value IAS 32 (dirty)
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_DIRTY),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_DIRTY).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_DIRTY_P),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_DIRTY_P).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_DIRTY_PP),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_DIRTY_PP).multiply(rate),
                        // fair value IAS 32 (clean)
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_CLEAN),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_CLEAN).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_CLEAN_P),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_CLEAN_P).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_CLEAN_PP),
                        instrument.measures.getValue(Measure.FAIR_VALUE_32_CLEAN_PP).multiply(rate),
                        //fair value IAS 39 (dirty)
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_DIRTY),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_DIRTY).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_DIRTY_P),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_DIRTY_P).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_DIRTY_PP),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_DIRTY_PP).multiply(rate),
                        // fair value IAS 39 (clean)
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_CLEAN),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_CLEAN).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_CLEAN_P),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_CLEAN_P).multiply(rate),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_CLEAN_PP),
                        instrument.measures.getValue(Measure.FAIR_VALUE_39_CLEAN_PP).multiply(rate),
                        // receivables
                        instrument.measures.getValue(Measure.RECEIVABLE_PRINCIPAL),
                        instrument.measures.getValue(Measure.RECEIVABLE_PRINCIPAL).multiply(rate),
                        instrument.measures.getValue(Measure.RECEIVABLE_INTEREST),
                        instrument.measures.getValue(Measure.RECEIVABLE_INTEREST).multiply(rate),
                        instrument.measures.getValue(Measure.RECEIVABLE_FEE),
                        instrument.measures.getValue(Measure.RECEIVABLE_FEE).multiply(rate),
                        // yield
                        instrument.measures.getValue(Measure.YIELD),
                        instrument.measures.getValue(Measure.YIELD_P),
                        instrument.measures.getValue(Measure.YIELD_PP)
                    );
                // income measures
                etlConnection.addBatch(incomeMeasuresStatement,
                        instrument.id, null, instrument.al == 1 ? 'I' : 'E', asOfDate, endpointID,
                        // interest
                        instrument.measures.getValue(Measure.INTEREST),
                        instrument.measures.getValue(Measure.INTEREST).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_P),
                        instrument.measures.getValue(Measure.INTEREST_P).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_PP),
                        instrument.measures.getValue(Measure.INTEREST_PP).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_D),
                        instrument.measures.getValue(Measure.INTEREST_D).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_DD),
                        instrument.measures.getValue(Measure.INTEREST_DD).multiply(rate),
                        // smoothing
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_P),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_P).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_PP),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_PP).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_D),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_D).multiply(rate),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_DD),
                        instrument.measures.getValue(Measure.INTEREST_SMOOTHING_DD).multiply(rate),
                        // penalty interest
                        instrument.measures.getValue(Measure.PENALTY_INTEREST),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST).multiply(rate),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_P),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_P).multiply(rate),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_PP),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_PP).multiply(rate),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_D),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_D).multiply(rate),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_DD),
                        instrument.measures.getValue(Measure.PENALTY_INTEREST_DD).multiply(rate)
                    );
                // impairment and unwinding
                etlConnection.addBatch(impairmentMeasuresStatement,
                        instrument.id, null, 'A', asOfDate, endpointID,
                        // recovery balance
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE).multiply(rate),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_P),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_P).multiply(rate),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_PP),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_PP).multiply(rate),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_D),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_D).multiply(rate),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_DD),
                        instrument.measures.getValue(Measure.RECOVERY_BALANCE_DD).multiply(rate),
                        // write down
                        instrument.measures.getValue(Measure.WRITE_DOWN),
                        instrument.measures.getValue(Measure.WRITE_DOWN).multiply(rate),
                        instrument.measures.getValue(Measure.WRITE_DOWN_P),
                        instrument.measures.getValue(Measure.WRITE_DOWN_P).multiply(rate),
                        instrument.measures.getValue(Measure.WRITE_DOWN_PP),
                        instrument.measures.getValue(Measure.WRITE_DOWN_PP).multiply(rate),
                        instrument.measures.getValue(Measure.WRITE_DOWN_D),
                        instrument.measures.getValue(Measure.WRITE_DOWN_D).multiply(rate),
                        instrument.measures.getValue(Measure.WRITE_DOWN_DD),
                        instrument.measures.getValue(Measure.WRITE_DOWN_DD).multiply(rate),
                        // impairment
                        instrument.measures.getValue(Measure.IMPAIRMENT),
                        instrument.measures.getValue(Measure.IMPAIRMENT).multiply(rate),
                        instrument.measures.getValue(Measure.IMPAIRMENT_P),
                        instrument.measures.getValue(Measure.IMPAIRMENT_P).multiply(rate),
                        instrument.measures.getValue(Measure.IMPAIRMENT_PP),
                        instrument.measures.getValue(Measure.IMPAIRMENT_PP).multiply(rate),
                        instrument.measures.getValue(Measure.IMPAIRMENT_D),
                        instrument.measures.getValue(Measure.IMPAIRMENT_D).multiply(rate),
                        instrument.measures.getValue(Measure.IMPAIRMENT_DD),
                        instrument.measures.getValue(Measure.IMPAIRMENT_DD).multiply(rate),
                        '1', // impairment category
                        // unwinding
                        instrument.measures.getValue(Measure.UNWINDING),
                        instrument.measures.getValue(Measure.UNWINDING).multiply(rate),
                        instrument.measures.getValue(Measure.UNWINDING_P),
                        instrument.measures.getValue(Measure.UNWINDING_P).multiply(rate),
                        instrument.measures.getValue(Measure.UNWINDING_PP),
                        instrument.measures.getValue(Measure.UNWINDING_PP).multiply(rate),
                        instrument.measures.getValue(Measure.UNWINDING_D),
                        instrument.measures.getValue(Measure.UNWINDING_D).multiply(rate),
                        instrument.measures.getValue(Measure.UNWINDING_DD),
                        instrument.measures.getValue(Measure.UNWINDING_DD).multiply(rate)
                    );
                // position measures
                if (instrument.idInstrumentType.equalsIgnoreCase("sec_htm")
                        || instrument.idInstrumentType.equalsIgnoreCase("sec_hft")
                        || instrument.idInstrumentType.equalsIgnoreCase("sec_afs")) {
                    // This row is batched only when idInstrumentType equals sec_htm, sec_hft or
                    // sec_afs ignoring case, so "SEC_AFS" qualifies and a null type throws and
                    // fails the instrument. The row always carries 'A', and the latest and average
                    // discount spreads are written untranslated.
                    etlConnection.addBatch(positionMeasuresStatement,
                            instrument.id, null, 'A', asOfDate, endpointID,
                            instrument.measures.getValue(Measure.TRADE_RESULT),
                            instrument.measures.getValue(Measure.TRADE_RESULT).multiply(rate),
                            instrument.measures.getValue(Measure.TRADE_RESULT_P),
                            instrument.measures.getValue(Measure.TRADE_RESULT_P).multiply(rate),
                            instrument.measures.getValue(Measure.TRADE_RESULT_PP),
                            instrument.measures.getValue(Measure.TRADE_RESULT_PP).multiply(rate),
                            instrument.measures.getValue(Measure.TRADE_RESULT_D),
                            instrument.measures.getValue(Measure.TRADE_RESULT_D).multiply(rate),
                            instrument.measures.getValue(Measure.TRADE_RESULT_DD),
                            instrument.measures.getValue(Measure.TRADE_RESULT_DD).multiply(rate),
                            instrument.measures.getValue(Measure.PREMDISC),
                            instrument.measures.getValue(Measure.PREMDISC).multiply(rate),
                            instrument.measures.getValue(Measure.PREMDISC_P),
                            instrument.measures.getValue(Measure.PREMDISC_P).multiply(rate),
                            instrument.measures.getValue(Measure.PREMDISC_PP),
                            instrument.measures.getValue(Measure.PREMDISC_PP).multiply(rate),
                            instrument.measures.getValue(Measure.PREMDISC_D),
                            instrument.measures.getValue(Measure.PREMDISC_D).multiply(rate),
                            instrument.measures.getValue(Measure.PREMDISC_DD),
                            instrument.measures.getValue(Measure.PREMDISC_DD).multiply(rate),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC).multiply(rate),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_P),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_P).multiply(rate),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_PP),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_PP).multiply(rate),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_D),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_D).multiply(rate),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_DD),
                            instrument.measures.getValue(Measure.UNAMORTIZED_PREMDISC_DD).multiply(rate),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION).multiply(rate),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_P),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_P).multiply(rate),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_PP),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_PP).multiply(rate),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_D),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_D).multiply(rate),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_DD),
                            instrument.measures.getValue(Measure.MARKET_PRICE_PORTION_DD).multiply(rate),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION).multiply(rate),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_P),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_P).multiply(rate),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_PP),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_PP).multiply(rate),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_D),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_D).multiply(rate),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_DD),
                            instrument.measures.getValue(Measure.CREDIT_SPREAD_PORTION_DD).multiply(rate),
                            instrument.measures.getValue(Measure.LATEST_DISC_SPREAD),
                            instrument.measures.getValue(Measure.LATEST_DISC_SPREAD_P),
                            instrument.measures.getValue(Measure.LATEST_DISC_SPREAD_PP),
                            instrument.measures.getValue(Measure.AVG_HST_DISC_SPREAD),
                            instrument.measures.getValue(Measure.AVG_HST_DISC_SPREAD_P),
                            instrument.measures.getValue(Measure.AVG_HST_DISC_SPREAD_PP)
                        );
                }

                // fee
                for (FeeType feeType : instrument.measures.measuresByFee.keySet()) {
                    // A null fee-type key, or a fee type without an id, gets no row. Each
                    // remaining key gives one row, so an instrument with two fee types batches two
                    // fee rows.
                    if (feeType != null) {
                        if (feeType.id != null) {
                            // The side flag follows al as it does for income rows, and each fee
                            // amount is read through getFeeValue for this fee type and written
                            // next to its translated value.
                            etlConnection.addBatch(feeTypeMeasuresStatement,
                                    instrument.id, null, instrument.al == 1 ? 'I' : 'E', asOfDate, endpointID,
                                    feeType.id,
                                    // fee measures
                                    instrument.measures.getFeeValue(feeType, Measure.FEE),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_P),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_P).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PP),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PP).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_D),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_D).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_DD),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_DD).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_P),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_P).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_PP),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_PP).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_D),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_D).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_DD),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_DD).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_P),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_P).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_PP),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_PP).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_D),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_D).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_DD),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_SL_DD).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_P),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_P).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_PP),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_PP).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_D),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_D).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_DD),
                                    instrument.measures.getFeeValue(feeType, Measure.UNAMORTIZED_FEE_SL_DD).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_P),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_P).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_PP),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_PP).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_D),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_D).multiply(rate),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_DD),
                                    instrument.measures.getFeeValue(feeType, Measure.FEE_PL_DD).multiply(rate)
                            );
                        }
                    }
                }
                // account entries
                for(AccountingEntry entry : instrument.accountingEntries) {
                    // One row is batched per accounting entry, with the debit and credit accounts
                    // first. The amount is stored raw and multiplied by rate, so a null amount
                    // fails the instrument.
                    etlConnection.addBatch(accountEntryStatement,
                            entry.idDebitAccount, entry.idCreditAccount, instrument.id, entry.idEvent, entry.date,
                            entry.postingDate, entry.amount, entry.amount.multiply(rate)
                    );
                }
                // the instrument's rows are sent only once all of them are batched
                for (PreparedStatement statement : statements) {
                    // If one executeBatch throws, the statements earlier in the array have already
                    // sent this instrument's rows, and the catch below can only clear the batches
                    // not yet executed.
                    statement.executeBatch();
                }
            } catch (Exception e) {
                // instruments that cannot be written are skipped and reported, and the rows
                // batched for them are dropped
                logger.log(Level.SEVERE, "Could not write the measures of instrument " + instrument.id, e);
                // Clearing every batch keeps the failed instrument's rows out of the next
                // instrument's executeBatch calls, which would otherwise send them along with that
                // instrument's rows.
                for (PreparedStatement statement : statements) {
                    statement.clearBatch();
                }
                // Only the id is kept, for the summary exception thrown after the loop.
                failedList.add(instrument.id);
            }
        }
        // Each instrument's batches run at the end of its loop body. The statements must already
        // have been created by prepare(), or every instrument fails with NullPointerException. The
        // method returns 0 and does not report how many rows were written.
        if (!failedList.isEmpty()) {
            // Thrown only after every instrument has been tried. For example, if ids A and C fail
            // out of A, B and C, B's batches have still been executed and the message lists [A,
            // C].
            throw new Exception("Could not write the measures of the instruments " + failedList);
        }
        return 0;
    }

    /**
     * closeStatements - close all prepared statements and release their connections
     * @throws SQLException - if a statement's connection cannot be obtained
     */
    public static void closeStatements() throws SQLException {
        // Every statement must have been prepared before this is called. Because each statement
        // holds its own connection, six connections are released here; the statements are closed
        // and cleared, so the next prepare() creates new ones.
        etlConnection.release(balanceMeasuresStatement.getConnection());
        // The connection was fetched above while the statement was still open, because calling
        // getConnection on a closed statement throws SQLException.
        balanceMeasuresStatement.close();
        // Setting the field to null lets prepare() create the statement again. If any release or
        // close throws, the statements after it keep their fields and stay open.
        balanceMeasuresStatement = null;
        etlConnection.release(incomeMeasuresStatement.getConnection());
        incomeMeasuresStatement.close();
        incomeMeasuresStatement = null;
        etlConnection.release(impairmentMeasuresStatement.getConnection());
        impairmentMeasuresStatement.close();
        impairmentMeasuresStatement = null;
        etlConnection.release(feeTypeMeasuresStatement.getConnection());
        feeTypeMeasuresStatement.close();
        feeTypeMeasuresStatement = null;
        etlConnection.release(positionMeasuresStatement.getConnection());
        positionMeasuresStatement.close();
        positionMeasuresStatement = null;
        etlConnection.release(accountEntryStatement.getConnection());
        accountEntryStatement.close();
        accountEntryStatement = null;
    }

    /**
     * prepare - prepare the static prepared statements as global static variables
     * @throws SQLException - if a statement cannot be prepared
     */
    public static void prepare() throws SQLException {
        // A separate local per statement keeps the connection reachable by the finally block when
        // preparing the statement throws.
        Connection balanceConnection = null;

        try {
            // Each statement is created once and reused until closeStatements(); the null check
            // makes repeated calls to prepare() keep the statements and connections that exist.
            // Each statement gets its own connection from etlConnection, and that connection stays
            // held until closeStatements() releases it.
            if (balanceMeasuresStatement == null) {
                // The statements are prepared in the order balance, income, position, impairment,
                // fee type, account entry. A failure in one block propagates, leaving the later
                // statements null while the earlier ones stay prepared.
                balanceConnection = etlConnection.getConnection();
                balanceMeasuresStatement = balanceConnection.prepareStatement(sql("INSERT BALANCE MEASURES"));
                // setPoolable(true) tells the driver the statement may be cached. If it throws,
                // the field is already set, so the finally block keeps the connection.
                balanceMeasuresStatement.setPoolable(true);
            }
        } finally {
            // The field is still null here only when getConnection or prepareStatement threw. The
            // local connection, which is null if getConnection itself failed, is then passed to
            // release so a connection obtained without a statement is given back.
            if (balanceMeasuresStatement == null) {
                etlConnection.release(balanceConnection);
            }
        }

        Connection incomeConnection = null;

        try {
            // This block follows the balance pattern: the statement is created only when absent,
            // and its connection is handed back only when creation fails.
            if (incomeMeasuresStatement == null) {
                incomeConnection = etlConnection.getConnection();
                incomeMeasuresStatement = incomeConnection.prepareStatement(sql("INSERT INCOME MEASURES"));
                incomeMeasuresStatement.setPoolable(true);
            }
        } finally {
            if (incomeMeasuresStatement == null) {
                etlConnection.release(incomeConnection);
            }
        }

        Connection positionConnection = null;

        try {
            // The position statement is prepared on every run, although writeInstrumentMeasures
            // batches rows into it only for the three security types.
            if (positionMeasuresStatement == null) {
                positionConnection = etlConnection.getConnection();
                positionMeasuresStatement = positionConnection.prepareStatement(sql("INSERT POSITION MEASURES"));
                positionMeasuresStatement.setPoolable(true);
            }
        } finally {
            if (positionMeasuresStatement == null) {
                etlConnection.release(positionConnection);
            }
        }

        Connection impairmentConnection = null;

        try {
            // The impairment statement receives one batched row for every instrument that has a
            // rate, regardless of type.
            if (impairmentMeasuresStatement == null) {
                impairmentConnection = etlConnection.getConnection();
                impairmentMeasuresStatement = impairmentConnection.prepareStatement(sql("INSERT IMPAIRMENT MEASURES"));
                impairmentMeasuresStatement.setPoolable(true);
            }
        } finally {
            if (impairmentMeasuresStatement == null) {
                etlConnection.release(impairmentConnection);
            }
        }

        Connection feeTypeConnection = null;

        try {
            // The fee statement receives one batched row per fee type with an id, so it can end up
            // with several rows for a single instrument.
            if (feeTypeMeasuresStatement == null) {
                feeTypeConnection = etlConnection.getConnection();
                feeTypeMeasuresStatement = feeTypeConnection.prepareStatement(sql("INSERT FEETYPE MEASURES"));
                feeTypeMeasuresStatement.setPoolable(true);
            }
        } finally {
            if (feeTypeMeasuresStatement == null) {
                etlConnection.release(feeTypeConnection);
            }
        }

        Connection accountEntryConnection = null;

        try {
            // The account-entry statement is the last one prepared, so it is not reached if any
            // earlier block throws.
            if (accountEntryStatement == null) {
                accountEntryConnection = etlConnection.getConnection();
                accountEntryStatement = accountEntryConnection.prepareStatement(sql("INSERT ACCOUNT ENTRY"));
                accountEntryStatement.setPoolable(true);
            }
        } finally {
            if (accountEntryStatement == null) {
                etlConnection.release(accountEntryConnection);
            }
        }
    }
}
