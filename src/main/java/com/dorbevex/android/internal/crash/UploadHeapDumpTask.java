/*
 * Runs one step of the heap dump exchange off the main thread. With no stored dump, it only asks
 * the backend whether one should be made. With a dump, it splits it, learns which chunk names the
 * backend already holds and uploads the rest in order, deleting the dump data once all are through
 * or when the backend declines. HeapDumpManager is told that the task ended from the main-thread
 * callbacks.
 */
package com.dorbevex.android.internal.crash;

import android.os.AsyncTask;

import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Asks the backend whether a heap dump is wanted, or sends the chunks of the stored dump that it
 * does not have yet. Parameters: the HeapDumpManager, the RequestManager and a Context.
 */
public class UploadHeapDumpTask extends AsyncTask<Object, Void, Void> {

    private static final Ln logger = new Ln(UploadHeapDumpTask.class);

    private HeapDumpManager heapDumpManager;

    @Override
    protected Void doInBackground(Object... params) {
        // Kept in a field because onPostExecute and onCancelled run later on the main thread and
        // need it.
        heapDumpManager = (HeapDumpManager) params[0];
        RequestManager requestManager = (RequestManager) params[1];
        try {
            if (!heapDumpManager.hasHeapDump()) {
                heapDumpManager.setShouldCreateHeapDump(requestManager.getHeapDumpUploadingAuthorization());
                return null;
            }
            heapDumpManager.splitHeapDumpIfNeeded();
            File[] chunks = heapDumpManager.getChunks();
            if (chunks == null || chunks.length == 0) {
                heapDumpManager.deleteHeapDumpsData();
                return null;
            }
            // The first chunk's name carries the dump's date, which identifies the dump when
            // asking for upload progress.
            Date date = heapDumpManager.getDateFromFileName(chunks[0].getName());
            String[] uploaded = requestManager.getHeapDumpChunksUploadingProgress(date);
            if (uploaded == null) {
                logger.d("The backend declined the heap dump, deleting it");
                heapDumpManager.deleteHeapDumpsData();
                heapDumpManager.setShouldCreateHeapDump(false);
                return null;
            }
            List<String> done = Arrays.asList(uploaded);
            for (File chunk : chunks) {
                if (isCancelled()) {
                    return null;
                }
                // A chunk the backend already has is only deleted locally; a failed upload ends
                // the run and leaves the later chunks for the next task.
                if (done.contains(chunk.getName())) {
                    chunk.delete();
                } else if (!heapDumpManager.uploadChunk(chunk)) {
                    return null;
                }
            }
            heapDumpManager.deleteHeapDumpsData();
            heapDumpManager.setShouldCreateHeapDump(false);
        } catch (Exception e) {
            logger.e("Heap dump upload failed", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        heapDumpManager.setUploadHeapDumpTaskTerminated();
    }

    @Override
    protected void onCancelled(Void result) {
        // Null when the task is cancelled before doInBackground has stored the manager.
        if (heapDumpManager != null) {
            heapDumpManager.setUploadHeapDumpTaskTerminated();
        }
    }
}
