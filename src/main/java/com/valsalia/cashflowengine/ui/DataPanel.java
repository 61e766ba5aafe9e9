/*
 * Shows the imported source rows for one instrument. Each listed table is queried for rows whose
 * id_instrument matches the search text, and each result becomes a tab named after its table.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.MTable;

import java.awt.Frame;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DataPanel
    extends AbstractReportPanel {

    /**
     * Tabs appear in this order, because invokeLater runs tasks in the order they are posted.
     */
    public static final String[] tableNames = {
        "cfe.instrument",
        "cfe.schedule",
        "cfe.interest_period",
        "cfe.one_time_payment",
        "cfe.transaction",
        "cfe.reconciliation_nominal",
        "cfe.instrument_attribute",
        "cfe.instrument_import_measure"
        };

    public DataPanel(final Frame parent, final Logger logger) {

        super(parent, logger);

        this.headerLabel.setText("<html><h1>View imported data</h1><br><p>Show the data which were imported from the source systems.</p></html>");

    }

    @Override
    public void setTables() {

        final ETLConnection connection = ETLConnectionMap.get("IFRS-BOX");

        for (final String tableName : tableNames) {

            // Each table gets its own task, so a failing query shows an error for that table while
            // the others still load.
            SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        try {
                            // The match uses like, so percent and underscore in the input match
                            // any text.
                            MTable table = new MTable();

                            // quotes are doubled so the ID stays inside the SQL literal
                            table.setData(
                                connection.getResultSetData(
                                "select * from " + tableName + " where id_instrument like '" + textField.getText()
                                    .trim().replace("'", "''") + "'")
                                );

                            tabbedPane.addTab(tableName, new JScrollPane(table));

                        } catch (Exception e) {
                            ErrorDialog.show(parent, e);
                        }
                    }
                }
                );

        }

    }

}
