package com.valsalia.etl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the sqlldr stand-in on the PATH (stubs/sqlldr).
 */
class FlatFileLoaderTest {

    /**
     * Two data files for one control file, loaded at once: each run keeps its own log, and the
     * stand-in's commit point on stdout does not break it.
     */
    @Test
    void pushRunsSqlldrForEachControlAndDataFile(@TempDir File dir) throws Exception {
        // Control files go in one directory and data files in another; each data file is matched
        // to SALES.ldr by the SALES prefix of its name.
        File settings = new File(dir, "ldr");
        File temp = new File(dir, "tmp");
        settings.mkdir();
        temp.mkdir();
        Files.write(new File(settings, "SALES.ldr").toPath(), List.of("LOAD DATA", "INTO TABLE SALES"));
        Files.write(new File(temp, "SALES.ACME.tmp").toPath(), List.of("1         apple", "2         pear"));
        Files.write(new File(temp, "SALES.EU.tmp").toPath(), List.of("3         plum"));
        // The temp directory goes in with a trailing separator.
        FlatFileLoader.push(settings.getPath(), temp.getPath() + File.separator, 2);
        // Each data file gets its own log, named after it with .log appended: two rows for ACME,
        // one for EU.
        String log = new String(Files.readAllBytes(new File(temp, "SALES.ACME.tmp.log").toPath()));
        assertTrue(log.contains("2 Rows successfully loaded."), log);
        log = new String(Files.readAllBytes(new File(temp, "SALES.EU.tmp.log").toPath()));
        assertTrue(log.contains("1 Rows successfully loaded."), log);
    }
}
