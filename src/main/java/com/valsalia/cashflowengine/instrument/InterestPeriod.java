/*
 * Describes one interest period by its start and end index, with a main and an alternative rate
 * curve, each with its own spread, plus accrual and day-count settings, an optional fixed amount
 * and an optional script. `computeRate` picks the rate source for a date: a fixed amount, the
 * alternative curve in mode 1, a Groovy script, or the main curve plus spread. `changeDates` turns
 * the main curve's change dates in a range into calendar dates. Equality, hashing and ordering all
 * depend on `endIndex` alone, so two periods ending at the same index count as equal in hashed
 * sets.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.calendar.IndexedCalendar;
import com.valsalia.cashflowengine.calendar.IndexedDate;
import com.valsalia.cashflowengine.configuration.AccrualMode;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.DayCountConvention;
import com.valsalia.cashflowengine.configuration.InclusionRule;
import com.valsalia.cashflowengine.configuration.RateProvider;
import com.valsalia.cashflowengine.configuration.Script;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public final class InterestPeriod implements Comparable {
    public short mode = 1;

    public Integer startIndex;

    /**
     * An `endIndex` of 0 is treated by `changeDates` as having no end. `hashCode` and
     * `changeDates` unbox it, so it must be non-null there.
     */
    public Integer endIndex;

    public BigDecimal spread;

    public RateProvider rateCurve;

    public RateProvider altRateCurve;

    public BigDecimal altSpread;

    public Currency currency;

    public AccrualMode accrualMode;

    public DayCountConvention dayCountConvention;

    public InclusionRule inclusionRule;
    /**
     * When set, `computeRate` returns one for every date and mode.
     */
    public BigDecimal fixedAmount = null;
    public Script script = null;

    public InterestPeriod(short mode, int startIndex, int endIndex,
        RateProvider rateCurve, BigDecimal spread,
        RateProvider altRateCurve, BigDecimal altSpread,
        AccrualMode accrualMode, DayCountConvention dayCountConvention,
        InclusionRule inclusionRule, BigDecimal fixedAmount, Currency currency,
        Script script) {
        this.mode = mode;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // Null spreads become zero, so the rate calculations can always call `add` on them.
        this.spread = (spread != null) ? spread : BigDecimal.ZERO;
        this.rateCurve = rateCurve;
        this.altRateCurve = altRateCurve;
        this.altSpread = (altSpread != null) ? altSpread : BigDecimal.ZERO;
        this.accrualMode = accrualMode;
        this.dayCountConvention = dayCountConvention;
        this.inclusionRule = inclusionRule;

        this.currency = currency;
        this.fixedAmount = fixedAmount;
        this.script = script;
    }

    @Override
    public final int hashCode() {
        // Built from `endIndex` only, matching `equals`, so equal periods share a hash.
        return 265 + this.endIndex.intValue();
    }

    @Override
    public final boolean equals(Object obj) {
        // Periods with the same end index are equal even when their curves, spreads and other
        // settings differ.
        if ((obj instanceof InterestPeriod) &&
                Objects.equals(this.endIndex, ((InterestPeriod) obj).endIndex)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the rate on the given date. A fixed amount yields one; mode 1 uses
     * the alternative curve if present; otherwise a script, if set, computes it.
     */
    public final BigDecimal computeRate(Date date, int mode) throws ScriptException {
        BigDecimal rate;

        // A fixed amount returns one, not the fixed value itself; callers apply fixedAmount
        // separately.
        if (this.fixedAmount == null) {
            if (mode == 1) {
                // In mode 1 the script is never run. Without an alternative curve this branch
                // falls back to the main curve plus `spread`.
                rate = (this.altRateCurve != null)
                    ? this.altRateCurve.getRateOnDate(date).add(
                        this.altSpread)
                    : this.rateCurve.getRateOnDate(date).add(this.spread);
            } else if (this.script != null) {
                // A Groovy engine must be registered with the script engine manager, or
                // `getEngineByName` returns null.
                final ScriptEngine engine = new ScriptEngineManager().getEngineByName("groovy");
                Bindings bindings = engine.createBindings();
                // The script sees this period, the calculation mode and the date, with `rate`
                // preset to null.
                bindings.put("interestPeriod", this);
                bindings.put("rate", null);
                bindings.put("calculationMode",Integer.valueOf(mode));
                bindings.put("date", date);
                final ScriptEngine engine2 = new ScriptEngineManager().getEngineByName("groovy");
                // The script's result is cast to `BigDecimal`, so it must evaluate to one or a
                // `ClassCastException` follows.
                rate = (BigDecimal) engine2.eval(this.script.text, bindings);
            } else {
                rate = this.rateCurve.getRateOnDate(date).add(this.spread);
            }
        } else {
            rate = BigDecimal.ONE;
        }

        return rate;
    }

    /**
     * Collects the rate change dates between the two indices; only mode 0
     * yields any dates.
     */
    public final ArrayList<IndexedDate> changeDates(IndexedCalendar cal,
        int idx1, int idx2, int mode) {
        ArrayList<IndexedDate> indices = new ArrayList<IndexedDate>();
        // Because only mode 0 looks dates up, the alternative curve chosen for other modes never
        // supplies dates.
        final RateProvider curve = (mode == 0) || (this.altRateCurve == null)
            ? this.rateCurve : this.altRateCurve;

        if ((mode == 0) && (curve != null)) {
            // For example, with idx1 10, idx2 50 and `endIndex` 30, the query runs from the date
            // at index 10 to the date at index 30. With `endIndex` 0 it would run to index 50.
            final Collection<Date> list = curve.getChangeDateList(cal.getDateTime(
                        idx1),
                    (this.endIndex.intValue() == 0) ? cal.getDateTime(idx2)
                                                    : cal.getDateTime(
                        Math.min(idx2, this.endIndex.intValue())));

            for (Date d : list) {
                // Each change date is mapped back to its `IndexedDate` through the calendar.
                indices.add(cal.getDate(d));
            }
        }

        return indices;
    }

    @Override
    public final Object clone() {
        // The clone shares the curves, conventions, script and currency with the original.
        final InterestPeriod clone = new InterestPeriod(this.mode,
                this.startIndex, this.endIndex, this.rateCurve, this.spread,
                this.altRateCurve, this.altSpread, this.accrualMode,
                this.dayCountConvention, this.inclusionRule, this.fixedAmount, this.currency,
                this.script);

        return clone;
    }

    @Override
    public final int compareTo(Object obj) {
        final InterestPeriod period2 = (InterestPeriod) obj;

        // A period without an end index sorts after the other period, whichever that is.
        if (this.endIndex == null) {
            return 1;
        } else {
            return (this.endIndex.compareTo(period2.endIndex));
        }
    }
}
