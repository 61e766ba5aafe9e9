/*
 * Fills a table with a sorted copy of one application's settings and edits only that table. Only
 * save touches the shared Properties: it rebuilds them from the rows and writes the file. Cancel
 * and closing the window leave the settings unchanged.
 */
package com.valsalia.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 *
 * A modal dialog listing the settings of an application as key/value rows; save writes the
 * edited rows back (a row with an empty key is dropped) and stores them in the settings file.
 *
 */
public class SettingsEditor extends JDialog {

    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"key", "value"}, 0);
    private final JTable table = new JTable(model);

    public SettingsEditor(Frame owner, String appName) {
        super(owner, appName + " settings", true);
        // getInstance replaces the shared current settings whenever appName differs from the
        // application that is loaded now.
        final Settings settings = Settings.getInstance(appName);
        // The TreeMap sorts the rows by key, so the file's order does not matter.
        for (Map.Entry<Object, Object> entry : new TreeMap<>(settings.getProperties()).entrySet()) {
            model.addRow(new Object[]{entry.getKey(), entry.getValue()});
        }

        JButton addButton = new JButton("add");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.addRow(new Object[]{"", ""});
            }
        });
        JButton saveButton = new JButton("save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An open cell editor still holds the value being typed; stopping it first commits
                // that value to the model before the rows are read.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                Properties properties = settings.getProperties();
                // Clearing first means that a deleted row removes its key and a renamed key drops
                // the old one. When two rows share a key, the later row wins.
                properties.clear();
                for (int i = 0; i < model.getRowCount(); i++) {
                    String key = String.valueOf(model.getValueAt(i, 0)).trim();
                    if (!key.isEmpty()) {
                        properties.setProperty(key, String.valueOf(model.getValueAt(i, 1)));
                    }
                }
                // A write failure is only logged, and the dialog closes anyway.
                settings.writeToFile();
                dispose();
            }
        });
        JButton cancelButton = new JButton("cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        buttonPane.add(addButton);
        buttonPane.add(cancelButton);
        buttonPane.add(saveButton);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }
}
