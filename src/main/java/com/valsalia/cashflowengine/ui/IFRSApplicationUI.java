/*
 * Builds the main window: a split pane whose right side holds five tabs (processing, data,
 * accounting, ledger, reports), plus menu and tool bar item names and methods whose names match
 * them. initUIPane has to run before the constructor body, since the constructor adds tabs to the
 * tabbedPane created there; every panel then gets the same frame and logger. Selecting the Ledger
 * or Reports tab calls that panel's setTables, and both closing and exiting write Settings to file
 * first.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.licensing.LicenseManager;
import com.valsalia.swingui.AboutDialog;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.swingui.MenuBar;
import com.valsalia.swingui.MessageDialog;
import com.valsalia.swingui.SwingAppFrame;
import com.valsalia.swingui.ToolBar;
import com.valsalia.ui.DatabaseMapDialog;
import com.valsalia.ui.QuickStartUI;
import com.valsalia.util.Settings;
import com.valsalia.util.SettingsEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class IFRSApplicationUI extends SwingAppFrame {
    
    private JSplitPane splitPane;
    private JTabbedPane tabbedPane;
    private QuickStartUI quickStartPanel;
    private DataPanel dataPanel;
    private AccountingPanel accountingPanel;
    private ReportPanel reportPanel;
    private GLPanel glPanel;
    
/**
 * Save the settings before the window closes
 */
    @Override
    public void windowClosing(WindowEvent evt)
    {
        Settings.getInstance().writeToFile();
        super.windowClosing(evt);
    }
   

/**
 * Handle the tab changes
 */
    public ChangeListener changeListener = new ChangeListener() {
        // Runs on every tab selection, so the Reports and Ledger panels get setTables each time
        // they are selected, not only the first time.
        public final void stateChanged(ChangeEvent ce) {
            if (tabbedPane.getSelectedComponent().equals(reportPanel)) {
                reportPanel.setTables();
            } else if (tabbedPane.getSelectedComponent().equals(glPanel)) {
                glPanel.setTables();
            }
        }
    };

/**
 * Construct the layout 
 */
    public IFRSApplicationUI(File dataMapFile, String processName, Collection<String> askFor, String secret) {
        // tabbedPane is assigned only in initUIPane, so it must exist once super returns. Fields
        // set there must keep no initializer, because Java runs field initializers after super
        // returns and would overwrite them.
        super("northwind-IFRS Application",800,600);

        quickStartPanel = new QuickStartUI(getFrame(), dataMapFile, processName, askFor, secret);
        dataPanel = new DataPanel(getFrame(), logger);
        accountingPanel = new AccountingPanel(getFrame(), logger);
        reportPanel = new ReportPanel(getFrame(), logger);
        glPanel = new GLPanel(getFrame(), logger);

    // add all tabs
        tabbedPane.addTab("Processing", quickStartPanel);
        tabbedPane.addTab("Data", dataPanel);
        tabbedPane.addTab("Accounting", accountingPanel);
        tabbedPane.addTab("Ledger", glPanel);
        tabbedPane.addTab("Reports", reportPanel);
        tabbedPane.addChangeListener(changeListener);

        // Called last, once every panel and tab exists.
        setDispatchedObjects(this);
    }

/**
 * Assemble the individual elements 
 */
    @Override
    public void initUIPane()
    {
        tabbedPane  = new JTabbedPane(JTabbedPane.TOP);
        // The left side stays empty; a resize weight of 0.2 gives it 20% of any extra width.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, null, tabbedPane);
        splitPane.setDividerSize(2);
        splitPane.setResizeWeight(0.2f);
        centerComponent = splitPane;

        String versTag = System.getProperty("build.version.tag");
        // The version appears in the title only when main set build.version.tag.
        MessageDialog diag = MessageDialog.getInstance("northwind-IFRS Application" + (versTag != null ? " Version " + versTag : ""), "Welcome to the ETL program.");
        diag.show("Open an existing configuration file in order to run the ETL process.");
    }
    
