/*
 * Checks password hashing and the licence check. A hash verifies only its own password, two hashes
 * of one password differ, and a value without a separator is refused. A licence file that is
 * missing, or whose signature does not belong to its text, is rejected.
 */
package com.valsalia.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    @Test
    void passwordHashVerifiesOnlyTheRightPassword() {
        String hash = LicenseManager.hashPassword("s3cret".toCharArray());
        assertTrue(LicenseManager.verifyPassword("s3cret", hash));
        assertFalse(LicenseManager.verifyPassword("wrong", hash));
        assertNotEquals(hash, LicenseManager.hashPassword("s3cret".toCharArray()));
        // A stored value with no separator gives false instead of throwing.
        assertFalse(LicenseManager.verifyPassword("s3cret", "no-separator"));
    }

    @Test
    void licenceCheckRefusesMissingAndUnsignedFiles(@TempDir File dir) throws Exception {
        // licenseFile is a static field, so pointing it into the temporary directory redirects
        // every later check; with no file there, checkLicense throws.
        LicenseManager.licenseFile = new File(dir, "license");
        assertThrows(Exception.class, LicenseManager::checkLicense);

        String text = "expires=2999-01-01";
        // Writes gzip-compressed XML properties holding the licence text, a hash of it and 256
        // signature bytes that are not a signature of the text; such a file gives false, not an
        // exception.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(LicenseManager.licenseFile))) {
            java.util.Properties p = new java.util.Properties();
            p.setProperty("license", text);
            p.setProperty("hash", LicenseManager.hashPassword(text.toCharArray()));
            p.setProperty("signature", java.util.Base64.getEncoder().encodeToString(new byte[256]));
            p.storeToXML(out, null);
        }
        assertFalse(LicenseManager.checkLicense());
    }
}
