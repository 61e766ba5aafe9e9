/*
 * A tabbed Swing form that edits one ETLConnection held in the public database field. The
 * Connection tab holds the name, driver class, URL, timeout, maximum connections and credentials.
 * The Properties tab shows the driver's property info and is rebuilt each time it is selected.
 * Selecting a driver refills the URL list from that driver's templates, and selecting a URL stores
 * it on the connection. getDatabase copies the whole form into the connection, setDatabase loads a
 * connection into the form, connect tests a live connection, and apply and cancel reach outside
 * listeners added through addActionListener.
 */
package com.valsalia.ui;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.swingui.GridBagPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class DatabasePane extends JTabbedPane implements ActionListener, ItemListener {

    // Field Definitions...
    public static final String[] columnNames = new String[]{"name", "value", "default", "required", "description"};

    JTextField nameTextField = new JTextField();
    JComboBox driverClassNameComboBox = new JComboBox();
    /**
     * Both number fields are read with Integer.parseInt in getDatabase, so text such as "" or
     * "abc" makes that call throw NumberFormatException.
     */
    JTextField timeoutField = new JTextField("100");
    JTextField maxConnectionsField = new JTextField("50");
    JComboBox urlComboBox = new JComboBox();
    JTextField userNameTextField = new JTextField();
    JPasswordField passwordTextField = new JPasswordField();

    JTable propertiesTable = new JTable();

    JButton cancelButton = new JButton("cancel");
    JButton connectButton = new JButton("connect");

    JButton applyButton = new JButton("apply");

    /**
     * The constructor creates a default connection, so listeners and the Properties tab always
     * have a target before setDatabase replaces it.
     */
    public ETLConnection database;

    public DatabasePane() {
        super();
        Dimension size = new Dimension(480, 280);

        // make the combo boxes editable and set the size
        driverClassNameComboBox.setEditable(true);
        // Editable boxes let the user type a driver or URL that is not listed; getSelectedItem
        // then returns the typed text.
        urlComboBox.setEditable(true);
        setPreferredSize(size);
        setSize(size);

        // set the commands to the buttons
        applyButton.setActionCommand("APPLY");
        connectButton.setActionCommand("CONNECT");
        cancelButton.setActionCommand("CANCEL");
        
        database = new ETLConnection("default");
        
        for (String driverClassName : ETLConnection.getDriverClassNameList())
        {
            driverClassNameComboBox.addItem(driverClassName);
        }
        // Adding the first item to a JComboBox selects it, so this is null only when the driver
        // list is empty. The fresh connection takes that driver, whose URL templates are listed.
        if (driverClassNameComboBox.getSelectedItem()!=null) {
            database.driverClassName = driverClassNameComboBox.getSelectedItem().toString();
            populateUrlComboBox();
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 2));
        buttons.add(cancelButton);
        buttons.add(connectButton);
        buttons.add(applyButton);
        add(buttons, BorderLayout.SOUTH);

        // layout Components
        GridBagPane pane = new GridBagPane();
        pane.add(nameTextField, "label=Name:, tooltip=Name of the Database Connection, weightx=1, weighty=0, fill=BOTH");
        pane.add(driverClassNameComboBox, "nl, label=Classname:, tooltip=Driver Class Name of the Database Connection, weightx=1, weighty=0, fill=BOTH");
        pane.add(urlComboBox, "nl, label=Url:, tooltip=Url of the Database Connection, weightx=1, weighty=0, fill=BOTH");
        pane.add(timeoutField, "nl, label=Timeout:, tooltip=Timeout for getting a new connection, weightx=1, weighty=0, fill=VERTICAL, size=96 18");
        pane.add(maxConnectionsField, "nl, label=max. Connections:, tooltip=Name of the Database Connection, weightx=1, weighty=0, fill=VERTICAL, size=96 18");
        pane.add(userNameTextField, "nl, label=Username:, weightx=1, weighty=0, fill=BOTH");
        pane.add(passwordTextField, "nl, label=Password:, weightx=1, weighty=0, fill=BOTH");
        
        pane.add(buttons, "nl, gridwidth=2, fill=BOTH");
        
        // add panes to tabs
        addTab("Connection", pane);
        addTab("Properties", new JScrollPane(propertiesTable));

        // fill the properties table when its tab gets selected
        addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // Index 1 is the Properties tab, the second tab added by addTab.
                if (getSelectedIndex() == 1) {
                    // The current credentials are copied in before the property query, while the
                    // driver and URL come from what the combo listeners last stored.
                    database.properties.put("user", userNameTextField.getText());
                    database.properties.put("password", new String(passwordTextField.getPassword()));
                    String[][] content = database.getPropertyInfoArr();
                    DefaultTableModel tableModel = new DefaultTableModel(content, columnNames);
                    propertiesTable.setModel(tableModel);
                    // With auto resize off, the columns keep their widths and the scroll pane can
                    // scroll sideways.
                    propertiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                }
            }
        });

        // add some listeners to the components
        driverClassNameComboBox.addItemListener(this);
        // The item listeners are registered only after the first fill, so the addItem calls above
        // do not run itemStateChanged.
        urlComboBox.addItemListener(this);

        // This pane listens to all three buttons, but actionPerformed acts only on connect.
        cancelButton.addActionListener(this);
        connectButton.addActionListener(this);
        applyButton.addActionListener(this);

    }
    
    public static void main(String[] args) {
        JFrame d = new JFrame();
        DatabasePane pane = new DatabasePane();
        d.getContentPane().add(pane);
        d.pack();
        d.setVisible(true);
    }
    @Override
    public void itemStateChanged(ItemEvent evt) {
        // Changing the selection fires DESELECTED for the old item and then SELECTED for the new
        // one; only SELECTED is handled. For example, switching from driver A to B stores B and
        // refills the URLs once.
        if (evt.getSource().equals(driverClassNameComboBox) && evt.getStateChange() == ItemEvent.SELECTED) {
            database.driverClassName = evt.getItem().toString();
            populateUrlComboBox();
        } else if (evt.getSource().equals(urlComboBox) && evt.getStateChange() == ItemEvent.SELECTED) {
            database.url = evt.getItem().toString();
        }
    }

    // fills the url list with the current url and the templates of the selected driver
    private void populateUrlComboBox() {
        String[] urls;

        // Once the URL box has a listener, the first item added becomes selected and its SELECTED
        // event writes it to database.url. The current URL therefore keeps its value, and without
        // one the first template becomes the URL.
        urlComboBox.removeAllItems();
        if (database != null) {
            if (database.url != null) {
                urlComboBox.addItem(database.url);
            }
            if (database.driverClassName != null) {
                // A driver with no entry in the template map gives null, which leaves only the
                // current URL in the list.
                urls = ETLConnection.driverUrlTemplates.get(database.driverClassName);

                if (urls != null) {
                    for (String url : urls) {
                        urlComboBox.addItem(url);
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource().equals(this.connectButton)) {
            // The form is copied into the connection first, so the test uses what is on screen; a
            // NumberFormatException from that call is outside the try and leaves this method.
            getDatabase();
            Connection con = null;
            try {
                con = database.getConnection();
                // isValid waits up to 5 seconds, and the result is only printed to standard
                // output.
                System.out.println(con.isValid(5));
            } catch (AbstractMethodError e) {
                // Drivers built against older JDBC versions that lack isValid throw
                // AbstractMethodError, which is logged at INFO instead of SEVERE.
                Logger.getLogger(DatabasePane.class.getName()).log(Level.INFO, "Driver does not support connection.isValid(5)!", e);
            } catch (Exception e) {
                Logger.getLogger(DatabasePane.class.getName()).log(Level.SEVERE, null, e);
            } finally {
                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(DatabasePane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    /**
     * Get all properties from the form and set them to the current database
     * @return the current database
     */
    public ETLConnection getDatabase() {
        // The fields of the same ETLConnection object are overwritten and that object is returned.
        // Both combo boxes need a selection, or toString throws NullPointerException, and "100" in
        // the timeout field becomes timeout 100.
        database.name = nameTextField.getText();
        database.driverClassName = driverClassNameComboBox.getSelectedItem().toString();
        database.timeout = Integer.parseInt(timeoutField.getText());
        database.maxThreads = Integer.parseInt(maxConnectionsField.getText());
        database.url = urlComboBox.getSelectedItem().toString();
        // The credentials use the keys "user" and "password", the same keys the Properties tab
        // writes.
        database.properties.put("user", userNameTextField.getText());
        database.properties.put("password", new String(passwordTextField.getPassword()));
        return database;
    }

    /**
     * Set the current database and show its properties in the form
     * @param value the database to show
     */
    public void setDatabase(ETLConnection value) {
        // The field is set first so that the driver selection below, through itemStateChanged,
        // writes to the new connection and refills the URL list. That refill happens only when the
        // driver differs from the one shown, and it comes before the URL is selected so the refill
        // cannot replace it.
        database = value;
        nameTextField.setText(value.name);
        driverClassNameComboBox.setSelectedItem(value.driverClassName);
        timeoutField.setText(String.valueOf(value.timeout));
        maxConnectionsField.setText(String.valueOf(value.maxThreads));
        urlComboBox.setSelectedItem(value.url);
        // A missing property gives null, and setText(null) empties the field.
        userNameTextField.setText(value.properties.getProperty("user"));
        passwordTextField.setText(value.properties.getProperty("password"));
    }

    /**
     * Only apply and cancel are forwarded, so connect stays handled inside the pane.
     */
    public void addActionListener(ActionListener listener) {
        applyButton.addActionListener(listener);
        cancelButton.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        applyButton.removeActionListener(listener);
        cancelButton.removeActionListener(listener);
    }
}
