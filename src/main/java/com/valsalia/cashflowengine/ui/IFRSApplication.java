/*
 * Starts the desktop application: it sets font and settings defaults, reads a build tag, derives
 * three value dates into GlobalVars, and parses the command-line options. It then makes sure the
 * local installation exists before any database work. setUpInstallation fills ETLConnectionMap
 * from the connections file or adds the IFRS-BOX (H2 over TCP) and ExcelImportTemplate entries,
 * starts an H2 TCP server when nothing answers on its port, runs the creation script when the cfe
 * schema is missing, and rejects a schema version below the required one. Only after that does
 * main hand the connection to DataReader and DataWriter, apply -o overrides, build the window and,
 * if -s is given, loop on a login dialog until the password verifies.
 */
package com.valsalia.cashflowengine.ui;

import com.valsalia.database.DataReader;
import com.valsalia.database.DataWriter;
import com.valsalia.etl.GlobalVars;
import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.etl.database.ScriptRunner;
import com.valsalia.licensing.LicenseManager;
import com.valsalia.swingui.FileUtil;
import com.valsalia.swingui.LoginDialog;
import com.valsalia.ui.QuickStartUI;
import com.valsalia.util.DataMappingReader;
import com.valsalia.util.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.h2.tools.Server;

/**
 * Holds only the raw arguments for the option parser; all other work is static and runs from main.
 */
public class IFRSApplication {

    private static Logger logger = Logger.getLogger(IFRSApplication.class.getName());

    private String[] args;

    /** Creates a new instance of IFRSApplication */
    private IFRSApplication(String args[]) {
        this.args = args;
    }

    /**
     * We enter some default settings that we will want to see when launching this package for the first time.
     * <ul>
     *  <li>Connections-file
     *  <li>License-file
     *  <li>Data mapping file
     *  <li>Excel data capture template
     *  <li>IFRS-BOX database 
     * </ul>
     * @return always false
     * @throws Exception if the path of a file cannot be resolved, or the database schema cannot be
     * read or is older than required
     */
    private static boolean setUpInstallation(File connecFile, File dataMapFile, File licenseFile) throws Exception {
        // Becomes true only when an existing connections file parses; in every other case the
        // bundled default is copied over connecFile.
        boolean savedSetting = false;

        if (connecFile.canRead()) {
            try {
                // allow to read and parse an existing connections file 
                ETLConnectionMap.readFromFile(connecFile);
                savedSetting = true;
                logger.info("found connections-file: " + connecFile.getCanonicalPath());
            }
            catch (Exception e) {
                logger.log(Level.FINER, "Could not read the connections file during installation ", e);
            }
        }

        // The copied default is not read into ETLConnectionMap here, so the containsKey checks
        // below see only what readFromFile loaded, and a failed read leaves them to add their
        // entries.
        if (!savedSetting) {
            try {
                FileUtil.copyStream(Thread.currentThread().getContextClassLoader().getResourceAsStream("com/valsalia/database/connections.xml"), connecFile);
                logger.info("Built connections-file: " + connecFile.getCanonicalPath());
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to create the connections file during installation", e);
            }
        }

        // The license file is only checked for readability, not validated; an unreadable or
        // missing one is replaced by the bundled copy.
        if (licenseFile.canRead()) {
            logger.info("found license-file: " + licenseFile.getCanonicalPath());            
        } else
        {
            InputStream sourceDataMap = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/valsalia/database/license");
            try {
                FileUtil.copyStream(sourceDataMap, licenseFile);
                logger.info("Saved license to: " + licenseFile.getAbsolutePath());
            }
            catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to write license to: " + licenseFile.getAbsolutePath(), e);
            }
        }

        // Stays false for a null, missing or unreadable file, for one isValid rejects, and when
        // isValid throws; in each case the bundled template is written over dataMapFile.
        boolean savedDataMap = false;

