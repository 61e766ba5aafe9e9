package com.valsalia.cashflowengine.configuration;

/**
 * A named script (e.g. a Groovy rate formula) that InterestPeriod evaluates; registered in
 * CurveRegistry by id.
 */
public class Script {

    public String id;
    /**
     * The language the text is written in, e.g. Groovy.
     */
    public String language;
    public String text;

    public Script(String id, String language, String text) {
        this.id = id;
        this.language = language;
        this.text = text;
    }
}
