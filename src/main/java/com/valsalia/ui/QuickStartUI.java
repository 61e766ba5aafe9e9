/*
 * Provides a Swing panel and a command-line entry point for running processes from an XML
 * configuration file. The user picks the file, then chooses one of its processes or all of them,
 * may confirm some runtime options, and starts the run on a background thread while log output
 * streams into an embedded console. main parses the command line, seeds GlobalVars with defaults
 * and overrides, and loads connection settings before it builds the frame around this panel. The
 * panel shares GlobalVars with the processing code: the options table, the ask dialog and each run
 * read or write it. Log records and printed output collect in a shared buffer inside
 * LoggerConsole, which moves them into the text area once per second on the event dispatch thread.
 */
package com.valsalia.ui;

import com.creamtec.ajaxswing.AjaxSwingManager;
import com.creamtec.ajaxswing.core.ClientAgent;
import com.valsalia.licensing.LicenseManager;
import com.valsalia.etl.ETLProcessList;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.etl.GlobalVars;
import com.valsalia.swingui.ErrorDialog;
import com.valsalia.swingui.GridBagPane;
import com.valsalia.swingui.LoginDialog;
import com.valsalia.swingui.MTable;
import com.valsalia.swingui.SwingAppFrame;
import com.valsalia.util.Settings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Main panel with a Basic tab (file field, file button, process box, start button, system info),
 * an Options tab showing GlobalVars, and a log console below. Its fields are declared after the
 * constructor, but as instance initializers they all run before the constructor body.
 */
public class QuickStartUI extends JPanel {

    /**
     * Configuration file whose processes fill the process box. It is null until one is given on
     * the command line or picked in the file dialog.
     */
    private File file = null;
    /**
     * Process to preselect in the process box. An empty string or null makes a run process every
     * entry of the file.
     */
    private String processID = "";
    /**
     * Option keys whose values the user confirms in a dialog before each run. An empty list skips
     * the dialog.
     */
    private List<String> askOptions = null;
    /**
     * Owner of the file dialog, the options dialog and the error dialogs.
     */
    private Frame parent;
    /**
     * Shared logger for this UI. The constructor routes it only into the console, so its output
     * does not reach the parent handlers.
     */
    final static Logger logger = Logger.getLogger(QuickStartUI.class.getName());

