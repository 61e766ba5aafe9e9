/*
 * Shows one ledger account as a narrow table with Debit, Credit, Curr. and FT columns, one row per
 * accounting entry. The caller feeds the same entries in the same order to every grid, and
 * addEntry adds exactly one row for each entry, so row i means the same entry in each grid. The
 * account label and the table header sit in headerPanel, which the caller places elsewhere; only
 * the table itself is added to this panel. Toggling the label collapses the table to a narrow
 * strip, and toggling it again restores it.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.accounting.ledger.Account;
import com.valsalia.accounting.ledger.AccountingEntry;
import com.valsalia.swingui.MTable;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class AccountingGrid
    extends JPanel
    implements ActionListener {

    /**
     * Start values for the full and collapsed sizes; actionPerformed overwrites them, so after the
     * first collapse they hold the sizes measured on screen.
     */
    public Dimension tableDimension = new Dimension(240, 800);
    public Dimension tableMinDimension = new Dimension(8, 800);

    public Dimension labelDimension = new Dimension(240, 22);
    public Dimension labelMinDimension = new Dimension(8, 22);

    public String labelText;

    JPanel headerPanel;

    JToggleButton label;

    DefaultTableModel model;
    MTable table;

    Account account;

    Window parent;

    public AccountingGrid(Window parent, Account account) {

        this.parent = parent;
        this.account = account;

        this.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        this.setOpaque(false);

        // The HTML shows the code in bold above a smaller description; the text is kept so the
        // label can be restored after a collapse.
        labelText = "<html><strong>"+account.code+"</strong><br><font size=-2>"+account.description+"</font></html>";

        label = new JToggleButton(labelText);
        label.setFont(new Font("Dialog", Font.PLAIN, 10));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setToolTipText(labelText);
        label.addActionListener(this);

        label.setContentAreaFilled(false);
        label.setIconTextGap(0);
        label.setBorderPainted(false);

        table = new MTable();
        table.setRowSelectionAllowed(true);
        table.setOpaque(false);

        headerPanel = new JPanel(new GridLayout(2, 1, 0, 0));
        headerPanel.add(label);
        // The table header goes under the label in headerPanel, so the caller can scroll the two
        // together as part of a column header.
        headerPanel.add(table.getTableHeader());

        Object[] columnNames = {"Debit", "Credit", "Curr.", "FT"};

        // The model starts with zero rows; rows come only from addEntry.
        model = new DefaultTableModel(columnNames, 0);
        table.setModel(model);

        table.getColumnModel().getColumn(0).setMaxWidth(80);
        table.getColumnModel().getColumn(0).setPreferredWidth(80);

        table.getColumnModel().getColumn(1).setMaxWidth(80);
        table.getColumnModel().getColumn(1).setPreferredWidth(80);

        table.getColumnModel().getColumn(2).setMaxWidth(40);
        table.getColumnModel().getColumn(2).setPreferredWidth(40);

        table.getColumnModel().getColumn(3).setMaxWidth(40);
        table.getColumnModel().getColumn(3).setPreferredWidth(40);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        this.add(table);

    }

    public void addEntry(AccountingEntry entry) {

        // The credit test runs first, so an entry whose credit and debit accounts are both this
        // account shows only in the Credit column. Example: an entry of 100 crediting account 7
        // gives the row null, 100, currency, fee type on the grid for account 7.
        if (entry.idCreditAccount == account.id) {

            // this account is credited
            model.addRow(new Object[]{null, entry.amount, account.currency, account.feeType});

        } else if (entry.idDebitAccount == account.id) {

            // this account is debited
            model.addRow(new Object[]{entry.amount, null, account.currency, account.feeType});

        } else {
            // entry does not touch this account: add an empty row
            model.addRow(new Object[]{"", "", "", ""});
        }

    }

    public void actionPerformed(ActionEvent e) {

        // Only the toggle label registers this listener, so the guard ignores any other source.
        if (! e.getSource().equals(label)) {
            return;
        }

        // Selected means collapse. Only the current heights are copied into the narrow sizes, so
        // the collapsed strip keeps its on-screen height at 8 pixels wide, and the full sizes are
        // saved for restoring.
        if (label.isSelected()) {

            // store component dimensions
            labelMinDimension.height = label.getSize().height;
            tableMinDimension.height = table.getSize().height;

            labelDimension = label.getSize();
            tableDimension = table.getSize();

            label.setText("+");
            label.setPreferredSize(labelMinDimension);
            label.setSize(labelMinDimension);
            label.setIconTextGap(0);
            label.setContentAreaFilled(false);

            // The empty model has no columns, so nothing is drawn, while model keeps every row for
            // later.
            table.setModel(new DefaultTableModel());
            table.setPreferredSize(tableMinDimension);
            table.setSize(tableMinDimension);

        } else {

            label.setText(labelText);
            label.setSize(labelDimension);

            // Rows added while collapsed went into model, so they appear once it is back.
            table.setModel(model);

            // The same widths as in the constructor are applied again after the model is put back.
            table.getColumnModel().getColumn(0).setMaxWidth(80);
            table.getColumnModel().getColumn(0).setPreferredWidth(80);

            table.getColumnModel().getColumn(1).setMaxWidth(80);
            table.getColumnModel().getColumn(1).setPreferredWidth(80);

            table.getColumnModel().getColumn(2).setMaxWidth(40);
            table.getColumnModel().getColumn(2).setPreferredWidth(40);

            table.getColumnModel().getColumn(3).setMaxWidth(40);
            table.getColumnModel().getColumn(3).setPreferredWidth(40);

            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            table.setSize(tableDimension);
            table.setPreferredSize(tableDimension);

        }

    }

}
