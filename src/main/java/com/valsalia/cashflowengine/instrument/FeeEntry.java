package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.configuration.BusinessDayConvention;
import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FrequencyCode;

import java.math.BigDecimal;

/**
 * A fee to be charged over an index range, ordered by order then by source rank.
 */
public final class FeeEntry implements Comparable {
    public BusinessDayConvention basis;

    public BigDecimal amount;

    public Currency currency;

    public FeeType feeType;

    public FrequencyCode source;

    public int startIndex;

    public int endIndex;

    public int order;

    public FeeEntry(FrequencyCode src, FeeType fee1, int sign1,
                    BusinessDayConvention bdc, BigDecimal si, Currency ccy2,
                    int idx1, int idx2) {
        this.source = src;
        this.feeType = fee1;
        // The sign argument is stored as the primary sort key.
        this.order = sign1;
        this.basis = bdc;
        this.amount = si;
        this.currency = ccy2;
        this.startIndex = idx1;
        this.endIndex = idx2;
    }

    /**
     * Shallow copy; amount, currency and types are shared with the original.
     */
    @Override
    public final Object clone() {
        final FeeEntry copy = new FeeEntry(this.source, this.feeType,
                this.order, this.basis, this.amount, this.currency,
                this.startIndex, this.endIndex);

        return copy;
    }

    @Override
    public final int compareTo(Object obj) {
        final FeeEntry o2 = (FeeEntry) obj;
        int diff = (this.order < o2.order) ? (-1)
                                           : ((this.order > o2.order) ? 1 : 0);

        if (diff == 0) {
            diff = this.source.compareRank(o2.source);
        }

        return diff;
    }
}
