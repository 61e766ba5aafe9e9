/*
 * Generates a periodic series of calendar indices for a fee or similar charge, starting from an
 * anchor index or from a fixed first date. `reset`, which the constructor calls, puts the
 * iteration at the anchor. Each call to `nextDate` then advances a period counter and recomputes
 * the current index from the anchor or the fixed date, in steps set by `interval` and `unit`.
 * `isDueAt` tells the caller whether another step is due, so callers alternate the two. `copy` and
 * `clone` rebuild from the defining fields alone and start again at the anchor.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedDate;
import com.valsalia.cashflowengine.configuration.BusinessDayConvention;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FrequencyCode;

import java.math.BigDecimal;

public final class PeriodSchedule implements Comparable {
    /** Codes of the period units, indexed by {@link #unit}. */
    public static final String[] periodCodes = new String[] { "D", "W", "M", "Q", "T", "S", "Y" };

    public FrequencyCode source;

    // Day counter
    protected int currentDate;
    /**
     * Counts the `nextDate` calls since the last `reset`.
     */
    private int periodCount;

    // Defining parameters
    public FeeType feeType;

    public int anchorDate;

    /**
     * Zero means no fixed date, so periods are measured from `anchorDate`. Otherwise the first
     * period lands exactly on this index.
     */
    public int fixedDate;

    /**
     * Zero means no upper limit; `isDueAt` then compares against the index it is given.
     */
    public int lastDate;

    /**
     * A zero or negative interval makes `isDueAt` always return false.
     */
    public int interval;

    public int unit;

    public BusinessDayConvention calendarRule;

    public BigDecimal baseAmount;

    public BigDecimal capAmount;

    public Currency currency;

    public boolean endOfMonth;
    /**
     * Holds the index before the latest `nextDate` step, or the anchor after a reset.
     */
    protected int previousDate;

    public PeriodSchedule(FrequencyCode source, FeeType feeType,
        int anchorDate, int fixedDate, boolean endOfMonth, int lastDate,
        int interval, int unit, BusinessDayConvention calendarRule,
        BigDecimal baseAmount, BigDecimal capAmount, Currency currency) {
        this.periodCount = 0;
        this.source = source;
        this.feeType = feeType;
        this.anchorDate = anchorDate;
        this.fixedDate = fixedDate;
        this.endOfMonth = endOfMonth;
        this.lastDate = lastDate;
        this.interval = interval;
        this.unit = unit;
        this.calendarRule = calendarRule;
        this.baseAmount = baseAmount;
        this.capAmount = capAmount;
        this.currency = currency;

        // Sets up the counter and dates before the first `isDueAt` or `nextDate` call.
        this.reset();
    }

    public final boolean isDueAt(int idx) {
        // When `lastDate` is non-zero, the index passed in has no effect.
        if (this.interval > 0) {
            // Always due before the first step; after that due while currentDate is at or before
            // idx when lastDate is zero, or while currentDate is at or before lastDate.
            if ((this.periodCount == 0) ||
                    (((this.lastDate == 0) &&
                    (this.currentDate <= idx)) ||
                    (this.currentDate <= this.lastDate))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Advances to the next period. Units: 0 days, 1 weeks, 2 months,
     * 3 quarters, 4 four-month periods, 5 half years, 6 years.
     */
    public final IndexedDate nextDate(IndexedCalendar cal) {
        // Saved before advancing, so the bounds of the period just produced stay available.
        this.previousDate = this.currentDate;
        this.periodCount++;

        // Each date is derived from the base and the total count, rather than from the previous
        // date, so step offsets do not pile up.
        if (this.fixedDate == 0) {
            if (this.unit == 0) {
                this.currentDate = cal.addDays(this.anchorDate,
                        this.periodCount * this.interval);
            } else if (this.unit == 1) {
                // For example, with an interval of 2 weeks, the third call adds 3 × 7 × 2 = 42
                // days to the anchor.
                this.currentDate = cal.addDays(this.anchorDate,
                        (this.periodCount * 7) * this.interval);
            } else if (this.unit == 2) {
                this.currentDate = cal.addMonths(this.anchorDate,
                        this.periodCount * this.interval);
            } else if (this.unit == 3) {
                // For example, quarterly with an interval of 1, the third call adds 9 months to
                // the anchor.
                this.currentDate = cal.addMonths(this.anchorDate,
                        (this.periodCount * 3) * this.interval);
            } else if (this.unit == 4) {
                // The shift multiplies by four: the third call adds 12 months times the interval.
                this.currentDate = cal.addMonths(this.anchorDate,
                        (this.periodCount << 2) * this.interval);
            } else if (this.unit == 5) {
                this.currentDate = cal.addMonths(this.anchorDate,
                        (this.periodCount * 6) * this.interval);
            } else if (this.unit == 6) {
                this.currentDate = cal.addYears(this.anchorDate,
                        this.periodCount * this.interval);
            }
        } else {
            // With a fixed date, the counter is offset by one: call 1 returns the fixed date, and
            // call 2 adds one interval to it.
            if (this.periodCount == 1) {
                this.currentDate = this.fixedDate;
            } else if (this.unit == 0) {
                this.currentDate = cal.addDays(this.fixedDate,
                        (this.periodCount - 1) * this.interval);
            } else if (this.unit == 1) {
                this.currentDate = cal.addDays(this.fixedDate,
                        ((this.periodCount - 1) * 7) * this.interval);
            } else if (this.unit == 2) {
                this.currentDate = cal.addMonths(this.fixedDate,
                        (this.periodCount - 1) * this.interval);
            } else if (this.unit == 3) {
                this.currentDate = cal.addMonths(this.fixedDate,
                        ((this.periodCount - 1) * 3) * this.interval);
            } else if (this.unit == 4) {
                this.currentDate = cal.addMonths(this.fixedDate,
                        ((this.periodCount - 1) << 2) * this.interval);
            } else if (this.unit == 5) {
                this.currentDate = cal.addMonths(this.fixedDate,
                        ((this.periodCount - 1) * 6) * this.interval);
            } else if (this.unit == 6) {
                this.currentDate = cal.addYears(this.fixedDate,
                        (this.periodCount - 1) * this.interval);
            }
        }

        // A `unit` outside 0 to 6 leaves the index unchanged, apart from this month-end
        // adjustment.
        this.currentDate = (this.endOfMonth)
            ? cal.getNextEndOfMonth(this.currentDate) : this.currentDate;

		// Returns the calendar date for the new current index.
		return cal.get(this.currentDate);
    }

    public final void reset() {
        // Restarts the iteration at the anchor, so the same series can be produced again.
        this.periodCount = 0;

        this.previousDate = this.anchorDate;
        this.currentDate = this.anchorDate;
    }

    public final PeriodSchedule copy() {
        // The copy does not keep the counter or the current position; the constructor resets them.
        return new PeriodSchedule(this.source, this.feeType,
            this.anchorDate, this.fixedDate, this.endOfMonth,
            this.lastDate, this.interval, this.unit, this.calendarRule,
            this.baseAmount, this.capAmount, this.currency);
    }

    @Override
    public final Object clone() {
        return this.copy();
    }

    @Override
    public final int compareTo(Object obj) {
        final PeriodSchedule s2 = (PeriodSchedule) obj;
        // Sorts by the source code's rank first; schedules of equal rank are ordered by anchor
        // index.
        int diff = this.source.compareRank(s2.source);

        if (diff == 0) {
            diff = (this.anchorDate < s2.anchorDate) ? (-1)
                                                     : ((this.anchorDate > s2.anchorDate)
                ? 1 : 0);
        }

        return diff;
    }
}
