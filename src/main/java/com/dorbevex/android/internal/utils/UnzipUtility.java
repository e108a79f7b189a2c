/*
 * Extracts every entry of a zip file, streaming each one into its file through one shared buffer.
 * Each entry's resolved path is checked against the destination before anything is written for it.
 * A refused entry makes unzip return false and leaves its resolved path in a field, which stays
 * null until a refusal.
 */
package com.dorbevex.android.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a folder, refusing any entry that would land outside it (zip slip).
 */
public class UnzipUtility {

    private static final Ln logger = new Ln(UnzipUtility.class);

    private final String zipFilePath;
    private final String destDirectory;
    private String pathFileWithZipSlipVulnerability;

    public UnzipUtility(String zipFilePath, String destDirectory) {
        this.zipFilePath = zipFilePath;
        this.destDirectory = destDirectory;
    }

    /**
     * @return False only when an entry points outside the destination; read errors are logged and
     * give true, leaving what was extracted so far.
     */
    public boolean unzip() {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            File destination = new File(destDirectory);
            destination.mkdirs();
            // The trailing separator makes the prefix test exact: with destination /data/out, the
            // path /data/out2/x does not start with /data/out/ and is refused.
            String root = destination.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                // getCanonicalPath resolves ".." and links, so an entry named ../x resolves next
                // to the destination rather than inside it and fails this test.
                if (!file.getCanonicalPath().startsWith(root)) {
                    pathFileWithZipSlipVulnerability = file.getCanonicalPath();
                    // Extraction stops at the first refused entry; files written for earlier
                    // entries stay on disk.
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made here as well, since an archive need not list a
                    // folder entry before the files inside it.
                    file.getParentFile().mkdirs();
                    copy(zip, file, buffer);
                }
            }
        } catch (IOException e) {
            logger.e("Could not unzip " + zipFilePath, e);
        }
        return true;
    }

    public String getPathFileWithZipSlipVulnerability() {
        return pathFileWithZipSlipVulnerability;
    }

    private static void copy(InputStream in, File file, byte[] buffer) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            int read;
            // ZipInputStream.read returns -1 at the end of the current entry, not at the end of
            // the archive, so each call copies exactly one entry.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
