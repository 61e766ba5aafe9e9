/*
 * Pairs a date with an amount and a label, and orders instances by date alone, ignoring amount and
 * label.
 */
package com.valsalia.cashflowengine.instrument;

import java.math.BigDecimal;
import java.util.Date;

public final class DatedAmount implements Comparable {
    Date date;
    BigDecimal amount;
    String label;

    public DatedAmount(Date date, BigDecimal amount, String label) {
        this.date = date;
        this.amount = amount;
        this.label = label;
    }

    @Override
    public final int compareTo(Object obj) {
        DatedAmount amt2 = (DatedAmount) obj;

        return date.compareTo(amt2.date);
    }
}
