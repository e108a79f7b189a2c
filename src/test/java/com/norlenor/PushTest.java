/*
 * Tests push handling, with a handler named in manifest meta-data and a configuration that records
 * each received message. Each test builds a RemoteMessage with push() and feeds it to
 * processFirebaseMessage. It then checks the posted notification through the shadow
 * NotificationManager and hands the notification's pending intents to FaSdkReceiver itself. The
 * setup starts a backend serving one PNG before init, and the inbox, token, opt-in, settings and
 * badge APIs are checked against the same SDK instance.
 */
package com.norlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlenor.backend.BackendServer;
import com.norlenor.configuration.ManifestConfiguration;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The host's handler, named in the manifest; it adds a button to every notification. */
    public static class RecordingHandler extends NorleNor.DefaultMessageHandler {
        /**
         * Static, because the test never holds the handler instance it names. It is cleared in
         * setUp before init, so each test sees only its own calls.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public void onPushMessageNotificationBuilding(Context context, NorleNor.NotificationBuilder builder, NorleNor.Message message) {
            calls.add("building " + message.getId());
            // Adds one action titled "Reply" with identifier "reply" to each notification built.
            // The test expects exactly one action.
            builder.addAction(context, 0, "Reply", "reply");
        }

        @Override
        public void onPushMessageClicked(Context context, Map<String, String> extras, String actionIdentifier) {
            // Records the action identifier and the "promo" custom extra, so a click on "Reply"
            // records "action reply 42".
            calls.add("action " + actionIdentifier + " " + extras.get("promo"));
        }
    }

    private BackendServer backend;
    private Hub hub;
    /**
     * Filled by the configuration's onNotificationReceived override, one entry per message
     * received.
     */
    private final List<NorleNor.Message> received = new ArrayList<>();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Path files = Files.createTempDirectory("files");
        // Writes an 8x8 PNG that the backend serves as /files/image.png for the image-layout test.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", files.resolve("image.png").toFile());
        // No campaign file is given, only the folder of files.
        backend = SdkTestSupport.startBackend(null, files);
        Bundle metaData = new Bundle();
        // The handler class name is set in the meta-data before init, when the SDK is expected to
        // pick it up.
        metaData.putString(ManifestConfiguration.KEY_MESSAGE_HANDLER_CLASS, RecordingHandler.class.getName());
        SdkTestSupport.setMetaData(metaData);
        RecordingHandler.calls.clear();
        hub = SdkTestSupport.init(new SdkTestSupport.LocalConfiguration(backend.port()) {
            @Override
            public void onNotificationReceived(NorleNor.Message message) {
                received.add(message);
            }
        });
        notifications = shadowOf((NotificationManager) SdkTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static RemoteMessage push(String id, String extraFa) {
        String payload = "{\"aps\":{\"title\":\"Hello\",\"alert\":\"World\",\"other\":{\"FA\":{\"i\":\"" + id
                + "\",\"c\":[{\"k\":\"promo\",\"v\":\"42\"}]" + extraFa + "}}}}";
        return new RemoteMessage.Builder("host@fcm").addData("message", payload).build();
    }

    /**
     * Robolectric does not send pending intents, so the saved intent is handed to a new receiver,
     * as the system would deliver it.
     */
    private void deliver(PendingIntent pendingIntent) {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        new FaSdkReceiver().onReceive(SdkTestSupport.context(), intent);
    }


    @Test
    public void aPushIsPostedArchivedAndItsButtonReachesTheHandler() {
        assertTrue(NorleNor.processFirebaseMessage(SdkTestSupport.context(), push("push-1", "")));

        // One notification is posted with the plain text layout. The message must reach the
        // configuration once and the handler's building callback once, and be logged and archived
        // unread.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.layout.notification_text_normal_layout, notification.contentView.getLayoutId());
        assertEquals(1, received.size());
        assertTrue(RecordingHandler.calls.contains("building push-1"));
        assertTrue(SdkTestSupport.logged(hub, "FALogNamePushMessageReceived"));
        assertEquals("Hello", NorleNor.Push.get("push-1").getTitle());
        assertFalse(NorleNor.Push.get("push-1").isRead());

        assertEquals(1, notification.actions.length);
        // Sending the "Reply" action reaches the handler with the custom extra. It must log an app
        // opening from a push and mark the message read.
        deliver(notification.actions[0].actionIntent);
        assertTrue(RecordingHandler.calls.contains("action reply 42"));
        assertTrue(SdkTestSupport.logged(hub, "FALogNameApplicationOpenedFromPushMessage"));
        assertTrue(NorleNor.Push.get("push-1").isRead());
    }

    @Test
    public void aPushWithAnImageUsesTheImageLayouts() {
        // The attachment points at the local backend's PNG. Once it loads, the notification must
        // use the image layout.
        String attachment = ",\"attachment\":\"http://127.0.0.1:" + backend.port() + "/files/image.png\"";
        assertTrue(NorleNor.processFirebaseMessage(SdkTestSupport.context(), push("push-img", attachment)));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.layout.notification_image_normal_layout, notification.contentView.getLayoutId());
    }

    @Test
    public void aTapOpensTheDeepLinkAndADismissIsKept() {
        NorleNor.processFirebaseMessage(SdkTestSupport.context(), push("push-2", ",\"dlu\":\"https://example.com/promo\""));
        Notification notification = notifications.getAllNotifications().get(0);

        // The tap intent must start a VIEW of the deep link URL carrying the custom extras.
        deliver(notification.contentIntent);
        Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/promo", opened.getDataString());
        assertEquals("42", opened.getStringExtra("promo"));

        // The delete intent marks the message both dismissed and read.
        deliver(notification.deleteIntent);
        assertTrue(NorleNor.Push.get("push-2").isNotificationDismissed());
        assertTrue(NorleNor.Push.get("push-2").isRead());
    }

    @Test
    public void unreadPushesArePostedAgainAfterReboot() {
        NorleNor.processFirebaseMessage(SdkTestSupport.context(), push("push-3", ""));
        ((NotificationManager) SdkTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new FaSdkReceiver().onReceive(SdkTestSupport.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void inboxMessagesAreMarkedAndDeleted() {
        NorleNor.processFirebaseMessage(SdkTestSupport.context(), push("push-4", ""));
        NorleNor.processFirebaseMessage(SdkTestSupport.context(), push("push-5", ""));
        int count = 0;
        // The inbox is an Iterable, so it is counted by walking it: two pushes give a count of 2.
        for (NorleNor.Message ignored : NorleNor.Push.getAll()) {
            count++;
        }
        assertEquals(2, count);

        NorleNor.Push.markAsRead("push-4");
        assertTrue(NorleNor.Push.get("push-4").isRead());
        NorleNor.Push.markAsUnread("push-4");
        assertFalse(NorleNor.Push.get("push-4").isRead());
        NorleNor.Push.delete("push-4");
        assertNull(NorleNor.Push.get("push-4"));
        assertNotNull(NorleNor.Push.get("push-5"));
        // Pushes go to the Push inbox only; the InApp inbox stays empty.
        assertFalse(NorleNor.InApp.getAll().iterator().hasNext());
    }

    @Test
    public void aPayloadThatDoesNotParseIsRefused() {
        // A payload with no aps block must make processFirebaseMessage return false and post
        // nothing.
        RemoteMessage message = new RemoteMessage.Builder("host@fcm").addData("message", "{\"other\":1}").build();
        assertFalse(NorleNor.processFirebaseMessage(SdkTestSupport.context(), message));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void theTokenAndOptInChangesReachTheBackend() {
        // The token must reach the backend with acceptAlert true. Opting out must flip both local
        // checks at once and later send acceptAlert false for the same token.
        NorleNor.setPushToken("token-1");
        SdkTestSupport.await("the token", 30000, () -> backend.pushTokens().toString().contains("token-1"));
        assertEquals(true, backend.pushTokens().values().iterator().next().get("acceptAlert"));
        assertTrue(NorleNor.isRegisteredForPushNotifications());

        NorleNor.setOptInNotifications(false);
        assertFalse(NorleNor.getOptInNotifications());
        assertFalse(NorleNor.isRegisteredForPushNotifications());
        SdkTestSupport.await("the opt-out", 30000, () -> Boolean.FALSE.equals(backend.pushTokens().values().iterator().next().get("acceptAlert")));
    }

    @Test
    public void notificationSettingsOpenOnlyWhenNotificationsAreOff() {
        // While notifications are enabled nothing may be started. Once they are disabled, the call
        // must start the app notification settings screen.
        NorleNor.openNotificationSettingsEventually();
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());

        notifications.setNotificationsEnabled(false);
        assertFalse(NorleNor.isRegisteredForPushNotifications());
        NorleNor.openNotificationSettingsEventually();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theBadgeCountIsKeptAndNeverNegative() {
        // Set to 3 and raised by 2, the badge reads 5. Lowered by 9 it would be -4, but it must
        // read 0.
        NorleNor.Badge.set(3);
        NorleNor.Badge.updateBy(2);
        assertEquals(Integer.valueOf(5), NorleNor.Badge.get());
        NorleNor.Badge.updateBy(-9);
        assertEquals(Integer.valueOf(0), NorleNor.Badge.get());
    }
}
