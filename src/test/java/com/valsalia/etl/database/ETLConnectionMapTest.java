/*
 * Checks ETLConnection and ETLConnectionMap against in-memory H2 databases. Saving the map to XML
 * and reading it back must keep a connection's settings, and both constructors must pass user and
 * password to the driver. The pool must wait and then fail at its limit, scale-zero numerics must
 * keep nulls and large values, and a metadata scan must end. The last check covers how ETLTable
 * builds a select without a catalog.
 */
package com.valsalia.etl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ETLConnectionMapTest {

    @Test
    void fileRoundTripKeepsSettingsAndConnects(@TempDir File dir) throws Exception {
        ETLConnection db = new ETLConnection("H2");
        db.driverClassName = "org.h2.Driver";
        db.url = "jdbc:h2:mem:maptest";
        db.timeout = 7;
        db.maxThreads = 3;
        db.properties = new Properties();
        db.properties.put("user", "sa");
        db.properties.put("password", "");
        // a connection made in the editor connects before it is saved
        db.release(db.getConnection());
        ETLConnectionMap.put("H2", db);
        File file = new File(dir, "connections.xml");
        ETLConnectionMap.writeToFile(file);

        // readFromFile replaces the entry, so the object read back is a new one built from the
        // file.
        ETLConnectionMap.readFromFile(file);
        ETLConnection read = ETLConnectionMap.get("H2");
        assertEquals(7, read.timeout);
        assertEquals(3, read.maxThreads);
        assertEquals("jdbc:h2:mem:maptest", read.url);
        assertEquals("sa", read.properties.getProperty("user"));
        assertTrue(read.getConnection().isValid(1));
    }

    @Test
    void userAndPasswordOfTheSixArgumentConstructorReachTheDriver() throws Exception {
        // H2 creates an in-memory database with the user of its first connection, and this open
        // connection keeps that database alive. The six-argument constructor, which takes user and
        // password before the URL, therefore connects only if it passes the same credentials.
        Connection open = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:credentials", "owner", "secret").getConnection();
        ETLConnection db = new ETLConnection("DB", "org.h2.Driver", "owner", "secret", "jdbc:h2:mem:credentials", new Properties());
        assertTrue(db.getConnection().isValid(1));
        open.close();
    }

    @Test
    void poolAtItsLimitTimesOutInsteadOfSharing() {
        ETLConnection db = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:pool", "sa", "");
        db.maxThreads = 1;
        db.timeout = 1;
        db.close(); // a new pool takes the new maximum
        // The first connection is never released, so the second request finds the pool full, waits
        // for the timeout and fails with SQLException.
        db.getConnection();
        assertThrows(SQLException.class, db::getConnection);
    }

    @Test
    void numericOfScaleZeroKeepsNullAndLargeValues() {
        ETLConnection db = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:numeric", "sa", "");
        Object[][] data = db.getResultSetData("SELECT CAST(NULL AS NUMERIC(20)) A, CAST(12345678901 AS NUMERIC(20)) B, CAST(7 AS NUMERIC(20)) C");
        // The first element holds the column names and the second holds the rows; 12345678901 is
        // beyond the int range and must stay whole.
        assertEquals("[[A, B, C], [[null, 12345678901, 7]]]", Arrays.deepToString(data));
    }

    @Test
    void metadataScanWithFiveConnectionsEnds(@TempDir File dir) throws Exception {
        System.setProperty("user.home", dir.getPath());
        // DB_CLOSE_DELAY=-1 keeps the database alive between pooled connections, so the table
        // created here is still there for the scan.
        ETLConnection db = new ETLConnection("org.h2.Driver", "jdbc:h2:mem:scan;DB_CLOSE_DELAY=-1", "sa", "");
        db.name = "SCAN";
        db.maxThreads = 5;
        db.close();
        db.executeUpdate("CREATE TABLE T (ID INT)");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> db.readDatabaseObjects(true));
        // The scan result is keyed by connection name, then schema, table and column.
        assertTrue(db.catalogs.get("SCAN").get("PUBLIC").get("T").containsKey("ID"));
    }

    @Test
    void selectOfASchemaWithoutCatalog() {
        ETLTable table = new ETLTable("ORDERS", new ETLSchema("SALES", null), "TABLE");
        // With no catalog the table is named schema dot table, with alias a.
        assertEquals("SELECT \n FROM SALES.ORDERS AS a ", table.getSimpleSelectStatement(true));
    }
}