    /**
     * Builds the layout, starts the once-per-second system info refresh, wires the logger to the
     * console, then stores the start values and reads the processes. askOptions must be non-null,
     * because it is copied into a new ArrayList.
     */
    public QuickStartUI(final Frame parent, File file, String processID, Collection<String> askOptions, String secret) {
        super();

        LicenseManager.scheduleLicenseCheck();

        // run an infinite system-info-updater
        Timer timer = new Timer("Sysinfo");
        // Runs timerTask immediately and then every 1000 ms on a named Timer thread. timerTask is
        // already set here, because field initializers run before this body.
        timer.schedule(timerTask, 0, 1000);


        // configure sub-components
        this.setLayout(new BorderLayout(6, 6));
        // Both buttons share one listener, which tells them apart by the event source.
        this.fileSelectButton.addActionListener(this.actionListener);
        this.startButton.setPreferredSize(new Dimension(164, 64));
        this.startButton.setForeground(SwingAppFrame.VALSALIA_DARK_BLUE);
        this.startButton.addActionListener(this.actionListener);
        // Two equal rows: the system info label above and the right-aligned start button below.
        final JPanel startPanel = new JPanel(new GridLayout(2, 1, 6, 6));
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 6));
        buttonPanel.add(startButton);
        this.sysInfoLabel.setFont(this.sysInfoLabel.getFont().deriveFont(Font.PLAIN));
        startPanel.add(sysInfoLabel);
        startPanel.add(buttonPanel);

        // set data for the options table
        this.optionsTable.setData(new String[]{"key", "value"}, GlobalVars.toEntryList());

        // layout the in page content
        GridBagPane basicPane = new GridBagPane();
        // GridBagPane constraint strings: "nl" starts a new row and "label=" puts a caption before
        // the component. The file button shares the file field's row at a fixed 18 by 18 size.
        basicPane.add(fileSelectionField, "label=Configuration file:, fill=BOTH, weightx=1, weighty=0");
        basicPane.add(fileSelectButton, "fill=NONE, weightx=0, weighty=0, size=18 18");
        basicPane.add(processBox, "nl, label=Process:, fill=BOTH, weightx=1, weighty=0");
        basicPane.add(startPanel, "nl, gridwidth=2, fill=BOTH, weightx=1, weighty=0");

        final GridBagPane optionsPane = new GridBagPane();
        optionsPane.add(new JScrollPane(this.optionsTable), "fill=BOTH, weightx=1, weighty=1");

        tabbedPane.addTab("Basic", basicPane);
        tabbedPane.addTab("Options", optionsPane);

        // add the in-page-content

        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        ImageIcon logo = new ImageIcon(this.getClass().getResource("/com/valsalia/swingui/logo.png"), "valsalia Logo");
        JLabel logoLabel = new JLabel(logo);
        logoPanel.add(logoLabel);
        JScrollPane consoleScroller = new JScrollPane(this.loggerConsole);
        consoleScroller.setPreferredSize(new Dimension(480, 160));

        this.add(logoPanel, BorderLayout.NORTH);
        this.add(tabbedPane, BorderLayout.CENTER);
        this.add(consoleScroller, BorderLayout.SOUTH);
        this.setPreferredSize(new Dimension(640, 480));

        // print welcome to console
        this.loggerConsole.out.println(QuickStartUI.getWelcomeStr());

        // configure the logger
        logger.setUseParentHandlers(false);
        // The console handler and filter decide what reaches the text area. With the logger level
        // at ALL, the filter's level (INFO by default) is the real threshold.
        logger.addHandler(this.loggerConsole.handler);
        logger.setFilter(this.loggerConsole.filter);
        logger.setLevel(Level.ALL);
        if (AjaxSwingManager.isAjaxSwingRunning()) {
            // Only under AjaxSwing: sets the client agent's browser update interval to 3, so
            // console updates can reach the browser.
            ClientAgent.getCurrentInstance().setUpdateBrowserInterval(3);
        }
        logger.info("started the initiation");

        // configure initial values
        this.parent = parent;
        this.processID = processID;
        this.askOptions = new ArrayList<String>(askOptions);
        this.file = file;
        // Called last, after parent and processID are set, because it preselects processID and
        // shows any read error over parent.
        readProcesses();
    }

    /**
     * Lists the processes of the configuration file, or disables the start button when it can't
     * be read.
     */
    private void readProcesses() {
        // A null or unreadable file leaves a placeholder text and disables start. If reading the
        // file throws, the error dialog is shown and the previous model and button state stay as
        // they were.
        if (file != null && file.canRead()) {
            try {
                String[] process_id = ETLProcessList.getProcessIDsFromFile(file);
                DefaultComboBoxModel<String> processModel = new DefaultComboBoxModel<String>(process_id);
                // With a null processID, the empty string is selected. That empty selection later
                // takes the run-all branch.
                processModel.setSelectedItem(this.processID != null ? this.processID : "");
                this.processBox.setModel(processModel);
                this.fileSelectionField.setText(file.getPath());
                this.startButton.setEnabled(true);
            } catch (Exception ex) {
                ErrorDialog.show(this.parent, ex);
            }
        } else {
            this.fileSelectionField.setText("(Select the configuration file here)");
            this.startButton.setEnabled(false);
        }
    }

    /**
     * Tab container holding the Basic and Options pages.
     */
    JTabbedPane tabbedPane = new JTabbedPane();
    JTextField fileSelectionField = new JTextField("(select the file here)");
    /**
     * Has no text; it is laid out at 18 by 18 next to the file field and opens the file dialog.
     */
    public JButton fileSelectButton = new JButton("");
    /**
     * Toggle button whose selected state and text show whether a run is active. The runner resets
     * both when it finishes.
     */
    public JToggleButton startButton = new JToggleButton("start");
    JLabel sysInfoLabel = new JLabel("<html><font size=-6>System-Information</font><html>");
    /**
     * "(ALL)" is only the placeholder until readProcesses installs the process IDs of a readable
     * file.
     */
    JComboBox<String> processBox = new JComboBox(new String[]{"(ALL)"});
    LoggerConsole loggerConsole = new LoggerConsole();
    MTable optionsTable = new MTable();
    /**
     * Thread of the current or last run. The start handler checks isAlive on it so that only one
     * run happens at a time.
     */
    Thread runner = null;
    ActionListener actionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();

            // The dialog lists only names ending in "xml", in any case, so "JOBS.XML" is shown
            // too. getFile returns null when the user cancels, and then nothing changes.
            if (o.equals(fileSelectButton)) {
                FileDialog fd = new FileDialog(parent, "Select the configuration file", FileDialog.LOAD);
                fd.setFilenameFilter(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name
                    ) {
                        return name.toLowerCase().endsWith("xml");
                    }
                });
                fd.setVisible(true);
                if (fd.getFile() != null) {
                    file = new File(fd.getDirectory(), fd.getFile());
                    readProcesses();
                }
            } else if (o.equals(startButton)) {
                // a click during a run starts no second one; the button stays in its running state
                if (runner != null && runner.isAlive()) {
                    // The click has just toggled the button off, so it is selected again to keep
                    // showing the run.
                    startButton.setSelected(true);
                    return;
                }
                // Read on the event thread before the run starts, so later changes to the box do
                // not affect this run.
                final String selectedProcess = processBox.getSelectedItem().toString();
                loggerConsole.setText("");

                // display the sub-dialog
                if (askOptions.size() > 0) {

                    // Modal dialog: setVisible(true) below blocks until confirm or cancel hides
                    // it.
                    final JDialog dialog = new JDialog(parent, "Confirm the runtime options", true);
                    final ArrayList<JTextField> textfields = new ArrayList<JTextField>();

                    dialog.setLayout(new BorderLayout(6, 6));
                    dialog.setLocationByPlatform(true);
                    dialog.setLocationRelativeTo(QuickStartUI.this);
                    dialog.setPreferredSize(new Dimension(240, 360));

                    JButton confirm = new JButton("confirm");
                    JButton cancel = new JButton("cancel");
                    ActionListener al = new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if (e.getSource().equals(confirm)) {
                                // Confirm only hides the dialog. The filled fields are then
                                // written to GlobalVars after the blocking setVisible returns.
                                dialog.setVisible(false);
                            } else if (e.getSource().equals(cancel)) {
                                // no user values: the run is not started
                                textfields.clear();
                                dialog.setVisible(false);
                                // Closing the dialog through its window frame does not clear the
                                // list, so that path writes the values and starts the run just
                                // like confirm.
                                dialog.dispose();
                            }
                        }
                    };

                    confirm.setDefaultCapable(true);
                    confirm.addActionListener(al);
                    cancel.addActionListener(al);

                    final JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 6));
                    buttonPane.add(cancel);
                    buttonPane.add(confirm);

                    final GridBagPane gridBag = new GridBagPane();
                    for (String askOption : askOptions) {
                        JTextField textfield = new JTextField();
                        // The option key travels with its field as a client property, so the loop
                        // after the dialog can write each text back under the right GlobalVars
                        // key.
                        textfield.putClientProperty("key", askOption);
                        // Each field is prefilled with the option's current global value, for
                        // example a default set in main such as THREADS=10.
                        textfield.setText(GlobalVars.getValue(askOption));
                        textfields.add(textfield);
                        gridBag.add(textfield, "nl, fill=BOTH, weightx=1, weighty=0, label=" + askOption + ": ");
                    }

                    dialog.add(gridBag, BorderLayout.CENTER);
                    dialog.add(buttonPane, BorderLayout.SOUTH);

                    dialog.pack();
                    dialog.setVisible(true);

                    for (JTextField textfield : textfields) {
                        // Values are stored even when unchanged, and before the run starts, so the
                        // processing reads the confirmed values.
                        GlobalVars.setValue(textfield.getClientProperty("key").toString(), textfield.getText());
                    }

                    // if there were user-values, let's proceed
                    if (textfields.size() <= 0) {
                        return;
                    }
                }

                // Runs on its own thread, so the event thread stays free and the console timer can
                // flush log text while processing.
                Runnable executer = new Runnable() {

                    @Override
                    public void run() {

                        logger.info("start the processing");
                        startButton.setText("Running...");
                        startButton.setSelected(true);
                        startButton.setForeground(SwingAppFrame.VALSALIA_ORANGE);
                        // Shows a wait cursor over the panel for the whole run. It is reset once
                        // the run finishes, whether or not the run failed.
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        if (AjaxSwingManager.isAjaxSwingRunning()) {
                            // Under AjaxSwing, marks the button dirty so the browser page shows
                            // its running state.
                            ClientAgent.getCurrentInstance().getHTMLPage().setComponentDirty(startButton, true);
                        }

                        // A non-empty selection runs only that process; the empty selection left
                        // by a null processID runs all of them. Both branches send the process's
                        // output and error streams to the console's PrintStream.
                        if (selectedProcess != null && selectedProcess.length() != 0) {
                            logger.log(Level.INFO, "start single process {0} from file {1}", new Object[]{selectedProcess, file.getName()});
                            try {
                                ETLProcessList.runProcessFromFile(file.getAbsolutePath(), selectedProcess, logger, loggerConsole.out, loggerConsole.out);
                            } catch (Exception ex) {
                                // A failure is shown in a dialog and logged at SEVERE. The console
                                // formatter then adds each message of the cause chain.
                                ErrorDialog.show(parent, ex);
                                logger.log(Level.SEVERE, null, ex);
                            }
                        } else {
                            logger.log(Level.INFO, "start all processes from file {0}", file.getName());
                            // Logs every global variable before a full run, so the console records
                            // the values the run used.
                            for (Map.Entry<String, String> option : GlobalVars.getAll().entrySet()) {
                                logger.info("Option " + option.getKey() + "=" + option.getValue());
                            }
                            try {
                                ETLProcessList.runAllProcessFromFile(file.getAbsolutePath(), logger, loggerConsole.out, loggerConsole.out);
                            } catch (Exception ex) {
                                ErrorDialog.show(parent, ex);
                                logger.log(Level.SEVERE, null, ex);
                            }
                        }
                        // Resets the button after success or failure, because both branches catch
                        // their exceptions.
                        startButton.setText("Start processing");
                        startButton.setSelected(false);
                        startButton.setForeground(SwingAppFrame.VALSALIA_DARK_BLUE);
                        setCursor(Cursor.getDefaultCursor());

                        // Marks the button and console dirty and asks AjaxSwing to push the final
                        // state to the browser.
                        if (AjaxSwingManager.isAjaxSwingRunning()) {
                            ClientAgent.getCurrentInstance().getHTMLPage().setComponentDirty(startButton, true);
                            ClientAgent.getCurrentInstance().getHTMLPage().setComponentDirty(loggerConsole, true);
                            ClientAgent.getCurrentInstance().setUpdateBrowser(true);
                        }

                        logger.info("finished!");
                    }
                };

                // Kept in the runner field so that a click during the run is refused by the
                // isAlive check.
                runner = new Thread(executer);
                runner.start();

            }
        }
    };
    // Quick & Dirty System Info
    TimerTask timerTask = new TimerTask() {

        // Thread bean used to add up the CPU time of all live threads on each sample.
        private ThreadMXBean threadBean;
        // Smoothed load between 0 and about 1, shown in the system info label.
        private float cpuLoad;
        private long lastSampleTime;
        private long lastTotalCpuTime;

        {
            // Turns on thread CPU time measurement when the JVM supports it. Unsupported support
            // is routed through the same catch, so both cases print one message.
            threadBean = ManagementFactory.getThreadMXBean();

            try {
                if (threadBean.isThreadCpuTimeSupported()) {
                    threadBean.setThreadCpuTimeEnabled(true);
                } else {
                    throw new AccessControlException("");
                }
            } catch (AccessControlException e) {
                System.out.println("CPU Usage monitoring is not available!");
            }

            this.lastSampleTime = System.nanoTime();
            this.lastTotalCpuTime = 0;
            // Takes the first CPU total, so the first sample measures only the time since the task
            // was created.
            for (long threadId : threadBean.getAllThreadIds()) {
                // Find total CPU time used by all threads
                this.lastTotalCpuTime += threadBean.getThreadCpuTime(threadId);
            }

            this.cpuLoad = 0;
        }

        @Override
        public void run() {

            int processors = Runtime.getRuntime().availableProcessors();
            // Free and total heap are shown in whole megabytes; for example 268435456 bytes / 1024
            // / 1024 = 256.
            long freeMem = Runtime.getRuntime().freeMemory() / 1024 / 1024;
            long maxMem = Runtime.getRuntime().maxMemory();
            long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;

            long sampleTime = System.nanoTime();
            long totalCpuTime = 0;
            for (long threadId : threadBean.getAllThreadIds()) {
                // Find total CPU time used by all threads
                totalCpuTime += threadBean.getThreadCpuTime(threadId);
            }

            // Share of all cores used since the last sample: CPU nanoseconds gained divided by
            // cores times wall nanoseconds passed. For example, with 2 cores, 1e9 ns passed and
            // 5e8 ns of CPU used, the load is 5e8 / 2e9 = 0.25.
            double sampleLoad = (double) (totalCpuTime - this.lastTotalCpuTime) / (processors * (sampleTime - this.lastSampleTime));
            // Each sample moves the average 10 percent toward the new value. Starting at 0 with a
            // sample of 0.25, the average becomes 0.025.
            this.cpuLoad += (sampleLoad - this.cpuLoad) * 0.1; // exponential moving average

            // Set last values for next calculation.
            this.lastSampleTime = sampleTime;
            this.lastTotalCpuTime = totalCpuTime;

            // Called from the Timer thread, and the label is replaced in full every second.
            sysInfoLabel.setText("<html>"
                    + "<p><em>Available Cores:</em> " + processors + "</p>"
                    + "<p>Memory: " + freeMem + "MByte /" + totalMem + " MByte</p>"
                    + "<p>Load: " + this.cpuLoad + "</p>"
                    + "</html>");
        }
    };

    /**
     * Command-line entry point. It seeds defaults, parses options, loads connections and the
     * license file location, builds the window, and checks the password only when -s is given.
     */
    public static void main(String[] args) throws Exception {

        // start initiate and parse the argument
        OptionParser parser = new OptionParser();
        parser.acceptsAll(Arrays.asList("h", "help"), "Show the description of the command line arguments");
        // Comma-separated key=value pairs, so "-o A=1,B=2" yields two values.
        ArgumentAcceptingOptionSpec optionsSpec = parser.acceptsAll(Arrays.asList("o", "options"), "Set runtime options").withRequiredArg();
        optionsSpec.withValuesSeparatedBy(',');
        optionsSpec.ofType(String.class);
        // Comma-separated list of option keys to confirm in a dialog before each run.
        parser.acceptsAll(Arrays.asList("a", "ask"), "Ask for runtime options").withRequiredArg().withValuesSeparatedBy(',');
        parser.acceptsAll(Arrays.asList("p", "process"), "Set process to run, requires also file definition.").withRequiredArg().withValuesSeparatedBy(',');
        // jopt-simple converts the argument into a File, so the casts below are safe.
        parser.acceptsAll(Arrays.asList("f", "file"), "Define the file to read the configuration from").withRequiredArg().ofType(File.class);
        parser.acceptsAll(Arrays.asList("l", "licence-file"), "Define the license file.").withRequiredArg().ofType(File.class);
        parser.acceptsAll(Arrays.asList("c", "connections-file"), "Define the file to read the connection settings from").withRequiredArg().ofType(File.class);
        parser.acceptsAll(Arrays.asList("s", "secret"), "Define the secret to ask for").withRequiredArg().ofType(String.class);

        // add default variables
        DateTimeFormatter timeformatter = DateTimeFormat.forPattern("yyyyMMddHHmmss");

        // Midnight at the start of yesterday in the default time zone. VALIDDATE therefore always
        // ends in 000000, while CREATEDATE keeps only the date digits.
        MutableDateTime t = new MutableDateTime();
        t.addDays(-1);
        t.setMillisOfDay(0);
        DateTime yesterday = t.toDateTime();
        GlobalVars.setValue("VALIDDATE", timeformatter.print(yesterday));
        GlobalVars.setValue("CREATEDATE", DateTimeFormat.forPattern("yyyyMMdd").print(yesterday));
        // Defaults are set before the options are parsed, so "-o THREADS=4" replaces the default
        // of "10".
        GlobalVars.setValue("CONCAT", "1");
        GlobalVars.setValue("FETCHSIZE", "4096");
        GlobalVars.setValue("DATAROWS", "10");
        GlobalVars.setValue("THREADS", "10");
        GlobalVars.setValue("RETRY", "10");

        // parse the command line options
        OptionSet options = parser.parse(args);

        File file = options.has("file") ? (File) options.valueOf("file") : null;
        String processID = options.has("process") ? options.valueOf("process").toString() : null;

        // read the connections. Priorities as follows
        // 1. if the definition s given from the command line, this has priority
        // 2. else if a connection-file.xml exist in a standard location, this is read
        // 3. else continue without reading a connections file.
        if (options.has("connections-file")) {
            // An explicit connections file takes priority. The standard connections.xml is read
            // only when it both exists and is readable.
            ETLConnectionMap.readFromFile((File) options.valueOf("connections-file"));
        } else {
            File connectionsFile = Settings.getStandardConfigFile("connections.xml");
            if (connectionsFile.exists() && connectionsFile.canRead()) {
                ETLConnectionMap.readFromFile(connectionsFile);
            }
        }

        // Set before the panel is built, because the constructor schedules the license check.
        LicenseManager.licenseFile = options.has("l") ? (File) options.valueOf("l") : Settings.getStandardConfigFile("license");

        if (options.has("o")) {
            for (Object optionValue : options.valuesOf("o")) {
                // Only exactly one '=' is accepted. "A=1" sets A, while "A=1=2" gives three parts
                // and "A=" gives one part, since trailing empty parts are dropped, and both only
                // log a warning.
                String[] keyvalue = optionValue.toString().split("=");
                if (keyvalue.length == 2) {
                    GlobalVars.setValue(keyvalue[0], keyvalue[1]);
                } else {
                    Logger.getLogger("").log(Level.WARNING, "could not parse {0}", keyvalue);
                }
            }
        }

        String secret = options.has("s") ? options.valueOf("s").toString() : null;

        // Options to ask for
        List<String> askOptions = new ArrayList<String>();
        if (options.has("a")) {
            for (Object optionValue : options.valuesOf("a")) {
                askOptions.add(optionValue.toString());
            }
        }

        JFrame frame = new JFrame("valsalia-ETLTools Quickstart UI");
        // The window close button does nothing by itself, so closing the frame neither hides it
        // nor ends the program.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        QuickStartUI qui = new QuickStartUI(frame, file, processID, askOptions, secret);
        qui.setVisible(true);
        frame.add(qui);
        frame.pack();
        // The frame is shown before authentication, so the login dialog has a visible owner.
        frame.setVisible(true);

        // validate the identity of the user, if a secret is provided
        boolean authenticated = secret == null; // if no secret is given, this is skipped
        try {
            // Repeats the prompt until the password entered as the second credential verifies
            // against the secret. Any exception from the prompt or the check ends the loop while
            // still unauthenticated.
            while (!authenticated) {
                String[] credentials = LoginDialog.getCredentials(frame, "Please authenticate yourself");
                authenticated = LicenseManager.verifyPassword(credentials[1], secret);
            }
        } catch (Exception e) {
            Logger.getLogger(QuickStartUI.class.getName()).log(Level.SEVERE, "Password validation failed", e);
        }

        // Reached unauthenticated only after an exception; the window is disposed and the JVM
        // exits with status 1.
        if (!authenticated) {
            frame.setVisible(false);
            frame.dispose();
            System.exit(1);
        }
    }

    /**
     * Builds the multi-line banner that the constructor prints to the console before any log
     * output.
     */
    protected static String getWelcomeStr() {
        StringBuilder sb = new StringBuilder();
        sb.append(
                "\nYour are running valsalia-ETL Tools");
        sb.append(
                "\n-------------------------------------------------------------------");
        sb.append(
                "\nCopyright (C) 2010 etl-tools.example\n");
        sb.append(
                "\nwritten by Jane Doe, Managing Consultant");
        sb.append(
                "\nE-Mail: jane.doe@etl-tools.example");
        sb.append(
                "\nSkype:  jane.doe.etl-tools");
        sb.append(
                "\nPhone:  +00 000 000 000\n");
        sb.append(
                "\nThis program is distributed in the hope that it will be useful, but");
        sb.append(
                "\nWITHOUT ANY WARRANTY; without even the implied warranty of");
        sb.append(
                "\nMERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU");
        sb.append(
                "\nGeneral Public License for more details.\n ");
        return sb.toString();
    }

    /**
     * Read-only monospaced text area fed through a shared buffer by both a logging Handler and a
     * PrintStream. A timer moves the buffered text into the area on the event thread once per
     * second.
     */
    public class LoggerConsole extends JTextArea {

        /**
         * Threshold used by the filter. It is read on every record, so changing it takes effect at
         * once.
         */
        public Level level = Level.INFO;
        /**
         * Formats one record per line as "[hh:mm:ss | thread | level]:" and a tab, then the
         * message with its parameters filled in by MessageFormat. The thread is the one publishing
         * the record, right-aligned to 12 characters, and the level is right-aligned to 10.
         */
        Formatter formatter = new Formatter() {

            @Override
            public synchronized String formatMessage(final LogRecord record) {
                StringBuilder sb = new StringBuilder();

                sb.append(String.format("[%1$tT | %2$12s | %3$10s]:\t%4$s\n",
                        new java.util.Date(record.getMillis()), Thread.currentThread().getName(),
                        record.getLevel(),
                        record.getMessage() == null ? "" : MessageFormat.format(record.getMessage(), record.getParameters())));

                // For SEVERE records, each message in the thrown exception's cause chain is added
                // on its own indented line.
                if (record.getLevel().equals(Level.SEVERE)) {
                    Throwable t = record.getThrown();
                    while (t != null) {
                        sb.append("\t\t\t\t\t").append(t.getMessage()).append("\n");
                        t = t.getCause();
                    }
                }

                return sb.toString();
            }

            @Override
            public String format(final LogRecord record) {
                return formatMessage(record);
            }
        };
        /**
         * Passes records at or above level. At the default INFO (800), FINE (500) is dropped and
         * WARNING (900) passes.
         */
        public Filter filter = new Filter() {

            @Override
            public boolean isLoggable(LogRecord record) {
                if (record.getLevel().intValue() >= level.intValue()) {
                    return true;
                }
                return false;
            }
        };
        /**
         * Thread-safe buffer shared by the handler, the output stream, append and the timer flush,
         * since writers run on logging and runner threads.
         */
        final StringBuffer messages = new StringBuffer();

        // handler to update the messages
        public Handler handler = new Handler() {

            @Override
            public void publish(LogRecord record) {
                // Only buffers the formatted text; nothing touches Swing here, so logging from any
                // thread is allowed.
                messages.append(formatter.formatMessage(record));
            }

            @Override
            public void flush() {
                // do nothing
            }

            @Override
            public void close() {
                // do nothing
            }
        };

        /**
         * Sink for printed output. The single-byte write turns each byte into one char, while the
         * array write decodes with the platform default charset.
         */
        OutputStream os = new OutputStream() {

            @Override
            public void write(final int b) {
                messages.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                String s = new String(b, off, len);
                messages.append(s);
            }

            @Override
            public void write(byte[] b) {
                write(b, 0, b.length);
            }
        };
        /**
         * Autoflush is on, so each println reaches the buffer at once, and run output handed this
         * stream shows up at the next flush.
         */
        public PrintStream out = new PrintStream(os, true);

        public LoggerConsole() {
            super();
            this.setAutoscrolls(true);
            this.setWrapStyleWord(true);
            this.setLineWrap(false);
            this.setEditable(false);
            this.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));

            // start the periodical update of the console
            // call the main render thread to push the output to the client
            TimerTask t = new TimerTask() {

                @Override
                public void run() {
                    // The Timer thread hands the copy to the event thread, because Swing text
                    // components are updated there.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // When the buffer has text, it is appended to the existing text
                            // through sb, the buffer is cleared, and the area's whole text is
                            // replaced. The caret then moves to the end so the view follows new
                            // lines.
                            if (messages.length() != 0) {
                                String oldText = getText();
                                sb.delete(0, sb.length());
                                sb.append(oldText).append(messages);
                                messages.delete(0, messages.length());
                                setText(sb.toString());
                                if (AjaxSwingManager.isAjaxSwingRunning()) {
                                    // Refers to the outer panel's console field, so under
                                    // AjaxSwing the browser is told to redraw it.
                                    ClientAgent.getCurrentInstance().getHTMLPage().setComponentDirty(loggerConsole, true);
                                }
                                // move the cursor to the end
                                setCaretPosition(getDocument().getLength());
                            }
                        }
                    });
                }
            };

            Timer logTimer = new Timer();
            // First flush after 1000 ms, then every 1000 ms at a fixed rate, on this Timer's own
            // thread.
            logTimer.scheduleAtFixedRate(t, 1000, 1000);
        }
        // internal string builder
        final StringBuilder sb = new StringBuilder();

        @Override
        public void append(String text) {
            // Redirects JTextArea.append into the buffer, so direct appends appear with the next
            // timed flush instead of at once.
            messages.append(text);
        }
    }
}
