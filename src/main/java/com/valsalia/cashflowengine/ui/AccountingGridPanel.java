/*
 * Builds a ledger view for one instrument: one AccountingGrid per account, side by side, with a
 * row header table listing each entry's date and event description. renderContent reads accounts
 * and entries through DataReader. It creates every grid first, then feeds each entry to the row
 * header and to all grids, so every table gains one row per entry and the rows line up. The panel
 * does not place its own headers: a JScrollPane must be given getRowHeader, getColumnHeader and
 * getCorner, as main does. main runs the view on its own in a dialog.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.accounting.ledger.Account;
import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.accounting.ledger.AccountingEvent;
import com.valsalia.accounting.ledger.AccountingScope;
import com.valsalia.accounting.ledger.AccountingScopeMap;
import com.valsalia.database.DataReader;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.swingui.MTable;
import com.valsalia.util.Settings;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class AccountingGridPanel extends JPanel {

    public Dimension tableDimension = new Dimension(280, 800);
    public Dimension tableMinDimension = new Dimension(8, 800);

    public Dimension labelDimension = new Dimension(280, 22);
    public Dimension labelMinDimension = new Dimension(8, 22);

    public String labelText;

    /**
     * Read when the panel is constructed, so the scope map must already be loaded by then; main
     * calls readAccountingScopes before creating the panel.
     */
    AccountingScope scope = AccountingScopeMap.get("1");

    /**
     * Kept in the same order as their header panels in columnHeaderPanel and their tables in this
     * panel, which keeps each header above its column.
     */
    ArrayList<AccountingGrid> accountingGrids = new ArrayList<AccountingGrid>();

    JTable table;
    DefaultTableModel model;

    JViewport columnHeaderViewPort;
    JViewport rowHeaderViewPort;

    JPanel columnHeaderPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
    JPanel rowHeaderPanel;
    JPanel corner;

    MTable headerTable;
    DefaultTableModel headerTableModel;

    /**
     * Loads the connection settings, points DataReader at one named connection, prepares its SQL
     * and reads the scopes, in that order, before the panel is built; then it shows a fixed
     * instrument ID.
     */
    public static void main(String[] args)
        throws Exception {

        JDialog dialog = new JDialog((Frame) null, AccountingGridPanel.class.getName());

        ETLConnectionMap.readFromFile(Settings.getStandardConfigFile("connections.xml"));
        DataReader.etlConnection = ETLConnectionMap.get("IFRS-BOX");
        ETLConnection.prepareSqlMap("/com/valsalia/database/DataReader.sql");
        DataReader.readAccountingScopes();

        AccountingGridPanel gridPanel = new AccountingGridPanel();

        gridPanel.renderContent(dialog, "AC_bench_1-0");

        JScrollPane scrollPane = new JScrollPane(gridPanel);
        scrollPane.setDoubleBuffered(true);
        scrollPane.setWheelScrollingEnabled(true);

        // The scroll pane moves these viewports with the body: the row header scrolls vertically
        // and the column header horizontally.
        scrollPane.setRowHeader(gridPanel.getRowHeader());
        scrollPane.setColumnHeader(gridPanel.getColumnHeader());
        scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, gridPanel.getCorner());

        dialog.add(scrollPane);

        dialog.setPreferredSize(new Dimension(640, 480));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);

    }

    public AccountingGridPanel() {

        // Both header viewports hold a panel with the same zero-gap leading FlowLayout as this
        // panel, so header widths and positions match the grid columns below.
        columnHeaderViewPort = new JViewport();
        columnHeaderViewPort.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        columnHeaderViewPort.add(columnHeaderPanel);

        this.setOpaque(false);
        this.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

        rowHeaderPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        rowHeaderViewPort = new JViewport();
        rowHeaderViewPort.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
        rowHeaderViewPort.add(rowHeaderPanel);

        Object[] columnNames = {"Date", "Event"};

        headerTableModel = new DefaultTableModel(columnNames, 0);
        headerTable = new MTable();

        // The row header gets a fixed 280-pixel width; AUTO_RESIZE_LAST_COLUMN fits the Event
        // column into what remains after the 100 pixels of Date.
        headerTable.setPreferredSize(tableDimension);
        headerTable.setSize(tableDimension);
        headerTable.setOpaque(false);
        headerTable.setModel(headerTableModel);

        headerTable.getColumnModel().getColumn(0).setMaxWidth(100);
        headerTable.getColumnModel().getColumn(0).setPreferredWidth(100);

        headerTable.getColumnModel().getColumn(1).setMaxWidth(320);
        headerTable.getColumnModel().getColumn(1).setPreferredWidth(320);
        headerTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        rowHeaderPanel.add(headerTable);

        labelText = "<html><strong>ACC-Code</strong><br><font size=-2>description</font></html>";

        JLabel label = new JLabel(labelText, SwingConstants.CENTER);
        label.setFont(new Font("Dialog", Font.PLAIN, 10));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setToolTipText(labelText);

        // The corner sits above the row header and mirrors a grid header: a label in the top cell
        // and the table header in the bottom cell.
        corner = new JPanel(new GridLayout(2, 1, 0, 0));
        corner.add(label);
        corner.add(headerTable.getTableHeader());

    }

    public void renderContent(Window parent, String idInstrument)
        throws SQLException {

        List<Account> accounts = DataReader.getAccountsByInstrument(idInstrument);

        List<AccountingEntry> entries = DataReader.getAccountingEntriesByInstrument(idInstrument);

        // Every grid must exist before any entry is added; a grid created later would miss the
        // earlier rows and no longer line up with the dates.
        for (Account account : accounts) {
            AccountingGrid grid = new AccountingGrid(parent, account);
            columnHeaderPanel.add(grid.headerPanel);
            add(grid);
            accountingGrids.add(grid);
        }

        // Entries appear in the order DataReader returns them.
        for (AccountingEntry entry : entries) {
            addEntry(entry);
        }

    }

    public JViewport getColumnHeader() {
        return columnHeaderViewPort;
    }

    public JViewport getRowHeader() {
        return rowHeaderViewPort;
    }

    public JComponent getCorner() {
        return corner;
    }

    /**
     * Adds one row to the row header and one to each grid; a grid adds a blank row when the entry
     * does not touch its account, which keeps the row counts equal.
     */
    public void addEntry(AccountingEntry entry) {

        // The description comes from the scope read at construction, looked up by the entry's
        // event ID.
        AccountingEvent event = scope.events.get(entry.idEvent);

        headerTableModel.addRow(new Object[]{entry.date, event.description});

        for (AccountingGrid grid : accountingGrids) {
            grid.addEntry(entry);
        }

    }

}
