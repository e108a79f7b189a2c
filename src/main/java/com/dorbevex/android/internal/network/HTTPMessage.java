package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * Class representing an HTTP REST message: its method, url, header and body.
 * <p/>
 * Subclasses define the content of the message; the message is then sent through an HttpRequester.
 */
public class HTTPMessage {

    /**
     * Logger object.
     */
    private final Ln logger = new Ln(getClass());

    /**
     * HTTPMethod (POST, PUT, GET, etc.).
     */
    private HTTPMethod method;

    /**
     * HTTP url of the message.
     */
    private URL url;

    /**
     * HTTP request header.
     */
    private HTTPHeader header;

    /**
     * Http message body.
     */
    private HTTPBody body;

    /**
     * The mainly http request operated.
     */
    private HttpURLConnection mRequest;

    /**
     * Constructor building the default header for the given API mode.
     *
     * @param method
     * @param url
     * @param body
     */
    HTTPMessage(NorleNor.ApiMode apiMode, HTTPMethod method, URL url, HTTPBody body) {
        this.method = method;
        this.url = url;
        this.header = new HTTPHeader(apiMode);
        this.body = body;
    }

    /**
     * HTTPMessage contructor.
     *
     * @param method the HTTPMethod used (i.e POST).
     * @param url    the url of the HTTP send().
     * @param header the header of the HTTP send().
     * @param body   the body of the HTTP send().
     */
    HTTPMessage(HTTPMethod method, URL url, HTTPHeader header, HTTPBody body) {
        this.method = method;
        this.url = url;
        this.header = header;
        this.body = body;
    }

    /**
     * Get the Http Method set by this message.
     *
     * @return
     */
    protected HTTPMethod getMethod() {
        return this.method;
    }

    /**
     * Get the Url set by this message.
     *
     * @return
     */
    public URL getUrl() {
        return this.url;
    }

    /**
     * Get the header set by this message.
     *
     * @return the header as a HTTPHeader object.
     */
    protected HTTPHeader getHeader() {
        return this.header;
    }

    /**
     * Get the body as an HTTPBody object.
     *
     * @return the body as an HTTPBody object.
     */
    public HTTPBody getBody() {
        return this.body;
    }

    /**
     * Creates an HttpURLConnection with the data of this message.
     *
     * @return the request, setup.
     */
    public HttpURLConnection createRequest() {
        // Cleared first so a failed openConnection leaves null here, which request() treats as a
        // local failure; a failure after opening also drops the connection and returns null.
        mRequest = null;
        OutputStream os = null;
        try {
            // openConnection does not contact the server; the connection is made later by
            // connect() in HttpRequester.request().
            mRequest = (HttpURLConnection) this.url.openConnection();
            mRequest.setConnectTimeout(Configuration.getRequestTimeout());

            // Set the method of the request.
            mRequest.setRequestMethod(this.method.toString());

            // Set the header of the request.
            for (Map.Entry<String, String> entry : this.header.get().entrySet()) {
                mRequest.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Find the body and write it in the request.
            if (this.method.equals(HTTPMethod.POST) && this.body.getJson() != null) {
                // setDoOutput must be set before getOutputStream, otherwise the connection refuses
                // to hand out a stream for writing.
                mRequest.setDoOutput(true);
                os = getOutputStream();
                // getBytes() uses the platform default charset, so the payload encoding follows
                // the device rather than being fixed here.
                os.write(this.body.getJson().toString().getBytes());
                os.flush();
            } else if (this.method.equals(HTTPMethod.PUT) && this.body.getFile() != null) {
                mRequest.setDoOutput(true);
                os = getOutputStream();
                final FileInputStream fis = new FileInputStream(this.body.getFile());
                BufferedInputStream bis = new BufferedInputStream(fis);
                // Copies the file in 1 MiB chunks, so memory use stays bounded whatever the file
                // size.
                final int sizeBuffer = 1024 * 1024;
                byte[] buffer = new byte[sizeBuffer];
                int size = 0;
                while ((size = bis.read(buffer)) > 0) {
                    os.write(buffer, 0, size);
                }
                // These closes are skipped if a read or write throws; only os is closed in the
                // finally block.
                bis.close();
                fis.close();
            }

        } catch (IOException e) {
            // ProtocolException comes from setRequestMethod rejecting the method name; the cause
            // is not logged in that case.
            if (e instanceof ProtocolException) {
                logger.e("Invalid HTTP protocol ");
            } else {
                logger.e("Cannot open connection", e);
            }
            if (mRequest != null) {
                mRequest.disconnect();
                mRequest = null;
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null when the connection could not be set up or its body could not be written.
        return this.mRequest;
    }

    /**
     * ToString method for HTTPMessage class. Useful for debugging.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(this.url);
        // Only the part of the body that createRequest would send is included, so the string
        // covers the same data as the request.
        if (this.method.equals(HTTPMethod.POST)) {
            str.append(this.body.getJson());
        }
        if (this.method.equals(HTTPMethod.PUT)) {
            str.append(this.body.getFile());
        }
        return str.toString();
    }

    /**
     * Get the output stream of the current request.
     *
     * @return the desire output stream.
     * @throws java.io.IOException the IOException
     */
    OutputStream getOutputStream() throws IOException {
        return mRequest.getOutputStream();
    }

    /**
     * Two messages are equal when their string representations are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HTTPMessage)) {
            return false;
        }
        HTTPMessage rhs = (HTTPMessage) obj;
        String myStringRepresentation = this.toString();
        String rhsStringRepresentation = rhs.toString();
        // Equality compares url plus the sent body, not method or headers; a POST and a PUT to the
        // same url with empty bodies compare equal. hashCode is not overridden to match.
        return myStringRepresentation.equals(rhsStringRepresentation);
    }
}
