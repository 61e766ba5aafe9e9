/*
 * Modal dialog that writes LDR files for a chosen database connection, an optional catalog, schema
 * and table pattern, and an insert mode, then builds ETL models from those files. For each file,
 * actionPerformed derives a table name, puts a new ProcessModel into a config group of the
 * "default" process read from the /etlTemplate.xml template, and picks the group by the table
 * name's first letter, falling back to "common". The updated document is then written to a
 * temporary XML file and opened in the main application. The constructor calls setVisible(true) on
 * a modal dialog, so it returns only once the dialog is closed.
 */
package com.valsalia.ui;

import com.valsalia.internal.impairment.LdrLayoutRegistrar;
import com.valsalia.etl.ConfigGroup;
import com.valsalia.etl.ETLProcessList;
import com.valsalia.etl.EtlProcess;
import com.valsalia.etl.LdrFileFilter;
import com.valsalia.etl.LdrScriptWriter;
import com.valsalia.etl.ProcessModel;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.util.DataMappingReader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * Dialog that writes LDR files for a database schema and builds an ETL
 * process structure from them.
 */
public class LdrBuilderDialog extends JDialog implements ActionListener {

    /**
     * The text is parsed with new URL, toURI and new File, so it must be a file URL that names a
     * directory.
     */
    JTextField destinationPath;
    JTextField catalog;
    JTextField schemaPattern;
    JTextField tableNamePattern;
    JComboBox connectionComboBox;
    JButton dbBrowserButton;
    JButton okButton;
    JButton cancelButton;
    JComboBox modeComboBox;
    ETLApplicationUI eTLApplicationUI;

