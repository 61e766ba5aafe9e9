/*
 * A modal dialog that edits a sorted map of string options, with one labelled text field per entry
 * inside a scroll pane. ok copies every field's text back into the caller's map and hides the
 * dialog; cancel only hides it, so the map keeps its old values. The constructor blocks until
 * either button hides the dialog, after which the caller reads the map it passed or getHashMap.
 */
package com.valsalia.ui;

import com.valsalia.swingui.GridBagPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A generic option dialog for properties implemented as Map<String,String>
 */
public class ETLOptionDialog extends JDialog implements ActionListener {
    
    /**
     * This is the caller's map itself, and ok writes into it.
     */
    private TreeMap<String,String> hashMap;
    /**
     * Holds the same keys as the options map, each pointing to its text field; ok reads the edited
     * values from here.
     */
    private TreeMap<String,JTextField> fieldHashMap;
    
    private JButton ok;
    private JButton cancel;
    
    public ETLOptionDialog (Frame f, TreeMap<String,String> options) {
        super(f,"Edit the options",true);
        // The form is built and packed before setVisible, because setVisible(true) on a modal
        // dialog blocks until the dialog is hidden.
        buildForm(options);
        pack();
        setVisible(true);
    }
    
    private void buildForm(TreeMap<String,String> options) {
        
        // pack uses this fixed preferred size of 240 by 320 whatever the number of options, and
        // the scroll pane takes up longer lists.
        setPreferredSize(new Dimension(240, 320) );
        setLocationByPlatform(true);
        
        hashMap = options;
        
        setLayout(new BorderLayout(6,6));
        
        ok = new JButton("ok");
        ok.addActionListener(this);
        cancel = new JButton("cancel");
        cancel.addActionListener(this);
        
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT,6,6));
        panel.add(cancel);
        panel.add(ok);
        add(panel, BorderLayout.SOUTH);
        
        GridBagPane optionsPanel = new GridBagPane() ;
        
        // build Map
        Iterator it = options.entrySet().iterator();
        fieldHashMap = new TreeMap<String,JTextField>();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            JTextField f = new JTextField((String)pairs.getValue(), 10);
            fieldHashMap.put((String)pairs.getKey(), f);
            optionsPanel.add(f, "nl, label="+pairs.getKey()+", weightx=1, weighty=0.1, fill=BOTH ") ;
        }            
        add (new JScrollPane(optionsPanel), BorderLayout.CENTER) ;
        
        
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource().equals(ok)) {
            // Every field is written back, changed or not; put only replaces values, so the map
            // keeps its key set.
            for (Map.Entry pair : fieldHashMap.entrySet()) {
                JTextField f = (JTextField)pair.getValue();
                hashMap.put((String)pair.getKey(), f.getText());
            }
            setVisible(false);
        } else if (evt.getSource().equals(cancel)) {
            setVisible(false);
        }
    }

    /**
     * @return the hashMap
     */
    public TreeMap<String,String>  getHashMap() {
        return hashMap;
    }

    /**
     * @param hashMap the hashMap to set
     */
    public void setHashMap(TreeMap<String,String>  hashMap) {
        // After a replacement, ok writes the field keys into the new map instead of the one the
        // form was built from.
        this.hashMap = hashMap;
    }

    /**
     * @return the fieldHashMap
     */
    public TreeMap<String,JTextField> getFieldHashMap() {
        return fieldHashMap;
    }

    /**
     * @param fieldHashMap the fieldHashMap to set
     */
    public void setFieldHashMap(TreeMap<String,JTextField> fieldHashMap) {
        // Replacing this map changes which fields ok reads, not which fields the form shows.
        this.fieldHashMap = fieldHashMap;
    }

    /**
     * @return the ok
     */
    public JButton getOk() {
        return ok;
    }

    /**
     * @param ok the ok to set
     */
    public void setOk(JButton ok) {
        // actionPerformed recognises ok by this field, so a replacement acts as ok only if it also
        // has this dialog as a listener.
        this.ok = ok;
    }

    /**
     * @return the cancel
     */
    public JButton getCancel() {
        return cancel;
    }

    /**
     * @param cancel the cancel to set
     */
    public void setCancel(JButton cancel) {
        this.cancel = cancel;
    }
}
