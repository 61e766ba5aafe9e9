/*
 * Drives the quick-start Swing panel end to end: each test prepares a control file in a temporary
 * folder with ETLProcessListTest, builds the panel, clicks start and then checks the log console,
 * the files written and the database rows. runAndWait is the shared step: it clicks, then polls
 * until the button label reads "Start processing" again. closeWindows disposes every window after
 * each test, so a frame left by one test is not picked up by the frame search of the next.
 */
package com.valsalia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.etl.ETLProcessListTest;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.database.ETLConnectionMap;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb) and a JVM of its own: QuickStartUI's licence check ends the JVM 150 s
 * after the window is built.
 */
class QuickStartUITest {

    /**
     * JUnit gives each test a fresh folder; the control file, connection file, licence path and
     * all outputs live in it.
     */
    @TempDir
    File dir;

    @AfterEach
    void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /**
     * Polls up to 600 times at 100 ms, about 60 s, and returns even if the label never changes
     * back, so a stuck run fails the assertions instead of hanging.
     */
    private static void runAndWait(QuickStartUI ui) throws Exception {
        // The click must happen on the event dispatch thread; invokeAndWait returns when the click
        // handler has returned, not when the run ends.
        SwingUtilities.invokeAndWait(() -> ui.startButton.doClick());
        for (int i = 0; i < 600 && !"Start processing".equals(ui.startButton.getText()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1500); // the console shows the log once a second
    }

    @Test
    void mainListsProcessesAndStartRunsThemAll() throws Exception {
        File control = ETLProcessListTest.prepare(dir);
        File connections = new File(dir, "connections.xml");
        ETLConnectionMap.writeToFile(connections);
        // Points the home folder at the temporary folder, so anything main reads or writes under
        // the home folder stays inside the test.
        System.setProperty("user.home", dir.getPath());
        QuickStartUI.main(new String[]{"-f", control.getPath(), "-c", connections.getPath(), "-l", new File(dir, "license").getPath(),
            "-o", "RETRY=1,DATAROWS=10,COMPANY=ACME,SKIP=none"});
        QuickStartUI ui = null;
        // main returns no panel, so the panel is found as the first component of a visible
        // JFrame's content pane; if none matches, ui stays null and the next use of it throws
        // NullPointerException.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponent(0) instanceof QuickStartUI) {
                ui = (QuickStartUI) ((JFrame) f).getContentPane().getComponent(0);
            }
        }
        assertTrue(GlobalVars.getValue("VALIDDATE").endsWith("000000"));
        assertEquals("", ui.processBox.getSelectedItem());
        assertEquals(6, ui.processBox.getItemCount());

        runAndWait(ui);
        String log = ui.loggerConsole.getText();
        // Formats a record with a null message to check that the console's formatter still writes
        // the level name.
        assertTrue(ui.loggerConsole.formatter.format(new LogRecord(Level.SEVERE, null)).contains("SEVERE"));
        assertTrue(log.contains("execute in order: [extract, archive, load, noteA, noteB]"), log);
        assertTrue(new File(dir, "ARCHIVE/SALES_ARCHIVE.ACME.tmp.gz").exists());
        // The first inner array holds the column names and the second the rows, so the expected
        // text means the copy table holds a count of 2.
        assertEquals("[[N], [[2]]]", Arrays.deepToString(ETLConnectionMap.get("TGT").getResultSetData("SELECT COUNT(*) N FROM SALES_COPY")));
    }

    @Test
    void givenProcessRunsAlone() throws Exception {
        File control = ETLProcessListTest.prepare(dir);
        QuickStartUI ui = new QuickStartUI(new JFrame(), control, "extract", List.of(), null);
        runAndWait(ui);
        assertEquals("1         apple     2024013120240131083000\n2         ACME      2024022920240229174510\n",
                new String(Files.readAllBytes(new File(dir, "SALES.ACME.tmp").toPath())));
        // No ARCHIVE folder shows that naming "extract" ran that process alone.
        assertFalse(new File(dir, "ARCHIVE").exists());
    }

    @Test
    void secondClickDuringARunStartsNoSecondRun() throws Exception {
        File control = ETLProcessListTest.prepare(dir);
        // noteA's script sleeps, so the second click comes while the first run goes on
        QuickStartUI ui = new QuickStartUI(new JFrame(), control, "noteA", List.of(), null);
        // Starts the first run; runAndWait then clicks a second time while it is still going.
        SwingUtilities.invokeAndWait(() -> ui.startButton.doClick());
        runAndWait(ui);
        String log = ui.loggerConsole.getText();
        // With limit -1 split keeps trailing empty pieces, so pieces minus one is the exact number
        // of occurrences even when the phrase ends the log.
        assertEquals(1, log.split("start the processing", -1).length - 1, log);
    }

    @Test
    void wrongControlFileShowsErrorDialog() throws Exception {
        File bad = new File(dir, "bad.xml");
        Files.writeString(bad.toPath(), "<root><process id='x'></root>");
        // The process element is never closed; the constructor returns and the dialog is awaited
        // for up to about 5 s (50 polls of 100 ms).
        new QuickStartUI(new JFrame(), bad, null, List.of(), null);
        boolean shown = false;
        for (int i = 0; i < 50 && !shown; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                // The |= keeps shown true once any window has matched.
                shown |= w instanceof Dialog && w.isVisible() && "Error".equals(((Dialog) w).getTitle());
            }
        }
        assertTrue(shown);
    }
}
