/*
 * Builds a PUT whose body is one chunk file and whose headers carry everything else: the default
 * headers with Content-Type changed to octet-stream, plus ids, dump timestamp in milliseconds,
 * chunk file name and checksum.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * PUT of one chunk file of a heap dump, described by its headers.
 */
class HTTPHeapDumpChunk extends HTTPRequest {

    /**
     * Uses the header-taking constructor, since the body is raw bytes and cannot hold the identity
     * fields.
     */
    HTTPHeapDumpChunk(NorleNor.ApiMode apiMode, URL url, Date date, String checksum, File chunk) {
        super(HTTPMethod.PUT, url, new HTTPHeader(apiMode)
                        .put("Content-Type", "application/octet-stream")
                        .put("X-FAID", Configuration.getDorbeVexId())
                        .put("X-Device-Id", Configuration.getDeviceId())
                        .put("X-Heapdump-Timestamp", String.valueOf(date.getTime()))
                        .put("X-Chunk-Name", chunk.getName())
                        .put("X-Chunk-Checksum", checksum),
                new HTTPBody(chunk));
    }
}
