/*
 * Keeps at most one heap dump under the app's data directory and prepares it for upload.
 * createHeapDump writes a .hprof file when a stored preference allows it and no dump or chunks
 * exist; splitHeapDumpIfNeeded cuts the dump into chunk files of up to 30 MB in a sibling folder,
 * stores each chunk's MD5 in the same preferences keyed by chunk file name, and deletes the dump.
 * uploadChunk sends one chunk with its date and checksum and deletes it on success, while an
 * UploadHeapDumpTask started here drives the upload. reset turns creation off, cancels the task
 * and removes the dump files.
 */
package com.dorbevex.android.internal.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

public class HeapDumpManager {

  private static final String HEAPDUMP_DIRECTORY = "heapdump";
  /**
   * Matches chunk file names such as heapdump-12345.hprof.1003, the dump name followed by a flag
   * digit and a three-digit number.
   */
  private static final String CHUNK_FILENAME_REGEX = "heapdump-[0-9]*\\.hprof.[0-9]*";
  private static final String HEAPDUMP_DIRECTORY_REGEX = "heapdump-[0-9]*";
  private static final String HEAPDUMP_FILENAME_REGEX = "heapdump-[0-9]*\\.hprof";
  private static final int HEAP_DUMP_CHUNK_SIZE_MB = 30;
  private static final int HEAP_DUMP_CHUNK_SIZE_BYTES = HEAP_DUMP_CHUNK_SIZE_MB * 1024 * 1024;

  /**
   * The preferences file holds both the creation flag and one checksum entry per chunk file name.
   */
  static final String PREFERENCES = "com.norlenor.internal.crash.HeapDumpManager" +
          ".preferences";
  static final String PREF_SHOULD_CREATE_HEAP_DUMP = "ShouldCreateHeapDump";

  // Dependencies
  private RequestManager mRequestManager;
  private SharedPreferences mPreferences;
  private Context mContext;
  private Ln mLogger;

  /**
   * Non-null while an upload task is current; setUploadHeapDumpTaskTerminated clears it, and until
   * then uploadHeapDumpIfNeeded will not start another.
   */
  private UploadHeapDumpTask mUploadHeapDumpTask;

  public HeapDumpManager (Context context, RequestManager requestManager) {
    mContext = context;
    mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    mLogger = new Ln(HeapDumpManager.class);
    mRequestManager = requestManager;
  }

  synchronized boolean isUploadHeapDumpTaskRunning() {
    return mUploadHeapDumpTask != null;
  }

  synchronized void setUploadHeapDumpTaskTerminated() {
    mUploadHeapDumpTask = null;
  }

  synchronized void cancelUploadHeapDumpTask() {
    if(mUploadHeapDumpTask != null) {
      mUploadHeapDumpTask.cancel(true);
    }
  }

  synchronized void setShouldCreateHeapDump(boolean shouldCreate) {
    // commit writes synchronously, so the flag is stored before this returns.
    mPreferences.edit().putBoolean(PREF_SHOULD_CREATE_HEAP_DUMP, shouldCreate).commit();
  }

  synchronized boolean getShouldCreateHeapDump() {
    return mPreferences.getBoolean(PREF_SHOULD_CREATE_HEAP_DUMP, false);
  }

  void createHeapDump()
          throws UnsupportedOperationException, IOException, SecurityException {

    if(getShouldCreateHeapDump()) {
      // Chunks left from an earlier split also block a new dump, so a new one is not written while
      // an earlier one still waits as a file or as chunks.
      if(!hasHeapDump()) {
        File heapDumpDirectory = new File(getHeapDumpDirectory());
        if (!heapDumpDirectory.mkdirs()) {
          mLogger.e("Unable to create directory " + heapDumpDirectory.getAbsolutePath());
        }
        // The name embeds the epoch milliseconds, which getDateFromFileName later reads back from
        // the dump's chunk names.
        String fileName = "heapdump-" + new Date().getTime() + ".hprof";
        String path = new File(heapDumpDirectory, fileName).getAbsolutePath();

        mLogger.d("Will save heap dump to " + path);
        Debug.dumpHprofData(path);
      } else {
        mLogger.d("Will not save several heap dumps on the device");
      }
    }
  }

