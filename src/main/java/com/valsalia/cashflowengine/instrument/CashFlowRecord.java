/*
 * Holds one dated cash flow: a one-character type code, an optional name, a start and end index,
 * an amount rounded to its currency's display scale, and accrual indices. Three constructors fill
 * the same fields from a frequency code and fee type, from explicit values, or without a name;
 * `times` builds a scaled copy through the explicit constructor. `equals` and `hashCode` treat fee
 * codes 'F' and 'f' specially by also taking the accrual indices into account. `compareTo` orders
 * by start index, then by the rank the `FrequencyCodeRegistry` gives the type code, then by name
 * for some codes.
 */
package com.valsalia.cashflowengine.instrument;

import com.valsalia.cashflowengine.configuration.Currency;
import com.valsalia.cashflowengine.configuration.FeeType;
import com.valsalia.cashflowengine.configuration.FrequencyCode;
import com.valsalia.cashflowengine.configuration.FrequencyCodeRegistry;

import java.math.BigDecimal;
import java.util.Objects;

public final class CashFlowRecord implements Comparable {
    /**
     * 'F' and 'f' bring the accrual indices into equality and hashing, and 'F', 'f' and '0' get a
     * name tie-break in `compareTo`.
     */
    public char typeCode;

    public String typeName;

    public int startIndex;

    public int endIndex;

    /**
     * Always rounded on construction to the currency's `displayScale` and `roundingMode`, so two
     * records in one currency carry amounts of the same scale.
     */
    public BigDecimal amount;

    public Currency currency;

    /**
     * The accrual indices only take part in `equals` and `hashCode` for fee records.
     */
    public int accrualStartIndex;

    public int accrualEndIndex;
    /**
     * Set only by the explicit constructor; `times` carries it over, and the other constructors
     * start it at false.
     */
    private boolean adjusted;
    /**
     * No constructor sets `commitment` or `principal`; both stay null until `setBalances` is
     * called.
     */
    public BigDecimal commitment;
    public BigDecimal principal;

    /**
     * Takes the type code from the frequency code's symbol and the name from the fee type's id, or
     * "" when no fee type is given, so `typeName` is never null here.
     */
    public CashFlowRecord(FrequencyCode frequencyCode, FeeType feeType, int startIndex,
                          int endIndex, BigDecimal amount, Currency currency, int accrualStartIndex, int accrualEndIndex) {
        this.typeCode = frequencyCode.symbol;
        this.typeName = ((feeType != null) ? feeType.id : "");
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // For example, with a display scale of 2 and half-up rounding, 10.005 is stored as 10.01.
        this.amount = amount.setScale(currency.displayScale,
                currency.roundingMode);
        this.adjusted = false;
        this.currency = currency;

        this.accrualStartIndex = accrualStartIndex;
        this.accrualEndIndex = accrualEndIndex;
    }

    /**
     * `times` uses this constructor, because it is the only one that accepts `adjusted`;
     * `typeName` is stored as given and may be null.
     */
    public CashFlowRecord(char typeCode, String typeName, int startIndex, int endIndex,
                          BigDecimal amount, boolean adjusted, Currency currency, int accrualStartIndex, int accrualEndIndex) {
        this.typeCode = typeCode;
        this.typeName = typeName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.amount = amount.setScale(currency.displayScale,
                currency.roundingMode);
        this.adjusted = adjusted;
        this.currency = currency;

        this.accrualStartIndex = accrualStartIndex;
        this.accrualEndIndex = accrualEndIndex;
    }

    /**
     * Builds an unnamed record: the name is set to "" and `adjusted` to false.
     */
    public CashFlowRecord(char typeCode, int startIndex, int endIndex, BigDecimal amount,
                          Currency currency, int accrualStartIndex, int accrualEndIndex) {
        this.typeCode = typeCode;
        this.typeName = "";
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.amount = amount.setScale(currency.displayScale,
                currency.roundingMode);
        this.adjusted = false;
        this.currency = currency;
        this.accrualStartIndex = accrualStartIndex;
        this.accrualEndIndex = accrualEndIndex;
    }

