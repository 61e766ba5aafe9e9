package com.valsalia.cashflowengine.configuration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public final class Currency {

    public String code;
    public RoundingMode roundingMode = RoundingMode.HALF_EVEN;
    /**
     * The field initializers of 5 and 2 are overridden to 9 by the one-argument constructor.
     */
    public byte scale = 5;
    public byte displayScale = 2;
    public BigDecimal zero;
    public HashMap<Currency, TreeMap<Date, BigDecimal>> rates;

    public Currency(String code) {
        this.code = code;
        rates = new HashMap<Currency, TreeMap<Date, BigDecimal>>();
        // Amounts carry 9 decimal places, and zero is the scaled constant used at this precision.
        this.scale = 9;
        this.displayScale = 2;
        this.zero = BigDecimal.ZERO.setScale(this.scale, this.roundingMode);
        // This result is discarded, so there is no display-scale zero.
        BigDecimal.ZERO.setScale(this.displayScale, this.roundingMode);
    }

    /**
     * The scale argument is ignored, so scale stays at its default of 5 and zero has scale 5.
     */
    public Currency(String code, byte scale) {
        rates = new HashMap<Currency, TreeMap<Date, BigDecimal>>();
        this.code = code;
        this.zero = BigDecimal.ZERO.setScale(this.scale, this.roundingMode);
        BigDecimal.ZERO.setScale(this.displayScale, this.roundingMode);
    }

    @Override
    public final String toString() {
        return code;
    }
}
