/*
 * Describes one fee: its source frequency code, fee type, value date index, business-day basis,
 * amount, currency and the index range it covers. `compareTo` sorts entries by value date and
 * breaks ties with the source code's `compareRank`. `clone` builds a new entry from the same field
 * values.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.configuration.BusinessDayConvention;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FrequencyCode;

import java.math.BigDecimal;

/**
 * A fee to be charged over an index range, ordered by value date then by source rank.
 */
public final class FeeEntry implements Comparable {
    public BusinessDayConvention basis;

    public BigDecimal amount;

    public Currency currency;

    public FeeType feeType;

    public FrequencyCode source;

    public int startIndex;

    public int endIndex;

    /**
     * A calendar index, not a `Date`.
     */
    public int valueDate;

    public FeeEntry(FrequencyCode source, FeeType feeType, int valueDate,
                    BusinessDayConvention basis, BigDecimal amount, Currency currency,
                    int startIndex, int endIndex) {
        this.source = source;
        this.feeType = feeType;
        // The value date index is the primary sort key.
        this.valueDate = valueDate;
        this.basis = basis;
        this.amount = amount;
        this.currency = currency;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final Object clone() {
        // The copy shares the same referenced objects; `amount` is a `BigDecimal`, so sharing it
        // cannot change the original's value.
        final FeeEntry copy = new FeeEntry(this.source, this.feeType,
                this.valueDate, this.basis, this.amount, this.currency,
                this.startIndex, this.endIndex);

        return copy;
    }

    @Override
    public final int compareTo(Object obj) {
        final FeeEntry o2 = (FeeEntry) obj;
        // Explicit comparisons rather than subtraction keep very distant indices from overflowing
        // the result. For example, 12 against 30 gives -1.
        int diff = (this.valueDate < o2.valueDate) ? (-1)
                                           : ((this.valueDate > o2.valueDate) ? 1 : 0);

        if (diff == 0) {
            // Entries on the same value date fall back to the rank of their source frequency
            // codes.
            diff = this.source.compareRank(o2.source);
        }

        return diff;
    }
}
