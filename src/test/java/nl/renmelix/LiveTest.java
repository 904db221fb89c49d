/*
 * Drives the live tab against a live results file dated on the phone's day. The file is written
 * into a fresh copy of the host's folder before the class's first test and written back after each
 * test. Each test starts from the launcher, opens the live tab once its badge shows, and then
 * works the filter screens, refresh, headers and empty view. Started screens are built by hand
 * from the intents Robolectric records, and their results are handed back with receiveResult.
 * Helpers find views by the text they show and read the tab titles with their badge numbers.
 */
package nl.renmelix;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import nl.renmelix.wk2014_base.LiveActivity;
import nl.renmelix.wk2014_base.MatchRecycleActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SchemaActivity;
import nl.renmelix.wk2014_base.SelectLiveCompetitionActivity;
import nl.renmelix.wk2014_base.SelectMoreLiveCompetitionActivity;

import static nl.renmelix.LocalServersRunner.idle;
import static nl.renmelix.LocalServersRunner.texts;
import static nl.renmelix.LocalServersRunner.waitForTheLiveFileToAge;
import static nl.renmelix.LocalServersRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live tab, its refresh and its competition choices, on live files of today written into the
 * host's folder before the app's first fetch.
 */
@RunWith(LocalServersRunner.class)
@Config(qualifiers = "h1200dp") // a screen tall enough for the day's matches
public class LiveTest {

    /**
     * The phone's day at PHONE_TIME in the JVM's zone, so every written match falls on "today"; in
     * zones from UTC-12 to UTC+11 this is 2026-12-18.
     */
    private static final String TODAY = LocalDate.ofInstant(LocalServersRunner.PHONE_TIME, ZoneId.systemDefault()).toString();

    /**
     * Set once per class and shared by every test in it; each write goes into this copy, which the
     * host serves.
     */
    private static Path cloud;

    /**
     * In place before the app of each test starts: its first fetch may go out at once.
     */
    @BeforeClass
    public static void todaysLiveFiles() throws Exception {
        cloud = LocalServersRunner.freshCloud().toPath();
        // Must be in place before any app starts, because the first live fetch can go out as soon
        // as the launcher is created.
        writeLive("67'", "1");
    }

    @After
    public void backToTodaysLiveFiles() throws Exception {
        // Some tests overwrite the live file, and the folder is kept across the class's tests, so
        // each test leaves the standard three matches behind.
        writeLive("67'", "1");
    }

    /**
     * A live league match, a league match later today and a live cup final.
     */
    private static void writeLive(String minute, String score) throws Exception {
        // Writes three matches. mid_1029 is live at 67' with 1-0, mid_1030 starts later with no
        // minute or score, and mid_2018 is the cup match, live at 23' with 0-2.
        write("commondata/compressed-liveresultaten.json", "{\"header\":{\"version\":\"2\"},\"body\":{"
                + game("mid_1029", "cid_100", "20:00", "Zwolle Harbour\",\"t2\":\"Amsterdam City", "live", minute, score, "0") + ","
                + game("mid_1030", "cid_100", "20:00", "Rotterdam United\",\"t2\":\"Haarlem Albion", "", null, null, null) + ","
                + game("mid_2018", "cid_200", "18:00", "Germany\",\"t2\":\"Belgium", "live", "23'", "0", "2") + "}}");
    }

    /**
     * Builds one JSON entry. The teams argument carries the closing quote of t1 and the whole t2
     * pair. A cid of cid_100 picks sid_1001, Regular Season, game_week_8 and table true; any other
     * cid picks sid_2001, Final, matches and table false. A null minute leaves out both minute and
     * stand, as for mid_1030, whose status is empty.
     */
    private static String game(String mid, String cid, String time, String teams, String status, String minute, String score1, String score2) {
        boolean league = cid.equals("cid_100");
        return "\"" + mid + "\":{\"cid\":\"" + cid + "\",\"sid\":\"" + (league ? "sid_1001" : "sid_2001")
                + "\",\"round\":\"" + (league ? "Regular Season" : "Final") + "\",\"session\":\"" + (league ? "game_week_8" : "matches")
                + "\",\"datum\":\"" + TODAY + "\",\"tijd\":\"" + time + "+0100\",\"t1\":\"" + teams + "\",\"table\":" + league
                + ",\"status\":\"" + status + "\"" + (minute == null ? "" : ",\"minute\":\"" + minute
                + "\",\"stand\":{\"t1\":\"" + score1 + "\",\"t2\":\"" + score2 + "\"}") + "}";
    }