/**
 * Create the menuBar
 */
    @Override
    public void initMenuBar() {
        String menuNames[] = new String[]{
            "File", "Look and Feel", "Help"
        };
        // Item names match methods of this class, such as db_config, preferences, exit and
        // laf_gtk, and open, exec and about with a do prefix.
        String[][] itemNames = new String[][] {
            { "open", "exec", "stop", "--", "db_config", "preferences", "exit" } ,
            { "fullscreen", "normalscreen", "--", "laf_system", "laf_gtk", "laf_windows", "laf_motif", "laf_nimbus" },
            { "about", "changelog" }
        };
        menuBar = new MenuBar(this, menuNames, itemNames);
    }
    
/**
 * Create the toolBar
 */
    @Override
    public void initToolBar() {
        String iconNames[] = new String[] {
            "exit", "open", "exec"
        };
        toolBar = new ToolBar(iconNames, this);
    }

    /**
     * Opens the file choice of the Processing tab.
     */
    public void doopen() {
        // doClick runs the button's own listeners, so menu, tool bar and button all start the same
        // action.
        quickStartPanel.fileSelectButton.doClick();
    }

    /**
     * Starts the process selected in the Processing tab.
     */
    public void doexec() {
        quickStartPanel.startButton.doClick();
    }

    public void preferences() {
        SettingsEditor editor = new SettingsEditor(getFrame(), "ETLTools");
        editor.setVisible(true);
    }

    @Override
    public void exit() {
        // Settings are written before the frame is disposed and the JVM stops with status 0.
        Settings.getInstance().writeToFile();
        getFrame().dispose();
        System.exit(0);
    }

    public void doabout() {
        new AboutDialog(getFrame(), "Northwind-ETLTools");
    }

    public void doexport() {
        JFileChooser fchoose = new JFileChooser();
        fchoose.setFileFilter(new FileNameExtensionFilter("Hypertext documents", "html", "htm"));
        fchoose.setDialogTitle("Save documentation on the ETL Model");
        fchoose.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fchoose.setMultiSelectionEnabled(false);
        fchoose.showSaveDialog(getFrame());
    }

    public void db_config() {
        new DatabaseMapDialog(getFrame());
    }

    public void db_browse() {
    }

    public void db_query() {
        MessageDialog.getInstance().showClean("Not implemented yet, sorry!");
    }

    @Override
    public void laf_gtk()
    {
        initLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
        // Set after the look-and-feel switch, so file choosers created afterwards use this chooser
        // UI class.
        UIManager.put("FileChooserUI", "eu.kostia.gtkjfilechooser.ui.GtkFileChooserUI");
    }

    public void doPasswordHash() {
        // A modal dialog, so setVisible at the end blocks until the dialog is disposed.
        final JDialog diag = new JDialog(getFrame(), "Generate a password hash", true);
        diag.setLocationByPlatform(true);
        diag.setLocationRelativeTo(getFrame());
        diag.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        diag.setLayout(new BorderLayout(6, 6));

        final JPasswordField passwordField = new JPasswordField(20);
        final JTextArea hashField = new JTextArea();
        hashField.setLineWrap(true);
        hashField.setWrapStyleWord(false);

        GridBagPane pane = new GridBagPane();
        pane.add(passwordField, "label=Secret:, fill=HORIZONTAL, weightx=1, weighty=0");
        pane.add(new JScrollPane(hashField), "nl, label=Hash:, fill=BOTH, weightx=1, weighty=0, size=280 120");
        diag.add(pane, BorderLayout.CENTER);

        final JButton generateButton = new JButton("generate");
        generateButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent evt) {
                try {
                    // The hash is built from the field's characters; any failure is shown over the
                    // dialog, which stays open for another try.
                    char[] password = passwordField.getPassword();
                    String hashString = LicenseManager.hashPassword(password);
                    hashField.setText(hashString);
                } catch (Exception ex) {
                    ErrorDialog.show(diag, ex);
                }
            }
        });
        final JButton closeButton = new JButton("close");
        closeButton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent evt) {
                diag.dispose();
            }
        });
        JPanel lowerPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
        lowerPane.add(generateButton);
        lowerPane.add(closeButton);

        diag.add(lowerPane, BorderLayout.SOUTH);

        diag.pack();
        diag.setVisible(true);

    }
}
