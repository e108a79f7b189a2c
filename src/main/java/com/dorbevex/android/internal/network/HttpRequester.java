package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main Http client for sending messages (HTTPMessage).
 * Failed requests are retried with an increasing wait time between attempts.
 */
public class HttpRequester {

    /**
     * The max request retry count constant.
     */
    private static final int MAX_RETRY_REQUEST = Configuration.getRequestRetryCount();
    /**
     * The step for the wait time between each http request retry, in milliseconds.
     */
    private final static int STEP_WAIT_TIME_BETWEEN_RETRY = 5000;
    /**
     * The max wait time between each http request retry, in milliseconds.
     */
    private static final int MAX_WAIT_TIME_BETWEEN_RETRY = 5 * 60 * 1000;
    /**
     * The downloads directory name.
     */
    private static final String DOWNLOADS_FOLDER_NAME = "DownloadsNorleNor";
    /**
     * The buffer size.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * Logger class used on this object.
     */
    private final static Ln logger = new Ln(HttpRequester.class);
    private final Context context;
    /**
     * the download directory in the cache.
     */
    private File downloadsDirectory = null;

    /**
     * Constructor for an HttpRequester instance.
     */
    public HttpRequester(Context context) {
        this.context = context;
    }

    /**
     * This method sends the HttpMessage and decodes its answer
     *
     * @param httpSend the HTTPMessage object (Request data).
     * @return the HTTPResponse object (Response result), or null when no response was received.
     */
    public HTTPResponse send(final HTTPMessage httpSend) {
        // Every attempt after a failure waits before the next one; when MAX_RETRY_REQUEST is zero
        // or less, nothing is sent and null is returned.
        int count = 0;
        while ((count < MAX_RETRY_REQUEST)) {

            final URL url = httpSend.getUrl();
            logger.d("[" + url + "] Launch request " + count);

            JSONObject jsonPayload;
            String payloadStr;

            if (httpSend.getMethod().equals(HTTPMethod.POST)) {
                jsonPayload = httpSend.getBody().getJson();
                if (jsonPayload != null) {
                    try {
                        payloadStr = jsonPayload.toString(2);
                    } catch (JSONException e) {
                        payloadStr = jsonPayload.toString();
                    }
                    logger.d("[" + url + "] Payload to send :\n" + payloadStr);
                }
            }

            HTTPResponse response = request(httpSend);
            int statusCode = response.getStatusCode();
            logger.d("[" + url + "] HTTP code status : " + statusCode);

            // 1xx to 3xx and any code of 600 or more count as success; 4xx, 5xx and -1 are
            // retried. 304 ends up here with a null body, which leads to the break below.
            if ((statusCode != HTTPResponse.STATUS_CODE_INTERNAL_PHONE_PROBLEM)
                    && ((statusCode < 400) || (statusCode >= 600))) {
                //Handling succeed request.

                Object jsonResult = response.getResponse();
                if (jsonResult != null) {
                    String jsonResultString;
                    try {
                        if (jsonResult instanceof JSONObject) {
                            jsonResultString = ((JSONObject) jsonResult).toString(2);
                        } else {
                            throw new JSONException("Response is not a JSON object");
                        }
                    } catch (JSONException e) {
                        jsonResultString = jsonResult.toString();
                    }
                    logger.d("[" + httpSend.getUrl() + "] Response received :\n" + jsonResultString);
                } else {
                    logger.d("[" + httpSend.getUrl() + "] No response received");
                    // A success code with no body stops the retries but still returns null, the
                    // same as running out of attempts.
                    break;
                }

                return response;
            }

            count++;
            // The wait grows with the square of the attempt number: 5 s, 20 s, 45 s, and so on,
            // capped at 300 s from the eighth attempt (8*8*5000 = 320000).
            int waitTimeBetweenRetry = count * STEP_WAIT_TIME_BETWEEN_RETRY * count;
            waitTimeBetweenRetry = Math.min(waitTimeBetweenRetry, MAX_WAIT_TIME_BETWEEN_RETRY);
            logger.d("[" + httpSend.getUrl() + "] Request attempt n°" + (count - 1) + " failed. Will retry in "
                    + waitTimeBetweenRetry / 1000.0 + " seconds");
            try {
                // Blocks the calling thread for up to five minutes, so send must not be called on
                // the main thread.
                Thread.sleep(waitTimeBetweenRetry);
            } catch (InterruptedException e) {
                logger.e("Exception while waiting for next retry", e);
                // Interruption abandons the remaining retries and returns null; the interrupt flag
                // is restored for the caller.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return null;
    }

    /**
     * This method sends the HTTPMessage and decodes its answer
     *
     * @param httpMessage the HTTPMessage object (Request data).
     * @return the HTTPResponse object (Response result).
     */
    private HTTPResponse request(HTTPMessage httpMessage) {
        final HttpURLConnection request = httpMessage.createRequest();
        HTTPResponse response;
        if (request == null) {
            response = new HTTPResponse();
            logger.e("Error occurred connecting to server.");
        } else {
            try {
                request.connect();
                int statusCode = request.getResponseCode();
                // 304 is grouped with errors so that no body read is attempted; send() then finds
                // a null response.
                if (((statusCode >= 400) && (statusCode < 600)) || (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)) {
                     /*
                        Handle error and not modified HTTP status codes by setting the response with null.
                    */
                    response = new HTTPResponse.JSON(statusCode, null);
                } else {
                    // InAppTemplate responses are streamed to disk; every other message is parsed
                    // as a JSON object.
                    if (httpMessage instanceof HTTPCampaign.InAppTemplate) {
                        File file = getFileResult(((HTTPCampaign.InAppTemplate) httpMessage).getCampaign().getIdentifier(), request);
                        response = new HTTPResponse.File(statusCode, file);
                    } else {
                        JSONObject result = getJSONResult(request);
                        response = new HTTPResponse.JSON(statusCode, result);
                    }
                }
            } catch (Exception e) {
                response = new HTTPResponse();
                logger.e("Error occurred connecting to server.", e);
            }
        }
        // Disconnect runs on every path, including after exceptions, as the try above catches
        // everything.
        if (request != null) {
            request.disconnect();
        }
        return response;
    }

    /**
     * Helper method for getting a proper response of the end server from an HttpURLConnection result.
     * The result must be in a JSONObject format. If not, an empty JSONObject is set.
     *
     * @param request the HttpURLConnection instance setup
     * @return a JSONObject created from the result.
     * @throws IOException when the body cannot be read.
     */
    private JSONObject getJSONResult(HttpURLConnection request) throws IOException {
        String response;
        StringBuilder responseStr = new StringBuilder(1024);
        InputStream in = null;
        InputStreamReader inr = null;
        BufferedReader bfr = null;
        try {
            in = new BufferedInputStream(request.getInputStream());
            // Decode the response from the server.
            String line;
            inr = new InputStreamReader(in);
            bfr = new BufferedReader(inr);
            while ((line = bfr.readLine()) != null) {
                // readLine drops line breaks, which is harmless for JSON but changes the text of
                // any other body.
                responseStr.append(line);
            }
        } catch (IOException e) {
            if (e instanceof SocketTimeoutException) {
                logger.e("Timeout raised from reading the result of the following request " + request.getURL(), e);
            } else {
                logger.e("I/O error exception occurred.", e);
            }
            // A body that could not be read is a failed request, not an empty answer.
            throw e;
        } finally {
            try {
                if (bfr != null)
                    bfr.close();
                if (inr != null)
                    inr.close();
                if (in != null)
                    in.close();
            } catch (Exception e) {
                logger.e(e.toString());
            }
        }

        response = responseStr.toString();

        // Decode the http response.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new JSONTokener(response));
        } catch (JSONException e) {
            logger.e("Failed to parse the server response for the following request " + request.getURL(), e);
            // Setting an empty object will avoid the NullObjectException
            jsonObject = new JSONObject();
        }
        return jsonObject;

    }

    /**
     * Downloads the response body into a file named after the identifier in the downloads directory.
     * An already existing file is returned as is; null is returned when the download fails.
     */
    private File getFileResult(final String identifier, final HttpURLConnection request) {
        File file = null;
        // The directory is resolved once per requester; getExternalCacheDir can return null when
        // external storage is unavailable, in which case the folder is resolved against the
        // current directory.
        if (downloadsDirectory == null) {
            this.downloadsDirectory = new File(context.getExternalCacheDir(), DOWNLOADS_FOLDER_NAME);
            logger.d("InApp template download directory : " + downloadsDirectory.getAbsolutePath());
            if (!downloadsDirectory.exists()) {
                if (!downloadsDirectory.mkdirs()) {
                    logger.e("Couldn't create InApp template directory. InApp template campaigns will not be displayed");
                }
            }
        }
        if (downloadsDirectory.isDirectory()) {
            file = new File(this.downloadsDirectory, identifier);
            // Rejects identifiers such as "../x" whose canonical path leaves the downloads
            // directory.
            if (!isInDirectory(this.downloadsDirectory, file)) {
                logger.e("Invalid file destination for the identifier : " + identifier);
                return null;
            }
            logger.d("File destination : " + file.getAbsolutePath());

            boolean created = false;
            try {
                // createNewFile returns false when the file exists, so an earlier download for the
                // same identifier is never overwritten.
                created = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            if (created) {
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    input = request.getInputStream();

                    output = new FileOutputStream(file);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int byteCount;
                    while ((byteCount = input.read(buffer)) > 0) {
                        output.write(buffer, 0, byteCount);
                    }

                    output.close();
                    input.close();

                    logger.d("Downloaded campaign file with success.");

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.d("Error in downloading campaign file:" + e.getMessage());
                    if (file.exists()) {
                        // A partial file is removed, otherwise the next createNewFile would fail
                        // and the broken file would be kept.
                        file.delete();
                    }
                    file = null;
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (Exception e) {
                        logger.e(e.toString());
                    }
                }
            } else {
                // Returns the existing file, which may be a complete earlier download.
                logger.e("Error in creating the file to the following destination : " + file.getAbsolutePath() + ". File already exists.");
            }
        }

        return file;
    }

    /**
     * Tells whether the given file lies within the given directory.
     */
    private static boolean isInDirectory(final File directory, final File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "DownloadsNorleNorX" from
            // matching, and also rejects the directory itself.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
