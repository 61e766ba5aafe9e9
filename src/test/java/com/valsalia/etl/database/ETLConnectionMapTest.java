package com.valsalia.etl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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

        ETLConnectionMap.readFromFile(file);
        ETLConnection read = ETLConnectionMap.get("H2");
        assertEquals(7, read.timeout);
        assertEquals(3, read.maxThreads);
        assertEquals("jdbc:h2:mem:maptest", read.url);
        assertEquals("sa", read.properties.getProperty("user"));
        assertTrue(read.getConnection().isValid(1));
    }
}
