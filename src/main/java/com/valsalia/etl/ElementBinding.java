/*
 * Abstract binding that saves its settings to, and loads them from, a dom4j element.
 */
package com.valsalia.etl;

import org.dom4j.Element;

public abstract class ElementBinding {

    public abstract Element writeTo(final Element root);
    public abstract void readFrom(final Element config);    
}
