package com.valsalia.cashflowengine.configuration;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

public interface RateProvider {

    /**
     * Returns the rate applicable on the provided valuation date.
     *
     * @param valuationDate
     * @return Rate applied
     */
    BigDecimal getRateOnDate(final Date valuationDate);

    /**
     * @param begin
     * @param end
     * @return list of dates on which the rate will change
     */
    Collection<Date> getChangeDateList(Date begin, Date end);

    /**
     * @return rate identifier
     */
    String getID();
}