    /**
     * Instantiates a new LDR-Builder Dialog.
     *
     * @param eTLApplicationUI the parent container
     */
    public LdrBuilderDialog(ETLApplicationUI eTLApplicationUI) {
        super(eTLApplicationUI.getFrame());
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("Import Target Schema Structure");
        this.setLocationByPlatform(true);
        this.setModal(true);

        //data
        this.eTLApplicationUI = eTLApplicationUI;
        this.destinationPath = new JTextField("file:/app/fsoper/fxfprod/valsalia-ETLTools/etl/ldr/");
        this.catalog = new JTextField();
        this.schemaPattern = new JTextField();
        this.tableNamePattern = new JTextField();
        // The connection list is a snapshot taken at construction; connections added to
        // ETLConnectionMap later are not offered.
        this.connectionComboBox = new JComboBox(ETLConnectionMap.values().toArray(new ETLConnection[0]));
        this.dbBrowserButton = new JButton("...");
        this.dbBrowserButton.setToolTipText("Browse the selected database.");
        // The action commands are set, but actionPerformed tells the buttons apart by event
        // source, not by command.
        this.dbBrowserButton.setActionCommand("BROWSE_DATABASE");
        this.dbBrowserButton.addActionListener(this);

        this.okButton = new JButton("execute");
        this.okButton.setActionCommand("EXECUTE");
        this.okButton.addActionListener(this);
        this.okButton.setDefaultCapable(true);
        this.cancelButton = new JButton("cancel");
        this.cancelButton.setActionCommand("CANCEL");
        this.cancelButton.addActionListener(this);

        // Index 0 is selected below, so "TRUNCATE" is the default mode; the chosen text is passed
        // unchanged to LdrScriptWriter.
        String[] entries = {"TRUNCATE", "APPEND"};
        this.modeComboBox = new JComboBox(entries);
        this.modeComboBox.setToolTipText("Select the mode used for inserting the data.");
        this.modeComboBox.setSelectedIndex(0);


        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        buttons.add(cancelButton);
        buttons.add(okButton);

        GridBagPane panel = new GridBagPane();
        panel.add(connectionComboBox, "label=Connection:, fill=BOTH, weightx=1, weighty=0");
        panel.add(dbBrowserButton, "fill=NONE, weightx=0, weighty=0, preferedSize=24 24, size=24 24");
        panel.add(destinationPath, "nl, label=LDR File Path:, fill=BOTH, weightx=1, weighty=0");
        panel.add(catalog, "nl, label=Catalog:, fill=BOTH, weightx=1, weighty=0");
        panel.add(schemaPattern, "nl, label=Schema pattern:, fill=BOTH, weightx=1, weighty=0");
        panel.add(tableNamePattern, "nl, label=Table name pattern:, fill=BOTH, weightx=1, weighty=0");
        panel.add(modeComboBox, "nl, label=Insert mode:, fill=BOTH, weightx=1, weighty=0");

        //layout
        this.setLayout(new BorderLayout(6, 6));
        this.add(panel, BorderLayout.CENTER);
        this.add(buttons, BorderLayout.SOUTH);

        //show dialog
        this.pack();
        // Called after pack, this fixed size replaces the packed size.
        this.setSize(480, 360);
        this.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final Object source = ae.getSource();

        // The whole build runs inside this handler; every exception is caught below, so the cursor
        // reset at the end is always reached.
        if (source.equals(this.okButton)) {
            final LdrBuilderDialog dialog = this;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String ldrDestination = destinationPath.getText();
            String cat = catalog.getText();
            String schema = schemaPattern.getText();
            String table = tableNamePattern.getText();
            String mode = modeComboBox.getSelectedItem().toString();

            // Blank catalog, schema and table fields are passed to the writer as null rather than
            // as empty strings.
            if (cat.length() == 0) {
                cat = null;
            }
            if (schema.length() == 0) {
                schema = null;
            }
            if (table.length() == 0) {
                table = null;
            }
            try {
                // execute
                ETLConnection selectedConnection = (ETLConnection) connectionComboBox.getSelectedItem();
                try {
                    LdrScriptWriter.writeLdrFiles(selectedConnection.getConnection(), ldrDestination, cat, schema, table, mode);
                } finally {
                    // The connection is closed whether or not the write succeeds.
                    selectedConnection.close();
                }

                // read template
                Document document = DataMappingReader.readDocument("/etlTemplate.xml");
                // Models added to processList are later written back together with this same
                // document.
                ETLProcessList processList = new ETLProcessList(document);

                URL url = new URL(ldrDestination);
                URI uri = url.toURI();
                File ldrDir = new File(uri);

                LdrFileFilter filter = new LdrFileFilter();
                // listFiles returns null when the path is not a directory, and the loop then
                // throws into the general catch.
                File[] fileList = ldrDir.listFiles(filter);
                EtlProcess process;
                ConfigGroup template;
                ConfigGroup accountModels;
                ConfigGroup loanModels;
                ConfigGroup savingModels;
                ConfigGroup moneymarketModels;
                ConfigGroup defaultModels;
                String tableName;
                int begin;
                int end;

                for (File file : fileList) {
                    // extract the table name from the file name, e.g. "schema.table.ldr"
                    tableName = file.getName();
                    // For "table.ldr", begin and end are both 5, so the else branch keeps
                    // substring(0, 5), which is "table"; for "S1.loans.ldr", begin is 2 and end is
                    // 8, giving "loans".
                    begin = tableName.indexOf(".");
                    end = tableName.lastIndexOf(".ldr");
                    if (begin < end) {
                        tableName = tableName.substring(begin + 1, end);
                    } else {
                        tableName = tableName.substring(0, begin);
                    }
                    // template process
                    process = processList.get("default");

                    accountModels = process.models.get("account");
                    loanModels = process.models.get("loan");
                    savingModels = process.models.get("saving");
                    moneymarketModels = process.models.get("moneymarket");
                    defaultModels = process.models.get("common");
                    // create a config group as default
                    if (defaultModels == null) {
                        defaultModels = new ConfigGroup("common");
                        process.models.put(defaultModels.name, defaultModels);
                    }
                    // start with the default group
                    template = defaultModels;
                    // find template
                    if (tableName.startsWith("a") || tableName.startsWith("A")) {
                        template = accountModels;
                    } else if (tableName.startsWith("l") || tableName.startsWith("L")) {
                        template = loanModels;
                    } else if (tableName.startsWith("s") || tableName.startsWith("S")) {
                        template = savingModels;
                    } else if (tableName.startsWith("m") || tableName.startsWith("M")) {
                        template = moneymarketModels;
                    }
                    // when template is null set to default template
                    if (template == null) {
                        template = defaultModels;
                    }
                    // check duplicate models
                    if (!template.subGroups.containsKey(tableName)) {
                        // create this model
                        ProcessModel model = new ProcessModel(process.name, tableName, document);
                        // copy configuration fields
                        model.options.put("program", file.toURI().toASCIIString());
                        model.sql = "";
                        // register the model
                        LdrLayoutRegistrar.register(model);
                        // add model to template group
                        template.subGroups.put(model.modelId, model);
                    }
                }

                // create temp file for xml
                File tmpEtlFile = File.createTempFile("etl", ".xml");
                ETLApplicationUI.writeMapToXML(tmpEtlFile, document, processList);
                // The in-memory document is passed to doopen, not the temporary file.
                eTLApplicationUI.doopen(document);
            } catch (MalformedURLException ex) {
                Logger.getLogger(LdrBuilderDialog.class.getName()).log(Level.SEVERE, null, ex);
                ErrorDialog.show(dialog, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(LdrBuilderDialog.class.getName()).log(Level.SEVERE, null, ex);
                ErrorDialog.show(dialog, ex);
            } catch (IOException ex) {
                Logger.getLogger(LdrBuilderDialog.class.getName()).log(Level.SEVERE, null, ex);
                ErrorDialog.show(dialog, ex);
            } catch (DocumentException ex) {
                Logger.getLogger(LdrBuilderDialog.class.getName()).log(Level.SEVERE, null, ex);
                ErrorDialog.show(dialog, ex);
            } catch (Exception e) {
                Logger.getLogger(LdrBuilderDialog.class.getName()).log(Level.SEVERE, null, e);
                ErrorDialog.show(dialog, e);
            }

            // finalize
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } // browse
        else if (source.equals(this.dbBrowserButton)) {
            // The database browser opens with this dialog as its owner.
            new DatabaseMapDialog(this);
        } // cancel the action
        else if (source.equals(this.cancelButton)) {
            // Only cancel, or the window's close box, disposes the dialog; it stays open after an
            // execute run, whether that run succeeds or fails.
            this.dispose();
        }
    }
}
