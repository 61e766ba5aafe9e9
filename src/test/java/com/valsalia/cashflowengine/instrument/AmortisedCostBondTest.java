package com.valsalia.cashflowengine.instrument;

import static com.valsalia.cashflowengine.instrument.InstrumentTest.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.configuration.CurveFitCache;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A held-to-maturity bond bought below par, measured on a fitted curve. The second test leaves the
 * curve out.
 */
class AmortisedCostBondTest {

    @Test
    void tradeAtADiscountIsMarkedOnTheFittedCurve() throws Exception {
        // CurveFitCache keeps the first calendar it is given: built as DataReader builds XETRA, as in YieldCalculatorTest
        IndexedCalendar cal = new IndexedCalendar("XETRA").setYearOffset(2015).build();
        CurveFitCache.getInstance(cal);
        // The same curve points are fitted on the trade date and on the value date. The spread is
        // solved on the first date and marked on the second.
        for (Date base : new Date[]{date(2021, 3, 1), date(2021, 6, 30)}) {
            CurveFitCache.fitCurve("EURGOV", base, new Object[][]{{1, "Y", 0.01}, {2, "Y", 0.015}, {3, "Y", 0.02}, {5, "Y", 0.025}});
        }
        // a 4% bond per 100 nominal; 10,000 bought on 2021-03-01 at 98
        AmortisedCostBond bond = new AmortisedCostBond(cal, null, "BOND1", "sec_htm", date(2020, 1, 15), date(2023, 1, 16), "EUR", "N");
        bond.discountRate = "EURGOV";
        bond.addInterestPeriod((short) 1, (Date) null, (Date) null, "0.04", null, null, null, null, "30/360", null, null, null, null);
        bond.addSchedule("I", null, date(2020, 1, 15), null, false, date(2023, 1, 16), 1, "Y", null, null, null, null);
        // The disbursement of 100 per unit of nominal turns 10,000 units into a nominal balance of
        // -1,000,000.
        bond.addOneTimePayment("D", null, date(2020, 1, 15), null, new BigDecimal("-100"), null, null, null);
        bond.addTrade("T1", date(2021, 3, 1), null, new BigDecimal("10000"), new BigDecimal("0.98"), new BigDecimal("0.98"), true);

        bond.process(date(2021, 6, 30), date(2021, 3, 1), date(2020, 12, 31), date(2021, 7, 1), false, false);
        MeasureTable m = bond.measures;

        // trade date: price 98 less 46 days of bought interest; the spread solved on the curve gives it back
        assertEquals(0, new BigDecimal("-1000000").compareTo(m.getValue(Measure.NOMINAL_BALANCE_P)));
        // 2021-01-15 to 2021-03-01 is 46 days in 30/360. 46/360 × 4% × 1,000,000 = 5,111.11, shown
        // negated.
        assertEquals(-5111.11, m.getValue(Measure.ACCRUED_INTEREST_P).doubleValue(), 0.005);
        assertEquals(-985111.11, m.getValue(Measure.FAIR_VALUE_32_DIRTY_P).doubleValue(), 0.005);
        assertEquals(-985111.11, m.getValue(Measure.FAIR_VALUE_39_DIRTY_P).doubleValue(), 0.005);
        // The discount is (1 − 0.98) × 1,000,000 = 20,000. It is positive against the negative
        // nominal.
        assertEquals(20000, m.getValue(Measure.UNAMORTIZED_PREMDISC_P).doubleValue(), 0.005);

        // value date: no price, so marked to model with that spread; the discount amortises
        assertEquals(m.getValue(Measure.LATEST_DISC_SPREAD_P), m.getValue(Measure.LATEST_DISC_SPREAD));
        assertEquals(m.getValue(Measure.FAIR_VALUE_39_DIRTY).doubleValue(), m.getValue(Measure.FAIR_VALUE_32_DIRTY).doubleValue(), 0.005);
        // Larger in size than on the trade date, with 165 days of accrued interest instead of 46.
        assertTrue(m.getValue(Measure.FAIR_VALUE_32_DIRTY).doubleValue() < -985111.11);
        // The full discount stays 20,000. Only the unamortised part falls, and it stays strictly
        // between 0 and 20,000.
        assertEquals(20000, m.getValue(Measure.PREMDISC).doubleValue(), 0.005);
        double unamortised = m.getValue(Measure.UNAMORTIZED_PREMDISC).doubleValue();
        assertTrue(unamortised > 0 && unamortised < 20000);
    }

    @Test
    void tradeAtADirtyPriceIsSplitIntoCleanPriceAndBoughtInterest() throws Exception {
        IndexedCalendar cal = new IndexedCalendar("XETRA").setYearOffset(2015).build();
        // Called again because the test order is not fixed. The calendar is built the same way, so
        // whichever call comes first, the cache holds an equal one.
        CurveFitCache.getInstance(cal);
        // the bond above, 3 bought on 2021-03-02 at a dirty price of 0.99: 297.00 in all
        AmortisedCostBond bond = new AmortisedCostBond(cal, null, "BOND2", "sec_htm", date(2020, 1, 15), date(2023, 1, 16), "EUR", "N");
        bond.addInterestPeriod((short) 1, (Date) null, (Date) null, "0.04", null, null, null, null, "30/360", null, null, null, null);
        bond.addSchedule("I", null, date(2020, 1, 15), null, false, date(2023, 1, 16), 1, "Y", null, null, null, null);
        bond.addOneTimePayment("D", null, date(2020, 1, 15), null, new BigDecimal("-100"), null, null, null);
        bond.addTrade("T1", date(2021, 3, 2), null, new BigDecimal("3"), new BigDecimal("297"), new BigDecimal("0.99"), false);

        bond.process(date(2021, 6, 30), date(2021, 3, 2), date(2020, 12, 31), date(2021, 7, 1), false, false);
        MeasureTable m = bond.measures;
        // of which 1.57 bought interest (47 days of 4% on 300), so a clean cost of 295.43 and a discount of 4.57
        assertEquals(4.57, m.getValue(Measure.UNAMORTIZED_PREMDISC_P).doubleValue(), 0.005);
        // marked on the trade date at what was paid
        assertEquals(-297.00, m.getValue(Measure.FAIR_VALUE_32_DIRTY_P).doubleValue(), 0.005);
    }
}
