/*
 * Browses the tables of a configured database connection. A combo box lists the connections held
 * in ETLConnectionMap, and refreshTree reads the chosen connection's catalogs, schemas and tables
 * into a tree, with each catalog node holding its schemas and each schema node holding its tables.
 * A right click on a selected table node opens a separate column dialog, whose select button
 * copies that table's select statement to the system clipboard. The two constructors build the
 * same window and differ only in the owner type; each shows the dialog and then queues the first
 * tree fill. printResultSet and main stand apart from the window and are not called by it.
 */
package com.valsalia.ui;

import com.valsalia.etl.database.ETLCatalog;
import com.valsalia.etl.database.ETLColumn;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.etl.database.ETLSchema;
import com.valsalia.etl.database.ETLTable;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.StringTransferable;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.dom4j.DocumentException;

public class DatabaseBrowserDialog extends JDialog{
    
    /**
     * Starts with no nodes; refreshTree replaces the whole model each time, and the hidden root
     * makes catalogs the top level.
     */
    private JTree tree = new JTree((Object[]) null);
    /**
     * Filled once, when the dialog is built, from a snapshot of ETLConnectionMap.values().
     * Connections added or removed later, as in DatabaseMapDialog, do not appear here until a new
     * browser is opened.
     */
    private JComboBox comboBox = new JComboBox(ETLConnectionMap.values().toArray(new ETLConnection[0]));
    private JButton databaseConfigureButton = new JButton();
    private JButton refreshButton = new JButton();
    
    /**
     * Builds and shows the browser for a Frame owner. The Dialog-owner constructor repeats every
     * step, so a change to one must be made to both.
     */
    DatabaseBrowserDialog(Frame owner) {
        super(owner);
        
        tree.setRootVisible(false);
        tree.setEditable(false);
        tree.setAutoscrolls(true);
        tree.setScrollsOnExpand(true);

        // Only mouseClicked acts; the other four methods are empty because MouseListener requires
        // them.
        tree.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts on the right button only, and on the node already selected in the tree
                // rather than on the node under the pointer. With nothing selected the click is
                // ignored.
                if (e.getButton() == MouseEvent.BUTTON3 && tree.getSelectionPath() != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
                    // Catalog and schema nodes are skipped; only table nodes open the column
                    // dialog.
                    if (node.getUserObject() instanceof ETLTable) {
                        final ETLTable table = (ETLTable) node.getUserObject();
                        // A new dialog with no owner is made on every such click, so several
                        // column windows can be open at once; each is disposed when closed.
                        final JDialog dialog = new JDialog();
                        dialog.setLayout(new BorderLayout(6, 6));
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        StringBuilder stringBuilder = new StringBuilder();
                        // The title is the type, then catalog, schema and table joined by dots,
                        // with the catalog left out when its name is null. For type TABLE, a null
                        // catalog, schema public and table orders, it reads "TABLE:
                        // public.orders".
                        stringBuilder.append(table.type).append(": ");
                        if (table.schema.catalog.name != null) {
                            stringBuilder.append(table.schema.catalog.name).append(".");
                        }
                        stringBuilder.append(table.schema.name).append(".").append(table.name);
                        dialog.setTitle(stringBuilder.toString());

                        JButton select = new JButton("select");
                        JButton insert = new JButton("insert");
                        JButton create = new JButton("create");
                        JButton loader = new JButton("loader");

                        select.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // The statement is that of the table shown in this dialog, whatever
                                // is selected in the tree by now. Only the select button has an
                                // action; insert, create and loader do nothing when pressed.
                                copyToClipBoard(table.getSimpleSelectStatement(false));
                            }
                        });

                        // One row of four equal cells holds the four buttons side by side.
                        JPanel propertyPanel = new JPanel(new GridLayout(1, 4, 2, 2));
                        propertyPanel.add(select);
                        propertyPanel.add(insert);
                        propertyPanel.add(create);
                        propertyPanel.add(loader);

