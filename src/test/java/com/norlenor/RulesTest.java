package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.norlenor.configuration.ManifestConfiguration;
import com.norlenor.datawallet.Policy;
import com.norlenor.internal.OptInAnalyticsState;
import com.norlenor.internal.OptInNotificationsState;
import com.dorbevex.android.EventNameValidator;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.Operator;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.storage.DataBaseHelper;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.UnzipUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A public no-argument constructor is needed because the manifest lookup creates this class
     * from its name; it turns the analytics opt-in default off so the opt-in test can tell a
     * default from a stored value.
     */
    public static class HostConfiguration extends NorleNor.Configuration {
        public HostConfiguration() {
            optInAnalyticsDefault = false;
        }
    }

    /**
     * Adds nothing; only its class identity matters, to show that the manifest's handler class
     * name is the one instantiated.
     */
    public static class HostHandler extends NorleNor.DefaultMessageHandler {
    }

    @Test
    public void eventNamesMustBeNonBlankAndShortEnough() {
        // validateEventName(max, name) returns the name unchanged when it is accepted, so commas
        // and dots pass; it returns null for null, for whitespace only, and for names longer than
        // max ("four" has 4 characters against a limit of 3).
        assertEquals("FALogNameStartSession", EventNameValidator.validateEventName(255, "FALogNameStartSession"));
        assertEquals("48.85,2.35", EventNameValidator.validateEventName(255, "48.85,2.35"));
        assertNull(EventNameValidator.validateEventName(255, null));
        assertNull(EventNameValidator.validateEventName(255, " \t"));
        assertNull(EventNameValidator.validateEventName(3, "four"));
    }

    @Test
    public void theManifestNamesTheSettingsOrLeavesTheDefaults() {
        // With no meta-data every getter returns null, and the class lookups fall back to the base
        // Configuration and to DefaultMessageHandler instead of failing.
        SdkTestSupport.setMetaData(null);
        assertNull(ManifestConfiguration.getApiKey(SdkTestSupport.context()));
        assertNull(ManifestConfiguration.getMessagePush(SdkTestSupport.context()));
        assertEquals(NorleNor.Configuration.class, ManifestConfiguration.getCustomizedConfiguration(SdkTestSupport.context()).getClass());
        assertEquals(DefaultMessageHandler.class, ManifestConfiguration.getMessageHandlerFromManifest(SdkTestSupport.context()).getClass());

        Bundle metaData = new Bundle();
        metaData.putString(ManifestConfiguration.KEY_API_KEY, "key-1");
        metaData.putString(ManifestConfiguration.KEY_ENV, "staging");
        // This key is read back through getMessageInApp, as a Boolean rather than a string.
        metaData.putBoolean(ManifestConfiguration.KEY_ARCHIVE_IN_APP_MESSAGES, true);
        metaData.putString(ManifestConfiguration.KEY_CONFIGURATION_CLASS, HostConfiguration.class.getName());
        metaData.putString(ManifestConfiguration.KEY_MESSAGE_HANDLER_CLASS, HostHandler.class.getName());
        metaData.putBoolean(ManifestConfiguration.KEY_VERBOSE, true);
        SdkTestSupport.setMetaData(metaData);
        assertEquals("key-1", ManifestConfiguration.getApiKey(SdkTestSupport.context()));
        assertEquals("staging", ManifestConfiguration.getEnv(SdkTestSupport.context()));
        assertEquals(Boolean.TRUE, ManifestConfiguration.getMessageInApp(SdkTestSupport.context()));
        assertEquals(HostConfiguration.class, ManifestConfiguration.getCustomizedConfiguration(SdkTestSupport.context()).getClass());
        // Ln is expected to report verbose once the meta-data carrying the verbose key has been
        // read.
        assertTrue(com.dorbevex.android.internal.utils.Ln.isVerbose());
        assertEquals(HostHandler.class, ManifestConfiguration.getMessageHandlerFromManifest(SdkTestSupport.context()).getClass());

        // The same Bundle object is still the one held by the package info, so changing it here
        // changes what the next lookup sees without calling setMetaData again; a class name that
        // cannot be loaded falls back to DefaultMessageHandler rather than throwing.
        metaData.putString(ManifestConfiguration.KEY_MESSAGE_HANDLER_CLASS, "com.example.Missing");
        assertEquals(DefaultMessageHandler.class, ManifestConfiguration.getMessageHandlerFromManifest(SdkTestSupport.context()).getClass());
    }

    @Test
    public void optInsDefaultToTheConfigurationAndPersist() {
        HostConfiguration configuration = new HostConfiguration();
        // Each state object is new, so the true read afterwards can only come from stored state
        // and not from an instance field; notifications stay opted in although this configuration
        // turns the analytics default off.
        assertFalse(new OptInAnalyticsState(SdkTestSupport.context(), configuration).getOptInAnalytics());
        new OptInAnalyticsState(SdkTestSupport.context(), configuration).setOptInAnalytics(true);
        assertTrue(new OptInAnalyticsState(SdkTestSupport.context(), configuration).getOptInAnalytics());
        assertTrue(new OptInNotificationsState(SdkTestSupport.context(), configuration).getOptInNotifications());
    }

    /**
     * Writes a one-entry archive holding a single byte, with the entry name kept exactly as given
     * so it may contain "..". The try-with-resources block closes the stream, which finishes the
     * archive before the file is returned.
     */
    private static File zip(String entry) throws Exception {
        File file = File.createTempFile("template", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(new byte[]{1});
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void unzippingRefusesEntriesOutsideTheFolder() throws Exception {
        File out = Files.createTempDirectory("out").toFile();
        assertTrue(new UnzipUtility(zip("css/site.css").getPath(), out.getPath()).unzip());
        assertTrue(new File(out, "css/site.css").exists());

        // "../../evil.sh" resolves two folders above the output folder; unzip must return false,
        // report the refused entry's path through the getter, and leave no file at the output
        // folder's grandparent.
        UnzipUtility slip = new UnzipUtility(zip("../../evil.sh").getPath(), out.getPath());
        assertFalse(slip.unzip());
        assertTrue(slip.getPathFileWithZipSlipVulnerability().endsWith("evil.sh"));
        assertFalse(new File(out.getParentFile().getParentFile(), "evil.sh").exists());
    }

    @Test
    public void operatorsCompareTheCountWithTheThreshold() {
        // compare(count, threshold) applies the operator in that order, so ">" on 2 and 2 is false
        // while ">=" is true; an unknown symbol gives null rather than an exception.
        assertTrue(Operator.fromString("==").compare(2, 2));
        assertTrue(Operator.fromString("!=").compare(1, 2));
        assertFalse(Operator.fromString(">").compare(2, 2));
        assertTrue(Operator.fromString(">=").compare(2, 2));
        assertTrue(Operator.fromString("<").compare(1, 2));
        assertFalse(Operator.fromString("<=").compare(3, 2));
        assertNull(Operator.fromString("~"));
    }

    @Test
    public void booleanLogicFoldsFromItsNeutralValue() {
        // Each neutral value leaves the other operand unchanged (true AND x is x, false OR x is
        // x), so a fold starts from it.
        assertTrue(BooleanLogic.AND.getNeutral());
        assertFalse(BooleanLogic.OR.getNeutral());
        assertFalse(BooleanLogic.AND.process(true, false));
        assertTrue(BooleanLogic.OR.process(false, true));
        // Lower case "and" maps to AND, as upper case "AND" does in the trigger JSON.
        assertEquals(BooleanLogic.AND, BooleanLogic.fromString("and"));
        assertNull(BooleanLogic.fromString(null));
    }

    @Test
    public void aTriggerHoldsWhenItsConditionsHoldUnderItsLogic() throws JSONException {
        // One trigger joins two conditions with AND: "a" counts "buy" events against a threshold
        // of 2 with no operator given, and "b" is an IsInArea event for the area "shop".
        CampaignTriggerConf conf = CampaignTriggerConf.parse(new JSONObject("{\"every_time\":true,\"triggers\":[{\"boolean_logic\":\"AND\",\"event_confs\":["
                + "{\"identifier\":\"a\",\"threshold\":2,\"event\":{\"type\":2,\"name\":\"buy\"}},"
                + "{\"identifier\":\"b\",\"event\":{\"type\":2,\"name\":\"IsInArea\",\"detail_string\":\"shop\"}}]}]}"));
        assertTrue(conf.isEveryTime());
        CampaignTrigger trigger = conf.getCampaignTriggers().get(0);
        CampaignTriggerEventConf count = trigger.getEventConfs().get(0);
        // With no operator in the JSON the condition defaults to greater-or-equal.
        assertEquals(Operator.GREATER_OR_EQUAL, count.getOperator());
        assertEquals("IsInArea", conf.getLocationInAreaEvent().getName());

        // Count 2 meets the threshold, yet with no current areas the area condition fails and AND
        // gives false; with "shop" in the list both hold. Dropping the count to 1 makes 1 >= 2
        // false, so the trigger fails even inside "shop".
        count.setCount(2);
        assertFalse(trigger.isTriggered(Collections.<String>emptyList(), 0));
        assertTrue(trigger.isTriggered(Collections.singletonList("shop"), 0));
        count.setCount(1);
        assertFalse(trigger.isTriggered(Collections.singletonList("shop"), 0));
        assertNull(CampaignTriggerConf.parse(null));
    }

    @Test
    public void policiesRoundTripAndNullIsVersionZero() throws JSONException {
        // toString produces JSON that fromJson reads back into an equal Policy, and the version
        // string "2.1" reads as the float 2.1; a null object gives the VERSION_ZERO constant.
        Policy policy = Policy.fromJson(new JSONObject("{\"version\":\"2.1\",\"text\":\"t\"}"));
        assertEquals(policy, Policy.fromJson(new JSONObject(policy.toString())));
        assertEquals(2.1f, Float.valueOf(policy.getVersion()), 0f);
        assertEquals(Policy.VERSION_ZERO, Policy.fromJson(null));
    }

    @Test
    public void campaignDatesWithoutZoneParseOrFailAsJson() throws JSONException {
        // Text that cannot be read as a date fails with JSONException, and a null date converts to
        // null.
        assertNotNull(DateUtils.parseDateTimeWithoutTimezone("2024-05-01T10:00:00"));
        assertThrows(JSONException.class, () -> DateUtils.parseDateTimeWithoutTimezone("tomorrow"));
        assertNull(DateUtils.convertDateToString(null));
    }

    @Test
    public void anUpgradeMarksTheStoredSilentMessages() {
        // fa_silence "1" inside inbox_params is the case the upgrade to version 16 turns into an
        // "is_silent_push":true field in the stored data.
        ContentValues message = new ContentValues();
        message.put("id", "campaign-1");
        message.put("data", "{\"inbox_id\":\"message-1\",\"inbox_params\":{\"fa_silence\":\"1\"}}");
        DataBaseHelper version15 = new DataBaseHelper(SdkTestSupport.context(), 15) {
        };
        version15.getWritableDatabase().insert("fa_push_message", null, message);
        // The version 15 helper is closed first, so opening the version 16 helper on the same
        // context runs the upgrade on the row stored above.
        version15.close();
        SQLiteDatabase db = new DataBaseHelper(SdkTestSupport.context(), 16) {
        }.getReadableDatabase();
        try (android.database.Cursor cursor = db.rawQuery("SELECT data FROM fa_push_message", null)) {
            assertTrue(cursor.moveToNext());
            assertTrue(cursor.getString(0).contains("\"is_silent_push\":true"));
        }
    }
}
