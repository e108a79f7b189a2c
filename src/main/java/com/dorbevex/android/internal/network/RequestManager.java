/*
 * Runs each SDK server call: it builds a request object from the API mode and an endpoint from
 * UrlManager, sends it through a single HttpRequester, and reads the "success" flag of the JSON
 * reply. Some replies change shared state. Authorization stores the country code on the Hub and a
 * redirection token on the UrlManager, a session request fills in the Session's id, policy
 * retrieval writes to the Database, and template downloads are unpacked to disk. Most boolean
 * calls return false on a null response, a null body or unreadable JSON. The heap-dump calls throw
 * an Exception in those cases instead.
 */
package com.dorbevex.android.internal.network;

import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.DataWallet;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.UnzipUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    // ------------ Constants ------------ //
    private static final Ln logger = new Ln(RequestManager.class);

    // ------------ Members ------------//
    private final UrlManager urlManager;
    /**
     * These collaborators are read from the Hub once, in the constructor.
     */
    private final DataWallet dataWallet;
    private final MessageHandler messageHandler;
    private final HttpRequester httpRequester;
    private final NorleNor.ApiMode apiMode;
    private final Hub hub;

    // ------------ Constructors ------------//
    public RequestManager(final Hub hub) {
        // Passing null makes the other constructor build a default HttpRequester from the Hub's
        // context.
        this(null, hub);
    }

    public RequestManager(final HttpRequester httpRequester, final Hub hub) {
        urlManager = hub.getUrlManager();
        dataWallet = hub.getDataWallet();
        messageHandler = hub.getMessageHandler();
        // An injected requester replaces the default one, so all traffic can be routed through it.
        this.httpRequester = (httpRequester != null) ? httpRequester : new HttpRequester(hub.getContext());
        apiMode = hub.getNorleNorConfiguration().getApiMode();
        this.hub = hub;
    }

    // ------------ Public methods ------------ //
    public boolean callAuth() {
        boolean result = false;
        HTTPRequest httpRequest = new HTTPAuhtorization(apiMode, urlManager.getAuthUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();
            if (jsonResult != null) {
                try {
                    // getBoolean throws when "success" is absent; the catch below then leaves
                    // result false.
                    if (jsonResult.getBoolean("success")) {
                        JSONObject jsonResultInt = jsonResult.getJSONObject("result");
                        // Both getString calls throw when their key is missing, so a reply without
                        // "service_domain" counts as failure and the country code is not stored
                        // either.
                        String countryCode = jsonResultInt.getString("countryCode");
                        String serviceDomain = jsonResultInt.getString("service_domain");

                        // An empty value is skipped but the call still counts as success.
                        if (!TextUtils.isEmpty(countryCode)) {
                            hub.setCountryCode(countryCode);
                        }

                        if (!TextUtils.isEmpty(serviceDomain)) {
                            urlManager.setRedirectionToken(serviceDomain);
                        }

                        result = true;
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Subdomain request", e);
                }
            }
        }

        return result;
    }

    public boolean getSessionId(final Session session) {
        boolean result = false;
        HTTPSession httpSession = new HTTPSession(apiMode, session, urlManager.getSessionIdUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpSession);

        if (httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();
            if (jsonResult != null) {
                try {
                    if (jsonResult.getBoolean("success")) {
                        JSONObject jsonResultInt = jsonResult.getJSONObject("result");
                        String sessionId = jsonResultInt.getString("sessionId");

                        // The id is written into the caller's Session object; the boolean only
                        // reports whether that happened.
                        session.setSessionId(sessionId);
                        result = true;
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for SessionId request", e);
                }
            }
        }

        return result;
    }

    public boolean upload(List<FAAttribute> entries, String sor) {
        HTTPRequest httpRequest = new HTTPAttribute(apiMode, entries,
                urlManager.getUploadAttributeUrl(), sor);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();
            if (jsonResult != null) {
                try {
                    // The catch is broad, so any failure reading the flag is logged with the full
                    // reply and the method returns false.
                    return jsonResult.getBoolean("success");
                } catch (Exception e) {
                    logger.e("Cannot read attributes upload responses : " + jsonResult.toString());
                }
            }
        }

        return false;
    }

    public JSONObject registerDevice(String token) {
        HTTPRequest httpRequest = new HTTPDevice.Register(apiMode, token,
                urlManager.getDeviceRegistrationURL());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        // The reply body is returned unread; the caller must check "success" itself, and null
        // means no response.
        return (httpResponse != null) ? httpResponse.getResult() : null;
    }

    /**
     * @param sessions Sessions to send
     * @return True if the sessions were successfully sent, False otherwise
     */
    public boolean sendLogsToServer(final List<Session> sessions) {
        // An empty list counts as success without any network call, so callers can treat it as
        // already sent.
        if (sessions.size() == 0) {
            logger.d("No session to send, skipping");
            return true;
        }

        boolean result = false;
        HTTPRequest httpRequest = new HTTPLogs(apiMode, sessions, urlManager.getSendLogsUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();

            if (jsonResult != null) {
                try {
                    // A missing "success" key leaves result false.
                    result = jsonResult.getBoolean("success");
                } catch (JSONException e) {
                    logger.d("Cannot read JSON for SessionId request " + e);
                }
            }
        }

        return result;
    }

    public boolean sendNotificationToken(final String deviceToken, final boolean accept) {
        boolean result = false;
        HTTPRequest httpRequest = new HTTPPushNotification(apiMode, deviceToken, accept,
                urlManager.getNotificationsUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();
            if (jsonResult != null) {
                try {
                    result = jsonResult.getBoolean("success");
                } catch (JSONException e) {
                    logger.e("Cannot read JSON result for Notification token", e);
                }
            }
        }

        return result;
    }

    public List<Campaign> getCampaigns() {
        // This empty list is what the method returns when the request or parsing fails.
        List<Campaign> campaigns = new ArrayList<>();
        HTTPRequest httpRequest = new HTTPCampaign(apiMode, urlManager.getCampaignsUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();
            if (jsonResult != null) {
                try {
                    if (jsonResult.getBoolean("success")) {
                        // Only the "result" object is handed to the parser, together with the
                        // message handler.
                        campaigns = Campaign.parseList(jsonResult.getJSONObject("result"), messageHandler);
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Campaigns request", e);
                }
            }
        }

        return campaigns;
    }

    public int getSessionsByteSize(final List<Session> sessions) {
        // Measures the encoded JSON payload with the platform default charset, e.g. a
        // serialization of "{}" counts 2 bytes.
        return HTTPLogs.sessionsToJSON(sessions).toString().getBytes().length;
    }

    public int getSessionByteSize(final Session session) {
        return HTTPLogs.sessionToJSON(session).toString().getBytes().length;
    }

    public void getInAppTemplate(List<InAppTemplateCampaign> campaigns) {
        HTTPRequest httpRequest;
        HTTPResponse.File httpResponse;
        File result;

        // Each campaign is requested separately, and failures only affect that campaign.
        for(InAppTemplateCampaign campaign : campaigns) {
            httpRequest = new HTTPCampaign.InAppTemplate(apiMode, campaign);
            httpResponse = (HTTPResponse.File) httpRequester.send(httpRequest);

            if(httpResponse != null) {
                result = httpResponse.getResult();
                if(result != null) {
                    String campaignId = campaign.getIdentifier();
                    File zipFile = InAppTemplateManager.getZipFile(campaignId);
                    // If the downloaded file cannot be moved to the zip location, nothing else
                    // happens and the campaign is kept.
                    if(result.renameTo(zipFile)) {
                        File outFolder = InAppTemplateManager.getOutFolder(campaignId);
                        UnzipUtility unzipper = new UnzipUtility(zipFile.getAbsolutePath(), outFolder.getAbsolutePath());

                        // A false result from unzip means an entry would escape the output folder;
                        // the offending path is logged and the campaign is deleted.
                        if(!unzipper.unzip()) {
                            logger.e("NorleNor SDK found a zip slip security issue while unzipping InAppTemplate campaign with id " + campaignId);
                            Map<String, String> data = new HashMap<>();
                            data.put("campaignId", campaignId);
                            data.put("traversalFilePath", unzipper.getPathFileWithZipSlipVulnerability());
                            hub.getLogManager().logZipSlipVulnerability(data);
                            campaign.delete(hub.getDatabase());
                        }
                    }
                }
            } else {
                logger.e("Couldn't load template for campaign " + campaign.getIdentifier());
                campaign.delete(hub.getDatabase());
            }
        }
    }

    public void retrieveDataWalletPolicy(Database database) {
        // The stored version is sent so the server can compare it with its current one.
        String version = database.getPolicyVersion();
        HTTPRequest httpRequest = new HTTPDataWallet.RetrievePolicy(apiMode, version,
                urlManager.getDataWalletPolicyUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if(httpResponse != null) {
            JSONObject result = httpResponse.getResult();
            if(result != null && result.optBoolean("success", false)) {
                Policy policy = Policy.fromJson(result.optJSONObject("result"));
                // Both versions are parsed as floats; a non-numeric string throws
                // NumberFormatException, which is not caught here.
                Float currentVersion = Float.valueOf(policy.getVersion());
                Float oldVersion = Float.valueOf(version);

                // Example: stored "1.2" and server "1.5" share integer part 1, so only the minor
                // update runs; stored "1.9" and server "2.0" differ in integer part (1 vs 2), so
                // the major path runs and the callback fires only if the database update reports
                // success.
                if(currentVersion > oldVersion) {
                    // something changed
                    if(currentVersion.intValue() > oldVersion.intValue()) {
                        // major version
                        if(database.updatePolicy(policy.getVersion(), policy.toString(), false)) {
                            // callback the new major version
                            dataWallet.callbackMajorPolicy();
                        }
                    } else {
                        // update minor policy
                        database.updatePolicy(policy.getVersion(), policy.toString());
                    }
                }
            }
        }
    }

    public boolean GDPRData(GDPR gdpr) {
        // Both the collect and delete endpoints are supplied, so the request object can use either
        // one.
        HTTPRequest httpRequest = new HTTPGDPR(apiMode, gdpr, urlManager.getGDPRDataCollectUrl(),
                urlManager.getGDPRDeleteDataUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);
        boolean result = false;

        if(httpResponse != null) {
            JSONObject jsonResult = httpResponse.getResult();
            if(jsonResult != null) {
                // optBoolean never throws, so a missing or non-boolean flag gives false.
                result = jsonResult.optBoolean("success", false);
            }
        }

        return result;
    }

    public String[] getHeapDumpChunksUploadingProgress(final Date fromTimestamp) throws Exception {
        HTTPRequest httpRequest = new HTTPHeapDump(apiMode, urlManager.getHeapDumpUrl(), fromTimestamp);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse == null) {
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
        }

        JSONObject jsonResult = httpResponse.getResult();
        if (jsonResult == null) {
            throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
        }

        try {
            // Stays null unless both flags are true, so null means the server does not want the
            // file.
            String[] uploadedChunks = null;
            if (jsonResult.getBoolean("success") &&
                    jsonResult.getBoolean("send_file")) {
                // The chunk identifiers are copied in the order the server lists them.
                final JSONArray jsonArray = jsonResult.getJSONArray("uploaded_chunks");

                uploadedChunks = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    uploadedChunks[i] = jsonArray.getString(i);
                }
            }

            return uploadedChunks;
        } catch (JSONException e) {
            // Missing flags or a malformed array are wrapped in a single Exception for the caller.
            throw new Exception("Error parsing JSON for HeapDump request", e);
        }
    }

    public boolean getHeapDumpUploadingAuthorization() throws Exception {
        // Same endpoint as the progress query, but with null in place of a start timestamp.
        HTTPRequest httpRequest = new HTTPHeapDump(apiMode, urlManager.getHeapDumpUrl(), null);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse == null) {
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
        }

        JSONObject jsonResult = httpResponse.getResult();
        if (jsonResult == null) {
            throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
        }

        try {
            if (jsonResult.getBoolean("success")) {
                // With "success" true, the "send_file" flag alone decides; with "success" false
                // the method falls through to false.
                return jsonResult.getBoolean("send_file");
            }
        } catch (JSONException e) {
            throw new Exception("Error parsing JSON for HeapDump request", e);
        }

        return false;
    }

    public boolean uploadHeapDumpChunk(final Date date, final File chunk, final String checksum) throws Exception {
        // The checksum travels with the chunk file and its date in a single request.
        HTTPRequest httpRequest = new HTTPHeapDumpChunk(apiMode, urlManager.getHeapDumpUrl(),
                date, checksum, chunk);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRequest);

        if (httpResponse == null) {
            throw new Exception("HTTPRequester.send() for HeapDumpChunk request returned a null HTTPResponse (" + chunk.getAbsolutePath() + ")");
        }

        JSONObject jsonResult = httpResponse.getResult();
        if (jsonResult == null) {
            throw new Exception("HTTPResponse.getResult() for HeapDumpChunk request returned a null JSONObject (" + chunk.getAbsolutePath() + ")");
        }

        try {
            // A missing "success" key is reported as an Exception rather than as false.
            return jsonResult.getBoolean("success");
        } catch (JSONException e) {
            throw new Exception("Error parsing JSON for HeapDumpChunk request", e);
        }
    }
}
