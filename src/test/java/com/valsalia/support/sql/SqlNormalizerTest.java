/*
 * Checks that a normalizer set up with block and line comment markers and the delimiter ";" drops
 * comments and the trailing delimiter and trims the result, while leaving markers and delimiters
 * inside single or double quotes untouched.
 */
package com.valsalia.support.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SqlNormalizerTest {

    @Test
    void stripsCommentsAndDelimiterOutsideQuotes() {
        CommentMarker[] comments = {new CommentMarker("/*", "*/"), new CommentMarker("--", "")};
        SqlNormalizer normalizer = new SqlNormalizer(";", comments);
        assertEquals("SELECT ID  \nFROM T   WHERE N = '--;/*x*/' AND M = \"a;b\"",
                normalizer.normalize("  SELECT ID -- id only\nFROM T /* all */ WHERE N = '--;/*x*/' AND M = \"a;b\";  "));
    }
}