    /**
     * Returns a new record with the product rounded again to the currency scale; the accrual
     * indices are kept.
     */
    public final CashFlowRecord times(BigDecimal x) {
        return new CashFlowRecord(this.typeCode, this.typeName,
                this.startIndex, this.endIndex,
                this.amount.multiply(x), this.adjusted,
                this.currency, accrualStartIndex, accrualEndIndex);
    }

    public final void setBalances(BigDecimal commitment, BigDecimal principal) {
        this.commitment = commitment;
        this.principal = principal;
    }

    /**
     * Two records are equal when the fields their hash codes are made of and their amounts match.
     */
    @Override
    public final boolean equals(Object obj) {
        // The hash codes are compared first as a cheap reject; records with different amounts can
        // still share a hash, because the amount is not hashed.
        if ((obj instanceof CashFlowRecord) &&
                (this.hashCode() == obj.hashCode())) {
            final CashFlowRecord rec2 = (CashFlowRecord) obj;
            // Amounts are compared with `compareTo`, so 1.0 and 1.00 match. Currencies must be the
            // same instance. `adjusted`, `commitment` and `principal` are ignored.
            return (this.typeCode == rec2.typeCode) && Objects.equals(this.typeName, rec2.typeName) &&
                    (this.startIndex == rec2.startIndex) && (this.endIndex == rec2.endIndex) &&
                    (this.currency == rec2.currency) && (this.amount.compareTo(rec2.amount) == 0) &&
                    (((this.typeCode != 'F') && (this.typeCode != 'f')) ||
                    ((this.accrualStartIndex == rec2.accrualStartIndex) && (this.accrualEndIndex == rec2.accrualEndIndex)));
        }

        return false;
    }

    /**
     * Fee records ('F' or 'f') also include the accrual start and end indices in the hash.
     */
    @Override
    public final int hashCode() {
        int hash;
        int tail;

        // Non-fee records hash only type, name, indices and currency, so records differing only in
        // their accrual indices are equal.
        if ((this.typeCode != 'F') && (this.typeCode != 'f')) {
            hash = ((((679 + this.typeCode) * 97 +
                    ((this.typeName != null) ? this.typeName.hashCode() : 0)) * 97 +
                    this.startIndex) * 97 + this.endIndex) * 97;
            tail = (this.currency != null) ? this.currency.hashCode() : 0;
        } else {
            // Fee records also mix in the accrual start and add the accrual end, keeping separate
            // fee postings apart in hashed sets.
            hash = ((((((119 + this.typeCode) * 17 +
                    ((this.typeName != null) ? this.typeName.hashCode() : 0)) * 17 +
                    this.startIndex) * 17 + this.endIndex) * 17 +
                    ((this.currency != null) ? this.currency.hashCode() : 0)) * 17 +
                    this.accrualStartIndex) * 17;
            tail = this.accrualEndIndex;
        }

        // The tail is added after the last multiplication, so it enters the hash unscaled.
        return hash + tail;
    }

    public final BigDecimal getAmount() {
        return this.amount;
    }

    @Override
    public final int compareTo(Object obj) {
        // Passing anything that is not a `CashFlowRecord` throws `ClassCastException`.
        CashFlowRecord rec2 = (CashFlowRecord) obj;

        // Different start indices decide the order alone: 5 against 8 gives -1, with no registry
        // lookup. Equal start indices fall back to the rank of each type code.
        int flag0 = (this.startIndex == rec2.startIndex)
                ? FrequencyCodeRegistry.lookupChar(this.typeCode)
                .compareRank(FrequencyCodeRegistry.lookupChar(rec2.typeCode))
                : ((this.startIndex < rec2.startIndex) ? (-1) : 1);

        // Records of the same rank for fees and code '0' are ordered by name
        if ((flag0 == 0) &&
                ((this.typeCode == 'F') || (this.typeCode == 'f') ||
                        (this.typeCode == '0'))) {
            // A rank tie between two fee or '0' records compares names, so `typeName` must be
            // non-null on both records here.
            flag0 = this.typeName.compareTo(rec2.typeName);
        }

        return flag0;
    }
}
