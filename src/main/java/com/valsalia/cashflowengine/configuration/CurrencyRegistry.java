/*
 * Finds currencies by code in a static map that is built lazily and seeded with eleven predefined
 * currencies, each made with the one-argument Currency constructor and so with scale 9. findByCode
 * and register each build the map on first use. register adds an entry, or replaces one, under the
 * currency's code.
 */
package com.valsalia.cashflowengine.configuration;

import java.util.HashMap;

/**
 * Static collection of currencies.
 */
public final class CurrencyRegistry {

    private static HashMap<String, Currency> byCode = null;

    private static Currency eur = new Currency("EUR");
    private static Currency usd = new Currency("USD");
    private static Currency chf = new Currency("CHF");
    private static Currency jpy = new Currency("JPY");
    private static Currency thb = new Currency("THB");
    private static Currency idr = new Currency("IDR");

    private static Currency gbp = new Currency("GBP");
    private static Currency aud = new Currency("AUD");
    private static Currency cad = new Currency("CAD");
    private static Currency sgd = new Currency("SGD");

    private static Currency ngn = new Currency("NGN");

    private static synchronized void initMap() {
        byCode = new HashMap<String, Currency>();

        byCode.put("EUR", eur);
        byCode.put("USD", usd);
        byCode.put("GBP", gbp);
        byCode.put("JPY", jpy);
        byCode.put("CHF", chf);
        byCode.put("AUD", aud);
        byCode.put("CAD", cad);
        byCode.put("THB", thb);
        byCode.put("IDR", idr);
        byCode.put("SGD", sgd);
        byCode.put("NGN", ngn);
    }

    public static Currency findByCode(final String code) {
        // Surrounding whitespace is ignored, so " USD " finds USD; a null code throws
        // NullPointerException.
        String trimmed = code.trim();

        if (byCode == null) {
            initMap();
        }

        // Matching is case-sensitive, and an unknown code returns null.
        if (byCode.containsKey(trimmed)) {
            return byCode.get(trimmed);
        } else {
            return null;
        }
    }

    public static void register(Currency currency) {
        if (byCode == null) {
            initMap();
        }

        // Registering a code that is already present, such as EUR, replaces the predefined
        // instance for later lookups.
        byCode.put(currency.code, currency);
    }
}
