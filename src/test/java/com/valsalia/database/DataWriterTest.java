package com.valsalia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valsalia.cashflowengine.instrument.FeeEntry;
import com.valsalia.cashflowengine.instrument.Instrument;
import com.valsalia.cashflowengine.instrument.InterestPeriod;
import com.valsalia.cashflowengine.instrument.PeriodSchedule;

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
        for (PeriodSchedule s : instrument.getScheduleList()) {
            terms.add(row(s.sourceRecord.symbol, s.feeType, s.anchorDate, s.fixedDate, s.endOfMonth, s.maxPeriods,
                    s.interval, s.unit, s.calendarRule, s.baseAmount, s.capAmount, s.currency));
        }
        for (InterestPeriod p : instrument.getInterestPeriodSet()) {
            terms.add(row(p.mode, p.startIndex, p.endIndex, p.rateCurve.getID(), p.spread, p.altRateCurve, p.altSpread,
                    p.payoff, p.schedule, p.rateSpec, p.fixedRate, p.currency, p.script));
        }
        for (FeeEntry f : instrument.getOneTimePaymentList()) {
            terms.add(row(f.source.symbol, f.feeType, f.order, f.basis, f.amount, f.currency, f.startIndex, f.endIndex));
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
            instrument.id = id + "-COPY";
            assertEquals(1, DataWriter.writeInstrument(instrument));
            assertEquals(terms, terms(DataReader.readInstrument(instrument.id, new Date())), id);
        }
    }
}
