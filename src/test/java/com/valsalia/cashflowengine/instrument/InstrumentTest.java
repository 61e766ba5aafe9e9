/*
 * Tests Instrument on a three-year loan built by loan(). The tests check its rolled-out cash
 * flows, the measures process() sets for a value date and two earlier dates, and the accounting
 * entries it generates from a registered scope. Dates go in as java.util.Date and are placed on
 * the shared CAL calendar, whose indices the rollout reports back and getDateStr turns into text.
 * Each test builds its own instrument, and fee types, accounts, scopes and settings are registered
 * through static calls beforehand. process() takes the value date first and the posting date last,
 * and only the posting test passes true as its last flag and then reads accountingEntries.
 */
package com.valsalia.cashflowengine.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.accounting.ledger.Account;
import com.valsalia.accounting.ledger.AccountCodeResolver;
import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.accounting.ledger.AccountingEvent;
import com.valsalia.accounting.ledger.AccountingScope;
import com.valsalia.accounting.ledger.AccountingScopeMap;
import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.CurrencyRegistry;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FeeTypeMap;
import com.valsalia.cashflowengine.configuration.Settings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class InstrumentTest {

    /**
     * One calendar for every test, and every instrument is built on it, so the shifts of coupon
     * dates seen in the rollout follow this calendar.
     */
    private static final IndexedCalendar CAL = new IndexedCalendar("XETRA").setYearOffset(2015).build();

    /**
     * Builds a midnight date in the default time zone. clear() drops the current time, and the
     * 1-based month is shifted to Calendar's 0-based field, so date(2020, 1, 15) is 15 January
     * 2020. Midnight keeps the later equality checks against entry dates exact.
     */
    static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    /**
     * Rounds half-up to two places because BigDecimal.equals also compares scale and the expected
     * values carry two decimals; for example -22916.666… becomes -22916.67.
     */
    private static BigDecimal cents(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 1,000,000 lent 2020-01-15 for 3 years at 5% (30/360) paid yearly, with an arrangement fee of
     * 10,000 spread by the effective interest rate and a fee of 1,000 taken to P/L on 2021-03-01.
     */
    private static Instrument loan() {
        // The fee type has to be known before the one-time payments below name "ARR", and the
        // process test looks it up again by that code.
        FeeTypeMap.put(new FeeType("ARR", "Arrangement fee"));
        Instrument loan = new Instrument(CAL, null, "LOAN1", "loan", date(2020, 1, 15), date(2023, 1, 15), "EUR", "N");
        // Interest sequence 1 at 5% with 30/360 day count.
        loan.addInterestPeriod((short) 1, (Date) null, (Date) null, "0.05", null, null, null, null, "30/360", null, null, null, null);
        // Interest ("I") every 1 year ("Y") from the start date to maturity. Before any
        // business-day shift this gives coupons on 15 January of 2021, 2022 and 2023.
        loan.addSchedule("I", null, date(2020, 1, 15), null, false, date(2023, 1, 15), 1, "Y", null, null, null, null);
        // The negative amount is the money lent out. The cash-flow test expects it back as a
        // repayment "R" of 1,000,000 at maturity, which loan() never adds itself.
        loan.addOneTimePayment("D", null, date(2020, 1, 15), null, new BigDecimal("-1000000"), null, null, null);
        loan.addOneTimePayment("F", "ARR", date(2020, 1, 15), null, new BigDecimal("10000"), null, null, null);
        loan.addOneTimePayment("0", "ARR", date(2021, 3, 1), null, new BigDecimal("1000"), null, null, null);
        return loan;
    }

    @Test
    void rollsOutTheCashFlowsOnBusinessDays() throws Exception {
        Instrument loan = loan();
        List<String> flows = new ArrayList<>();
        // Rolls out from the start index in calculation-base mode and drops zero amounts, so only
        // real flows are compared.
        for (CashFlowRecord r : loan.rollOutCashFlowSchedule(Instrument.MODE_CALCULATION_BASE, loan.startDateIndex)) {
            if (r.amount.signum() != 0) {
                flows.add(r.typeCode + " " + CAL.getDateStr(r.endIndex) + " " + r.amount.toPlainString());
            }
        }
        // 2021-01-15 is a Friday and stays put, while 2022-01-15 (Saturday) and 2023-01-15
        // (Sunday) move to the next Monday. Each coupon is still 1,000,000 × 5% × 360/360 =
        // 50,000, and the P/L fee of 2021-03-01 sits between two coupons in date order.
        assertEquals(List.of("D 2020-01-15 -1000000.00", "F 2020-01-15 10000.00", "I 2021-01-15 50000.00",
                "0 2021-03-01 1000.00", "I 2022-01-17 50000.00", "I 2023-01-16 50000.00", "R 2023-01-16 1000000.00"), flows);
    }

    @Test
    void processSetsNominalAccruedInterestAndAmortisedCost() throws Exception {
        Instrument loan = loan();
        FeeType arr = FeeTypeMap.get("ARR");

        // at inception the fee received reduces the carrying amount
        loan.process(date(2020, 1, 15), date(2020, 1, 15), date(2020, 1, 15), date(2020, 1, 15), false, false);
        // All four dates are the start day: -1,000,000 lent plus the 10,000 fee received gives
        // -990,000.
        assertEquals(new BigDecimal("-990000.00"), cents(loan.measures.getValue(Measure.AMORTISED_COST_DIRTY)));

        // The _PP measures refer to the third date, 2020-12-31. INTEREST_D counts the coupon of
        // 2021-01-15, which falls between that date and the value date 2021-06-30.
        loan.process(date(2021, 6, 30), date(2021, 1, 15), date(2020, 12, 31), date(2021, 7, 1), false, false);
        assertEquals(new BigDecimal("-1000000.00"), cents(loan.measures.getValue(Measure.NOMINAL_BALANCE)));
        // 165 and 345 days of 5% on 1,000,000, shown negated
        assertEquals(new BigDecimal("-22916.67"), cents(loan.measures.getValue(Measure.ACCRUED_INTEREST)));
        // 1,000,000 × 5% × 345/360 = 47,916.67, where 345 is 11 months of 30 days plus 15.
        // Likewise 165 is 5 × 30 + 15, which gives 22,916.67.
        assertEquals(new BigDecimal("-47916.67"), cents(loan.measures.getValue(Measure.ACCRUED_INTEREST_PP)));
        // The change in accrued interest since 2020-12-31: -22,916.67 − (-47,916.67) = 25,000.
        assertEquals(new BigDecimal("25000.00"), cents(loan.measures.getValue(Measure.ACCRUED_INTEREST_D)));
        assertEquals(new BigDecimal("50000.00"), cents(loan.measures.getValue(Measure.INTEREST_D)));
        // after the coupon the fee is partly amortised
        BigDecimal costAfterCoupon = loan.measures.getValue(Measure.AMORTISED_COST_DIRTY_P);
        // Strictly between the fee-reduced -990,000 and the full -1,000,000, so some but not all
        // of the 10,000 fee has been amortised.
        assertTrue(costAfterCoupon.compareTo(new BigDecimal("-1000000")) > 0 && costAfterCoupon.compareTo(new BigDecimal("-990000")) < 0);
        BigDecimal unamortised = loan.measures.getFeeValue(arr, Measure.UNAMORTIZED_FEE);
        // Positive and smaller than the _P value: the unamortised fee shrinks from the earlier
        // date to the value date.
        assertTrue(unamortised.signum() > 0 && unamortised.compareTo(loan.measures.getFeeValue(arr, Measure.UNAMORTIZED_FEE_P)) < 0);
        // the P/L fee of this year
        assertEquals(new BigDecimal("1000.00"), cents(loan.measures.getFeeValue(arr, Measure.FEE_PL_D)));
    }

    @Test
    void aFixedInterestAmountAccruesByTheDayFraction() throws Exception {
        // 50,000 a year on 1,000,000 in place of a rate, so the loan above at 5% without its fees
        Instrument loan = new Instrument(CAL, null, "LOAN2", "loan", date(2020, 1, 15), date(2023, 1, 15), "EUR", "N");
        // A zero rate plus a fixed yearly amount of 50,000 in the slot after the day count. It
        // must accrue like 5% on 1,000,000, for example 50,000 × 165/360 = 22,916.67.
        loan.addInterestPeriod((short) 1, (Date) null, (Date) null, "0", null, null, null, null, "30/360", null, new BigDecimal("50000"), null, null);
        loan.addSchedule("I", null, date(2020, 1, 15), null, false, date(2023, 1, 15), 1, "Y", null, null, null, null);
        loan.addOneTimePayment("D", null, date(2020, 1, 15), null, new BigDecimal("-1000000"), null, null, null);

        // Same dates as the process test, with both flags false, so its accrual figures must come
        // out again.
        loan.process(date(2021, 6, 30), date(2021, 1, 15), date(2020, 12, 31), date(2021, 7, 1), false, false);
        // 165 and 345 of 360 days, and the coupon of a whole year
        assertEquals(new BigDecimal("-22916.67"), cents(loan.measures.getValue(Measure.ACCRUED_INTEREST)));
        assertEquals(new BigDecimal("-47916.67"), cents(loan.measures.getValue(Measure.ACCRUED_INTEREST_PP)));
        assertEquals(new BigDecimal("50000.00"), cents(loan.measures.getValue(Measure.INTEREST_D)));
    }

    @Test
    void distinctRecordsAndMeasuresStayApartInCollections() {
        Currency eur = CurrencyRegistry.findByCode("EUR");
        CashFlowRecord coupon = new CashFlowRecord('I', 10, 200, new BigDecimal("100"), eur, 0, 0);
        // Records built from the same seven arguments are equal.
        assertEquals(coupon, new CashFlowRecord('I', 10, 200, new BigDecimal("100"), eur, 0, 0));
        // the same hash code: a day later and 97 days earlier
        assertNotEquals(coupon, new CashFlowRecord('I', 11, 103, new BigDecimal("100"), eur, 0, 0));
        // Here only the amount differs, and that alone breaks equality. The TreeSet check after it
        // needs Measure's ordering to tell apart two measures sharing category and index, because
        // a TreeSet keeps only one of any pair that compares to 0.
        assertNotEquals(coupon, new CashFlowRecord('I', 10, 200, new BigDecimal("200"), eur, 0, 0));
        // the same category and index
        assertEquals(2, new TreeSet<Measure>(List.of(Measure.PREMDISC_P, Measure.UNAMORTIZED_PREMDISC)).size());
    }

    @Test
    void generatePostingsBooksTheMeasureDifferencesOfTheScope() throws Exception {
        // Accounts 5 and 6 share the code 06.300, and only account 5 names fee type "ARR". Event
        // 3's entry is expected to credit account 5, so the fee's type picks between them.
        AccountCodeResolver.register(new Account(1, "01.100", "EUR", null, "Loans"));
        AccountCodeResolver.register(new Account(2, "0x.100", "EUR", null, "Settlement"));
        AccountCodeResolver.register(new Account(3, "01.200", "EUR", null, "Accrued interest"));
        AccountCodeResolver.register(new Account(4, "06.100", "EUR", null, "Interest income"));
        AccountCodeResolver.register(new Account(5, "06.300", "EUR", "ARR", "Arrangement fee income"));
        AccountCodeResolver.register(new Account(6, "06.300", "EUR", null, "Fee income"));
        AccountingScope scope = new AccountingScope("1");
        // previous run (none yet) against the current nominal
        scope.events.put((short) 1, new AccountingEvent((short) 1, "loan", "NOMINAL_BALANCE", "NOMINAL_BALANCE", null, "A", null, "01.100", "0x.100", "R", "Disbursement"));
        // a negative difference is booked the other way round
        scope.events.put((short) 2, new AccountingEvent((short) 2, "loan", null, "ACCRUED_INTEREST_P", "ACCRUED_INTEREST", "A", "Y", "06.100", "01.200", "R", "Interest accrual"));
        // booked per fee type
        scope.events.put((short) 3, new AccountingEvent((short) 3, "loan", null, "FEE_PL_P", "FEE_PL", "A", "", "0x.100", "06.300", "R", "Fee received"));
        // not this instrument type, not a year change
        scope.events.put((short) 4, new AccountingEvent((short) 4, "sec_htm", "NOMINAL_BALANCE", "NOMINAL_BALANCE", null, "A", null, "01.100", "0x.100", "R", "Security"));
        scope.events.put((short) 5, new AccountingEvent((short) 5, "loan", "NOMINAL_BALANCE", "NOMINAL_BALANCE", null, "A", "N", "01.100", "0x.100", "R", "Year change"));
        AccountingScopeMap.register(scope);
        // Makes scope "1", registered just above, the scope the loan's processing books against.
        Settings.put("scope", "1");

        Instrument loan = loan();
        // The last flag is true here, unlike in the other tests, and the loan's accountingEntries
        // are read afterwards.
        loan.process(date(2021, 6, 30), date(2021, 1, 15), date(2020, 12, 31), date(2021, 7, 1), false, true);

        List<String> entries = new ArrayList<>();
        for (AccountingEntry e : loan.accountingEntries) {
            entries.add(e.idEvent + ": " + e.idDebitAccount + "/" + e.idCreditAccount + " " + e.amount.toPlainString());
            // Each entry's date is the value date passed first, and its posting date is the one
            // passed fourth.
            assertEquals(date(2021, 6, 30), e.date);
            assertEquals(date(2021, 7, 1), e.postingDate);
        }
        // Event 1 books 1,000,000 Dr 1 / Cr 2. Event 2 books the accrued 22,916.67 on accounts
        // 3/4, the reverse of its 06.100/01.200 order. Event 3 books the 1,000 fee Dr 2 / Cr 5.
        // Events 4 and 5 yield nothing.
        assertEquals(List.of("1: 1/2 1000000.00", "2: 3/4 22916.67", "3: 2/5 1000.00"), entries);
    }
}
