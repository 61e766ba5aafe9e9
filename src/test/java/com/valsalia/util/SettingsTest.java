/*
 * Points the home folder at a class-wide temporary folder before any test and restores it
 * afterwards, then checks recent files and where settings files are kept.
 */
package com.valsalia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    /**
     * Static so the BeforeAll method can use it; one folder serves all tests of the class.
     */
    @TempDir
    static File home;
    private static String realHome;

    @BeforeAll
    static void useTempHome() {
        // Saved so restoreHome can put it back for later test classes in the same JVM.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void recentFilesSurviveWriteToFile() {
        Settings.getInstance("SettingsTest");
        Settings.addRecentFile("/data/a.xml");
        Settings.addRecentFile("/data/b.xml");
        // Adding a path already in the list keeps a, b in that order without a duplicate.
        assertEquals(List.of("/data/a.xml", "/data/b.xml"), Settings.addRecentFile("/data/a.xml"));
        Settings.getInstance().writeToFile();

        File folder = new File(home, ".valsalia");
        assertEquals(new File(folder, "connections.xml"), Settings.getStandardConfigFile("connections.xml"));
        assertTrue(new File(folder, "SettingsTest.properties").isFile());

        // Settings with another name start with an empty list, and going back to "SettingsTest"
        // brings back the saved list.
        Settings.getInstance("Other");
        assertTrue(Settings.getRecentFilesList().isEmpty());
        Settings.getInstance("SettingsTest");
        assertEquals(List.of("/data/a.xml", "/data/b.xml"), Settings.getRecentFilesList());
    }
}
