package com.valsalia.cashflowengine.calendar.holiday;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A recurring holiday; get returns its dates (local midnight) for the years minYear up to but not
 * including maxYear. The static helpers give the date of each known holiday in one year.
 */
public abstract class Holiday {

    public abstract List<Date> get(int minYear, int maxYear);

    protected static Date NewYearsEve(int year) {
        return date(year, Calendar.DECEMBER, 31);
    }

    /**
     * January 1; on a Saturday the Friday before (December 31 of the year before), on a Sunday
     * the Monday after.
     */
    protected static Date NewYearsDayObserved(int year) {
        return observed(year, Calendar.JANUARY, 1);
    }

    /**
     * The third Monday of February.
     */
    protected static Date PresidentsDayObserved(int year) {
        return nthWeekday(year, Calendar.FEBRUARY, Calendar.MONDAY, 3);
    }

    /**
     * The fourth Thursday of November.
     */
    protected static Date ThanksgivingObserved(int year) {
        return nthWeekday(year, Calendar.NOVEMBER, Calendar.THURSDAY, 4);
    }

    /**
     * November 11; on a Saturday the Friday before, on a Sunday the Monday after.
     */
    protected static Date VeteransDayObserved(int year) {
        return observed(year, Calendar.NOVEMBER, 11);
    }

    private static Calendar calendar(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // clear drops the time of day from getInstance, so every date is local midnight.
        cal.clear();
        cal.set(year, month, day);
        return cal;
    }

    private static Date date(int year, int month, int day) {
        return calendar(year, month, day).getTime();
    }

    /**
     * Example: January 1 on a Saturday gives December 31 of the year before.
     */
    private static Date observed(int year, int month, int day) {
        Calendar cal = calendar(year, month, day);
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTime();
    }

    private static Date nthWeekday(int year, int month, int weekday, int n) {
        Calendar cal = calendar(year, month, 1);
        // The +7 keeps the offset non-negative before % 7. Example: February 1 on a Wednesday,
        // weekday Monday, n = 3: (2 - 4 + 7) % 7 = 5, plus 14 gives 19 days, so February 20.
        cal.add(Calendar.DAY_OF_MONTH, (weekday - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 7 * (n - 1));
        return cal.getTime();
    }
}
