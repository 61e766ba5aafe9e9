/*
 * Supplies one constant rate for every valuation date, so it reports no change dates and uses the
 * rate's plain text as its identifier.
 */
package com.valsalia.cashflowengine.configuration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * simply returns a constant fixed rate and that can be imposed on any valuation
 * date.
 */
public final class FixedRate implements RateProvider {

    private BigDecimal rate;

    public FixedRate(BigDecimal rate) {
        this.rate = rate;
    }

    public static FixedRate parse(String rate) {
        // The text must be a BigDecimal literal such as "0.025"; anything else throws
        // NumberFormatException.
        return new FixedRate(new BigDecimal(rate));
    }

    @Override
    public final BigDecimal getRateOnDate(Date valuationDate) {
        return rate;
    }

    @Override
    public final Collection<Date> getChangeDateList(Date begin, Date end) {
        // Returns a new empty list on each call, because a fixed rate never changes.
        return new ArrayList<Date>();
    }

    @Override
    public final String toString() {
        return rate.toPlainString() + "(fix)";
    }

    @Override
    public final String getID() {
        // toPlainString avoids exponent notation, so a rate of 1E-3 gets the ID "0.001".
        return rate.toPlainString();
    }
}
