/*
 * Pairs a DataSource with an ElementBinding and string options under a random UUID id. writeTo
 * finds or creates a model2 element with that id under root and updates or adds one option element
 * per entry. It then lets the source and the binding write their own children into that element,
 * so both must be set before writeTo is called.
 */
package com.valsalia.etl;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.dom.DOMElement;

public final class SecondaryModel {
    public DataSource source;
    public ElementBinding binding;
    public TreeMap<String, String> options;    
    public String uuid;
    
    public SecondaryModel(){
        this.options = new TreeMap<String,String>();
        // A new id for each instance, so each object writes to its own model2 element and lookups
        // by id find the same element on later writes.
        this.uuid = UUID.randomUUID().toString();
    }
    
    public final Element writeTo(final Element root){
        Element model = (Element)root.selectSingleNode("model2[@id='" + this.uuid + "']");
        if (model == null){
            model = new DOMElement("model2");
            model.addAttribute("id", this.uuid);
            root.add(model);
        }
        for (Map.Entry<String,String> option : this.options.entrySet()){
            Element node = (Element)model.selectSingleNode("option[@id='" + option.getKey() + "']");
            if (node == null){
                Element opt = new DOMElement("option");
                opt.addAttribute("id", option.getKey());
                opt.addAttribute("value", option.getValue());
                model.add(opt);
            } else {
                node.setAttributeValue("value", option.getValue());
            }
        }
        
        source.writeTo(model);
        binding.writeTo(model);
        
        return model;
    }
    
    @Override
    public final String toString(){
        return this.uuid;
    }
}
