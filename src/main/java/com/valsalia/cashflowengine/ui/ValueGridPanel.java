package com.valsalia.cashflowengine.ui;

import com.valsalia.database.DataReader;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.MTable;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Panel showing the measure values of an instrument per value date,
 * for the view selected in the list on top.
 */
@SuppressWarnings("serial")
public class ValueGridPanel extends JPanel {

    /**
     * Reference to the current application UI logger.
     */
    public Logger logger;

    private Frame parent;

    /**
     * Selection list of the views on top of the panel.
     */
    private JList viewList;
    transient MTable table;

    public static final String[][] viewDefs = {
        // The description as it gets displayed.
        {"Balance", "Position", "Profit & Loss", "Fees", "Impairment"
        },
        // The name of the statement to run.
        {
            "READ BALANCE MEASURES BY INSTRUMENT ID AND VALUE DATE",
            "READ POSITION MEASURES BY INSTRUMENT ID AND VALUE DATE",
            "READ INCOME MEASURES BY INSTRUMENT ID AND VALUE DATE",
            "READ FEE MEASURES BY INSTRUMENT ID AND VALUE DATE",
            "READ IMPAIRMENT MEASURES BY INSTRUMENT ID AND VALUE DATE"
        }
    };

    /**
     * Reloads the tables when the selected view changes.
     */
    public final ListSelectionListener listSelectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                // getFirstIndex is the lower end of the changed range, which need not be the newly
                // selected row; it is used here only for the log message.
                logger.info("selected" + ValueGridPanel.viewDefs[1][e.getFirstIndex()]);
                try {
                    setTables();
                } catch (final Exception ex) {
                    Logger.getLogger(ValueGridPanel.class.getName()).log(Level.SEVERE, null, ex);
                    ErrorDialog.show(parent, ex);
                }
            }
        }
    };

    /**
     * The instrument whose measures are shown.
     */
    public String idInstrument = "";

    /**
     * Constructor.
     * @param log
     * @param frame
     */
    public ValueGridPanel(final Logger log, final Frame frame) {
        super(new BorderLayout(6, 6));

        logger = log;
        parent = frame;

        viewList = new JList<>(viewDefs[0]);
        // Selecting before the listener is added means construction does not trigger a load; the
        // view starts on Position.
        viewList.setSelectedIndex(1);
        viewList.addListSelectionListener(listSelectionListener);
        add(viewList, BorderLayout.NORTH);

        // Just a place holder until a view is selected.
        // Selecting the view triggers the display of the data in the Data Grid.
        table = new MTable();
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void setTables() throws SQLException {
        // The id is copied so that queued tasks use the instrument as it was when this call
        // started.
        final String instrumentId = idInstrument;
        final DefaultTableModel model = new DefaultTableModel();
        for (final Object[] valueDate : DataReader.getMeasureValueDatesByInstrument(instrumentId)) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The selection is read when the task runs, not when it is scheduled; with
                        // no selected view the index lookup throws and an error dialog is shown.
                        final int GridViewIndex = viewList.getSelectedIndices()[0];

                        // Each value date row supplies two query parameters, taken from columns 0
                        // and 1.
                        final Object[][] data = DataReader.getResultSetData(viewDefs[1][GridViewIndex], instrumentId, valueDate[0], valueDate[1]);
                        // Only the first task that runs adds the Measure column, since every later
                        // one finds columns already there.
                        if (model.getColumnCount() == 0) {
                            model.addColumn("Measure", data[0]);
                        }
                        for (final Object[] o : (Object[][]) data[1]) {
                            // Every result row becomes another column headed by the value date, so
                            // one date can add several columns that share the same header.
                            model.addColumn(valueDate[0], o);
                        }
                    } catch (final Exception ex) {
                        ErrorDialog.show(parent, ex);
                    }
                }
            });
        }
        // The empty model is attached right away and fills up as the queued tasks run, so an early
        // repaint may show no columns.
        table.setModel(model);
    }
}
