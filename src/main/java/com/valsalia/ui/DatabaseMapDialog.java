/*
 * Edits the list of database connections kept in ETLConnectionMap. The constructor copies the map
 * into a list model, selecting an entry loads it into a DatabasePane, and save writes the list
 * back to the map and then to a chosen XML file. The dialog is the action listener for its own
 * add, delete and save buttons and for the pane, and it dispatches on the action command. It is
 * modal and shown in its constructor, so the constructor returns only after the window closes.
 * Until save runs, additions and deletions change only the list model.
 */
package com.valsalia.ui;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.FileUtil;
import com.valsalia.swingui.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.DocumentException;

public class DatabaseMapDialog extends JDialog implements ActionListener, ListSelectionListener {

    /**
     * The working copy of the connections; ETLConnectionMap changes only when save copies this
     * model into it.
     */
    DefaultListModel listModel = new DefaultListModel();
    JList databaseList = new JList(listModel);
    JButton addButton = new JButton();
    JButton deleteButton = new JButton();
    JButton saveButton = new JButton();
    DatabasePane databasePane = new DatabasePane();

    /**
     * Builds and shows the dialog for a Frame owner. The Dialog-owner constructor below repeats
     * the same steps.
     */
    public DatabaseMapDialog(Frame owner) {
        super(owner);
        Dimension iconDimension = new Dimension(32, 32);
        addButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/addCanvas.png")));
        addButton.setIconTextGap(0);
        addButton.setSize(iconDimension);
        addButton.setPreferredSize(iconDimension);
        addButton.addActionListener(this);
        addButton.setActionCommand("ADD");

        deleteButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/removeCanvas.png")));
        deleteButton.setIconTextGap(0);
        deleteButton.setSize(iconDimension);
        deleteButton.setPreferredSize(iconDimension);
        deleteButton.addActionListener(this);
        deleteButton.setActionCommand("DELETE");

        saveButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/save.png")));
        saveButton.setIconTextGap(0);
        saveButton.setSize(iconDimension);
        saveButton.setPreferredSize(iconDimension);
        saveButton.addActionListener(this);
        saveButton.setActionCommand("SAVE");

        // Also listens to the pane, so the APPLY and CANCEL commands handled in actionPerformed
        // can come from it.
        databasePane.addActionListener(this);

        JPanel databasePanel = new JPanel(new VerticalFlowLayout(0, 2, 2));
        databasePanel.add(new JScrollPane(databaseList));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        buttonPanel.add(saveButton);
        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);
        databasePanel.add(buttonPanel);

