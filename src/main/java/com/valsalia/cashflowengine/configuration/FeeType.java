/*
 * Pairs a fee type id with a name; the no-argument form has a null id and the empty default name.
 */
package com.valsalia.cashflowengine.configuration;

public class FeeType {

    public String id;
    public String name;
    public static final String FEE_TYPE_DEFAULT = "";

    public FeeType() {
        this.name = FEE_TYPE_DEFAULT;
        this.id = null;
    }

    public FeeType(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
