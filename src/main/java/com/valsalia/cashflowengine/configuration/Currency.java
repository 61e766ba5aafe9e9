/*
 * Describes one currency by its code, rounding mode, calculation scale and a zero already set to
 * that scale, and keeps date-ordered rates against other currencies.
 */
package com.valsalia.cashflowengine.configuration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public final class Currency {

    public String code;
    /**
     * HALF_EVEN rounds ties to the even neighbour, so 2.5 becomes 2 at scale 0; it is used when
     * zero is built.
     */
    public RoundingMode roundingMode = RoundingMode.HALF_EVEN;
    /**
     * The field initializer of 5 is overridden by both constructors: to 9 by the one-argument
     * constructor, to the given scale by the other.
     */
    public byte scale = 5;
    public byte displayScale = 2;
    public BigDecimal zero;
    /**
     * For each counter-currency, a TreeMap of rates ordered by date; both constructors start it
     * empty.
     */
    public HashMap<Currency, TreeMap<Date, BigDecimal>> rates;

    public Currency(String code) {
        this.code = code;
        rates = new HashMap<Currency, TreeMap<Date, BigDecimal>>();
        this.scale = 9;
        this.displayScale = 2;
        // zero carries the calculation scale, so with scale 9 it is 0.000000000 and values added
        // to it keep nine decimals.
        this.zero = BigDecimal.ZERO.setScale(this.scale, this.roundingMode);
        BigDecimal.ZERO.setScale(this.displayScale, this.roundingMode);
    }

    public Currency(String code, byte scale) {
        rates = new HashMap<Currency, TreeMap<Date, BigDecimal>>();
        this.code = code;
        // This constructor leaves displayScale at its field initializer of 2.
        this.scale = scale;
        this.zero = BigDecimal.ZERO.setScale(this.scale, this.roundingMode);
        BigDecimal.ZERO.setScale(this.displayScale, this.roundingMode);
    }

    @Override
    public final String toString() {
        return code;
    }
}
