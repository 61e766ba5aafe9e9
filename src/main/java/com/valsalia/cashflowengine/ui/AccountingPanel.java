/*
 * Turns the instrument ID from the search field into a new tab: the value grid and the ledger grid
 * sit side by side above a text view of the processed instrument. setTables first loads the
 * calendar, currency, rate, rate-curve, fee-type and script maps, then reads and processes the
 * instrument, then builds the views. If processing fails, an error is shown but the tab is still
 * built with an empty text area. If building the views fails, an error is shown and no tab is
 * added.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.cashflowengine.calendar.IndexedCalendarMap;
import com.valsalia.database.DataReader;
import com.valsalia.swingui.ErrorDialog;

import java.awt.Font;
import java.awt.Frame;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class AccountingPanel
    extends AbstractReportPanel {

    public AccountingPanel(final Frame parent, final Logger logger) {

        super(parent, logger);

        this.headerLabel.setText("<html><h1>View Measures and Postings</h1><br><p>Show the cash flow schedule, the IFRS measures and the postings for a single instrument.</p></html>");

    }

    @Override
    public void setTables() {

        String id_instrument = textField.getText();
        String processedInstrument = "";

        try {
            DataReader.readCalendarMap();
            DataReader.readCurrencyMap();
            DataReader.readRateMap();
            DataReader.readRateCurveMap(IndexedCalendarMap.get("XETRA"));
            DataReader.readFeeTypeMap();
            DataReader.readScriptMap();

            // One timestamp is used for the read and for all four date arguments of process.
            Date timestamp = new Date();
            processedInstrument = DataReader.readInstrument(
                id_instrument,
                timestamp
                )
                .process(timestamp, timestamp, timestamp, timestamp, true, false);

        } catch (Exception e) {
            // Logged and also shown to the user; processedInstrument stays empty, so the bottom
            // pane is blank.
            Logger.getLogger(AccountingPanel.class.getName()).log(Level.SEVERE, null, e);
            ErrorDialog.show(this.parent, e);
        }

        JTextArea textArea = new JTextArea(processedInstrument);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 11));

        try {

            ValueGridPanel valueGrid = new ValueGridPanel(this.logger, this.parent);
            // The value grid gets the trimmed ID, while the ledger grid and the tab title use the
            // text as read at the start.
            valueGrid.idInstrument = this.textField.getText().trim();

            valueGrid.setTables();
            JScrollPane valuePane = new JScrollPane(valueGrid);

            AccountingGridPanel accountingGridPanel = new AccountingGridPanel();
            accountingGridPanel.renderContent(parent, id_instrument);

            JScrollPane accountingPane = new JScrollPane(accountingGridPanel);
            accountingPane.setRowHeader(accountingGridPanel.getRowHeader());
            accountingPane.setColumnHeader(accountingGridPanel.getColumnHeader());
            accountingPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, accountingGridPanel.getCorner());

            // A resize weight of 0.33 gives the left value pane a third of any extra width; below,
            // 0.80 gives the top split four fifths of any extra height.
            JSplitPane splitPaneH = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitPaneH.setLeftComponent(valuePane);
            splitPaneH.setRightComponent(accountingPane);
            splitPaneH.setDividerSize(2);
            splitPaneH.setResizeWeight(0.33);

            JSplitPane splitPaneV = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            splitPaneV.setTopComponent(splitPaneH);
            splitPaneV.setBottomComponent(new JScrollPane(textArea));
            splitPaneV.setDividerSize(2);
            splitPaneV.setResizeWeight(0.80);

            // Each search adds a new tab titled with the ID, even if that ID is already open; a
            // double click closes the selected one.
            this.tabbedPane.addTab(id_instrument, splitPaneV);

        } catch (Exception e) {
            ErrorDialog.show(this.parent, e);
        }

    }

}