  private File[] getHeapDumps() {
    FileFilter heapDumpFileFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.isFile() && file.getName().matches(HEAPDUMP_FILENAME_REGEX);
      }
    };
    File heapDumpDirectory = new File(getHeapDumpDirectory());

    // listFiles returns null when the directory is missing or unreadable, which callers check.
    return heapDumpDirectory.listFiles(heapDumpFileFilter);
  }

  private File[] getChunksDirs() {
    FileFilter chunksRootDirectoryFilter = new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.isDirectory() && file.getName().matches(HEAPDUMP_DIRECTORY_REGEX);
      }
    };
    File heapDumpDirectory = new File(getHeapDumpDirectory());

    return heapDumpDirectory.listFiles(chunksRootDirectoryFilter);
  }

  private File[] getChunks(File chunksDirectory) {
    FileFilter chunksFilter = new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isFile() && pathname.getName().matches(CHUNK_FILENAME_REGEX);
      }
    };

    return chunksDirectory.listFiles(chunksFilter);
  }

  File getHeapDump() {
    File[] heapDumps = getHeapDumps();
    if (heapDumps != null && heapDumps.length > 0) {
      // When several files match, the first one listFiles returns is used, and that order is not
      // guaranteed.
      return heapDumps[0];
    }

    return null;
  }

  private File getChunksDir() {
    File[] chunksDirs = getChunksDirs();
    if (chunksDirs != null && chunksDirs.length > 0) {
      return chunksDirs[0];
    }

    return null;
  }

  File[] getChunks() {
    File chunksDirectory = getChunksDir();
    if(chunksDirectory != null) {
      return getChunks(chunksDirectory);
    }

    return null;
  }

  void splitHeapDumpIfNeeded() {
    File heapDump = getHeapDump();
    if(heapDump != null) {
      try {
        splitFile(heapDump);

        // Delete the heap dump to split
        if(!heapDump.delete()) {
          mLogger.e("Failed to delete heap dump " + heapDump.getAbsolutePath());
        }
      } catch (Exception e) {
        mLogger.e("Failed to split heap dump " + heapDump.getAbsolutePath(), e);
      }
    } else {
      mLogger.d("No heap dump to split");
    }
  }

  boolean hasHeapDump() {
    File[] chunks = getChunks();

    return getHeapDump() != null || (chunks != null && chunks.length > 0);
  }

  private void splitFile(File heapDump) throws Exception {
    if(heapDump.isDirectory()) {
      throw new Exception("File is a directory");
    }

    String dest = getHeapDumpChunkDirPath(heapDump);
    mLogger.d("Splitting " + heapDump.getName() + " into chunks of " + HEAP_DUMP_CHUNK_SIZE_MB
            + "MB in " + dest);
    File destDir = new File(dest);
    // A folder left by a split that was stopped is reused; its chunks are written again.
    if(!destDir.mkdir() && !destDir.isDirectory()) {
      throw new Exception("Unable to create chunks destination directory");
    }

    FileInputStream fileInputStream = new FileInputStream(heapDump);
    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

    int read, chunkNumber = 1;
    byte[] bytes = new byte[HEAP_DUMP_CHUNK_SIZE_BYTES];

    // Each read fills at most one chunk; the chunk after which no byte is left is marked last.
    while ( (read = bufferedInputStream.read(bytes)) > 0) {
      // Example: heapdump-12345.hprof cut into three chunks gives heapdump-12345.hprof.0001, .0002
      // and .1003 in folder heapdump-12345, the leading 1 marking the last one.
      String lastChunkFlag = bufferedInputStream.available() > 0 ? "0" : "1";

      File chunk = new File(dest + File.separator + heapDump.getName() + "." +
              String.format(Locale.US, "%s%03d", lastChunkFlag, chunkNumber));
      FileOutputStream fileOutputStream = new FileOutputStream(chunk);
      fileOutputStream.write(bytes, 0, read);
      fileOutputStream.close();

      // Compute and save the checksum in order to send it with the chunk later
      String checksum = getMD5ChecksumString(bytes, read);
      mLogger.d("Chunk " + chunk.getName() + " saved, checksum = " + checksum);
      // apply saves asynchronously; uploadChunk later reads the checksum back under the same file
      // name.
      mPreferences.edit().putString(chunk.getName(), checksum).apply();

      chunkNumber++;
    }

    bufferedInputStream.close();
    fileInputStream.close();
  }

  private static String getHeapDumpChunkDirPath(File heapDump) {
    // Drops the last extension, so .../heapdump/heapdump-12345.hprof gives
    // .../heapdump/heapdump-12345, a name HEAPDUMP_DIRECTORY_REGEX matches.
    return heapDump.getAbsolutePath().substring(0,
            heapDump.getAbsolutePath().lastIndexOf('.'));
  }

  String getChecksum(File file) {
    return mPreferences.getString(file.getName(), null);
  }

  private static String getMD5ChecksumString(byte[] bytes, int length) throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    messageDigest.update(bytes, 0, length);
    // Signum 1 keeps the digest positive, and toString drops leading zeros, so the loop pads back
    // to 32 hex digits; a digest starting with byte 0x0a gives 31 digits and gets one "0".
    BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
    String md5Sum = bigInteger.toString(16);
    while (md5Sum.length() < 32) {
      md5Sum = "0" + md5Sum;
    }
    return md5Sum;
  }

  void deleteHeapDumpsData() {
    File[] heapDumps = getHeapDumps();
    if (heapDumps != null) {
      deleteFiles(heapDumps);
    }

    File[] chunksDirs = getChunksDirs();
    if (chunksDirs != null) {
      for(File chunksRootDir : chunksDirs) {
        File[] chunks = getChunks(chunksRootDir);
        if (chunks != null) {
          deleteFiles(chunks);
        }
      }
      // Chunk files are removed before their folders and folders before the root, since
      // File.delete fails on a non-empty directory; failures are only logged.
      deleteFiles(chunksDirs);
    }

    deleteFile(new File(getHeapDumpDirectory()));
  }

  private void deleteFile(File file) {
    if(!file.delete()) {
      mLogger.e("Can't delete " + file.getAbsolutePath());
    }
  }

  private void deleteFiles(File[] files) {
    for(File file : files) {
      deleteFile(file);
    }
  }

  public UploadHeapDumpTask uploadHeapDumpIfNeeded() {
    if(!isUploadHeapDumpTaskRunning()) {
      synchronized (this) {
        mUploadHeapDumpTask = new UploadHeapDumpTask();

        mUploadHeapDumpTask.execute(this, mRequestManager, mContext);
      }
    } else {
      mLogger.d("UploadHeapDumpTask already running, will not start it again");
    }
    // Returns the newly started task, or the one already running.
    return mUploadHeapDumpTask;
  }

  boolean uploadChunk(File chunk) {
    try {
      Date chunkDate = getDateFromFileName(chunk.getName());
      // The checksum was stored at split time; a missing checksum, a failed upload or a malformed
      // name all end in false and leave the chunk file in place.
      String checksum = mPreferences.getString(chunk.getName(), null);
      if(checksum == null) {
        throw new Exception("Checksum not found for chunk " + chunk.getAbsolutePath());
      }
      if(mRequestManager.uploadHeapDumpChunk(chunkDate, chunk, checksum)) {
        mLogger.d("Successfully uploaded chunk " + chunk.getAbsolutePath());
        if(!chunk.delete()) {
          mLogger.e("Failed to delete chunk " + chunk.getAbsolutePath());
        }
        // Success is reported even if deleting the uploaded chunk fails.
        return true;
      } else {
        throw new Exception("Error while uploading chunk " + chunk.getAbsolutePath());
      }
    } catch (Exception e) {
      mLogger.e("Failed to upload chunks", e);
      return false;
    }
  }

  void setRequestManager(RequestManager requestManager) {
    mRequestManager = requestManager;
  }

  public void reset() {
    // Turning the flag off first stops new dumps, and the task is cancelled before its files are
    // deleted.
    setShouldCreateHeapDump(false);
    cancelUploadHeapDumpTask();
    deleteHeapDumpsData();
  }

  Date getDateFromFileName(String fileName) {
    // Example: heapdump-12345.hprof.1003 splits on "-" to 12345.hprof.1003 and on "." to 12345,
    // giving a Date 12345 ms after the epoch; a name without "-" throws.
    String dateString = fileName.split("-")[1].split("\\.")[0];
    return new Date(Long.parseLong(dateString));
  }

  private String getHeapDumpDirectory() {
    return mContext.getApplicationInfo().dataDir + File.separator + HEAPDUMP_DIRECTORY;
  }
}
