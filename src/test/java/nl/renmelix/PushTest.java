/*
 * Drives the app's Firebase messaging service under Robolectric with the local servers up. It
 * checks the notification a data message posts, the screens a tap on it starts, and what a new
 * token and a later bell change send to the push server. scoreMessage builds the data map, and
 * receive feeds it to a freshly set-up FCMMessageService and returns the one notification the
 * shadow NotificationManager recorded. tap fires that notification's content intent and drains the
 * queue of activities started meanwhile. The token test selects a team and turns its bell on
 * before the token arrives, so the first registration already carries it.
 */
package nl.renmelix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.renmelix.data.SharedPreferencesSettings;
import nl.renmelix.wk2014_base.FCMMessageService;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.LiveActivity;
import nl.renmelix.wk2014_base.MatchNotificationActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.TeamActivity;

import stubs.server.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(LocalServersRunner.class)
public class PushTest {

    /**
     * A complete match-end data message. Each call returns a fresh mutable map, so a test can drop
     * keys from it, as the sid-less test does, without touching other tests.
     */
    private static Map<String, String> scoreMessage() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Amsterdam City - Rotterdam United");
        data.put("body", "Full time 4-0\nLowland League");
        // receive checks that the manager knows this channel, so the id must name a channel the
        // app creates.
        data.put("android_channel_id", "start_end");
        data.put("mid", "mid_1025");
        data.put("cid", "cid_100");
        data.put("sid", "sid_1001");
        data.put("t1_id", "1");
        data.put("t2_id", "2");
        data.put("t1_s", "4");
        data.put("t2_s", "0");
        data.put("tag", "push_eind_message");
        return data;
    }

    /** Firebase hands the message to the app's service; the one notification it posts. */
    private static Notification receive(Map<String, String> data) {
        FCMMessageService service = Robolectric.setupService(FCMMessageService.class);
        // Calls the service directly as Firebase would on delivery; only the data map set here is
        // given to it.
        service.onMessageReceived(new RemoteMessage.Builder("60@fcm.googleapis.com").setData(data).build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification per message: a service that posts nothing, or posts twice,
        // fails here before any content is checked.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // getNotificationChannel returns null for a channel that was never created, so this fails
        // when the notification names an unregistered channel.
        assertNotNull("no channel " + notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    /** Taps the notification: the screens it starts, top first. */
    private static List<Intent> tap(Notification notification) throws PendingIntent.CanceledException {
        // Under Robolectric, sending the PendingIntent only records the activities it would start;
        // they are read back below.
        notification.contentIntent.send();
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes one recorded intent per call and returns null once the
        // queue is empty, so the loop collects them in start order.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    @Test
    public void matchMessageShowsItsNotificationAndItsTapOpensTheMatchOverTheLiveTab() throws Exception {
        Notification notification = receive(scoreMessage());
        assertEquals("start_end", notification.getChannelId());
        assertEquals("Amsterdam City - Rotterdam United", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.whistle, notification.getSmallIcon().getResId());

        List<Intent> screens = tap(notification);
        // With a sid in the message the tap starts two screens, the match and the live tab, as the
        // asserts below name them.
        assertEquals(2, screens.size());
        assertEquals(MatchNotificationActivity.class.getName(), screens.get(0).getComponent().getClassName());
        assertEquals(LiveActivity.class.getName(), screens.get(1).getComponent().getClassName());
        // The recorded intent only describes the screen; building an activity from it runs it with
        // the extras the tap would deliver.
        Activity match = Robolectric.buildActivity(MatchNotificationActivity.class, screens.get(0)).setup().get();
        // The match details load from the local server asynchronously, so the test polls until the
        // home team is shown before reading every text.
        LocalServersRunner.waitFor("the match", () -> LocalServersRunner.texts(match).contains("Amsterdam City"));
        List<String> texts = LocalServersRunner.texts(match);
        assertTrue(texts.toString(), texts.contains("Rotterdam United"));
    }

    @Test
    public void messageWithoutAMatchOpensTheLiveTab() throws Exception {
        Map<String, String> data = scoreMessage();
        // Without sid the tap starts just the live tab.
        data.remove("sid");
        List<Intent> screens = tap(receive(data));
        assertEquals(1, screens.size());
        assertEquals(LiveActivity.class.getName(), screens.get(0).getComponent().getClassName());
    }

    @Test
    public void newTokenRegistersTheBellsAtThePushServerAndTheNextStartRegistersChangedBells() throws Exception {
        FootballApplication app = (FootballApplication) RuntimeEnvironment.getApplication();
        // The team is chosen before the screen opens, so the favourite click turns on the bell of
        // tid_3.
        app.setSelectedTeam("tid_3");
        Activity team = Robolectric.buildActivity(TeamActivity.class, TeamActivity.newIntent(app)).setup().get();
        team.findViewById(R.id.favorite_button).performClick();

        // Registration with the push server runs in the background; the stored token is the sign
        // that it finished, so the server is read only after it appears.
        Robolectric.setupService(FCMMessageService.class).onNewToken("token-a");
        LocalServersRunner.waitFor("the token recorded", () -> "token-a".equals(SharedPreferencesSettings.registeredPushToken()));
        Map<String, Object> registration = PushServer.registrations().get("token-a");
        // The team's bell is registered as "3", the selected tid_3 without its prefix, and cid_100
        // and cid_200 follow it; this test did not set those two.
        assertEquals(List.of("3", "cid_100", "cid_200"), registration.get("teams"));

        // the team's bell off, then the app starts again
        team.findViewById(R.id.favorite_button).performClick();
        // Running the application's onCreate again plays the next start, which registers again
        // with the stored token; with the team's bell off only cid_100 and cid_200 should remain.
        app.onCreate();
        // The new registration replaces the old one under the same token key, so the same map
        // entry is read again.
        LocalServersRunner.waitFor("the new bells", () -> List.of("cid_100", "cid_200").equals(PushServer.registrations().get("token-a").get("teams")));
    }
}
