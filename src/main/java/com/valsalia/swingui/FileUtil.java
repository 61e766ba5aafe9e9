/*
 * Reads a classpath text resource into one string, writes a string to a file, copies an input
 * stream into a file, and shows single-file Swing open and save choosers with an extension filter.
 * readResource backs the resource dialog in SwingAppFrame. The two chooser methods build the same
 * filter and differ only in the dialog type and the show call. Each returns the picked file on
 * approval, or else the File it was given.
 */
package com.valsalia.swingui;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 *
 * Some methods to create file chooser
 *
 */
public class FileUtil {

    // Logging ----------------------------------------------------------------
    private static final Logger logger
            = Logger.getLogger(FileUtil.class.getName());


    /**
     * The path is resolved by Class.getResourceAsStream, so it is relative to this class's package
     * unless it starts with "/". Text is decoded with the platform default charset. Every line
     * gets "\n", including the last one: "a\r\nb" comes back as "a\nb\n". An empty resource yields
     * "".
     */
    public static String readResource(String path) throws IOException {
        InputStream is = FileUtil.class.getResourceAsStream(path);
        InputStreamReader isReader = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();
        // Reading ends when readLine returns null; closing the reader closes the resource stream.
        try (BufferedReader bReader = new BufferedReader(isReader)) {
            String read;
            while ((read = bReader.readLine()) != null) {
                sb.append(read).append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * FileWriter without an append flag truncates an existing file and uses the platform default
     * charset. An IOException is logged, not thrown, so the caller gets no sign that the write
     * failed.
     */
    public static void writeString(String str, File out) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(out);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.append(str);
            // The buffered writer is flushed first, so its buffered characters reach the
            // FileWriter before that writer flushes to the file.
            bw.flush();
            fw.flush();
            bw.close();
            fw.close();
        } catch (IOException ex) {
            Logger.getLogger(FileUtil.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(FileUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1. A 2500-byte stream is written as
     * 1024, 1024 and 452 bytes. The output file is overwritten. The input stream is not closed
     * here and stays with the caller.
     */
    public static void copyStream(InputStream is, File output) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        FileOutputStream fos = new FileOutputStream(output);

        int len = 0;
        byte buffer[] = new byte[1024];
        while ((len = bis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
        }

        fos.flush();
        fos.close();
    }

    public static File chooseOpenFile(Component parent,
            File currentDir, final String description, final String... extensions) {
        // The chooser opens at its default directory; currentDir is never used as the starting
        // folder, only as the fallback return value.
        JFileChooser dialog = new JFileChooser((File) null);
        dialog.setDialogType(JFileChooser.OPEN_DIALOG);
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dialog.setFileHidingEnabled(true);
        dialog.setMultiSelectionEnabled(false);
        dialog.setFileFilter(new FileFilter() {
            @Override
            public final boolean accept(final File f) {
                boolean res = false;
                // Results are ORed over all extensions, so one match is enough. Readable
                // directories always pass so the user can navigate. Unreadable entries never pass.
                // With no extensions given, nothing passes, not even directories.
                for (String ext : extensions) {
                    //both extensions
                    if (ext.contains("*.")) {
                        // "report*.csv" splits into ["report", "csv"] and accepts names that start
                        // with "report" and end with "csv". "*.txt" gives ["", "txt"], which is a
                        // plain suffix test without the dot.
                        String[] split = ext.split("\\*\\.");
                        res |= (f.canRead() && (f.isDirectory()
                                || f.isFile() && f.getName().startsWith(split[0])
                                && f.getName().endsWith(split[1])));
                    } else {
                        // A pattern without "*." is a bare suffix test, e.g. ".png" accepts
                        // "a.png".
                        res |= (f.canRead() && (f.isDirectory()
                                || f.isFile() && f.getName().endsWith(ext)));
                    }
                }
                return res;
            }

            @Override
            public final String getDescription() {
                return description;
            }
        });
        // Blocks until the dialog closes. Cancel or an error leaves currentDir as passed in.
        int returnVal = dialog.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            currentDir = dialog.getSelectedFile();
        }

        return currentDir;
    }

    /**
     * Same filter as chooseOpenFile, so only existing readable files are listed, though a new name
     * can still be typed. The selected file is returned as is, with no extension appended.
     */
    public static File chooseSaveFile(Component parent,
            File currentDir, final String description, final String... extensions) {
        JFileChooser dialog = new JFileChooser((File) null);
        dialog.setDialogType(JFileChooser.SAVE_DIALOG);
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dialog.setFileHidingEnabled(true);
        dialog.setMultiSelectionEnabled(false);
        dialog.setFileFilter(new FileFilter() {
            @Override
            public final boolean accept(final File f) {
                boolean res = false;
                for (String ext : extensions) {
                    //both extensions
                    if (ext.contains("*.")) {
                        String[] split = ext.split("\\*\\.");
                        res |= (f.canRead() && (f.isDirectory()
                                || f.isFile() && f.getName().startsWith(split[0])
                                && f.getName().endsWith(split[1])));
                    } else {
                        res |= (f.canRead() && (f.isDirectory()
                                || f.isFile() && f.getName().endsWith(ext)));
                    }
                }
                return res;
            }

            @Override
            public final String getDescription() {
                return description;
            }
        });
        // Blocks until closed. Only APPROVE_OPTION replaces the fallback value.
        int returnVal = dialog.showSaveDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            currentDir = dialog.getSelectedFile();
        }

        return currentDir;
    }
}
