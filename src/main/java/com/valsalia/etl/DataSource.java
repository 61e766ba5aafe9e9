/*
 * Abstract row source: it saves and loads its settings as a dom4j element, is opened, then yields
 * each row as an Object array.
 */
package com.valsalia.etl;

import org.dom4j.Element;

public abstract class DataSource {
        
    public abstract Element writeTo(final Element root);
    public abstract void readFrom(final Element config);
    public abstract void open();
    public abstract Object[] next();
    public abstract boolean isStarted();
}
