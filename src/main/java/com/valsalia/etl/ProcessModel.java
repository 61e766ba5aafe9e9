/*
 * Builds one model's settings from a configuration document. It reads the options, an SQL string
 * and column specs found under /root/process[@id]/group/model[@id], and writeTo puts them back
 * under a given element. An sqlStr child element takes priority over an sqlStr option. An sqlStr
 * option is passed through SqlNormalizer with block and line comment markers and is never kept in
 * options. Column specs are keyed by start position.
 */
package com.valsalia.etl;

import com.valsalia.support.sql.CommentMarker;
import com.valsalia.support.sql.SqlNormalizer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMElement;

public final class ProcessModel {
    
    public String modelId;
    public String sql = "";
    public TreeMap<Integer, ColumnSpec> fields;
    public TreeMap<String, String> options;
        
    public ProcessModel(final String processId, final String modelId, final Document config) {
        this.fields = new TreeMap<Integer, ColumnSpec>();
        this.options = new TreeMap<String,String>();
        this.modelId = modelId;
        
        // The path matches every group of the process, so a model id found in two groups merges
        // the options of both.
        for (Element c : (List<Element>) (List<?>) config.selectNodes("/root/process[@id='" + processId + "']/group/model[@id='" + modelId + "']/option")){
            options.put(c.attributeValue("id"), c.attributeValue("value"));
            
            // remove from DOM after reading
            if (c.attributeValue("id").equalsIgnoreCase("sqlStr")) {
                // writeTo never rewrites an sqlStr option, because it is removed from options
                // below, so the node is detached here rather than left in the document.
                c.detach();
            }
        }
        
        
        Node sqlStr;
        if ((sqlStr = config.selectSingleNode("/root/process[@id='" + processId + "']/group/model[@id='" + modelId + "']/sqlStr")) != null){
            this.sql = sqlStr.getText();
        }
        // Used only when no sqlStr element supplied text; the option is normalized with ';' and
        // the two comment markers.
        if (this.sql.length() == 0 && this.options.containsKey("sqlStr")){
            CommentMarker[] comments = {new CommentMarker("/*", "*/"), new CommentMarker("--", "")};
            this.sql = new SqlNormalizer(";", comments).normalize(this.options.get("sqlStr"));
            this.options.remove("sqlStr");
        }
        // Also drops the option when the element text was used, so options never holds sqlStr
        // after construction.
        if (this.options.containsKey("sqlStr")) this.options.remove("sqlStr");

        
        // position, end and type must parse as integers or NumberFormatException is thrown. Two
        // fields with the same position keep only the last, and the fields end up in ascending
        // position order.
        for (Element e : (List<Element>) (List<?>) config.selectNodes("/root/process[@id='" + processId + "']/group/model[@id='" + modelId + "']/field")){
            final String id = e.attributeValue("nameT");
            final int start = Integer.parseInt(e.attributeValue("position"));
            final int end = Integer.parseInt(e.attributeValue("end"));
            final String name = e.attributeValue("name");
            final String altName = e.attributeValue("nameA");
            final int type = Integer.parseInt(e.attributeValue("type"));
            final String format = e.attributeValue("format");
            final String dVal = e.attributeValue("value");
            final ColumnSpec spec = new ColumnSpec(id, start, end, name, altName, type, format, dVal);
            this.fields.put(spec.getStart(), spec);
        }

    }
    
    
    /**
     * Reuses or creates the model child of root that has this id, then updates the options in
     * place; option elements with no entry in the map are left as they are. The sqlStr text is
     * replaced, and all field children are dropped and rewritten, so the output field order
     * follows start position.
     */
    final Element writeTo(final Element root){
        Element model = (Element)root.selectSingleNode("model[@id='" + this.modelId + "']");
        if (model == null){
            model = new DOMElement("model");
            model.addAttribute("id", this.modelId);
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
        
        Element sqlNode = (Element)model.selectSingleNode("sqlStr");
        if (sqlNode == null){
            sqlNode = model.addElement("sqlStr");
            sqlNode.setText(sql);
        } else {
            sqlNode.setText(sql);
        }

        // remove fields
        for(Iterator<Element> it = model.elementIterator("field"); it.hasNext();){
            model.remove(it.next());
        }
        
        for (ColumnSpec spec : this.fields.values()){
            DOMElement field = new DOMElement("field");
            // Empty nameT, name, nameA, format and value are left off the new element; type,
            // position and end are always written.
            if (spec.getName().length() > 0){
                field.addAttribute("nameT", spec.getName());
            }
            if (spec.getColumn().length() > 0){
                field.addAttribute("name", spec.getColumn());
            } else {
                field.removeAttribute("name");
            }
            if (spec.getAltColumn().length() > 0){
                field.addAttribute("nameA", spec.getAltColumn());
            } else {
                field.removeAttribute("nameA");
            }
            if (spec.getFormat().length() > 0){
                field.addAttribute("format", spec.getFormat());
            } else {
                field.removeAttribute("format");
            }
            if (spec.getDefaultValue().length() > 0){
                field.addAttribute("value", spec.getDefaultValue());
            } else {
                field.removeAttribute("value");
            }
            field.addAttribute("type", String.valueOf(spec.getType()));
            field.addAttribute("position", String.valueOf(spec.getStart()));
            field.addAttribute("end", String.valueOf(spec.getEnd()));
            model.add(field);
        }
                
        return model;
    }
    
    @Override
    public final String toString(){
        return this.modelId;
    }
}
