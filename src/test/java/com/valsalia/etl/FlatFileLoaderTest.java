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

    @Test
    void pushRunsSqlldrForEachControlAndDataFile(@TempDir File dir) throws Exception {
        File settings = new File(dir, "ldr");
        File temp = new File(dir, "tmp");
        settings.mkdir();
        temp.mkdir();
        Files.write(new File(settings, "SALES.ldr").toPath(), List.of("LOAD DATA", "INTO TABLE SALES"));
        Files.write(new File(temp, "SALES.ACME.tmp").toPath(), List.of("1         apple", "2         pear"));
        FlatFileLoader.push(settings.getPath(), temp.getPath() + File.separator, 1);
        String log = new String(Files.readAllBytes(new File(temp, "SALES.log").toPath()));
        assertTrue(log.contains("2 Rows successfully loaded."), log);
    }
}
