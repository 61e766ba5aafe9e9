/*
 * Keeps measure values in one map per fee type, plus a totals map stored under the null key. Both
 * constructors create an empty map for each given fee and for null. The setters without a fee
 * write to the totals map; the fee setters write to that fee's map. The getters return zero for
 * any measure never written, so `addMeasure` and the difference methods can start from nothing.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.configuration.FeeType;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;

/**
 * Measure values per fee type; the null key holds the totals.
 */
public final class MeasureTable {
    public HashMap<FeeType, HashMap<Measure, BigDecimal>> measuresByFee;

    public MeasureTable(FeeType[] fees) {
        this.measuresByFee = new HashMap<FeeType, HashMap<Measure, BigDecimal>>();

        for (FeeType fee : fees) {
            this.measuresByFee.put(fee, new HashMap<Measure, BigDecimal>());
        }

        // The totals map must exist before any call without a fee, since those methods fetch it
        // without checking.
        this.measuresByFee.put(null, new HashMap<Measure, BigDecimal>());
    }

    public MeasureTable(Collection<FeeType> fees) {
        this.measuresByFee = new HashMap<FeeType, HashMap<Measure, BigDecimal>>();

        for (FeeType fee : fees) {
            this.measuresByFee.put(fee,
                new HashMap<Measure, BigDecimal>());
        }

        this.measuresByFee.put(null, new HashMap<Measure, BigDecimal>());
    }

    /**
     * Overwrites the total for `measure` and returns the value it stored.
     */
    public final BigDecimal setMeasure(Measure measure, BigDecimal value) {
        this.measuresByFee.get(null).put(measure, value);

        return value;
    }

    public final BigDecimal addMeasure(Measure measure, BigDecimal value) {
        // Starts from zero for a new measure: adding 5 stores 5, and then adding 3 stores 8.
        final BigDecimal sum = this.getValue(measure).add(value);
        this.measuresByFee.get(null).put(measure, sum);

        return sum;
    }

    public final BigDecimal setDifference(Measure measure1, Measure pvMeas,
        Measure nvMeas) {
        // For example, 100 stored under `pvMeas` and 40 under `nvMeas` store 60 under `measure1`;
        // a missing measure counts as zero.
        final BigDecimal diff = this.getValue(pvMeas)
                                    .subtract(this.getValue(nvMeas));
        this.measuresByFee.get(null).put(measure1, diff);

        return diff;
    }

    public final BigDecimal setFeeDifference(FeeType fee, Measure measure1,
        Measure pvMeas, Measure nvMeas) {
        final BigDecimal diff = this.getFeeValue(fee, pvMeas)
                                    .subtract(this.getFeeValue(fee, nvMeas));
        // `fee` must be one given to the constructor, or null for the totals, otherwise `get`
        // returns null and `put` throws `NullPointerException`.
        this.measuresByFee.get(fee).put(measure1, diff);

        return diff;
    }

    public final BigDecimal setFeeMeasure(FeeType fee, Measure measure1,
        BigDecimal value) {
        // Has the same precondition as `setFeeDifference`: the fee map must exist.
        this.measuresByFee.get(fee).put(measure1, value);

        return value;
    }

    public final BigDecimal getValue(Measure measure) {
        // The `containsKey` test keeps an unwritten measure from returning null; it comes back as
        // zero.
        if (this.measuresByFee.get(null).containsKey(measure)) {
            return this.measuresByFee.get(null).get(measure);
        } else {
            return BigDecimal.ZERO;
        }
    }

    public final BigDecimal getFeeValue(FeeType fee, Measure measure) {
        // An unknown fee yields zero rather than failing, unlike the fee setters. A null fee reads
        // the totals.
        if (this.measuresByFee.containsKey(fee)) {
            if (this.measuresByFee.get(fee).containsKey(measure)) {
                return this.measuresByFee.get(fee).get(measure);
            } else {
                return BigDecimal.ZERO;
            }
        } else {
            return BigDecimal.ZERO;
        }
    }
}
