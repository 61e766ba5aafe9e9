/*
 * Shows general ledger balances grouped by account-code filter, with the postings of a picked
 * account below. setTables clears the top pane and adds one titled table for each entry in codes,
 * filled from DataReader.getGLBalances. Selecting a row in any of these tables loads that
 * account's postings into the shared transactionTable. A failure for one group is logged, and the
 * other groups still appear.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.database.DataReader;
import com.valsalia.swingui.MTable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GLPanel
    extends AbstractReportPanel {

    /**
     * The first value is passed to getGLBalances as the code filter; the second is the title shown
     * above that group's table.
     */
    public static final String[][] codes = {
        {"01.%", "Financial Assets"},
        {"02.%", "Financial Liabilities"},
        {"06.%", "Financial Income"},
        {"07.%", "Financial Expense"},
        {"0x.%", "Settlement"}
        };

    public JPanel topPane;
    public JPanel bottomPane;

    public JSplitPane splitPane;

    public MTable transactionTable = new MTable();

    public GLPanel(final Frame parent, final Logger logger) {

        super(parent, logger);

        this.headerLabel.setText("<html><h1>View Reports</h1><br><p>Show the balances of the ledger (Chart of Account).</p></html>");

        topPane = new JPanel();

        bottomPane = new JPanel(new BorderLayout(2, 2));
        bottomPane.add(new JLabel("Transactions of selected Account:"), BorderLayout.NORTH);
        bottomPane.add(new JScrollPane(transactionTable), BorderLayout.CENTER);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(topPane), bottomPane);
        splitPane.setDividerSize(2);
        // Balances take three quarters of any extra height, and the postings get the rest.
        splitPane.setResizeWeight(0.75);

        // Added with no constraint, the split pane goes to the BorderLayout center that the base
        // class gave the tabbed pane, so this panel shows its results here rather than in tabs.
        add(splitPane);

    }

    @Override
    public void setTables() {

        // Clearing first lets a repeated search replace the groups instead of adding more.
        topPane.removeAll();
        // With four rows, GridLayout works out the column count: five groups give (5 + 3) / 4 = 2
        // columns, so they fill two full rows and half of a third.
        topPane.setLayout(new GridLayout(4, 2));

        for (String code[] : codes) {

            try {

                JPanel borderPanel = new JPanel(new BorderLayout(2, 2));
                borderPanel.add(new JLabel(code[1], SwingConstants.CENTER), BorderLayout.NORTH);

                Object[][] balances = DataReader.getGLBalances(code[0]);

                final MTable table = new MTable();
                // selecting an account shows its postings in the transaction table
                table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                        public final void valueChanged(ListSelectionEvent e) {

                            try {

                                int i = table.getSelectedRow();

                                // Column 0 of the balances is taken as the account ID for the
                                // postings query.
                                Object idAccount = table.getValueAt(i, 0);

                                transactionTable.setData(DataReader.getGLPostings(idAccount.toString()));

                            } catch (Exception ex) {
                                // Errors are only logged, and the previous postings stay on
                                // screen.
                                Logger.getLogger(GLPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }

                        }
                    });

                table.setData(balances);

                borderPanel.add(new JScrollPane(table), BorderLayout.CENTER);

                topPane.add(borderPanel);

            } catch (Exception e) {
                Logger.getLogger(GLPanel.class.getName()).log(Level.SEVERE, null, e);
            }

        }

    }

}
