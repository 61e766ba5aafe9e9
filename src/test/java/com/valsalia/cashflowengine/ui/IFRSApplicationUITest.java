/*
 * Swing tests of the application. Building IFRSApplicationUI shows a welcome dialog with the build
 * version, and the "exec" and "open" commands each open a dialog. dialogs() finds these dialogs by
 * polling the open windows. A second test fills an AccountingPanel from an in-memory H2 database
 * loaded with the shipped scripts and looks for a measure name in its trace text. After each test,
 * dialogs are disposed and the frame is only hidden.
 */
package com.valsalia.cashflowengine.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.database.DataReader;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ScriptRunner;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb) and a JVM of its own: the Processing tab's licence check ends the JVM
 * 150 s after the window is built, and the curve cache keeps the first calendar it is given.
 */
class IFRSApplicationUITest {

    @TempDir
    File dir;

    /** Closes the dialogs and hides the frame: closing the frame would end the JVM. */
    @AfterEach
    void closeWindows() {
        // Window.getWindows returns every window the application created, not only the visible
        // ones.
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog) {
                w.dispose();
            } else {
                w.setVisible(false);
            }
        }
    }

    /** Titles of the dialogs shown now, waiting up to 5 s for one titled as expected. */
    private static Set<String> dialogs(String expected) throws Exception {
        Set<String> titles = new HashSet<>();
        // Checks every 100 ms, up to 50 times, and stops once the expected title appears. Titles
        // gather over all rounds, so after about 5 s without a match the caller's assertion fails.
        for (int i = 0; i < 50 && !titles.contains(expected); i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isVisible()) {
                    titles.add(((Dialog) w).getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    void welcomeNamesTheVersionAndOpenAndExecReachTheProcessingTab() throws Exception {
        File dataMap = new File(dir, "ifrsbox_DataMapping.xml");
        // Copies the shipped mapping file into the temporary directory so the UI gets a real file
        // to read.
        try (InputStream in = getClass().getResourceAsStream("/com/valsalia/database/ifrsbox_DataMapping.xml")) {
            Files.copy(in, dataMap.toPath());
        }
        // The welcome dialog's title carries this tag, as "Version 9.9" in the expected title
        // shows.
        System.setProperty("build.version.tag", "9.9");
        GlobalVars.setValue("VALUE_DATE", "12/11/26");
        IFRSApplicationUI[] ui = new IFRSApplicationUI[1];
        // Built on the event thread. The one-element array carries the instance out of the lambda.
        SwingUtilities.invokeAndWait(() -> ui[0] = new IFRSApplicationUI(dataMap, null, Arrays.asList("VALUE_DATE"), null));
        assertTrue(dialogs("northwind-IFRS Application Version 9.9").contains("northwind-IFRS Application Version 9.9"));

        // invokeLater leaves the test thread free to poll while the event thread handles the
        // command and shows its dialog.
        SwingUtilities.invokeLater(() -> ui[0].dispatchActionCommand("exec"));
        assertTrue(dialogs("Confirm the runtime options").contains("Confirm the runtime options"));
        // The confirmation dialog goes first, so the next wait can only be met by the dialog that
        // "open" shows.
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog) {
                w.dispose();
            }
        }
        SwingUtilities.invokeLater(() -> ui[0].dispatchActionCommand("open"));
        assertTrue(dialogs("Select the configuration file").contains("Select the configuration file"));
    }

    @Test
    void accountingTabProcessesASecurityOnItsDiscountCurve() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connection is released.
        ETLConnection db = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:ui;DB_CLOSE_DELAY=-1", "sa", "");
        Connection connection = db.getConnection();
        // The schema script runs before the test data that fills it.
        for (String script : new String[]{"com/valsalia/database/createDatabase.sql", "com/valsalia/database/testdata.sql"}) {
            new ScriptRunner(connection).runScript(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(script)));
        }
        db.release(connection);
        // Sets the static connection DataReader reads from, and loads the accounting scopes from
        // it before the panel is built.
        DataReader.etlConnection = db;
        DataReader.readAccountingScopes();

        AccountingPanel panel = new AccountingPanel(null, Logger.getLogger(getClass().getName()));
        panel.textField.setText("BOND-1");
        panel.setTables();
        // The first tab is a split pane whose bottom scroll pane shows the trace in a text area.
        JTextArea trace = (JTextArea) ((JScrollPane) ((JSplitPane) panel.tabbedPane.getComponentAt(0)).getBottomComponent()).getViewport().getView();
        // Passes the trace text as the failure message, so a failure shows what was written
        // instead.
        assertTrue(trace.getText().contains("FV32 Dirty Mark-to-Model"), trace.getText());
    }
}
