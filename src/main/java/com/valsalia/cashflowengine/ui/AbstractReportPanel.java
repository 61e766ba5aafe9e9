/*
 * Provides the shared frame for report screens: a header with a title label, an instrument-ID
 * search row and a logo, above a tabbed pane that holds results. Pressing the find button calls
 * setTables, which does nothing here; subclasses override it to read the ID from textField and
 * show their results. The text field starts with a hint that is cleared on first focus, and a
 * double click on the tabbed pane removes the selected tab.
 */
package com.valsalia.cashflowengine.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AbstractReportPanel extends JPanel {

    /**
     * Static, so every instance shares one icon; the leading slash makes the lookup start at the
     * classpath root rather than at the package.
     */
    public static final ImageIcon findIcon = new ImageIcon(
        AccountingPanel.class.getResource("/com/valsalia/swingui/icons/16x16/find.png"),
        "Find Item"
    );

    protected JButton button = new JButton();

    protected Frame parent;

    public Logger logger;

    JTabbedPane tabbedPane = new JTabbedPane();

    protected JTextField textField = new JTextField("Enter the instruments ID here");

    protected JLabel headerLabel = new JLabel("");

    /**
     * Hook run by the find button; this version changes nothing, so a subclass that does not
     * override it shows nothing on search.
     */
    public void setTables() {

    }


    // a double click on the tab area closes the selected tab
    public MouseListener mouseListener = new MouseListener() {
        public final void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                // The guard keeps removeTabAt from receiving -1, which getSelectedIndex returns
                // when there are no tabs.
                if (tabbedPane.getTabCount() > 0) {
                    tabbedPane.removeTabAt(tabbedPane.getSelectedIndex());
                }
            }
        }

        public final void mousePressed(MouseEvent e) {
        }

        public final void mouseReleased(MouseEvent e) {
        }

        public final void mouseEntered(MouseEvent e) {
        }

        public final void mouseExited(MouseEvent e) {
        }
    };

    public AbstractReportPanel(final Frame parent, final Logger logger) {

        this.setLayout(new BorderLayout(6, 6));

        // The 22x22 button matches the 22-pixel height given to textField below, so the search row
        // lines up.
        button.setIcon(findIcon);
        button.setIconTextGap(0);
        button.setSize(22, 22);
        button.setMaximumSize(new Dimension(22, 22));
        button.setDefaultCapable(true);
        button.setContentAreaFilled(false);
        button.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                setTables();
            }
        });

        textField.addFocusListener(new FocusListener() {
            public final void focusGained(FocusEvent e) {
                // only the initial hint is cleared, not an ID the user entered
                if (textField.getText().equals("Enter the instruments ID here")) {
                    textField.setText("");
                }
            }

            public final void focusLost(FocusEvent e) {

            }
        });

        textField.setPreferredSize(new Dimension(240, 22));
        textField.setMinimumSize(new Dimension(240, 22));

        // Two equal columns: the left holds the title row above the search row, and the right
        // holds the logo aligned to the trailing edge.
        JPanel container = new JPanel(new GridLayout(1, 2));

        JPanel headerRowsPanel = new JPanel(new GridLayout(2, 1, 6, 6));

        JPanel headerTextPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 6));
        headerTextPanel.add(headerLabel);
        headerRowsPanel.add(headerTextPanel);

        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 6));
        searchPanel.add(new JLabel("Instrument ID:",
            SwingConstants.RIGHT));
        searchPanel.add(textField);
        searchPanel.add(button);
        headerRowsPanel.add(searchPanel);

        JPanel headerImagePanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        ImageIcon icon = new ImageIcon(getClass().getResource("/com/valsalia/swingui/logo.png"), "Contoso Logo");
        headerImagePanel.add(new JLabel(icon));

        container.add(headerRowsPanel);
        container.add(headerImagePanel);

        this.add(container, BorderLayout.NORTH);
        // Results go in the center, so the tabbed pane takes all the space the header leaves.
        this.add(tabbedPane, BorderLayout.CENTER);

        tabbedPane.addMouseListener(mouseListener);

        // Set last; nothing in the constructor reads them, and the button listener that leads to
        // code using parent only runs after construction.
        this.parent = parent;
        this.logger = logger;

    }



}
