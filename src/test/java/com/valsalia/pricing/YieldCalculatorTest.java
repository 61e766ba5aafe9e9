package com.valsalia.pricing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.configuration.CurrencyRegistry;
import com.valsalia.cashflowengine.configuration.CurveFitCache;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.instrument.CashFlowRecord;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class YieldCalculatorTest {

    private static CashFlowRecord flow(char type, int day, String amount) {
        return new CashFlowRecord(type, day, day, new BigDecimal(amount), CurrencyRegistry.findByCode("EUR"), 0, 0);
    }

    @Test
    void solveYieldRecoversTheYieldOfAPrice() {
        List<CashFlowRecord> flows = List.of(flow('I', 365, "5"), flow('I', 730, "5"), flow('R', 1095, "100"), flow('F', 0, "2"));
        // Price at 5% continuous compounding over 365-day years: 4.756 + 4.524 + 86.071, about
        // 95.35, valued at day 0.
        double price = 5 * Math.exp(-0.05) + 5 * Math.exp(-0.10) + 100 * Math.exp(-0.15);

        // without a fee type the fee flow is left out; with all fees it is part of the flows
        assertEquals(0.05, YieldCalculator.solveYield(0, BigDecimal.valueOf(price), flows, null), 1e-7);
        // Counting the fee of 2 lifts the flows' value at 5% to about 97.35, so the yield that
        // meets the same price rises.
        assertTrue(YieldCalculator.solveYield(0, BigDecimal.valueOf(price), flows, FeeTypeMap.ALL) > 0.055);
    }

    @Test
    void presentValueAtSpreadDiscountsOnTheFittedCurve() {
        // CurveFitCache keeps the first calendar it is given: built as DataReader builds XETRA, as in AmortisedCostBondTest
        IndexedCalendar cal = new IndexedCalendar("XETRA").setYearOffset(2015).build();
        CurveFitCache.getInstance(cal);
        Calendar base = Calendar.getInstance();
        base.clear();
        base.set(2021, Calendar.JANUARY, 4);
        // Flat 3% at 1, 2, 3 and 5 years. With the 1% spread, flows discount at 4% a year.
        CurveFitCache.fitCurve("FLAT3", base.getTime(), new Object[][]{{1, "Y", 0.03}, {2, "Y", 0.03}, {3, "Y", 0.03}, {5, "Y", 0.03}});
        // b is the calendar index of the base date, the valuation day.
        int b = cal.getDate(base.getTime()).index;

        // flows up to the valuation date and annuity flows are not valued
        List<CashFlowRecord> flows = List.of(flow('I', b, "7"), flow('A', b + 365, "9"), flow('I', b + 365, "5"), flow('R', b + 730, "105"));
        double pv = YieldCalculator.presentValueAtSpread(b, flows, "FLAT3", 0.01);
        // Only the interest at one year and the redemption at two count: 4.804 + 96.927, about
        // 101.73.
        assertEquals(5 * Math.exp(-0.04) + 105 * Math.exp(-0.08), pv, 1e-9);
        // The price goes in with a negative sign, and the 1% spread comes back.
        assertEquals(0.01, YieldCalculator.solveSpread(b, BigDecimal.valueOf(-pv), flows, "FLAT3"), 1e-7);
    }
}
