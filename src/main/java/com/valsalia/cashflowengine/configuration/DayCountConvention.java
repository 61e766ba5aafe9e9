package com.valsalia.cashflowengine.configuration;

/**
 * A day count convention as IndexedCalendar applies it: days per month (0 = actual days), the
 * February basis (28 = always 28 days, other values = the actual length) and the days per year of
 * the year fraction (0 = actual/actual split by calendar year).
 */
public class DayCountConvention {

    public String id;
    public int daysPerMonth;
    public int daysPerYear;
    /**
     * Only 28 has a meaning of its own; 29 or 0 both mean the actual length of February.
     */
    public int februaryBasis;

    public DayCountConvention(String id, int daysPerMonth, int daysPerYear, int februaryBasis) {
        this.id = id;
        this.daysPerMonth = daysPerMonth;
        this.daysPerYear = daysPerYear;
        this.februaryBasis = februaryBasis;
    }
}
