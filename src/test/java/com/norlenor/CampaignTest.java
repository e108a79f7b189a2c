/*
 * Runs in-app campaigns end to end under Robolectric. start() writes a JSON array of campaigns and
 * a zipped one-page HTML template to a temp folder. It serves both from a local backend, starts
 * the SDK and waits until every campaign is in the hub's database. Each test then logs events
 * through NorleNor and waits for the SDK to start a display activity or to broadcast, schedule or
 * post something. It builds any started activity from the captured intent and checks its views and
 * the SDK's logs. backend and hub are assigned only in start(), so start() must run before a test
 * reads them.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlenor.backend.BackendServer;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.view.EmbeddedView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /**
     * Start and end date fields, spliced into each campaign's JSON right after its name and before
     * the next comma-led field.
     */
    private static final String DATES = "\"start_date\":0,\"end_date\":4000000000";

    /**
     * Serves campaigns.json and the files folder. It is assigned in start() and stopped after each
     * test.
     */
    private BackendServer backend;
    /**
     * The SDK instance returned by init. Tests read its database for stored campaigns and query
     * its logs table for entries such as FALogNameTriggersReached.
     */
    private Hub hub;

    @After
    public void tearDown() {
        backend.stop();
        // The before-init pause flag is static: a later hub in this test process would start paused.
        com.dorbevex.android.internal.service.CampaignWorkerQueue.campaignPaused = false;
    }

    /**
     * Builds a triggers_conf fragment that starts with a comma so it can follow contents directly,
     * and ends by closing triggers_conf but not the campaign object. It holds one trigger with one
     * condition, identified "c", that holds once a type-2 event with this name reaches threshold
     * under ">=". The unless_event block is added only when unless is non-null. For example,
     * trigger("want", 1, "cancel") fires on the first "want" and names "cancel" as the unless
     * event.
     */
    private static String trigger(String event, int threshold, String unless) {
        return ",\"triggers_conf\":{\"triggers\":[{\"event_confs\":[{\"identifier\":\"c\",\"threshold\":" + threshold
                + ",\"operator\":\">=\",\"event\":{\"type\":2,\"name\":\"" + event + "\"}}]}]"
                + (unless == null ? "" : ",\"unless_event\":{\"events\":[{\"type\":2,\"name\":\"" + unless + "\"}]}") + "}";
    }

    /** Serves the campaigns, starts the SDK and brings the app to the foreground. */
    private void start(String... campaigns) throws Exception {
        // The temp folder holds campaigns.json and a files subfolder. Both paths are handed to the
        // backend.
        Path folder = Files.createTempDirectory("campaigns");
        Path files = Files.createDirectories(folder.resolve("files"));
        // The archive has one entry, index.html. The template tests wait for it to be unpacked and
        // expect the web view's URL to end in /index.html.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(files.resolve("template.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html><body>Hi</body></html>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The campaigns are joined into one JSON array. Called with no campaigns, the file is
        // "[]".
        Path file = Files.write(folder.resolve("campaigns.json"), ("[" + String.join(",", campaigns) + "]").getBytes(StandardCharsets.UTF_8));
        backend = SdkTestSupport.startBackend(file, files);
        hub = SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()));
        // setup() takes the activity through create, start and resume. Display tests rely on this
        // foreground state.
        Robolectric.buildActivity(Activity.class).setup();
        for (String campaign : campaigns) {
            // Pulls out the identifier only when the JSON begins exactly with {"identifier":"…".
            // For example, "{\"identifier\":\"rate-1\",…" gives rate-1. Any other string is left
            // whole, and the wait below would look it up as an identifier.
            String id = campaign.replaceFirst("^\\{\"identifier\":\"([^\"]+)\".*", "$1");
            // Waits up to 30000 ms per campaign, so every campaign passed in is stored once
            // start() returns.
            SdkTestSupport.await("campaign " + id + " stored", 30000, () -> hub.getDatabase().getCampaign(id) != null);
        }
    }

    /**
     * Polls the application's queue of started activities for up to 20000 ms and returns the first
     * intent aimed at the given class. getNextStartedActivity removes each intent it returns, so
     * intents for other activities seen while waiting are dropped. The one-slot array lets the
     * lambda hand the match back out.
     */
    private Intent awaitStarted(Class<?> activity) {
        Application application = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        SdkTestSupport.await(activity.getSimpleName() + " started", 20000, () -> {
            Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }


    /**
     * Looks up a view in the most recently shown dialog, assumed to be an AlertDialog. It returns
     * null when no view has that id.
     */
    private static View dialogView(int id) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(id);
    }

    /**
     * The threshold is 2, so the first logged event must not open anything and the second must
     * open the dialog.
     */
    @Test
    public void aClassicCampaignShowsAtItsThresholdAndItsButtonRunsItsAction() throws Exception {
        start("{\"identifier\":\"classic-1\",\"type\":\"classic\",\"name\":\"Classic\"," + DATES
                + ",\"contents\":{\"message_title\":\"Title\",\"message_contents\":\"Text\",\"dismiss_btn\":\"Close\","
                + "\"buttons\":[{\"identifier\":\"go\",\"text\":\"Go\",\"action\":\"https://example.com\"}]}"
                + trigger("show-classic", 2, null) + "}");

        NorleNor.logEvent("show-classic");
        // Lets the SDK work for a while. peekNextStartedActivity then checks the queue without
        // consuming it.
        SdkTestSupport.runFor(5);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        NorleNor.logEvent("show-classic");
        Intent intent = awaitStarted(DialogActivity.class);

        // Building DialogActivity from the captured intent shows the dialog that dialogView reads.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        assertEquals("Title", ((TextView) dialogView(R.id.dialog_title)).getText().toString());
        assertEquals("Text", ((TextView) dialogView(R.id.content_view)).getText().toString());
        // The campaign's single button, "Go", is the one the test finds under button2.
        Button go = (Button) dialogView(R.id.button2);
        assertEquals("Go", go.getText().toString());
        assertTrue(SdkTestSupport.logged(hub, "FALogNameInAppDisplayed"));

        // Clicking the button must finish the activity and log a dismissal whose details map the
        // button identifier "go" to the campaign identifier.
        go.performClick();
        assertTrue(activity.isFinishing());
        String dismissed = SdkTestSupport.rows(hub, "SELECT log_details FROM logs WHERE log_name = 'FALogNameInAppDismissed'").toString();
        assertTrue(dismissed, dismissed.contains("\"go\":\"classic-1\""));
    }

    /**
     * An evaluation campaign has two steps. The "global" texts are shown first; the positive
     * button leads to the "pos" texts, whose rate button opens the store.
     */
    @Test
    public void aRatingCampaignWalksItsTwoStepsToTheStore() throws Exception {
        start("{\"identifier\":\"rate-1\",\"type\":\"evaluation\",\"name\":\"Rate\"," + DATES
                + ",\"contents\":{\"global_title\":\"Like it?\",\"global_pos\":\"Yes\",\"global_neg\":\"No\",\"global_dismiss\":\"Later\","
                + "\"pos_title\":\"Rate us\",\"pos_rate\":\"Rate\",\"pos_dismiss\":\"No thanks\"}"
                + trigger("rate", 1, null) + "}");
        // The intent the rate button is expected to start. Only its data string is compared below.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SdkTestSupport.context().getPackageName()));
        // Registers an activity that accepts VIEW intents with the market scheme, so the store
        // intent can resolve on the shadow package manager.
        shadowOf(SdkTestSupport.context().getPackageManager()).addActivityIfNotPresent(new ComponentName("store", "store.Main"));
        shadowOf(SdkTestSupport.context().getPackageManager()).addIntentFilterForActivity(new ComponentName("store", "store.Main"),
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT); }});

        NorleNor.logEvent("rate");
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, awaitStarted(DialogActivity.class)).setup().get();
        assertEquals("Like it?", ((TextView) dialogView(R.id.dialog_title)).getText().toString());
        ((Button) dialogView(R.id.button1)).performClick();
        assertTrue(SdkTestSupport.logged(hub, "FALogNameInAppEvaluationPosPressed"));
        assertEquals("Rate us", ((TextView) dialogView(R.id.dialog_title)).getText().toString());

        ((Button) dialogView(R.id.button2)).performClick();
        assertTrue(SdkTestSupport.logged(hub, "FALogNameInAppEvaluationRatePressed"));
        assertEquals(store.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * rich-1 displays automatically and must open InAppUrlActivity. rich-2 turns auto display off
     * and carries parameters, and its URL must instead appear in a broadcast's EXTRA_FA_URL extra.
     */
    @Test
    public void aRichCampaignOpensItsScreenOrIsBroadcast() throws Exception {
        start("{\"identifier\":\"rich-1\",\"type\":\"rich\",\"name\":\"Rich\"," + DATES
                        + ",\"contents\":{\"inapp_content_url\":\"https://example.com/rich\",\"inapp_content_title\":\"Rich\"}" + trigger("rich", 1, null) + "}",
                "{\"identifier\":\"rich-2\",\"type\":\"rich\",\"name\":\"Rich 2\"," + DATES
                        + ",\"contents\":{\"inapp_content_url\":\"https://example.com/b\",\"inapp_content_title\":\"B\",\"inapp_content_auto_display\":false,"
                        + "\"inapp_parameters\":{\"k\":\"v\"}}" + trigger("rich-broadcast", 1, null) + "}");

        NorleNor.logEvent("rich");
        Intent intent = awaitStarted(InAppUrlActivity.class);
        org.robolectric.android.controller.ActivityController<InAppUrlActivity> screen =
                Robolectric.buildActivity(InAppUrlActivity.class, intent).setup();
        assertEquals("https://example.com/rich", shadowOf(findWebView(screen.get())).getLastLoadedUrl());
        // The first screen is torn down fully before the second event is logged.
        screen.pause().stop().destroy();

        NorleNor.logEvent("rich-broadcast");
        // Any broadcast sent so far may match, so one whose extra equals rich-2's URL is enough.
        SdkTestSupport.await("the rich broadcast", 20000, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(broadcast -> "https://example.com/b".equals(broadcast.getStringExtra("EXTRA_FA_URL"))));
    }

    /**
     * Searches the activity's view tree breadth-first from the decor view and returns the first
     * WebView found. It throws AssertionError when the tree has none.
     */
    private static android.webkit.WebView findWebView(Activity activity) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof android.webkit.WebView) {
                return (android.webkit.WebView) view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no web view");
    }

    /**
     * The template asks for a close button after close_button_delay and for the screen to close
     * after timeout. The waits below give these 5000 ms and 10000 ms.
     */
    @Test
    public void aTemplateIsDownloadedUnzippedShownAndClosedByItsTimeout() throws Exception {
        start("{\"identifier\":\"tpl-1\",\"type\":\"faiatemplate\",\"name\":\"Template\"," + DATES
                + ",\"contents\":{\"url\":\"{base}/files/template.zip\",\"layout\":\"popup\",\"width\":300,\"height\":200,"
                + "\"close_button\":true,\"close_button_delay\":1,\"timeout\":3}" + trigger("tpl", 1, null) + "}");
        // Display tests need the archive fetched and unpacked before the trigger event is logged.
        SdkTestSupport.await("the template unzipped", 20000, () -> InAppTemplateManager.isReadyForDisplay(hub.getDatabase().getCampaign("tpl-1")));

        NorleNor.logEvent("tpl");
        Intent intent = awaitStarted(InAppTemplateActivity.class);
        InAppTemplateActivity activity = Robolectric.buildActivity(InAppTemplateActivity.class, intent).setup().get();
        assertTrue(shadowOf(findWebView(activity)).getLastLoadedUrl().endsWith("/index.html"));
        // The close button must be absent right after setup and appear only once its delay has
        // passed.
        assertNull(activity.findViewById(R.id.button));
        SdkTestSupport.await("the close button", 5000, () -> activity.findViewById(R.id.button) != null);
        SdkTestSupport.await("the timeout", 10000, activity::isFinishing);
    }

    /**
     * The trigger event "never" is never logged. The only way this template shows is through an
     * EmbeddedView.
     */
    @Test
    public void anEmbeddedTemplateShowsInAnEmbeddedView() throws Exception {
        start("{\"identifier\":\"emb-1\",\"type\":\"faiatemplate\",\"name\":\"Embedded\"," + DATES
                + ",\"contents\":{\"url\":\"{base}/files/template.zip\",\"layout\":\"embedded\"}" + trigger("never", 1, null) + "}");
        SdkTestSupport.await("the template unzipped", 20000, () -> InAppTemplateManager.isReadyForDisplay(hub.getDatabase().getCampaign("emb-1")));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is created with no attribute set. The assertions show it is visible at once and
        // that its first child is a web view on the template's index.html.
        EmbeddedView view = new EmbeddedView(host, null);
        assertEquals(View.VISIBLE, view.getVisibility());
        android.webkit.WebView web = (android.webkit.WebView) view.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/index.html"));

        // The template's JavaScript calls NorleNor.close(); nothing else is served, so the view hides.
        Object javascript = shadowOf(web).getJavascriptInterface("NorleNor");
        // The interface object's class may not be public, so its close method is made accessible
        // before the reflective call.
        java.lang.reflect.Method close = javascript.getClass().getMethod("close");
        close.setAccessible(true);
        close.invoke(javascript);
        SdkTestSupport.await("the view hidden", 5000, () -> view.getVisibility() == View.GONE);
    }

    /** The alarm that will post a local notification, or null while there is none. */
    private static ShadowAlarmManager.ScheduledAlarm localAlarm() {
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) SdkTestSupport.context().getSystemService(Context.ALARM_SERVICE));
        return alarms.getScheduledAlarms().stream().filter(a -> a.operation != null
                && FaSdkReceiver.ACTION_LOCAL_NOTIFICATION.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElse(null);
    }

    @Test
    public void aLocalNotificationCampaignPostsItsNotification() throws Exception {
        start("{\"identifier\":\"local-1\",\"type\":\"local_notif\",\"name\":\"Local\"," + DATES
                + ",\"contents\":{\"aps\":{\"title\":\"Reminder\",\"alert\":\"Come back\",\"other\":{\"FA\":{\"i\":\"local-1\"}}}}"
                + trigger("remind", 1, null) + "}");
        // Writes the stored campaign to a Parcel and reads it back through the CREATOR.
        // setDataPosition(0) rewinds the parcel so the read starts at the first field written. The
        // copy must still build a follow message.
        Parcel parcel = Parcel.obtain();
        hub.getDatabase().getCampaign("local-1").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNotNull(LocalNotificationCampaign.CREATOR.createFromParcel(parcel).createFollowMessage());

        NorleNor.logEvent("remind");
        SdkTestSupport.await("the local alarm", 20000, () -> localAlarm() != null);
        // Robolectric does not fire alarms, so the alarm's saved intent is handed straight to a
        // new receiver.
        new FaSdkReceiver().onReceive(SdkTestSupport.context(), shadowOf(localAlarm().operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) SdkTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for the single campaign.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aLocalNotificationCampaignWithoutTriggerIsScheduledOnce() throws Exception {
        // This campaign has a delay but no triggers_conf. The test expects it to be scheduled as
        // soon as it is stored, with no event logged.
        start("{\"identifier\":\"local-2\",\"type\":\"local_notif\",\"name\":\"Local\",\"delay\":60," + DATES
                + ",\"contents\":{\"aps\":{\"title\":\"Reminder\",\"alert\":\"Come back\",\"other\":{\"FA\":{\"i\":\"local-2\"}}}}}");
        SdkTestSupport.await("the local alarm", 20000, () -> localAlarm() != null);
        long scheduled = localAlarm().triggerAtTime;
        // Sleeping lets clock time move on. An alarm set again from the current time would get a
        // later trigger time than the one recorded.
        Thread.sleep(500);
        SdkTestSupport.runFor(1);
        assertEquals(scheduled, localAlarm().triggerAtTime);
    }

    @Test
    public void anUnlessEventCancelsATriggeredCampaign() throws Exception {
        // The delay holds the display back, which leaves time for the unless event to arrive after
        // the trigger has fired.
        start("{\"identifier\":\"unless-1\",\"type\":\"classic\",\"name\":\"Unless\"," + DATES + ",\"delay\":60"
                + ",\"contents\":{\"message_title\":\"T\",\"message_contents\":\"C\",\"dismiss_btn\":\"Close\",\"buttons\":[]}"
                + trigger("want", 1, "cancel") + "}");

        NorleNor.logEvent("want");
        SdkTestSupport.await("the trigger", 20000, () -> SdkTestSupport.logged(hub, "FALogNameTriggersReached"));
        NorleNor.logEvent("cancel");
        SdkTestSupport.await("the cancellation", 20000, () -> SdkTestSupport.logged(hub, "FALogNameUnlessConditionsReached"));
        // Keeps the SDK running beyond the wait for the cancellation. No activity may have been
        // started by the end.
        SdkTestSupport.runFor(150);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void campaignsPausedBeforeInitWaitForResume() throws Exception {
        // Clearing the static hub makes pauseCampaignDisplay run with no SDK started. The test
        // then checks that the pause still applies to the hub created afterwards.
        NorleNor.hub = null;
        NorleNor.InApp.pauseCampaignDisplay();
        start("{\"identifier\":\"pause-1\",\"type\":\"classic\",\"name\":\"Paused\"," + DATES
                + ",\"contents\":{\"message_title\":\"T\",\"message_contents\":\"C\",\"dismiss_btn\":\"Close\",\"buttons\":[]}"
                + trigger("paused", 1, null) + "}");
        NorleNor.logEvent("paused");
        SdkTestSupport.await("the trigger", 20000, () -> SdkTestSupport.logged(hub, "FALogNameTriggersReached"));
        // The trigger is reached, yet nothing may be started while display is paused.
        SdkTestSupport.runFor(20);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        NorleNor.InApp.resumeCampaignDisplay();
        // Resuming must release the campaign whose trigger was already reached.
        assertNotNull(awaitStarted(DialogActivity.class));
    }

    @Test
    public void aCampaignWithoutTriggerGoesToTheInAppInbox() throws Exception {
        // A classic campaign with no triggers_conf. The test expects to reach it through the InApp
        // inbox API instead of a display.
        start("{\"identifier\":\"inbox-1\",\"type\":\"classic\",\"name\":\"Inbox\"," + DATES
                + ",\"contents\":{\"message_title\":\"Inbox title\",\"message_contents\":\"C\",\"dismiss_btn\":\"Close\",\"buttons\":[]}}");
        NorleNor.Message message = NorleNor.InApp.get("inbox-1");
        assertEquals("Inbox title", message.getTitle());
        assertFalse(message.isRead());
        // The read flag can be set and cleared again, and delete must leave getAll empty.
        NorleNor.InApp.markAsRead("inbox-1");
        assertTrue(NorleNor.InApp.get("inbox-1").isRead());
        NorleNor.InApp.markAsUnread("inbox-1");
        assertFalse(NorleNor.InApp.get("inbox-1").isRead());
        assertTrue(NorleNor.InApp.getAll().iterator().hasNext());
        NorleNor.InApp.delete("inbox-1");
        assertFalse(NorleNor.InApp.getAll().iterator().hasNext());
    }

    @Test
    public void anIsInAreaConditionHoldsOnlyWithTheDeviceInTheArea() throws Exception {
        // Under AND logic, both conditions must hold: the device is in area "mall" (type 3
        // IsInArea) and "look" (type 2) has been logged once. The area is a 150-radius circle
        // around 48.85, 2.35.
        start("{\"identifier\":\"mall-1\",\"type\":\"classic\",\"name\":\"Mall\"," + DATES
                + ",\"contents\":{\"message_title\":\"In the mall\",\"message_contents\":\"C\",\"dismiss_btn\":\"Close\",\"buttons\":[]}"
                + ",\"triggers_conf\":{\"triggers\":[{\"boolean_logic\":\"AND\",\"event_confs\":["
                + "{\"identifier\":\"in\",\"threshold\":1,\"operator\":\">=\",\"event\":{\"type\":3,\"name\":\"IsInArea\",\"detail_string\":\"mall\"}},"
                + "{\"identifier\":\"c\",\"threshold\":1,\"operator\":\">=\",\"event\":{\"type\":2,\"name\":\"look\"}}]}],"
                + "\"geofencing_areas\":[{\"area_id\":\"mall\",\"latitude\":48.85,\"longitude\":2.35,\"radius\":150}]}}");
        // The fine location permission is granted so the SDK can read the simulated fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) SdkTestSupport.context().getSystemService(Context.LOCATION_SERVICE);

        // Latitude 40.0 is 8.85 degrees south of the area's centre, nearly 1000 km away. The
        // "look" event alone must therefore not show the campaign.
        shadowOf(locations).simulateLocation(location(40.0, 2.35));
        NorleNor.logEvent("look");
        SdkTestSupport.runFor(10);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A fix at the area's centre satisfies IsInArea, so the next "look" completes the AND and
        // opens the dialog.
        shadowOf(locations).simulateLocation(location(48.85, 2.35));
        NorleNor.logEvent("look");
        Robolectric.buildActivity(DialogActivity.class, awaitStarted(DialogActivity.class)).setup();
        assertEquals("In the mall", ((TextView) dialogView(R.id.dialog_title)).getText().toString());
    }

    /**
     * Builds a GPS fix at the given coordinates. Its time is set to now so the fix is current when
     * the SDK reads it.
     */
    private static android.location.Location location(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void enteringAnAreaTriggersItsCampaignEveryTime() throws Exception {
        // every_time lets the trigger fire again on each later EnterArea event for "shop", and not
        // just once.
        start("{\"identifier\":\"area-1\",\"type\":\"classic\",\"name\":\"Area\"," + DATES
                + ",\"contents\":{\"message_title\":\"Welcome to the shop\",\"message_contents\":\"C\",\"dismiss_btn\":\"Close\",\"buttons\":[]}"
                + ",\"triggers_conf\":{\"every_time\":true,\"triggers\":[{\"event_confs\":[{\"identifier\":\"in\",\"threshold\":1,"
                + "\"event\":{\"type\":3,\"name\":\"EnterArea\",\"detail_string\":\"shop\"}}]}],"
                + "\"geofencing_areas\":[{\"area_id\":\"shop\",\"latitude\":48.85,\"longitude\":2.35,\"radius\":150}]}}");

        // An entry into another area id comes first. The assertions only cover what follows the
        // entry into "shop".
        hub.getLogManager().logUserEnteredArea("elsewhere");
        hub.getLogManager().logUserEnteredArea("shop");
        org.robolectric.android.controller.ActivityController<DialogActivity> first =
                Robolectric.buildActivity(DialogActivity.class, awaitStarted(DialogActivity.class)).setup();
        assertEquals("Welcome to the shop", ((TextView) dialogView(R.id.dialog_title)).getText().toString());
        // The first dialog is finished and destroyed before the second entry, so the next started
        // intent belongs to the second display.
        first.get().finish();
        first.pause().stop().destroy();

        hub.getLogManager().logUserEnteredArea("shop");
        assertNotNull(awaitStarted(DialogActivity.class));
    }
}
