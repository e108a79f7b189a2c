package com.dorbevex.android.internal.utils;

import java.io.File;

public final class FileSystem {

    private FileSystem() {
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return True if nothing is left at that path.
     */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Failures on children are not reported one by one. The exists check below covers all of
        // them.
        file.delete();
        return !file.exists();
    }
}
