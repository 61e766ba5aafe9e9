/*
 * Drives the ETL designer window through the same handlers its menus call. Every test shares one
 * named in-memory H2 database plus a connection file, a loader file and a control file that setUp
 * writes once into a temporary directory. Each test builds its own ETLApplicationUI into ui, and
 * close disposes that frame and every dialog afterwards. Swing work goes through onEdt, while
 * commands that open dialogs go through menu, which does not wait, so the test thread can then
 * poll with waitForDialog or choose and answer with press or a chooser selection. The polling
 * loops have no limit of their own; the class timeout ends a test that would wait forever.
 */
package com.valsalia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dpriver.ppserver.SqlFormatServer;
import com.sun.net.httpserver.HttpServer;
import com.valsalia.etl.EtlProcess;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.ProcessModel;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.etl.database.ETLTable;
import com.valsalia.swingui.MessageDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ETL designer's start and its jobs, driven through the handlers its menus and toolbar call
 * (needs a display; CI runs under Xvfb).
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ETLApplicationUITest {

    /**
     * Static, so JUnit creates the directory before setUp, and every test in the class uses the
     * same one.
     */
    @TempDir
    static Path dir;
    static File control;
    /**
     * Kept open for the whole class; the tables it creates are what every test reads through the
     * SRC connection.
     */
    static Connection db;
    /**
     * Set by each test and read by close; it stays null in the browser test, which close allows
     * for.
     */
    ETLApplicationUI ui;

    @BeforeAll
    static void setUp() throws Exception {
        // Pointed at the temporary directory before any UI is built, so anything the application
        // keeps under the home directory stays inside the test directory.
        System.setProperty("user.home", dir.toString());
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM ends, so the
        // SRC connection opens the same tables even though its URL omits that option.
        db = DriverManager.getConnection("jdbc:h2:mem:etluitest;DB_CLOSE_DELAY=-1", "sa", "");
        try (Statement st = db.createStatement()) {
            // SALES gets two rows for the refresh and redo checks; ACCOUNTS stays empty and is
            // only looked for as a table by the import and browser tests.
            st.execute("CREATE TABLE SALES (ID INT, NAME VARCHAR(10), D DATE)");
            st.execute("INSERT INTO SALES VALUES (1, 'apple', DATE '2024-01-31'), (2, 'pear', DATE '2024-03-01')");
            st.execute("CREATE TABLE ACCOUNTS (ID INT, OWNER VARCHAR(20))");
        }
        // Defines one connection named SRC with maxConnections of 5. readFromFile puts it into the
        // static ETLConnectionMap, which both the UI and the control file's connection option
        // refer to.
        Files.writeString(dir.resolve("conns.xml"), "<databases><database name=\"SRC\" driverClassName=\"org.h2.Driver\""
                + " timeout=\"60\" maxConnections=\"5\" url=\"jdbc:h2:mem:etluitest\"><properties>"
                + "<property key=\"user\">sa</property><property key=\"password\"></property></properties></database></databases>");
        ETLConnectionMap.readFromFile(dir.resolve("conns.xml").toFile());
        // Three fixed-width columns: ID at 1:10, NAME at 11:20 and BOOKED at 21:28. The record is
        // therefore 28 characters wide, the same as the recordSize the control file gives the
        // SALES model.
        Files.writeString(dir.resolve("SALES.ldr"), "LOAD DATA\nTRUNCATE\nINTO TABLE PUBLIC.SALES\nWHEN (1) != '#' (\n"
                + "\tID\t\tPOSITION (1:10) \t INTEGER EXTERNAL\n\t\t\tNULLIF (1:10)  = BLANKS,\n"
                + "\tNAME\t\tPOSITION (11:20) \t CHAR\n\t\t\tNULLIF (11:20)  = BLANKS,\n"
                + "\tBOOKED\t\tPOSITION (21:28) \t DATE 'YYYYMMDD'\n\t\t\tNULLIF (21:28)  = BLANKS\n)\n");
        control = dir.resolve("ctl.xml").toFile();
        // Process extract reads through SRC, and its group common holds the model SALES, whose
        // program option is the loader file's URI. Only two fields are mapped: ID from ID at 0 to
        // 9, and BOOKED from D at 20 to 27 as a date with mask yyyyMMdd. These are the loader
        // positions shifted to zero-based, as LdrParser gives them.
        Files.writeString(control.toPath(), "<root><process id=\"extract\">"
                + "<option id=\"connection\" value=\"SRC\"/><option id=\"destinationPath\" value=\"/out/\"/>"
                + "<group id=\"common\"><option id=\"active\" value=\"1\"/><model id=\"SALES\">"
                + "<option id=\"program\" value=\"" + dir.resolve("SALES.ldr").toUri() + "\"/><option id=\"recordSize\" value=\"28\"/>"
                + "<sqlStr>select id, name, d from sales</sqlStr>"
                + "<field nameT=\"ID\" name=\"ID\" position=\"0\" end=\"9\" type=\"0\"/>"
                + "<field nameT=\"BOOKED\" name=\"D\" position=\"20\" end=\"27\" type=\"1\" format=\"yyyyMMdd\"/>"
                + "</model></group></process></root>");
    }

    @AfterEach
    void close() throws Exception {
        // without its listeners the frame closes without ending the JVM
        onEdt(() -> {
            // Window.getWindows lists every window this JVM still holds, including hidden ones and
            // those left by earlier tests.
            for (Window w : Window.getWindows()) {
                if (ui != null && w == ui.getFrame()) {
                    for (WindowListener l : w.getWindowListeners()) {
                        w.removeWindowListener(l);
                    }
                }
                // Only the UI frame and dialogs are disposed, so a dialog left showing by one test
                // cannot be matched by title in a later test's waitForDialog.
                if (w != null && (ui != null && w == ui.getFrame() || w instanceof JDialog)) {
                    w.dispose();
                }
            }
            return null;
        });
        // The message dialog is one shared instance, so it is disposed apart from the window loop.
        MessageDialog.getInstance().dispose();
    }

    /**
     * Runs the job with invokeAndWait and carries its result and any Exception back through
     * one-element arrays, since a lambda cannot assign the caller's locals; the exception is then
     * rethrown unchanged on the test thread. An Error such as a failed assertion inside the job is
     * not caught here, so it reaches the caller wrapped in the InvocationTargetException of
     * invokeAndWait.
     */
    static <T> T onEdt(Callable<T> job) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = job.call();
            } catch (Exception ex) {
                error[0] = ex;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        // Unchecked: the caller's expected type must match what the job returns, or the cast fails
        // where the result is used.
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Runs a menu command the way a menu item does, on the event thread, without waiting. */
    void menu(String command) {
        // invokeLater returns at once, so a command that shows a dialog which blocks until closed
        // does not block the test thread, which then polls for that dialog.
        SwingUtilities.invokeLater(() -> ui.dispatchActionCommand(command));
    }

    /**
     * Collects matches depth first in component order, each parent before its children, so callers
     * can pick fields and tables by index. It reads the component tree from whichever thread calls
     * it.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Polls every 50 ms for a showing JDialog whose title equals the given text exactly; a title
     * that never appears keeps it looping until the class timeout.
     */
    static JDialog waitForDialog(String title) throws Exception {
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Clicks the first button whose text matches exactly, posting the click to the event thread,
     * and throws with the text as message when no button matches.
     */
    static void press(Container c, String text) {
        for (JButton b : find(c, JButton.class)) {
            if (text.equals(b.getText())) {
                SwingUtilities.invokeLater(() -> b.doClick(0));
                return;
            }
        }
        throw new IllegalArgumentException(text);
    }

    /** Picks the file in the open file chooser, as a user typing its name and pressing OK. */
    static void choose(File file) throws Exception {
        // Waits for any showing dialog that contains a JFileChooser, then selects and approves the
        // file on the event thread, using the first chooser found in that dialog.
        while (true) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && !find((Container) w, JFileChooser.class).isEmpty()) {
                    JFileChooser chooser = find((Container) w, JFileChooser.class).get(0);
                    onEdt(() -> {
                        chooser.setSelectedFile(file);
                        chooser.approveSelection();
                        return null;
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * Walks down from the tree root one name per level, comparing the string form of each child's
     * user object. A name with no match leaves the walk at the current node, so the deepest node
     * reached is the one selected.
     */
    void select(String... path) throws Exception {
        onEdt(() -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) ui.getTree().getModel().getRoot();
            for (String name : path) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    if (String.valueOf(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()).equals(name)) {
                        node = (DefaultMutableTreeNode) node.getChildAt(i);
                        break;
                    }
                }
            }
            ui.getTree().setSelectionPath(new TreePath(node.getPath()));
            return null;
        });
    }

    /**
     * Order matters here: the control file must be open and its SALES node selected before
     * addCanvas opens the tab. The tab left selected afterwards is returned as the model's panel.
     */
    ETLPanel openModelTab() throws Exception {
        ui.doopen(control.getPath());
        select("extract", "common", "SALES");
        return onEdt(() -> {
            ui.addCanvas();
            return (ETLPanel) ui.getTabbedPane().getSelectedComponent();
        });
    }

    /**
     * Returns once the file exists and is not empty; the writer may still be adding to it, which
     * is why callers sleep a little longer before reading.
     */
    static void waitFor(File file) throws InterruptedException {
        while (!file.exists() || file.length() == 0) {
            Thread.sleep(50);
        }
    }

    @Test
    void mainOpensTheWindowWithItsMenus() throws Exception {
        // main takes the connection file after -c and returns no reference, so the UI is found as
        // the WindowListener that ETLApplicationUI registers on its showing frame.
        ETLApplicationUI.main(new String[]{"-c", dir.resolve("conns.xml").toString()});
        for (Frame f : Frame.getFrames()) {
            for (WindowListener l : f.getWindowListeners()) {
                if (l instanceof ETLApplicationUI && f.isShowing()) {
                    ui = (ETLApplicationUI) l;
                }
            }
        }
        assertNotNull(ui);
        JMenuBar bar = ui.getFrame().getJMenuBar();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            names.append(bar.getMenu(i).getText()).append('|');
        }
        assertEquals("File|Process|Record|Database|Recent|Look and Feel|Help|", names.toString());
        // After main the global RETRY setting is 10, and the connection file's SRC entry is in the
        // shared map.
        assertEquals("10", GlobalVars.getValue("RETRY"));
        assertTrue(ETLConnectionMap.containsKey("SRC"));
    }

    @Test
    void importWritesLdrFilesAndBuildsTheProcessTree() throws Exception {
        ui = new ETLApplicationUI();
        File ldrDir = dir.resolve("imported").toFile();
        ldrDir.mkdirs();
        // a loader file named without a schema, as databases without schemas give them
        Files.writeString(new File(ldrDir, "LOANS.ldr").toPath(), "LOAD DATA\nINTO TABLE LOANS\n(\n\tID\t\tPOSITION (1:10) \t CHAR\n)\n");
        // new opens the import dialog. Field 0 takes the loader directory as a URI and field 2
        // takes the schema, with indices following the component order find returns.
        menu("new");
        JDialog dialog = waitForDialog("Import Target Schema Structure");
        List<JTextField> fields = find(dialog, JTextField.class);
        onEdt(() -> {
            fields.get(0).setText(ldrDir.toURI().toString());
            fields.get(2).setText("PUBLIC");
            return null;
        });
        press(dialog, "execute");
        // The import finishes without the test waiting on it, so the tree root is polled until the
        // imported process appears.
        while (onEdt(() -> ((DefaultMutableTreeNode) ui.getTree().getModel().getRoot()).getChildCount()) == 0) {
            Thread.sleep(50);
        }
        // The importer writes a loader file named schema dot table for SALES, beside the LOANS
        // file whose name has no schema.
        assertTrue(new File(ldrDir, "PUBLIC.SALES.ldr").exists());
        // The imported process is named default, and SALES sits in its group saving with one field
        // for each of its three columns.
        select("default", "saving", "SALES");
        ProcessModel sales = onEdt(() -> (ProcessModel) ((DefaultMutableTreeNode) ui.getTree().getSelectionPath().getLastPathComponent()).getUserObject());
        assertEquals("SALES", sales.modelId);
        assertEquals(3, sales.fields.size());
        EtlProcess process = ui.getEtlProcessList().get("default");
        // ACCOUNTS lands in group account, and LOANS, taken from the existing loader file, lands
        // in group loan.
        assertTrue(process.models.get("account").subGroups.containsKey("ACCOUNTS"));
        assertTrue(process.models.get("loan").subGroups.containsKey("LOANS"));
    }

    @Test
    void saveWritesTheEditsAndReopensThem() throws Exception {
        ui = new ETLApplicationUI();
        ETLPanel panel = openModelTab();
        // The destination path is changed on the process object itself and the SQL is changed
        // through the panel, so the save must write both kinds of edit.
        ui.getEtlProcessList().get("extract").properties.put("destinationPath", "/elsewhere/");
        onEdt(() -> {
            panel.getTextArea().setText("select id from sales");
            return null;
        });
        File saved = dir.resolve("saved.xml").toFile();
        // save opens a file chooser, which choose answers; once the file has content, the extra
        // wait lets the write finish before the file is reopened.
        menu("save");
        choose(saved);
        waitFor(saved);
        Thread.sleep(300);
        ui.doopen(saved.getPath());
        assertEquals("/elsewhere/", ui.getEtlProcessList().get("extract").getProperty("destinationPath"));
        assertEquals("select id from sales", ui.getEtlProcessList().get("extract").models.get("common").subGroups.get("SALES").sql);
        // Saving also puts the file's absolute path first in the Recent menu, menu 4 of the bar.
        assertEquals(saved.getAbsolutePath(), ui.getFrame().getJMenuBar().getMenu(4).getItem(0).getText());
    }

    @Test
    void exportWritesTheModelAsHtml() throws Exception {
        ui = new ETLApplicationUI();
        ui.doopen(control.getPath());
        File html = dir.resolve("model.html").toFile();
        // export asks for its target file the same way; the HTML must name the process and hold a
        // row pairing target field BOOKED with source column D.
        menu("export");
        choose(html);
        waitFor(html);
        Thread.sleep(300);
        String text = Files.readString(html.toPath());
        assertTrue(text.contains("Process extract"), text);
        assertTrue(text.contains("<td>BOOKED</td><td>D</td>"), text);
    }

    @Test
    void refreshRedoAndRemoveWorkOnTheModelTab() throws Exception {
        // GlobalVars is static, so this DATAROWS value is in place before the UI is built.
        GlobalVars.setValue("DATAROWS", "10");
        ui = new ETLApplicationUI();
        ETLPanel panel = openModelTab();
        // Refresh runs the model's SQL. The data table shows both SALES rows, the record size
        // comes from the control file, and there is one field row per selected column, 3 in all.
        // Row 1 is mapped to NAME, which the control file did not map.
        ui.dorefresh();
        JTable data = find(panel, JTable.class).get(0);
        assertEquals(2, data.getRowCount());
        assertEquals("28", panel.getRecordSizeTextField().getText());
        assertEquals(3, panel.getRowArrayList().size());
        assertEquals("NAME", ((JComboBox<?>) panel.getRowArrayList().get(1).get(1)).getSelectedItem());

        // Redo reruns the edited statement into the same table, which now holds only the row with
        // ID 2.
        panel.getTextArea().setText("select id, name from sales where id = 2");
        ui.doredo();
        assertEquals(1, data.getRowCount());

        // A focus event on the third row's component tells the panel which row is current.
        // doremove then drops that row from both the panel and the model's fields, leaving 2 of
        // each.
        JComponent focused = panel.getRowArrayList().get(2).get(1);
        panel.focusGained(new java.awt.event.FocusEvent(focused, java.awt.event.FocusEvent.FOCUS_GAINED));
        ui.doremove();
        assertEquals(2, panel.getRowArrayList().size());
        assertEquals(2, panel.getModel().fields.size());
    }

    @Test
    void formatSendsTheSqlToTheFormattingService() throws Exception {
        // Port 0 lets the system choose a free port. The service URL travels in a system property,
        // which finally clears before stopping the server, so later tests do not see either.
        HttpServer server = SqlFormatServer.start(0);
        System.setProperty("sqlformatter.url", "http://localhost:" + server.getAddress().getPort());
        try {
            ui = new ETLApplicationUI();
            ETLPanel panel = openModelTab();
            panel.getTextArea().setText("select id, name from sales where id > 1 order by name");
            ui.doformat();
            // The service's reply replaces the text area's content.
            assertEquals("SELECT id, name\nFROM sales\nWHERE id > 1\nORDER BY name", panel.getTextArea().getText());
            // text outside Latin-1 reaches the service unchanged
            panel.getTextArea().setText("select name from sales where name = 'Łódź Ωmega'");
            ui.doformat();
            assertEquals("SELECT name\nFROM sales\nWHERE name = 'Łódź Ωmega'", panel.getTextArea().getText());
        } finally {
            System.clearProperty("sqlformatter.url");
            server.stop(0);
        }
    }

    @Test
    void newModelKeepsNoRowsOfTheModelShownBefore() throws Exception {
        ui = new ETLApplicationUI();
        ETLPanel panel = openModelTab();
        // A new model built on an empty document. After the panel is rebuilt for it and given a
        // program and record size, its content must hold no field rows from the SALES tab shown
        // before.
        ProcessModel fresh = new ProcessModel("extract", "NEW", DocumentHelper.createDocument());
        onEdt(() -> {
            panel.buildETLPanelForNewModel(fresh);
            panel.getProgramTextField().setText("NEW.ldr");
            panel.getRecordSizeTextField().setText("10");
            return null;
        });
        assertEquals(0, panel.getContent().fields.size());
    }

    @Test
    void connectionDialogListsUrlTemplatesMasksThePasswordScrollsAndDeletes() throws Exception {
        ui = new ETLApplicationUI();
        menu("db_config");
        // The dialog found by title is cast to DatabaseMapDialog so its list, buttons and editing
        // pane can be read directly.
        DatabaseMapDialog dialog = (DatabaseMapDialog) waitForDialog("Configure the Database Connections");
        onEdt(() -> {
            DatabasePane pane = dialog.databasePane;
            // Item 1 of the URL combo must be the first URL template of the selected driver class.
            String[] urls = ETLConnection.driverUrlTemplates.get(pane.driverClassNameComboBox.getSelectedItem());
            assertEquals(urls[0], pane.urlComboBox.getItemAt(1));
            // The pane holds exactly one JPasswordField, so the password is masked.
            assertEquals(1, find(pane, JPasswordField.class).size());

            // Thirty more entries make the list longer than the dialog; the viewport's view must
            // reach the bottom of the cell at index 30, so every entry can be scrolled to.
            for (int i = 0; i < 30; i++) {
                dialog.listModel.addElement(new ETLConnection("C" + i));
            }
            dialog.validate();
            Rectangle last = dialog.databaseList.getCellBounds(30, 30);
            assertTrue(((JViewport) dialog.databaseList.getParent()).getViewSize().height >= last.y + last.height);

            // Deleting the selected first entry must leave C0 shown in the editing pane.
            dialog.databaseList.setSelectedIndex(0);
            dialog.deleteButton.doClick(0);
            assertEquals("C0", pane.nameTextField.getText());
            return null;
        });
    }

    @Test
    void browserSelectCopiesTheStatementOfTheTableItShows() throws Exception {
        // The browser fills its tree without the test waiting, so the loop rescans the tree until
        // it has found SALES and another PUBLIC table; any PUBLIC table other than SALES is kept
        // as the accounts path.
        onEdt(() -> new DatabaseBrowserDialog((Frame) null));
        JTree tree = find(waitForDialog("valsalia-JDBCBrowser"), JTree.class).get(0);
        TreePath[] sales = new TreePath[1];
        TreePath[] accounts = new TreePath[1];
        while (accounts[0] == null || sales[0] == null) {
            Thread.sleep(50);
            onEdt(() -> {
                for (Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements();) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                    if (node.getUserObject() instanceof ETLTable && ((ETLTable) node.getUserObject()).schema.name.equals("PUBLIC")) {
                        (((ETLTable) node.getUserObject()).name.equals("SALES") ? sales : accounts)[0] = new TreePath(node.getPath());
                    }
                }
                return null;
            });
        }
        // the column dialog of SALES is open while ACCOUNTS gets selected in the tree
        onEdt(() -> {
            tree.setSelectionPath(sales[0]);
            // A right click with BUTTON3 opens the column dialog of SALES, and ACCOUNTS is
            // selected afterwards while that dialog stays open.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON3));
            tree.setSelectionPath(accounts[0]);
            return null;
        });
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().endsWith("PUBLIC.SALES")) {
                // Presses select in the open dialog whose title ends with PUBLIC.SALES.
                press((JDialog) w, "select");
            }
        }
        // The pause lets the click that press posted run before the clipboard is read.
        Thread.sleep(300);
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // The clipboard must hold the statement of SALES, the table the dialog shows, even though
        // the tree now has ACCOUNTS selected.
        assertTrue(copied.contains("FROM PUBLIC.SALES"), copied);
    }
}
