package com.valsalia.accounting.ledger;

/**
 * A general ledger account: its numeric id, its code (e.g. "01.100"), currency and fee type.
 */
public class Account {

    /**
     * id is what AccountCodeResolver.resolve returns; code, currency and feeType together make the
     * registry key.
     */
    public int id;
    public String code;
    public String currency;
    public String feeType;
    public String description;

    public Account(int id, String code, String currency, String feeType, String description) {
        this.id = id;
        this.code = code;
        this.currency = currency;
        this.feeType = feeType;
        this.description = description;
    }
}
