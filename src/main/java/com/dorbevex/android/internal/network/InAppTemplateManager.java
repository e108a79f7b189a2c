/*
 * Keeps campaign template files in two directories under the external cache, one for zip archives
 * and one for extracted folders, and maps a campaign identifier to paths inside them. The
 * identifier is cleaned into a file name before any path is built, so the archive, the folder, the
 * index URL and the readiness check all agree on one name per campaign.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.FileSystem;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;

public class InAppTemplateManager {

    private static final String IN_FOLDER = "fa_in";
    private static final String OUT_FOLDER = "fa_out";
    private static final Ln logger = new Ln(InAppTemplateManager.class);
    private static File inDirectory = null;
    private static File outDirectory = null;

    /**
     * Sets the two shared static directories that every path method below builds on; a missing
     * directory is created here.
     */
    public static void init(Context context) {
        inDirectory = new File(context.getExternalCacheDir(), IN_FOLDER);
        if (!inDirectory.exists()) {
            inDirectory.mkdirs();
        }
        outDirectory = new File(context.getExternalCacheDir(), OUT_FOLDER);
        if (!outDirectory.exists()) {
            outDirectory.mkdirs();
        }
        logger.d("INDEX OUTPUT :" + outDirectory.getAbsolutePath());
    }

    /**
     * Points at index.html inside the folder from getOutFolder, whether or not that file exists
     * yet.
     */
    public static String getIndexUrl(String identifier) {
        return "file://" + getOutFolder(identifier).getAbsolutePath() + "/index.html";
    }

    /**
     * Other campaign types need no files, so they count as ready; a template campaign is ready
     * only once its extracted folder holds index.html.
     */
    public static boolean isReadyForDisplay(Campaign campaign) {
        if (campaign instanceof InAppTemplateCampaign) {
            File outFolder = getOutFolder(campaign.getIdentifier());
            if (outFolder.exists()) {
                File index = new File(outFolder.getAbsolutePath() + "/index.html");
                if (index.exists()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Each character outside letters, digits and the listed punctuation becomes an underscore,
     * e.g. "camp/1 a" gives "camp_1_a", so a slash cannot add a subdirectory.
     */
    private static String getSafeFileName(String identifier) {
        return identifier.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }

    public static File getZipFile(String identifier) {
        String name = getSafeFileName(identifier);
        return new File(inDirectory, name + ".zip");

    }

    public static File getOutFolder(String identifier) {
        return new File(outDirectory, getSafeFileName(identifier));
    }

    /**
     * Removes the archive and the extracted folder independently: a missing one is skipped, and a
     * failed delete is only logged.
     */
    public static void deleteFiles(String identifier) {
        File zipFile = getZipFile(identifier);
        File outFolder = getOutFolder(identifier);
        if (zipFile.exists()) {
            if (zipFile.delete()) {
                logger.d("Zip file for this identifier campaign " + identifier + " deleted.");
            } else {
                logger.d("Zip file for this identifier campaign " + identifier + " could not be deleted.");
            }
        }

        if (outFolder.exists()) {
            if (FileSystem.delete(outFolder)) {
                logger.d("Folder with this identifier campaign " + identifier + " deleted.");
            } else {
                logger.d("Folder with this identifier campaign " + identifier + " could not be deleted.");
            }
        }
    }
}
