package com.valsalia.cashflowengine.configuration;

/**
 * A day count convention as IndexedCalendar applies it: days per month (0 = actual days), the
 * February basis (28 = always 28 days, other values = the actual length) and the days per year of
 * the year fraction (0 = actual/actual split by calendar year).
 */
public class DayCountConvention {

    public String id;
    public int monthsPerPeriod;
    public int fixedPeriodDays;
    public int februaryBasis;

    public DayCountConvention(String id, int monthsPerPeriod, int fixedPeriodDays, int februaryBasis) {
        this.id = id;
        this.monthsPerPeriod = monthsPerPeriod;
        this.fixedPeriodDays = fixedPeriodDays;
        this.februaryBasis = februaryBasis;
    }
}
