/*
 * Builds a report view: a header with a title and a logo, above a grid that stays empty until
 * setTables is called. setTables clears the grid and fills a 2x2 layout. One cell is a tabbed pane
 * with one balance table per attribute returned by the database. The other three cells are donut
 * charts of balances per segment, product and branch. Each DataReader result is read as an array
 * whose element 1 holds the data rows.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.database.DataReader;
import com.valsalia.swingui.MTable;
import com.valsalia.swingui.SwingAppFrame;

import de.erichseifert.gral.data.DataTable;
import de.erichseifert.gral.plots.PiePlot;
import de.erichseifert.gral.plots.colors.LinearGradient;
import de.erichseifert.gral.plots.legends.ValueLegend;
import de.erichseifert.gral.ui.InteractivePanel;
import de.erichseifert.gral.graphics.Insets2D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class ReportPanel extends JPanel {
    public static final ImageIcon findIcon = new ImageIcon(AccountingPanel.class.getResource("/com/valsalia/swingui/icons/16x16/find.png"), "Find Item");

    public Logger logger;
    protected Frame parent;

    protected JLabel headerLabel = new JLabel("");

    protected JPanel gridPanel = new JPanel();

    public ReportPanel(Frame parent, Logger logger) {
        super();

        setLayout(new BorderLayout(6, 6));

        // Splits the header into two equal cells, with the text flowing from the leading edge and
        // the logo from the trailing edge.
        JPanel headerCellsPanel = new JPanel(new GridLayout(1, 2));
        {
            JPanel headerTextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 6));
            {
                headerTextPanel.add(headerLabel);
            }

            ImageIcon logoIcon = new ImageIcon(getClass().getResource("/com/valsalia/swingui/logo.png"), "valsalia Logo");
            JLabel imageLabel = new JLabel(logoIcon);

            JPanel headerImagePanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
            {
                headerImagePanel.add(imageLabel);
            }

            headerCellsPanel.add(headerTextPanel);
            headerCellsPanel.add(headerImagePanel);
        }
        add(headerCellsPanel, BorderLayout.NORTH);

        add(gridPanel, BorderLayout.CENTER);

        this.parent = parent;
        this.logger = logger;

        headerLabel.setText("<html><h1>View Reports</h1><br><p>Show the balance sheet figures per reporting segment.</p></html>");
    }

    /**
     * Call this on the event dispatch thread after the panel is shown. Each call replaces the
     * whole grid, because removeAll runs first.
     */
    public void setTables() {
        gridPanel.removeAll();

        gridPanel.setLayout(new GridLayout(2, 2, 6, 6));
        try {
            final JTabbedPane tabbedPane = new JTabbedPane();
            try {
                // Each row of the attribute list supplies the query key in column 0 and the tab
                // title in column 1.
                final Object[][] attrs = (Object[][]) DataReader.getResultSetData("GET USED ATTRIBUTES")[1];
                for (final Object[] row : attrs) {
                    // Each tab is built in its own later event-thread task, so the empty tabbed
                    // pane is placed in the grid first and filled afterwards. Tabs appear in the
                    // same order as the rows. A query that fails for one attribute is logged and
                    // leaves out only that tab.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Object[][] result = DataReader.getResultSetData("GET BALANCE MEASURES BY ATTRIBUTE", row[0]);
                                MTable table = new MTable();
                                table.setData(result);
                                tabbedPane.addTab(row[1].toString(), new JScrollPane(table));
                            } catch (Exception ex) {
                                Logger.getLogger(ReportPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    });

                }
            } catch (Exception ex) {
                // If the attribute list cannot be read, the tabbed pane stays empty and the three
                // charts are still built.
                Logger.getLogger(ReportPanel.class.getName()).log(Level.SEVERE, null, ex);
            }

            gridPanel.add(tabbedPane);
            // The chart queries run directly on the calling thread. An exception from any of them
            // skips the remaining cells, and the grid is still revalidated.
            gridPanel.add(getPiePlotPane("segment"));
            gridPanel.add(getPiePlotPane("product"));
            gridPanel.add(getPiePlotPane("branch"));
        } catch (Exception ex) {
            Logger.getLogger(ReportPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Revalidate and repaint are needed because children were removed and added on a container
        // that may already be visible.
        gridPanel.revalidate();
        gridPanel.repaint();
    }

    /**
     * Queries balances grouped by the given attribute and wraps them in an interactive donut
     * chart, one slice per returned row.
     */
    public JPanel getPiePlotPane(String attribute) {
        JPanel plotPanel = new JPanel(new BorderLayout(2, 2));

        Object[][] result = DataReader.getResultSetData("GET BALANCE MEASURES BY ATTRIBUTE", attribute);

// Create the data table of absolute balances and their labels
        DataTable data = new DataTable(BigDecimal.class, String.class);

        for (Object[] row : (Object[][]) result[1]) {
            // Column 2 is the balance and column 0 is the slice label. Absolute values keep slices
            // non-negative, so balances of -500 and 300 give slices of 500 and 300, which is 62.5%
            // and 37.5%.
            data.add(((BigDecimal) row[2]).abs(), (String) row[0]);

        }

        // The renderer settings below turn the pie into a donut with an inner radius of 0.4. They
        // also make each slice show the label from column 1 instead of the amount.
        PiePlot pieChart = new PiePlot(data);

        pieChart.getTitle().setText("Nominal Balance per " + attribute);

// Initialize radius
        pieChart.setRadius(0.9);

// Create new legend with column 1 as legend text
        pieChart.setLegendVisible(true);
        ((ValueLegend) pieChart.getLegend()).setLabelColumn(1);

// Setup margins
        pieChart.setInsets(new Insets2D.Double(20.0, 40.0, 40.0, 40.0));

// Setup slices
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setInnerRadius(0.4);
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setGap(0.2);

// Format slices
        LinearGradient fill = new LinearGradient(SwingAppFrame.VALSALIA_ORANGE, new Color[]{SwingAppFrame.VALSALIA_LIGHT_BLUE});
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setColor(fill);

// Formatting slice values
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setValueColumn(1);
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setValueVisible(true);
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setValueColor(Color.BLACK);
        ((PiePlot.PieSliceRenderer) pieChart.getPointRenderer(data)).setValueFont(Font.decode(null).deriveFont(Font.BOLD));
// Add plot to Swing component
        InteractivePanel panel = new InteractivePanel(pieChart);
        plotPanel.add(panel, BorderLayout.CENTER);
        return plotPanel;
    }

}
