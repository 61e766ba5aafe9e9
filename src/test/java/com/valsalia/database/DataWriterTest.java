/*
 * Writes instruments and their measures through DataWriter and checks what reading them back
 * gives. The first test copies LOAN-1 and BOND-1 under new ids and compares their terms, rendered
 * as text lists, before and after the write. The second follows the call order of a measure run:
 * prepare, fill instrumentQueue, writeInstrumentMeasures, closeStatements. It checks that an
 * instrument whose rows fail is named in the exception and leaves no rows, while the others are
 * still written. The database and the static connections come from DataReaderTest.database.
 */
package com.valsalia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.cashflowengine.calendar.IndexedCalendarMap;
import com.valsalia.cashflowengine.instrument.FeeEntry;
import com.valsalia.cashflowengine.instrument.Instrument;
import com.valsalia.cashflowengine.instrument.InterestPeriod;
import com.valsalia.cashflowengine.instrument.PeriodSchedule;
import com.valsalia.etl.database.ETLConnection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DataWriterTest {

    /** The fields as text; amounts by value, as a zero spread comes back from the table as 0E-9. */
    private static String row(Object... fields) {
        // The varargs array is new on each call, so replacing its amounts in place affects no
        // caller. stripTrailingZeros turns 0E-9 into 0 and 1.500 into 1.5, so Arrays.toString
        // prints equal values alike.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] instanceof BigDecimal) {
                fields[i] = ((BigDecimal) fields[i]).stripTrailingZeros();
            }
        }
        return Arrays.toString(fields);
    }

    /** The schedules, interest periods and one-time payments of the instrument, field by field. */
    private static List<String> terms(Instrument instrument) {
        List<String> terms = new ArrayList<>();
        // Each term type is appended in iteration order, and the lists are compared with equals,
        // so the copy must give its terms in the same order as the source.
        for (PeriodSchedule s : instrument.getScheduleList()) {
            terms.add(row(s.source.symbol, s.feeType, s.anchorDate, s.fixedDate, s.endOfMonth, s.lastDate,
                    s.interval, s.unit, s.calendarRule, s.baseAmount, s.capAmount, s.currency));
        }
        for (InterestPeriod p : instrument.getInterestPeriodSet()) {
            terms.add(row(p.mode, p.startIndex, p.endIndex, p.rateCurve.getID(), p.spread, p.altRateCurve, p.altSpread,
                    p.accrualMode, p.dayCountConvention, p.inclusionRule, p.fixedAmount, p.currency, p.script));
        }
        for (FeeEntry f : instrument.getOneTimePaymentList()) {
            terms.add(row(f.source.symbol, f.feeType, f.valueDate, f.basis, f.amount, f.currency, f.startIndex, f.endIndex));
        }
        return terms;
    }

    @AfterAll
    static void restoreCurrencies() {
        DataReaderTest.restoreCurrencies();
    }

    @Test
    void writtenInstrumentsReadBackWithTheSameTerms() throws Exception {
        DataReaderTest.database("writer");
        for (String id : new String[]{"LOAN-1", "BOND-1"}) {
            Instrument instrument = DataReader.readInstrument(id, new Date());
            List<String> terms = terms(instrument);
            assertFalse(terms.isEmpty());
            // The instrument is renamed so the write stores a new instrument instead of meeting
            // the existing id; writeInstrument must report one instrument written.
            instrument.id = id + "-COPY";
            assertEquals(1, DataWriter.writeInstrument(instrument));
            assertEquals(terms, terms(DataReader.readInstrument(instrument.id, new Date())), id);
        }
    }

    @Test
    void measureRunsNameTheInstrumentsNotWrittenAndEachRunWritesItsOwn() throws Exception {
        ETLConnection db = DataReaderTest.database("measures");
        // database() loads no rate curves, so they are read here for the XETRA calendar before the
        // instruments are processed.
        DataReader.readRateCurveMap(IndexedCalendarMap.get("XETRA"));
        // book currency USD, with no rate from EUR into it: LOAN-1 is named, BOND-1 written all the same
        Date yearEnd = DataReaderTest.date(2025, 12, 31, 0);
        // Two runs, versions 1 and 2; each must name LOAN-1 in its exception and still write
        // BOND-1.
        for (long run = 1; run <= 2; run++) {
            final long version = run;
            // prepare comes before the queue is filled and closeStatements after the write, as
            // each run below does.
            DataWriter.prepare();
            for (String id : new String[]{"LOAN-1", "BOND-1"}) {
                Instrument instrument = DataReader.readInstrument(id, yearEnd);
                instrument.process(yearEnd, yearEnd, yearEnd, yearEnd, false, false);
                DataWriter.instrumentQueue.add(instrument);
            }
            // The lambda needs an effectively final value, hence the copy of run into version.
            Exception e = assertThrows(Exception.class, () -> DataWriter.writeInstrumentMeasures(yearEnd, version, "USD"));
            assertEquals("Could not write the measures of the instruments [LOAN-1]", e.getMessage());
            DataWriter.closeStatements();
            // the connection closed between runs: the next run prepares its statements anew
            db.close();
        }
        // a posting without an amount fails BOND-1 after its other rows are batched: none is written
        DataWriter.prepare();
        Instrument bond = DataReader.readInstrument("BOND-1", yearEnd);
        bond.process(yearEnd, yearEnd, yearEnd, yearEnd, false, false);
        // A posting with null amounts is added only after processing, so BOND-1's other measures
        // are already in place when this row fails.
        bond.accountingEntries.add(new AccountingEntry(1, 2, "BOND-1", (short) 1, yearEnd, yearEnd, null, null));
        DataWriter.instrumentQueue.add(bond);
        assertThrows(Exception.class, () -> DataWriter.writeInstrumentMeasures(yearEnd, 3, "USD"));
        DataWriter.closeStatements();
        // Only BOND-1 of runs 1 and 2 may hold balances; run 3 and every LOAN-1 write leave none.
        Object[][] rows = (Object[][]) db.getResultSetData("SELECT id_instrument, version FROM cfe.balance_measure ORDER BY version")[1];
        assertEquals("[[BOND-1, 1], [BOND-1, 2]]", Arrays.deepToString(rows));
    }
}