        this.add(databasePanel, BorderLayout.WEST);
        this.add(databasePane, BorderLayout.CENTER);
        databaseList.setMinimumSize(new Dimension(100, 240));
        // The list's viewport keeps the 100 x 240 size, so a longer list scrolls within it.
        databaseList.getParent().setPreferredSize(new Dimension(100, 240));
        databaseList.addListSelectionListener(this);
        this.setTitle("Configure the Database Connections");
        this.setModal(true);
        // The list is filled before setVisible because, for a modal dialog, that call does not
        // return until the window closes.
        for (ETLConnection database : ETLConnectionMap.values()) {
            listModel.addElement(database);
        }
        this.pack();
        this.setVisible(true);
    }

    /**
     * Same construction as the Frame constructor; DatabaseBrowserDialog opens the dialog through
     * this one, passing itself as owner.
     */
    public DatabaseMapDialog(Dialog owner) {
        super(owner);
        Dimension iconDimension = new Dimension(32, 32);
        addButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/addCanvas.png")));
        addButton.setIconTextGap(0);
        addButton.setSize(iconDimension);
        addButton.setPreferredSize(iconDimension);
        addButton.addActionListener(this);
        addButton.setActionCommand("ADD");

        deleteButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/removeCanvas.png")));
        deleteButton.setIconTextGap(0);
        deleteButton.setSize(iconDimension);
        deleteButton.setPreferredSize(iconDimension);
        deleteButton.addActionListener(this);
        deleteButton.setActionCommand("DELETE");

        saveButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/save.png")));
        saveButton.setIconTextGap(0);
        saveButton.setSize(iconDimension);
        saveButton.setPreferredSize(iconDimension);
        saveButton.addActionListener(this);
        saveButton.setActionCommand("SAVE");

        databasePane.addActionListener(this);

        JPanel databasePanel = new JPanel(new VerticalFlowLayout(0, 2, 2));
        databasePanel.add(new JScrollPane(databaseList));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        buttonPanel.add(saveButton);
        buttonPanel.add(addButton);
        buttonPanel.add(deleteButton);
        databasePanel.add(buttonPanel);

        this.add(databasePanel, BorderLayout.WEST);
        this.add(databasePane, BorderLayout.CENTER);
        databaseList.setMinimumSize(new Dimension(100, 240));
        databaseList.getParent().setPreferredSize(new Dimension(100, 240));
        databaseList.addListSelectionListener(this);
        this.setTitle("Configure the Database Connections");
        this.setModal(true);
        for (ETLConnection database : ETLConnectionMap.values()) {
            listModel.addElement(database);
        }
        this.pack();
        this.setVisible(true);
    }

    public void save() {
        // The map is replaced by the list before the file is chosen, so the changes, deletions
        // included, reach the map even if the user cancels the file choice.
        ETLConnectionMap.values().clear();
        ETLConnectionMap.addAll(listModel.toArray());
        File xmlFile = FileUtil.chooseSaveFile(this, null, "Save ETL database file", "XML files", "*.xml");
        try {
            ETLConnectionMap.writeToFile(xmlFile);
        } catch (DocumentException ex) {
            ErrorDialog.show(this, ex);
            Logger.getLogger(DatabaseMapDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(DatabaseMapDialog.class.getName()).log(Level.SEVERE, null, ex);
            ErrorDialog.show(this, ex);
        } catch (IOException ex) {
            Logger.getLogger(DatabaseMapDialog.class.getName()).log(Level.SEVERE, null, ex);
            ErrorDialog.show(this, ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == databaseList) {
            // Selection events that are still adjusting are ignored, so the pane is loaded only
            // once the selection settles; an emptied selection, as after a delete, leaves it as is.
            if (!e.getValueIsAdjusting() && databaseList.getSelectedValue() != null) {
                ETLConnection database = (ETLConnection) databaseList.getSelectedValue();
                databasePane.setDatabase(database);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ETLConnection database = null;
        // Only events whose source is a JButton are handled, and commands are matched ignoring
        // case.
        if (e.getSource() instanceof JButton) {
            if (e.getActionCommand().equalsIgnoreCase("APPLY")) {
                // Selecting the pane's connection fires valueChanged, which loads that same
                // connection back into the pane.
                databaseList.setSelectedValue(databasePane.getDatabase(), true);
            } else if (e.getActionCommand().equalsIgnoreCase("CANCEL")) {
                // Reloads the pane from the connection still selected in the list.
                database = (ETLConnection) databaseList.getSelectedValue();
                databasePane.setDatabase(database);
            } else if (e.getActionCommand().equalsIgnoreCase("ADD")) {
                // The new entry is appended and selected, and the selection loads it into the
                // pane.
                database = new ETLConnection("new Database");
                listModel.addElement(database);
                databaseList.setSelectedValue(database, true);
            } else if (e.getActionCommand().equalsIgnoreCase("DELETE")) {
                database = (ETLConnection) databaseList.getSelectedValue();
                listModel.removeElement(database);
                // Deleting the first entry selects the new first one. On an emptied list, index 0
                // does not exist, so nothing is selected and the pane keeps showing the deleted
                // connection.
                databaseList.setSelectedIndex(0);
            } else if (e.getActionCommand().equalsIgnoreCase("SAVE")) {
                save();
            }
        }
    }
}