    /**
     * Overwrites any earlier content, relative to the folder the host serves.
     */
    private static void write(String file, String text) throws Exception {
        Files.writeString(cloud.resolve(file), text, StandardCharsets.UTF_8);
    }

    private static LiveActivity openLiveTab(Activity from) {
        // Tapped once the live file has arrived: the tab reads it as it is created, and an
        // answer that lands between its creation and its resume is not broadcast to it.
        waitFor("the live badge", () -> liveBadge(from) > 0);
        ((BottomNavigationView) from.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_live);
        // Robolectric only records the intent, so the live screen is built from it here. The wait
        // below accepts either live minute, since the tab shown first may hold only one
        // competition.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        waitFor("today's live matches", () -> texts(live).contains("67'") || texts(live).contains("23'"));
        return live;
    }

    /**
     * Unticks the competitions in the live filter (request 2) and returns its choice to the tab.
     */
    private static void untick(LiveActivity live, String... competitions) {
        shadowOf(live).clickMenuItem(R.id.action_filter);
        // Fails unless the filter screen was started with request code 2.
        Intent filterRequest = startedForResult(live, SelectLiveCompetitionActivity.class, 2);
        Activity filter = Robolectric.buildActivity(SelectLiveCompetitionActivity.class, filterRequest).setup().get();
        waitFor("the live competitions", () -> texts(filter).contains("Nations Cup"));
        for (String competition : competitions) {
            clickRow(filter, competition);
        }
        // Finishing sets the filter's result, which returnResult then hands to the live tab.
        filter.finish();
        returnResult(live, filterRequest, filter);
    }

