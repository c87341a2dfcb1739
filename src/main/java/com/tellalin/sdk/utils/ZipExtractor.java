/*
 * Streams each zip entry into a file below the target folder and creates folders as the entries
 * need them; both paths are fixed at construction and extract reads the whole archive in one pass.
 */
package com.tellalin.sdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a folder.
 */
public class ZipExtractor {

    private final String zipPath;
    private final String targetFolder;

    public ZipExtractor(String zipPath, String targetFolder) {
        this.zipPath = zipPath;
        this.targetFolder = targetFolder;
    }

    public void extract() throws IOException {
        File target = new File(targetFolder);
        InputStream in = new FileInputStream(zipPath);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // Directory entries only create their folder and have no data to copy.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made first because a file entry can come without a directory
                // entry before it.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                int read;
                // zip.read returns -1 at the end of the current entry, not the archive, so each
                // file gets only its own bytes.
                while ((read = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
            }
        } finally {
            zip.close();
        }
    }
}
