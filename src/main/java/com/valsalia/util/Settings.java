package com.valsalia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Application settings: key/value pairs and the recent files list of one application, kept in
 * ~/.valsalia/&lt;appName&gt;.properties, the folder that also holds the other configuration files.
 *
 */
public class Settings {

    // Logging ----------------------------------------------------------------
    private static final Logger logger
            = Logger.getLogger(Settings.class.getName());

    private static final String CONFIG_FOLDER = ".valsalia";
    private static final String DEFAULT_APP_NAME = "ETLTools";
    private static final String RECENT_FILES_KEY = "recentFiles";
    private static final int MAX_RECENT_FILES = 10;

    /**
     * One instance at a time; asking for another application replaces it.
     */
    private static Settings instance = null;

    private final String appName;
    private final Properties properties = new Properties();

    private Settings(String appName) {
        this.appName = appName;
        File file = getStandardConfigFile(appName + ".properties");
        // A missing or unreadable file leaves the settings empty.
        if (file.canRead()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (IOException ex) {
                // A failed load is logged; the settings hold whatever was read up to the failure.
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns the settings of the given application, loading them from its file when it is not
     * the current one.
     */
    public static synchronized Settings getInstance(String appName) {
        // Changes not yet written for the previous application are lost when another name replaces
        // it.
        if (instance == null || !instance.appName.equals(appName)) {
            instance = new Settings(appName);
        }
        return instance;
    }

    /**
     * Returns the current settings, those of "ETLTools" if no application has been named yet.
     */
    public static synchronized Settings getInstance() {
        // The first call without a name picks "ETLTools"; later calls keep whichever application
        // is current.
        return instance == null ? getInstance(DEFAULT_APP_NAME) : instance;
    }

    /**
     * The key/value pairs held, including the recent files; the settings editor works on them.
     */
    public Properties getProperties() {
        // The live object, so changes count without any setter, but reach the file only through
        // writeToFile.
        return properties;
    }

    /**
     * Writes the settings to ~/.valsalia/&lt;appName&gt;.properties; a failure is logged.
     */
    public void writeToFile() {
        // Overwrites the whole file with the current pairs.
        try (OutputStream os = new FileOutputStream(getStandardConfigFile(appName + ".properties"))) {
            properties.store(os, appName + " settings");
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the file of the given name in ~/.valsalia/, creating that folder when missing.
     */
    public static File getStandardConfigFile(String name) {
        File folder = new File(System.getProperty("user.home"), CONFIG_FOLDER);
        // A failed mkdirs is only logged; the returned file may then be unusable.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.log(Level.WARNING, "Cannot create the folder {0}", folder);
        }
        // The file itself is not created here.
        return new File(folder, name);
    }

    /**
     * Returns the recently opened files, the latest first.
     */
    public static List<String> getRecentFilesList() {
        // The paths are stored in one value, joined with File.pathSeparator, ";" on Windows and
        // ":" elsewhere.
        String value = getInstance().properties.getProperty(RECENT_FILES_KEY, "");
        List<String> files = new ArrayList<>();
        // Splitting "" gives one empty entry, hence the check.
        if (!value.isEmpty()) {
            files.addAll(Arrays.asList(value.split(File.pathSeparator)));
        }
        return files;
    }

    /**
     * Puts the file first in the recent files list, keeping at most 10, and returns the new list.
     */
    public static List<String> addRecentFile(String path) {
        List<String> files = getRecentFilesList();
        // Removing first keeps each path in the list once.
        files.remove(path);
        files.add(0, path);
        while (files.size() > MAX_RECENT_FILES) {
            files.remove(files.size() - 1);
        }
        // Only held in memory; writeToFile stores it.
        getInstance().properties.setProperty(RECENT_FILES_KEY, String.join(File.pathSeparator, files));
        return files;
    }
}