    private static Intent startedForResult(Activity from, Class<? extends Activity> screen, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private static void returnResult(Activity to, Intent request, Activity from) {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Lets the tab rebuild its pages from the returned choice.
        idle(500);
    }

    /**
     * Climbs from the matched text to the direct child of a RecyclerView, that is the whole row,
     * and clicks the row as a user would. If no shown text matches, find returns null and the
     * climb throws a NullPointerException.
     */
    private static void clickRow(Activity activity, String text) {
        View view = find(activity.findViewById(android.R.id.content), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(200);
    }

    /**
     * Searches depth first in child order and returns the first shown TextView whose text contains
     * the given text, so "Nations" would also match "Nations Cup".
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A missing or hidden badge counts as 0.
     */
    private static int liveBadge(Activity activity) {
        BadgeDrawable badge = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getBadge(R.id.action_live);
        return badge == null || !badge.isVisible() ? 0 : badge.getNumber();
    }

    /**
     * Joins the tab titles with ", ", keeping each title's first word and adding a visible badge's
     * number. A tab "Nations Cup" with badge 1 gives "Nations (1)".
     */
    private static String tabs(LiveActivity live) {
        TabLayout tabs = live.findViewById(R.id.sliding_tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            BadgeDrawable badge = tabs.getTabAt(i).getBadge();
            titles.append(i == 0 ? "" : ", ").append(tabs.getTabAt(i).getText().toString().replaceAll(" .*", ""))
                    .append(badge == null || !badge.isVisible() ? "" : " (" + badge.getNumber() + ")");
        }
        return titles.toString();
    }

    @Test
    public void theLiveTabShowsTodaysMatchesAndEachLiveCompetitionWithBadgesAndKeepsTheLastArea() throws Exception {
        Activity schedule = LocalServersRunner.startLauncher();
        // Two matches are live; mid_1030 has not started.
        waitFor("the live badge", () -> liveBadge(schedule) == 2);

        LiveActivity live = openLiveTab(schedule);
        assertEquals("Matches (2), Nations (1), Lowland (1)", tabs(live));
        List<String> texts = texts(live);
        // Each listed text is removed once, so "0", listed twice, must appear twice: once in
        // Germany's 0-2 and once in Zwolle's 1-0.
        for (String text : new String[]{"Germany", "0", "2", "23'", "Zwolle Harbour", "1", "0", "67'", "Rotterdam United"}) {
            assertTrue(text + " in " + texts, texts.remove(text));
        }
        assertEquals(2, liveBadge(live));

        ((TabLayout) live.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // The app starts again later, when its fetched live file has aged.
        waitForTheLiveFileToAge();
        // The third tab chosen above must survive this. newProcess drops the app's singletons
        // while its files and preferences stay, and onCreate runs the application's setup again
        // before the launcher starts anew.
        LocalServersRunner.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        LiveActivity again = openLiveTab(LocalServersRunner.startLauncher());
        assertEquals(2, ((TabLayout) again.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
        // With the league tab kept selected, the cup match is not on screen.
        assertFalse(texts(again).contains("Germany"));
    }

    @Test
    public void pullToRefreshFetchesTheLiveFilesAgainAndTheOpenScheduleAndMatchFollow() throws Exception {
        // The match file for mid_1029 lets the match screen open on that live match.
        write("matchdata/sid_1001/mid_1029.json", "{\"header\":{\"version\":\"1\"},\"body\":{\"status\":\"live\",\"datum\":\""
                + TODAY + "\",\"tijd\":\"20:00+0100\",\"venue_id\":\"8\"}}");
        Activity schedule = LocalServersRunner.startLauncher();
        waitFor("today's live match", () -> texts(schedule).contains("67'"));
        clickRow(schedule, "Zwolle Harbour");
        Activity match = Robolectric.buildActivity(MatchRecycleActivity.class, shadowOf(schedule).getNextStartedActivity()).setup().get();
        waitFor("the match", () -> texts(match).contains("67'"));

        // The new file puts Zwolle at 75' with 2-0; aging it makes the next fetch go to the host
        // instead of the kept copy.
        writeLive("75'", "2");
        waitForTheLiveFileToAge();
        SwipeRefreshLayout swipe = schedule.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout calls its private listener only when a real pull ends, so the
        // listener is read through reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // as the pull gesture ends
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // A single refresh from the schedule must update both the schedule and the open match
        // screen.
        waitFor("the new minute on the schedule", () -> texts(schedule).contains("75'"));
        assertTrue(texts(schedule).toString(), texts(schedule).contains("2"));
        waitFor("the new minute on the match", () -> texts(match).contains("75'"));
        assertTrue(texts(match).toString(), texts(match).contains("2"));
    }

    @Test
    public void aFinishedMatchShowsItsScoreWithoutAMinute() throws Exception {
        // A finished match ("eindstand") that still carries a minute of 90' and a 3-1 score.
        write("commondata/compressed-liveresultaten.json", "{\"header\":{\"version\":\"2\"},\"body\":{"
                + game("mid_1029", "cid_100", "20:00", "Zwolle Harbour\",\"t2\":\"Amsterdam City", "eindstand", "90'", "3", "1") + "}}");
        Activity schedule = LocalServersRunner.startLauncher();
        waitFor("the final score", () -> texts(schedule).contains("3"));
        assertFalse(texts(schedule).toString(), texts(schedule).contains("90'"));
    }

    @Test
    public void theFilterDropsALiveCompetitionAndMoreAddsItBack() throws Exception {
        LiveActivity live = openLiveTab(LocalServersRunner.startLauncher());
        // Unticking Nations Cup removes its tab and leaves one counted match under Matches.
        untick(live, "Nations Cup");
        assertEquals("Matches (1), Lowland (1)", tabs(live));

        NavigationView drawer = live.findViewById(R.id.navigation_drawer);
        // The drawer's last item, id 9999, offers the competitions that are not chosen.
        assertEquals("More...", drawer.getMenu().findItem(9999).getTitle().toString());
        drawer.getMenu().performIdentifierAction(9999, 0);
        idle(500);
        // The "More" screen is started with request code 3, apart from the filter's 2.
        Intent moreRequest = startedForResult(live, SelectMoreLiveCompetitionActivity.class, 3);
        Activity more = Robolectric.buildActivity(SelectMoreLiveCompetitionActivity.class, moreRequest).setup().get();
        waitFor("the other live competition", () -> texts(more).contains("Nations Cup"));
        clickRow(more, "Nations Cup");
        // One chosen row finishes the screen; no further confirm step is needed.
        assertTrue(more.isFinishing());
        returnResult(live, moreRequest, more);
        assertEquals("Matches (2), Nations (1), Lowland (1)", tabs(live));
        // The tab of the competition just added back becomes the selected one.
        assertEquals(1, ((TabLayout) live.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
        assertTrue(texts(live).toString(), texts(live).contains("Germany"));
    }

    @Test
    public void aCompetitionHeaderInTheLiveListOpensItsSchedule() throws Exception {
        LiveActivity live = openLiveTab(LocalServersRunner.startLauncher());
        // The header shows the name in capitals, and its first clickable span is clicked as a tap
        // on it would be.
        TextView header = find(live.findViewById(android.R.id.content), "NATIONS CUP");
        ((Spanned) header.getText()).getSpans(0, header.length(), ClickableSpan.class)[0].onClick(header);

        Intent started = shadowOf(live).getNextStartedActivity();
        assertEquals(SchemaActivity.class.getName(), started.getComponent().getClassName());
        // The live tab finishes as it starts the schedule.
        assertTrue(live.isFinishing());
        Activity schedule = Robolectric.buildActivity(SchemaActivity.class, started).setup().get();
        // Italy comes from the cup's schedule in the host's data, not from the live file.
        waitFor("the cup's schedule", () -> texts(schedule).contains("Nations Cup") && texts(schedule).contains("Italy"));
    }

    @Test
    public void withNoLiveCompetitionChosenTheEmptyViewOffersTheSearch() throws Exception {
        LiveActivity live = openLiveTab(LocalServersRunner.startLauncher());
        // With both competitions unticked, no match is left to list.
        untick(live, "Nations Cup", "Lowland League");

        assertTrue(live.findViewById(android.R.id.empty).isShown());
        List<String> texts = texts(live);
        assertTrue(texts.toString(), texts.contains(live.getString(R.string.empty_message_matches)));
        assertTrue(texts.toString(), texts.contains(live.getString(R.string.search_competitions_label)));
        // The search button leads to the same "More" screen as the drawer item, with request code
        // 3.
        live.findViewById(R.id.search_button).performClick();
        Intent moreRequest = startedForResult(live, SelectMoreLiveCompetitionActivity.class, 3);
        Activity more = Robolectric.buildActivity(SelectMoreLiveCompetitionActivity.class, moreRequest).setup().get();
        waitFor("the live competitions", () -> texts(more).contains("Nations Cup") && texts(more).contains("Lowland League"));
    }

    @Test
    public void aLiveFileThatFailsToLoadKeepsTheLastDataAndShowsTheMessage() throws Exception {
        LiveActivity live = openLiveTab(LocalServersRunner.startLauncher());
        // Cut off after the first key, so the body cannot be parsed; version 3 marks it as newer.
        write("commondata/compressed-liveresultaten.json", "{\"header\":{\"version\":\"3\"},\"body\":{\"mid_1029\":");
        // Aged first, so the refresh goes to the host and meets the broken file.
        waitForTheLiveFileToAge();
        shadowOf(live).clickMenuItem(R.id.refresh);

        waitFor("the message", () -> texts(live).contains(live.getString(R.string.error_connection)));
        // The tabs, the cup's minute and the badge all still come from the last good file.
        assertEquals("Matches (2), Nations (1), Lowland (1)", tabs(live));
        assertTrue(texts(live).toString(), texts(live).contains("23'"));
        assertEquals(2, liveBadge(live));
    }
}