                        DefaultTableModel columnTableModel = new DefaultTableModel();

                        columnTableModel.addColumn("#");
                        columnTableModel.addColumn("name");
                        columnTableModel.addColumn("type");
                        columnTableModel.addColumn("length");
                        columnTableModel.addColumn("precision");
                        columnTableModel.addColumn("nullable");
                        columnTableModel.addColumn("remarks");

                        // One row per column, in the order the table yields its columns; the row
                        // sorter set below lets the user reorder rows by clicking a header without
                        // changing the model.
                        for (ETLColumn column : table.values()) {
                            columnTableModel.addRow(new Object[]{column.position, column.name, column.typeName, column.length, column.precision, column.isNullable, column.description});
                        }
                        JTable columnTable = new JTable(columnTableModel);
                        columnTable.setPreferredScrollableViewportSize(new Dimension(320, 160));
                        columnTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

                        columnTable.setAutoCreateRowSorter(true);

                        dialog.add(new JScrollPane(columnTable), BorderLayout.CENTER);
                        dialog.add(propertyPanel, BorderLayout.SOUTH);
                        dialog.pack();
                        dialog.setVisible(true);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        
        // A change of connection fires DESELECTED for the old item and SELECTED for the new one.
        // Acting only on SELECTED rebuilds the tree once per change, without force.
        comboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    refreshTree(false);
                }
            }
        });
        
        Dimension dimension = new Dimension(36,36);
        
        databaseConfigureButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/edit.png")));
        databaseConfigureButton.setIconTextGap(0);
        databaseConfigureButton.setToolTipText("Configure the Database Connections");
        databaseConfigureButton.setPreferredSize(dimension);
        databaseConfigureButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showDatabaseMapDialog();
            }

        });

        refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/refresh.png")));
        refreshButton.setIconTextGap(0);
        refreshButton.setToolTipText("Refresh the Schema View");
        refreshButton.setPreferredSize(dimension);
        // The only path that passes true as force to readDatabaseObjects; startup and the combo
        // box pass false.
        refreshButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // update database
                refreshTree(true);
            }

        });
        
        // creating layout of the dialog
        JPanel boxPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
        boxPanel.add(comboBox);
        boxPanel.add(databaseConfigureButton);
        boxPanel.add(refreshButton);
        
        this.setLayout(new BorderLayout(6,6));
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("valsalia-JDBCBrowser");
        this.add(new JScrollPane(tree), BorderLayout.CENTER);
        this.add(boxPanel, BorderLayout.NORTH);
        
        this.pack();
        this.setVisible(true);
        
        // refreshTree only queues its work, so the dialog is already visible when the tree is
        // filled on the event thread.
        refreshTree(false);
    }

    /**
     * Same construction as the Frame constructor. main passes a null Dialog here to open the
     * browser without an owner.
     */
    DatabaseBrowserDialog(Dialog owner) {
        super(owner);
        
        tree.setRootVisible(false);
        tree.setEditable(false);
        tree.setAutoscrolls(true);
        tree.setScrollsOnExpand(true);

        tree.addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3 && tree.getSelectionPath() != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
                    if (node.getUserObject() instanceof ETLTable) {
                        final ETLTable table = (ETLTable) node.getUserObject();
                        final JDialog dialog = new JDialog();
                        dialog.setLayout(new BorderLayout(6, 6));
                        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(table.type).append(": ");
                        if (table.schema.catalog.name != null) {
                            stringBuilder.append(table.schema.catalog.name).append(".");
                        }
                        stringBuilder.append(table.schema.name).append(".").append(table.name);
                        dialog.setTitle(stringBuilder.toString());

                        JButton select = new JButton("select");
                        JButton insert = new JButton("insert");
                        JButton create = new JButton("create");
                        JButton loader = new JButton("loader");

                        select.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                copyToClipBoard(table.getSimpleSelectStatement(false));
                            }
                        });

                        JPanel propertyPanel = new JPanel(new GridLayout(1, 4, 2, 2));
                        propertyPanel.add(select);
                        propertyPanel.add(insert);
                        propertyPanel.add(create);
                        propertyPanel.add(loader);

                        DefaultTableModel columnTableModel = new DefaultTableModel();

                        columnTableModel.addColumn("#");
                        columnTableModel.addColumn("name");
                        columnTableModel.addColumn("type");
                        columnTableModel.addColumn("length");
                        columnTableModel.addColumn("precision");
                        columnTableModel.addColumn("nullable");
                        columnTableModel.addColumn("remarks");

                        for (ETLColumn column : table.values()) {
                            columnTableModel.addRow(new Object[]{column.position, column.name, column.typeName, column.length, column.precision, column.isNullable, column.description});
                        }
                        JTable columnTable = new JTable(columnTableModel);
                        columnTable.setPreferredScrollableViewportSize(new Dimension(320, 160));
                        columnTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

                        columnTable.setAutoCreateRowSorter(true);

                        dialog.add(new JScrollPane(columnTable), BorderLayout.CENTER);
                        dialog.add(propertyPanel, BorderLayout.SOUTH);
                        dialog.pack();
                        dialog.setVisible(true);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
        
        comboBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    refreshTree(false);
                }
            }
        });
        
        Dimension dimension = new Dimension(36,36);
        
        databaseConfigureButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/edit.png")));
        databaseConfigureButton.setIconTextGap(0);
        databaseConfigureButton.setToolTipText("Configure the Database Connections");
        databaseConfigureButton.setPreferredSize(dimension);
        databaseConfigureButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showDatabaseMapDialog();
            }

        });

        refreshButton.setIcon(new ImageIcon(getClass().getResource("/com/valsalia/swingui/icons/refresh.png")));
        refreshButton.setIconTextGap(0);
        refreshButton.setToolTipText("Refresh the Schema View");
        refreshButton.setPreferredSize(dimension);
        refreshButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // update database
                refreshTree(true);
            }

        });
        
        // creating layout of the dialog
        JPanel boxPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
        boxPanel.add(comboBox);
        boxPanel.add(databaseConfigureButton);
        boxPanel.add(refreshButton);
        
        this.setLayout(new BorderLayout(6,6));
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("valsalia-JDBCBrowser");
        this.add(new JScrollPane(tree), BorderLayout.CENTER);
        this.add(boxPanel, BorderLayout.NORTH);
        
        this.pack();
        this.setVisible(true);
        
        refreshTree(false);
    }
    
    /**
     * DatabaseMapDialog is modal and shows itself in its constructor, so this call returns only
     * after that window is closed. The browser's tree and combo box are not refreshed afterwards.
     */
    public void showDatabaseMapDialog() {
        new DatabaseMapDialog(this);
    }
    
    /**
     * The clipboard owner is null, so no notice arrives when other content later replaces the
     * string.
     */
    public static void copyToClipBoard(final String str) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringTransferable(str, null), null);
    }

    /**
     * Returns null when the combo box has no selection, as when ETLConnectionMap held no
     * connections at construction.
     */
    public ETLConnection getSelectedConnection() {
        ETLConnection selectedDatabase = null;
        Object o = comboBox.getSelectedItem();
        if (o != null) {
            selectedDatabase = (ETLConnection) o;
        }
        return selectedDatabase;
    }
    
    /**
     * Queues a rebuild of the tree for the selected connection and returns at once, before the
     * work runs. force is handed to readDatabaseObjects unchanged.
     */
    public final void refreshTree(final boolean force) {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                // The read below runs on the event thread itself, so the window does not respond
                // until it ends.
                DatabaseBrowserDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // A fresh root is assembled and swapped in only at the end, so the tree keeps the
                // old content while nodes are built.
                DefaultMutableTreeNode tree_root = new DefaultMutableTreeNode(); // empty root
                ETLConnection connection = getSelectedConnection();
                if (connection != null) {
                    try {
                        connection.readDatabaseObjects(force);
                        // The connection is closed right after the read; the loops below use only
                        // what readDatabaseObjects put into connection.catalogs.
                        connection.close();
                        for (ETLCatalog catalog : connection.catalogs.values()) {
                            DefaultMutableTreeNode catalogNode = new DefaultMutableTreeNode(catalog);
                            for (ETLSchema schema : catalog.values()) {
                                DefaultMutableTreeNode schemaNode = new DefaultMutableTreeNode(schema);
                                for (ETLTable table : schema.values()) {
                                    DefaultMutableTreeNode tableNode = new DefaultMutableTreeNode(table);
                                    schemaNode.add(tableNode);
                                }
                                catalogNode.add(schemaNode);
                            }
                            tree_root.add(catalogNode);
                        }

                    } catch (Exception exception) {
                        // Catalogs already added before the exception stay under the root, so
                        // after a failure the tree can show part of the database.
                        ErrorDialog.show(DatabaseBrowserDialog.this, exception);
                    }
                }
                // Runs in every case. With no connection the tree becomes empty instead of keeping
                // the previous connection's nodes.
                tree.setModel(new DefaultTreeModel(tree_root));
                DatabaseBrowserDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        };

        // Callers such as the constructors and listeners return before the tree changes, and calls
        // from other threads also end up on the event thread.
        SwingUtilities.invokeLater(runnable);
    }
    
    /**
     * Loads the connection map from a fixed file and opens the browser with no owner. Read
     * failures are only logged, and then no window opens.
     */
    public static void main(String[] args) {
        File file = new File("/home/user/database.xml");
        try {
            // Must come before the dialog is constructed, because the combo box takes its
            // connections from ETLConnectionMap while the dialog's fields are initialised.
            ETLConnectionMap.readFromFile(file);
            new DatabaseBrowserDialog((Dialog) null);
        } catch (DocumentException ex) {
            Logger.getLogger(DatabaseBrowserDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(DatabaseBrowserDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DatabaseBrowserDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Prints every remaining row of the result set to standard output. Each row is prefixed with
     * its 1-based number, and each value is padded to a width taken from the column's precision.
     * The cursor ends after the last row.
     */
    public static void printResultSet(ResultSet rows) throws SQLException {
        ResultSetMetaData metaData = rows.getMetaData();
        int[] precision = new int[metaData.getColumnCount()];
        int[] scale = new int[metaData.getColumnCount()];
        int[] type = new int[metaData.getColumnCount()];
        // Argument 1 is the row number, right-aligned in two characters; column i uses argument
        // index i + 2.
        StringBuilder formatter = new StringBuilder("%1$2d: ");
        for (int i = 0; i < precision.length; i++) {
            precision[i] = metaData.getPrecision(i + 1);
            scale[i] = metaData.getScale(i + 1);
            type[i] = metaData.getColumnType(i + 1);
            // Each column gets a left-aligned string field whose minimum width is its precision
            // capped at 32, and longer values are not cut. For two columns of precision 10 and
            // 255, the format is "%1$2d: %2$-10s%3$-32s" plus a newline.
            formatter.append('%').append(i + 2).append("$-").append(Math.min(32, precision[i])).append("s");
        }
        formatter.append("\n");

        // i counts the rows read so far, so values[0] = i + 1 numbers them from 1.
        for (int i = 0; rows.next(); i++) {
            Object[] values = new Object[precision.length + 1];
            values[0] = i+1;
            for (int j = 0; j < precision.length; j++) {
                // Every value is read through getString, whatever its SQL type.
                values[j + 1] = rows.getString(j + 1);
            }
            System.out.format(formatter.toString(), values);
        }
    }
}