        // DataMapFile
        if (dataMapFile != null && dataMapFile.canRead()) {
            try {
                savedDataMap = DataMappingReader.isValid(dataMapFile);
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, null, e);
            }
        }

        if (!savedDataMap) {
            // no valid file could be found - create an initial file
            InputStream sourceDataMap = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/valsalia/database/ifrsbox_DataMapping.xml");
            try {
                FileUtil.copyStream(sourceDataMap, dataMapFile);
                logger.info("Saved data mapping template to: " + dataMapFile.getAbsolutePath());
            }
            catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to write data mapping template to: " + dataMapFile.getAbsolutePath(), e);
            }
        }
        
        /* *********************************************************************************************
         * Adding a new connection <IFRS-BOX>
         * ********************************************************************************************/
        if (!ETLConnectionMap.containsKey("IFRS-BOX")) {
            try {
                // The database sits in the user's home directory as ifrsbox and is reached through
                // a TCP server on localhost. The separator check joins the path correctly whether
                // or not user.home ends in one.
                String hDir = System.getProperty("user.home");
                if (!hDir.endsWith(File.separator))
                    hDir += File.separator;

                ETLConnection ifrsBoxConnection = new ETLConnection(
                                        "org.h2.Driver",
                                        "jdbc:h2:tcp://localhost/" + hDir + "ifrsbox",
                                        "sa",
                                        "");
                
                ETLConnectionMap.put("IFRS-BOX", ifrsBoxConnection);
                // The file is rewritten from the whole map after each put, so connecFile keeps
                // this entry even if the next block fails.
                ETLConnectionMap.writeToFile(connecFile);
                ifrsBoxConnection.close();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to write the connections file during installation", ex);
            }
        }
        
        /* *********************************************************************************************
         * Adding a new connection <ExcelImportTemplate>
         * ********************************************************************************************/
        if (!ETLConnectionMap.containsKey("ExcelImportTemplate")) {
            try {
                String hDir = System.getProperty("user.home");
                if (!hDir.endsWith(File.separator))
                    hDir += File.separator;
                
                String excelImportTemplateFileName = hDir + "ifrsbox_DataCapture.xls";
                File excelImportTemplate = new File(excelImportTemplateFileName);
                // The template is copied only when missing, so an edited capture workbook in the
                // home directory is kept.
                if (!excelImportTemplate.canRead()) {
                    InputStream sourceDataCapture = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/valsalia/database/ifrsbox_DataCapture.xls");
                    FileUtil.copyStream(sourceDataCapture, excelImportTemplate);
                    logger.info("Saved data capture template to: " + excelImportTemplate.getAbsolutePath());
                }
                
                // The capture sheets keep column A for notes and their tables from column B on, the
                // only layout in which sqlsheet finds a column by its name.
                ETLConnection captureConnection = new ETLConnection("com.googlecode.sqlsheet.Driver", "jdbc:xls:file://" + excelImportTemplate.getAbsolutePath() + "?firstColumn=1", "", "");

                ETLConnectionMap.put("ExcelImportTemplate", captureConnection);
                // Saving right after the put means both new entries reach connecFile, each in its
                // own try block.
                ETLConnectionMap.writeToFile(connecFile);
                captureConnection.close();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to write the connections file during installation", ex);
            }
        }

        /* *********************************************************************************************
         *           Check for Database availability
         * ********************************************************************************************/
        ETLConnection conn = ETLConnectionMap.get("IFRS-BOX");
        // The port check applies only to the H2 driver; an IFRS-BOX entry pointing at another
        // driver goes straight to the schema step.
        if(conn.driverClassName.equalsIgnoreCase("org.h2.Driver")) {
            try {
                try {
                    // 9092 is H2's default TCP port. Anything listening there is taken as a
                    // running H2 server; otherwise an in-process server is started that may create
                    // the database on first use.
                    Socket s = new Socket("localhost", 9092);
                    s.close();
                    logger.info("Found open port 9092, assume running H2 Database instance.");
                } catch (IOException ex) {
                    logger.info("Could not open port 9092. Will try to start H2 Database instance.");
                    Server server = Server.createTcpServer("-ifNotExists");
                    server.start();
                }
            } catch (SQLException ex) {
                // A failure to create or start the server is logged here and startup moves on to
                // the schema step.
                Logger.getLogger(IFRSApplication.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /* *********************************************************************************************
         *           Build and Populate the database
         * ********************************************************************************************/
        Connection connection = null;
        try {
            // The creation script runs only when the cfe schema is missing in ifrsbox. An existing
            // schema is left as it is even when createDatabase.sql changes.
            if (!conn.foundSchema("ifrsbox", "cfe"))
            {
                logger.info("Did not find the schema CFE in the database, will create all database objects now");
                connection = conn.getConnection();
                InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/valsalia/database/createDatabase.sql");
                Reader reader = new InputStreamReader(is);
        
                ScriptRunner scriptRunner = new ScriptRunner(connection);
                scriptRunner.runScript(reader);        
            }
        } catch (Exception ex) {
            Logger.getLogger(IFRSApplication.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Runs on both paths; connection is still null when the schema already existed.
            conn.release(connection);
        }
        
        /*
         * Check the version of the database
         */
        try {
            // Minimum schema version this build accepts, as three dot-separated integers.
            String schemaVersion = "0.0.5";
            // Element 1 of the result is used as the row array; only the first row and its first
            // three columns are read, each cast to Number.
            Object[][] version = (Object[][]) conn.getResultSetData("select * from cfe.version_info")[1];

            // compared part by part as numbers, so 0.0.10 is newer than 0.0.5
            int[] required = Arrays.stream(schemaVersion.split("\\.")).mapToInt(Integer::parseInt).toArray();
            int[] found = Arrays.stream(version[0], 0, 3).mapToInt(v -> ((Number) v).intValue()).toArray();
            // Arrays.compare is positive when required is greater. Found 0.0.4 against 0.0.5
            // differs at the third part, 5 over 4, and throws; found 0.1.0 is greater at the
            // second part and passes.
            if(Arrays.compare(required, found) > 0)
            {
                throw new Exception(String.format("Found schema version %1$s.%2$s.%3$s while version %4$s is required. Please upgrade!",version[0][0], version[0][1], version[0][2], schemaVersion));
            } else 
            {
                logger.log(Level.INFO,"Found sufficient schema version {0}.{1}.{2} and will continue",new Object[]{version[0][0], version[0][1], version[0][2]});
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
            // startup does not go on against a schema it cannot read or that is too old
            throw ex;
        }
                
        return false;
    }

    /** 
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        // make the fonts look nice when using a LookAndFeel
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");

        // initialize the application settings
        Settings.getInstance("IFRSApplication");

        // The instance only carries args into the parser below.
        IFRSApplication app = new IFRSApplication(args);

        System.out.println("\nYour are running northwind-IFRS Application\n" +
                "-------------------------------------------------------------------\n" +
                "Copyright (C) 2013 northwind-labs.example\n" +
                "\n" +
                "written by John Doe, Managing Consultant\n" +
                "E-Mail: jdoe@northwind-labs.example\n" +
                "Skype:  jdoe.northwind-labs\n"+
                "Phone:  +00 000 000 000\n" +
                "\n" +
                "This program is distributed in the hope that it will be useful, but\n" +
                "WITHOUT ANY WARRANTY; without even the implied warranty of\n" +
                "MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. See the GNU\n" +
                "General Public License for more details.\n ");

        // Backed by the system properties, so getProperty falls back to them when the resource
        // lacks build.version.tag.
        Properties buildProperties = new Properties(System.getProperties());
        try {
            buildProperties.load(IFRSApplication.class.getResourceAsStream("/IFRSApplication.properties"));
            // Copied into a system property so initUIPane can show it in the welcome title.
            System.setProperty("build.version.tag", buildProperties.getProperty("build.version.tag"));
            System.out.println("Build Version Tag: " + System.getProperty("build.version.tag"));
        } catch (IOException ex) {
            Logger.getLogger(IFRSApplication.class.getName()).log(Level.SEVERE, null, ex);
        }

        OptionParser oprsParser = new OptionParser();
        oprsParser.acceptsAll(Arrays.asList("h", "help"), "Show the description of the command line arguments");
        // -o takes comma-separated key=value pairs such as -o THREADS=4,RETRY=3, which are applied
        // to GlobalVars after setup.
        ArgumentAcceptingOptionSpec<String> oprsOptions = oprsParser.acceptsAll(Arrays.asList("o", "options"), "Set runtime options").withRequiredArg();
        oprsOptions.withValuesSeparatedBy(',');
        oprsOptions.ofType(String.class);
        // Each -a value is added to the variable names the UI asks for.
        ArgumentAcceptingOptionSpec<String> oprsAsk = oprsParser.acceptsAll(Arrays.asList("a", "ask"), "Ask for runtime options").withRequiredArg();
        oprsAsk.withValuesSeparatedBy(',');
        ArgumentAcceptingOptionSpec<String> oprsProcess = oprsParser.acceptsAll(Arrays.asList("p", "process"), "Set process to run, requires also file definition.").withRequiredArg();
        oprsProcess.withValuesSeparatedBy(',');
        oprsParser.acceptsAll(Arrays.asList("f", "file"), "Define the file to read the configuration from").withRequiredArg().ofType(File.class);
        oprsParser.acceptsAll(Arrays.asList("l", "licence-file"), "Define the license file.").withRequiredArg().ofType(File.class);
        oprsParser.acceptsAll(Arrays.asList("c", "connections-file"), "Define the file to read the connection settings from").withRequiredArg().ofType(File.class);
        // With -s, main shows a login dialog and checks the entered password against this value.
        oprsParser.acceptsAll(Arrays.asList("s", "secret"), "Define the secret to ask for").withRequiredArg().ofType(String.class);

        // add some default settings
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar cal = GregorianCalendar.getInstance();
        // Steps back over Saturday, Sunday and Monday, so any of those three days gives the Friday
        // before; Tuesday to Friday stay as they are.
        while (cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY
                || cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY
                || cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY) {
            cal.add(GregorianCalendar.DAY_OF_YEAR, -1);
        }
        // Formatted in the default locale's short date style.
        GlobalVars.setValue("VALUE_DATE", dateFormat.format(cal.getTime()));

        // calculate the month of the previous period
        int thisMonth = cal.get(GregorianCalendar.MONTH);
        // Month and year are taken from the adjusted value date, not from today.
        int thisYear = cal.get(GregorianCalendar.YEAR);

        // Going to day 1 and then back one day always leaves the month, so this runs once and
        // gives the last day of the previous month: a value date of 15 March gives 28 or 29
        // February.
        do {
            cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
            cal.add(GregorianCalendar.DAY_OF_YEAR, -1);
        } while (thisMonth == cal.get(GregorianCalendar.MONTH));
        GlobalVars.setValue("VALUE_DATE_P", dateFormat.format(cal.getTime()));

        // The same step on the year, starting from P. A value date in March gives 31 December of
        // the previous year; in January, P already lies in the previous year, so PP lands on 31
        // December two years before the value date's year.
        do {
            cal.set(GregorianCalendar.DAY_OF_YEAR, 1);
            cal.add(GregorianCalendar.DAY_OF_YEAR, -1);
        } while (thisYear == cal.get(GregorianCalendar.YEAR));
        GlobalVars.setValue("VALUE_DATE_PP", dateFormat.format(cal.getTime()));

        // initialize the global variables
        GlobalVars.setValue("CONCAT", "1");
        // These defaults are set before parsing so that -o can override any of them, the value
        // dates included.
        GlobalVars.setValue("FETCHSIZE", "4096");
        GlobalVars.setValue("DATAROWS", "10");
        GlobalVars.setValue("THREADS", "10");
        GlobalVars.setValue("RETRY", "10");

        // prepare the default files
        String dataMapFilename = null;
        String hDir = System.getProperty("user.home");
        if (!hDir.endsWith(File.separator))
            hDir += File.separator;
        dataMapFilename = hDir + "ifrsbox_DataMapping.xml";

        // now parse the command line arguments and try to override the default settings
        OptionSet options = oprsParser.parse(app.args);

        // set the data mapping file
        File dataMapFile = null;

        // -f replaces the default ifrsbox_DataMapping.xml in the home directory.
        if (options.has("file")) {
            dataMapFile = (File) options.valueOf("file");
        } else {
            dataMapFile = new File(dataMapFilename);
        }

        // set the process to run
        String processName = null;

        if (options.has("process")) {
            processName = options.valueOf("process").toString();
        }

        // set the connections file
        File connecFile = null;

        if (options.has("connections-file")) {
            connecFile = (File) options.valueOf("connections-file");
        } else {
            // Without -c, the path comes from Settings' standard configuration location.
            connecFile = Settings.getStandardConfigFile("connections.xml");
        }
        
        // set the license file
        File licenseFile = null;

        // Checked by its short name; joptsimple treats l and licence-file as one option, as it
        // does o, a and s with their long names.
        if (options.has("l")) {
            licenseFile = (File) options.valueOf("l");
        } else {
            licenseFile = Settings.getStandardConfigFile("license");
        }

        // make sure the program is setup correctly
        try {
            // Has to come before the next lines, because it creates the IFRS-BOX entry and the
            // schema they read from.
            setUpInstallation(connecFile, dataMapFile, licenseFile);
        } catch (Exception ex) {
            // already logged; the program ends, as the H2 server started there would keep it running
            System.exit(1);
        }

        // prepare the data reader
        DataReader.etlConnection = ETLConnectionMap.get("IFRS-BOX");
        // Reader and writer share one ETLConnection object.
        DataWriter.etlConnection = DataReader.etlConnection;
        // The SQL map is prepared before readAccountingScopes, the first query against IFRS-BOX.
        ETLConnection.prepareSqlMap("/com/valsalia/database/DataReader.sql");
        DataReader.readAccountingScopes();

        LicenseManager.licenseFile = licenseFile;
        
        // set the runtime options given as key=value pairs
        if (options.has("o")) {
            for (Object entry : options.valuesOf("o")) {
                String pair[] = entry.toString().split("=");
                // A pair with no = or with several, such as A=B=C, is logged and skipped, as is
                // KEY= because split drops the trailing empty string.
                if (pair.length == 2) {
                    GlobalVars.setValue(pair[0], pair[1]);
                } else {
                    Logger.getLogger("").log(Level.WARNING, "could not parse {0}", pair);
                }
            }
        }

        // get a secret
        String secret = null;

        if (options.has("s")) {
            secret = options.valueOf("s").toString();
        }

        // then launch the main window
        Collection<String> askFor = new HashSet<String>();
        // The three derived dates are always asked for; the HashSet merges any duplicates given
        // with -a.
        askFor.add("VALUE_DATE");
        askFor.add("VALUE_DATE_P");
        askFor.add("VALUE_DATE_PP");

        if (options.has("a")) {
            for (Object entry : options.valuesOf("a")) {
                askFor.add(entry.toString());
            }
        }

        // The window is built before verification so that the login dialog has a parent frame.
        IFRSApplicationUI ui = new IFRSApplicationUI(dataMapFile, processName, askFor, secret);

        // Verify the password
        try {
            // Without -s there is no login; otherwise the dialog repeats until verifyPassword
            // returns true for the second credential value.
            boolean verified = secret == null;
            while (!verified) {
                String[] cred = LoginDialog.getCredentials(ui.getFrame(), "Please authenticate yourself");
                boolean ok = LicenseManager.verifyPassword(cred[1], secret);
                verified = ok;
            }

        } catch (Exception ex) {
            // Any exception from the dialog or the check closes the window and ends the program
            // with status 1.
            Logger.getLogger(QuickStartUI.class.getName()).log(Level.SEVERE, "Password validation failed", ex);
            ui.getFrame().dispose();
            System.exit(1);
        }

    }

}
