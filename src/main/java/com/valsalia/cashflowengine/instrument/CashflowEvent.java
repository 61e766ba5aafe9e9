/*
 * Holds a named, dated event with an amount and several price and balance figures. Instances sort
 * by date and then by name, ignoring case. The constructor fills only some fields; `accrual`,
 * `reserve` and `residual` stay null, `adjustment` starts null and `active` starts false until
 * other code sets them.
 */
package com.valsalia.cashflowengine.instrument;

import java.math.BigDecimal;
import java.util.Date;

public final class CashflowEvent implements Comparable {
    public String name;

    public Date date;

    /**
     * `order` and `sequence` are stored but play no part in ordering; `compareTo` uses only date
     * and name.
     */
    public int order;
    public int sequence;

    public BigDecimal amount;
    public BigDecimal accrual;

    public BigDecimal reserve;

    public BigDecimal charge;

    public BigDecimal payment;

    public BigDecimal total;

    public BigDecimal balance;

    public BigDecimal residual;
    public BigDecimal adjustment = null;
    public boolean active = false;

    public CashflowEvent(String label, Date date, int order, int sequence,
        BigDecimal amount, BigDecimal charge, BigDecimal payment,
        BigDecimal total, BigDecimal balance) {
        this.name = label;
        this.date = date;
        this.order = order;
        this.sequence = sequence;
        this.amount = amount;
        // A clean price comes as the total, a dirty one as the balance; the residual is derived
        // when the event is first booked.
        this.charge = charge;
        this.payment = payment;
        this.total = total;
        this.balance = balance;
    }

    /**
     * Orders by date, then by name ignoring case.
     */
    public final int compareByDate(CashflowEvent evt2) {
        // Dates come first, so an event on an earlier date sorts before one on a later date
        // whatever their names.
        int diff = this.date.compareTo(evt2.date);

        if (diff == 0) {
            // Names that differ only in case, such as "Fee" and "fee", compare as equal.
            diff = this.name.compareToIgnoreCase(evt2.name);
        }

        return diff;
    }

    @Override
    public final String toString() {
        // `amount` and `total` must be non-null, because `toPlainString` is called on both.
        return this.name + " on " + this.date + " " +
        this.amount.toPlainString() + "@" + this.total.toPlainString();
    }

    @Override
    public final int compareTo(Object obj) {
        // Delegates to `compareByDate`; a non-event argument throws `ClassCastException`.
        return compareByDate((CashflowEvent) obj);
    }
}
