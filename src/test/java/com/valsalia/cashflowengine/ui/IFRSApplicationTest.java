/*
 * Tests setUpInstallation, invoked by reflection with user.home pointed at a temporary directory.
 * A first start creates the database schema and the data-mapping file, and a second start on the
 * same home passes again. A start against a schema whose version_info reads 0.0.4 fails with an
 * upgrade message. A handler on ScriptRunner's logger records each script run that completes; the
 * handler and user.home are both undone in the finally block.
 */
package com.valsalia.cashflowengine.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.etl.database.ETLConnection;
import com.valsalia.etl.database.ETLConnectionMap;
import com.valsalia.etl.database.ScriptRunner;
import com.valsalia.util.DataMappingReader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IFRSApplicationTest {

    @Test
    void installOnAFreshHomeCreatesTheSchemaASecondStartFindsItAndAnOlderOneStopsTheStart(@TempDir Path home) throws Exception {
        // the script logs its statement count only when it ran to its end
        final List<Object> executed = new ArrayList<>();
        // Keeps the first parameter of each "statements executed" message, which is the statement
        // count of a script that ran to its end.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains("statements executed")) {
                    executed.add(record.getParameters()[0]);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // held here, so that the logger ScriptRunner gets later is this one, with the handler
        Logger scriptLog = Logger.getLogger(ScriptRunner.class.getName());
        scriptLog.addHandler(handler);
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            File connections = home.resolve("connections.xml").toFile();
            File dataMap = home.resolve("ifrsbox_DataMapping.xml").toFile();
            Method setUp = IFRSApplication.class.getDeclaredMethod("setUpInstallation", File.class, File.class, File.class);
            setUp.setAccessible(true);
            // Two starts on the same home, with the same connections, mapping and licence files.
            for (int start = 0; start < 2; start++) {
                setUp.invoke(null, connections, dataMap, home.resolve("license").toFile());
            }
            assertEquals(2, executed.size());
            // Both starts ran their script to the end, and each ran the same number of statements.
            assertEquals(executed.get(0), executed.get(1));
            assertTrue(DataMappingReader.isValid(dataMap));

            ETLConnection db = ETLConnectionMap.get("IFRS-BOX");
            // The database URL points into the temporary home, not the real one.
            assertTrue(db.url.contains(home.toString()));
            Object[][] version = (Object[][]) db.getResultSetData("select * from cfe.version_info")[1];
            assertEquals(1, version.length);
            // A single version row 0, 0, 5, the version the failing start below asks for.
            assertArrayEquals(new Object[]{0, 0, 5}, version[0]);
            Object[][] seeds = (Object[][]) db.getResultSetData("select (select count(*) from cfe.calendar where id_calendar = 'XETRA'),"
                    + " (select count(*) from cfe.accounting_event where id_accounting_scope = '1'), (select count(*) from cfe.ledger_account)")[1];
            // Seed data as longs: one XETRA calendar, six accounting events of scope 1 and 18
            // ledger accounts.
            assertArrayEquals(new Object[]{1L, 6L, 18L}, seeds[0]);

            // Lowering the patch number makes the stored schema older than the required 0.0.5.
            db.executeUpdate("UPDATE cfe.version_info SET patch = 4");
            // Reflection wraps whatever the method throws in an InvocationTargetException, so the
            // message is read from its cause.
            InvocationTargetException older = assertThrows(InvocationTargetException.class,
                    () -> setUp.invoke(null, connections, dataMap, home.resolve("license").toFile()));
            assertEquals("Found schema version 0.0.4 while version 0.0.5 is required. Please upgrade!", older.getCause().getMessage());
            db.close();
        } finally {
            System.setProperty("user.home", userHome);
            scriptLog.removeHandler(handler);
        }
    }
}
