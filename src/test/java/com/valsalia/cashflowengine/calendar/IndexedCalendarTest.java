package com.valsalia.cashflowengine.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.cashflowengine.calendar.holiday.Holiday;
import com.valsalia.cashflowengine.calendar.holiday.NewYearsDayObserved;
import com.valsalia.cashflowengine.calendar.holiday.NewYearsEve;
import com.valsalia.cashflowengine.calendar.holiday.PresidentsDayObserved;
import com.valsalia.cashflowengine.calendar.holiday.ThanksgivingObserved;
import com.valsalia.cashflowengine.calendar.holiday.VeteransDayObserved;
import com.valsalia.cashflowengine.configuration.BusinessDayConventionRegistry;
import com.valsalia.cashflowengine.configuration.DayCountConvention;
import com.valsalia.cashflowengine.configuration.DayCountConventionRegistry;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class IndexedCalendarTest {

    /**
     * One calendar shared by the tests below, with five holiday rules.
     */
    private static final IndexedCalendar CAL = new IndexedCalendar("US", List.<Holiday>of(new NewYearsDayObserved(),
            new NewYearsEve(), new PresidentsDayObserved(), new ThanksgivingObserved(), new VeteransDayObserved()),
            Locale.US, 2015, false, true, true);

    private static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Cleared so the time fields are zero; the month is one-based here and zero-based in
        // Calendar.
        cal.clear();
        cal.set(year, month - 1, day);
        return cal.getTime();
    }

    private static int idx(int year, int month, int day) {
        return CAL.getDate(date(year, month, day)).index;
    }

    @Test
    void lookupsReachEveryDayOfTheCalendar() {
        // the default span from 1970 on, over 46,000 days; 1970-01-01, a Thursday, is the first
        IndexedCalendar cal = new IndexedCalendar("TARGET").build();
        assertEquals(0, cal.getDate(date(1970, 1, 1)).index);
        // 120 years of 365 days and the 30 leap days 1972..2088
        assertEquals(43830, cal.getDate(date(2090, 1, 1)).index);
        assertEquals("2090-01-01", cal.getDateStr(43830));
        // dates before and after the built span resolve to its first and last day
        assertEquals(0, cal.getDate(date(1969, 6, 1)).index);
        assertEquals(cal.size() - 1, cal.getDate(date(2150, 1, 1)).index);
        // no calendar loaded yet
        assertTrue(IndexedCalendarMap.values().isEmpty());
    }

    @Test
    void holidayClassesAndConventionsGiveTheBusinessDays() {
        assertTrue(CAL.isHoliday(idx(2021, 2, 15)));   // Presidents' Day: third Monday of February
        assertTrue(CAL.isHoliday(idx(2021, 11, 25)));  // Thanksgiving: fourth Thursday of November
        assertTrue(CAL.isHoliday(idx(2023, 11, 10)));  // Veterans Day on a Saturday, observed Friday
        assertTrue(CAL.isHoliday(idx(2023, 1, 2)));    // New Year on a Sunday, observed Monday
        assertTrue(CAL.isHoliday(idx(2021, 12, 31)));  // New Year's Eve
        assertFalse(CAL.isHoliday(idx(2021, 11, 24)));
        // the rules' own dates in every year of the calendar, none moved by a century
        assertTrue(CAL.isHoliday(idx(2050, 11, 24)));  // Thanksgiving 2050
        int businessDays = 0;
        for (int i = idx(2024, 1, 1); i <= idx(2024, 12, 31); i++) {
            businessDays += CAL.isHoliday(i) ? 0 : 1;
        }
        // 2024 starts on a Monday and has 366 days, so 262 weekdays; the five holidays on weekdays
        // leave 257.
        assertEquals(257, businessDays);

        // following, preceding (skipping the observed Veterans Day) and modified following
        assertEquals(idx(2021, 11, 26), BusinessDayConventionRegistry.findConvention("N").adjust(CAL, idx(2021, 11, 25)));
        assertEquals(idx(2023, 11, 9), BusinessDayConventionRegistry.findConvention("P").adjust(CAL, idx(2023, 11, 11)));
        // 2021-07-31 is a Saturday; following would move it into August, so it goes back to Friday
        // the 30th.
        assertEquals(idx(2021, 7, 30), BusinessDayConventionRegistry.findConvention("NL").adjust(CAL, idx(2021, 7, 31)));
    }

    @Test
    void businessDayConventionsAreStoredUnderTheirRegistryKey() {
        // DataWriter stores the id, DataReader looks it up again
        for (String key : new String[]{"I", "P", "PS", "PF", "PSF", "N", "NS", "NL", "NLF", "0"}) {
            // The id must be the lookup key, or a stored convention cannot be read back.
            assertEquals(key, BusinessDayConventionRegistry.findConvention(key).id);
        }
    }

    @Test
    void dayCountsAndYearFractionsPerConvention() {
        // 2021-02-15 to 2021-03-30 is 43 actual days; with a 28-day February, 30/360 and 30e/360
        // also give 43.
        int febStart = idx(2021, 2, 15), marchEnd = idx(2021, 3, 30);
        // 365 actual days; the 30-day conventions count 12 × 30 = 360.
        int yearStart = idx(2020, 6, 30), yearEnd = idx(2021, 6, 30);
        // convention, days and year fraction 2021-02-15..2021-03-30, days and year fraction 2020-06-30..2021-06-30
        Object[][] expected = {
            {"act/act", 43, 43 / 365d, 365, 185 / 366d + 180 / 365d},
            {"act/360", 43, 43 / 360d, 365, 365 / 360d},
            {"act/365", 43, 43 / 365d, 365, 1d},
            {"act/366", 43, 43 / 366d, 365, 365 / 366d},
            {"30/360", 43, 43 / 360d, 360, 1d},
            {"30e/360", 43, 43 / 360d, 360, 1d}};
        for (Object[] row : expected) {
            DayCountConvention dcc = DayCountConventionRegistry.getConvention((String) row[0]);
            assertEquals(row[1], CAL.getDaysBetween(febStart, marchEnd, dcc), (String) row[0]);
            // Year fractions are doubles, compared within 1e-12.
            assertEquals((double) row[2], CAL.getYearFraction(febStart, marchEnd, dcc), 1e-12, (String) row[0]);
            assertEquals(row[3], CAL.getDaysBetween(yearStart, yearEnd, dcc), (String) row[0]);
            assertEquals((double) row[4], CAL.getYearFraction(yearStart, yearEnd, dcc), 1e-12, (String) row[0]);
        }

        // act/act counts the whole calendar year in between as 1
        assertEquals(2d, CAL.getYearFraction(idx(2019, 7, 1), idx(2021, 7, 1), DayCountConventionRegistry.getConvention("act/act")), 1e-12);
        // the February basis: actual leap February for 30/360, always 28 days for 30e/360
        assertEquals(44, CAL.getDaysBetween(idx(2020, 2, 15), idx(2020, 3, 30), DayCountConventionRegistry.getConvention("30/360")));
        assertEquals(43, CAL.getDaysBetween(idx(2020, 2, 15), idx(2020, 3, 30), DayCountConventionRegistry.getConvention("30e/360")));
    }
}
