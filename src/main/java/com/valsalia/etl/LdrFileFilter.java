package com.valsalia.etl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple filter to accept files with ".ldr" extension.
 */
public final class LdrFileFilter implements FilenameFilter
{
    @Override
    public final boolean accept (File dir, String name)
    {
        // Matching is case-insensitive, e.g. "T.LDR" is accepted.
        name = name.toLowerCase ();
        return name.endsWith (".ldr");
    }
} // LdrFileFilter
