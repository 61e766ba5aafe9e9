package com.valsalia.accounting.ledger;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One posting of an instrument: amount booked to the debit account against the credit account for
 * an accounting event, at a value date and a posting date.
 */
public class AccountingEntry {

    public int idDebitAccount;
    public int idCreditAccount;
    public String idInstrument;
    public short idEvent;
    public Date date;
    public Date postingDate;
    public BigDecimal amount;
    public BigDecimal amountBC;

    /**
     * The values are stored as given. The Date arguments are not copied, so a later change to a
     * passed Date shows in this entry.
     */
    public AccountingEntry(int idDebitAccount, int idCreditAccount, String idInstrument, short idEvent,
            Date date, Date postingDate, BigDecimal amount, BigDecimal amountBC) {
        this.idDebitAccount = idDebitAccount;
        this.idCreditAccount = idCreditAccount;
        this.idInstrument = idInstrument;
        this.idEvent = idEvent;
        this.date = date;
        this.postingDate = postingDate;
        this.amount = amount;
        this.amountBC = amountBC;
    }
}
