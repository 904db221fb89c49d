/*
 * Robolectric tests, run by LocalServersRunner against local servers, that open a match from a
 * schedule screen and check what the match screen shows and which screens it starts. matchday7 and
 * cupSchedule build a schedule activity, and openMatch taps one of its rows. openMatch then takes
 * the intent that tap queued on the application and builds MatchRecycleActivity from it. The row
 * and view helpers search only views that are shown and on screen, so a pager's current page is
 * what gets inspected. The started helpers drain the application's queue of started intents, so
 * each call sees only the starts since the last one. Some tests rewrite files in the fresh cloud
 * directory before launching, which changes what the servers answer.
 */
package nl.renmelix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.renmelix.state.PlayerState;
import nl.renmelix.wk2014_base.CommentaryActivity;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.ImageActivity;
import nl.renmelix.wk2014_base.MatchRecycleActivity;
import nl.renmelix.wk2014_base.PlayerDetailActivity;
import nl.renmelix.wk2014_base.PlayersActivity;
import nl.renmelix.wk2014_base.Preferences;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.TeamActivity;
import nl.renmelix.wk2014_base.TeamSchemaActivity;

import static nl.renmelix.LocalServersRunner.idle;
import static nl.renmelix.LocalServersRunner.texts;
import static nl.renmelix.LocalServersRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Match details (issue 6): a match opened from a schedule list, its sections, the screens it leads
 * to, commentary, the full-screen header image and the ads. A tall screen keeps a whole match page
 * in view.
 */
@RunWith(LocalServersRunner.class)
@Config(qualifiers = "h2400dp")
public class MatchDetailsTest {

    @Test
    public void aScheduleRowOpensTheMatchWithHeaderGoalsAndCardsAndSwipesToItsNeighbours() throws Exception {
        // openMatch returns only once the match shows the team's name and a further 1000 ms of
        // idling has passed.
        Activity match = openMatch(matchday7(), "Rotterdam United");

        List<String> texts = texts(match);
        // subList takes the home team through the away team; its end index is exclusive, hence the
        // + 1. The expected order is home, score, dash, score, status, away, and the whole list
        // serves as the failure message.
        assertEquals(texts.toString(), List.of("Amsterdam City", "4", "-", "0", "FT", "Rotterdam United"),
                texts.subList(texts.indexOf("Amsterdam City"), texts.indexOf("Rotterdam United") + 1));
        assertTrue(texts.toString(), texts.containsAll(List.of("Matchday 7", "L. Duarte", "A. Edwards", "(pen.)", "13")));
        // Logos load in the background, so the test waits for both drawables. view() finds only
        // visible views, so these are the logos on the pager's current page.
        waitFor("both logos", () -> ((ImageView) view(match, R.id.icon1)).getDrawable() != null
                && ((ImageView) view(match, R.id.icon2)).getDrawable() != null);
        // icon() gives the resource id the drawable was built from. The second row is found by its
        // minute text instead of a name.
        assertEquals(R.drawable.ic_card_yellow, icon(row(match, "C. Rhodes")));
        assertEquals(R.drawable.ic_card_redyellow, icon(row(match, "71")));

        ViewPager pager = match.findViewById(R.id.pager);
        // Page 1 holds the next match, between Zwolle Harbour and Utrecht Rovers. Passing false
        // skips the smooth scroll, and page 0 returns to the match first opened.
        pager.setCurrentItem(1, false);
        waitFor("the next match", () -> texts(match).contains("J. Clarke"));
        assertTrue(texts(match).containsAll(List.of("Zwolle Harbour", "1", "2", "Utrecht Rovers")));
        assertEquals(R.drawable.ic_card_red, icon(row(match, "J. Clarke")));
        pager.setCurrentItem(0, false);
        waitFor("the previous match", () -> texts(match).contains("A. Edwards"));
    }

    @Test
    public void sectionsExpandToStatisticsTheFieldWithItsFlipLineupsSubstitutesOfficialsAndTheTable() throws Exception {
        Activity match = openMatch(matchday7(), "Rotterdam United");
        assertTrue(texts(match).containsAll(List.of("Attendance", "42000", "Amsterdam - Amsterdam Stadium - Netherlands")));
        waitFor("the stadium's picture", () -> ((ImageView) view(match, R.id.stadion_image)).getDrawable() != null);
        ((View) view(match, R.id.video).getParent()).performClick();
        Intent video = shadowOf(match).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:demo-mid_1025-1", video.getDataString());
        // Sections start collapsed, so no statistics text is shown yet.
        assertFalse(texts(match).contains("Possession"));

        // Each section is closed again after its check. Open sections push later section rows
        // down, and row() ignores anything off screen.
        toggle(match, "Statistics");
        assertTrue(texts(match).containsAll(List.of("43%", "Possession", "57%", "Shots on target")));
        toggle(match, "Statistics");

        toggle(match, "Formation");
        assertTrue(texts(match).containsAll(List.of("4-3-3", "4-4-2", "Nash", "Edwards", "P. West")));
        // The field starts on the home side, and Morris plays for the away team.
        assertFalse(texts(match).contains("Morris"));
        // Tapping the away control flips the field to the away formation, with its substitutes.
        view(match, R.id.away).performClick();
        waitFor("the away team on the field", () -> texts(match).containsAll(List.of("Price", "Morris", "B. Lloyd")));
        assertFalse(texts(match).contains("Nash"));
        toggle(match, "Formation");

        toggle(match, "Line-ups");
        assertTrue(texts(match).containsAll(List.of("T. Nash", "I. Price", "E. Hughes (56)", "D. Cole (77)")));
        toggle(match, "Line-ups");
        toggle(match, "Substitutes");
        assertTrue(texts(match).containsAll(List.of("P. West (56)", "B. Lloyd (64)")));
        toggle(match, "Substitutes");
        // Officials stays open, and the tall screen still keeps the Standings row in view.
        toggle(match, "Officials");
        assertTrue(texts(match).containsAll(List.of("L. Duarte", "J. Lindqvist", "T. Keller", "P. Ricci")));
        toggle(match, "Standings");
        // The outer row() call finds the Standings section row. The inner call then looks for a
        // team's row inside that section's own nested list.
        waitFor("the whole league table", () -> row(row(match, "Standings"), "Groningen Town") != null);
    }

    @Test
    public void aMatchWithOnlyItsRefereeNamedShowsHimUnderOfficials() throws Exception {
        Activity match = openMatch(matchday7(), "Eindhoven Athletic");
        // The list of texts is the failure message if the Officials row is missing.
        assertNotNull(texts(match).toString(), row(match, "Officials"));
        toggle(match, "Officials");
        assertTrue(texts(match).contains("E. Santos"));
    }

    @Test
    public void penaltiesAndTheAggregateShowWhereTheMatchHasThem() throws Exception {
        // Round 1 is picked in the cup's drawer and page 1 of that round holds Belgium's match,
        // which went to penalties.
        Activity match = openMatch(cupSchedule(1, 1, "Belgium"), "Belgium");

        List<String> texts = texts(match);
        assertTrue(texts.toString(), texts.containsAll(List.of("Italy", "1", "Belgium", "After penalties", "Aggregate", "2 - 2",
                "Penalties", "3 - 4", "F. Brown", "T. Reid")));
        // Penalty rows carry their icon under iconLeft or iconRight rather than icon, so the
        // two-argument icon() is used.
        assertEquals(R.drawable.ic_miss, icon(row(match, "D. Parker"), R.id.iconLeft));
        assertEquals(R.drawable.ic_success, icon(row(match, "P. Foster"), R.id.iconRight));

        ((ViewPager) match.findViewById(R.id.pager)).setCurrentItem(0, false);
        // Page 0 holds the other semi-final, decided 4 - 1 with no shoot-out, so no Penalties
        // section shows.
        waitFor("the other semi-final", () -> texts(match).contains("4 - 1"));
        assertFalse(texts(match).contains("Penalties"));
    }

    @Test
    public void aMatchWithoutMatchdataShowsItsScheduleHeaderAndTheToolbarRefreshLoadsItOnceServed() throws Exception {
        // freshCloud gives a cloud directory whose files the test may change. This match has no
        // matchdata file there yet, so its fetch fails.
        File cloud = LocalServersRunner.freshCloud();
        Activity match = openMatch(matchday7(), "Groningen Town");
        waitFor("the failed fetch", () -> texts(match).contains("No connection. Check your internet and try again."));

        List<String> texts = texts(match);
        assertEquals(texts.toString(), List.of("Enschede Wanderers", "3", "-", "2", "FT", "Groningen Town"),
                texts.subList(texts.indexOf("Enschede Wanderers"), texts.indexOf("Groningen Town") + 1));
        // The entry just before the home team is the date line of the schedule header.
        assertTrue(texts.get(texts.indexOf("Enschede Wanderers") - 1).startsWith("Sunday, December 6"));
        assertFalse(texts.contains("Attendance"));

        // Serving this file lets a later fetch succeed, showing the player, minute and attendance
        // the assertion below checks.
        Files.write(cloud.toPath().resolve("matchdata/sid_1001/mid_1028.json"), ("{\"header\":{\"version\":\"1\"},\"body\":{"
                + "\"status\":\"eindstand\",\"stand\":{\"t1\":\"3\",\"t2\":\"2\"},\"ws\":\"%ft\",\"d1\":{\"L. Vos\":\"9 51\"},"
                + "\"att\":\"18000\",\"venue_id\":\"6\"}}").getBytes(StandardCharsets.UTF_8));
        // The refresh fetches the live results again, whose answer (kept 10 s) makes the page refetch.
        LocalServersRunner.waitForTheLiveFileToAge();
        // The menu refresh refetches the live results, which in turn makes the page refetch its
        // details.
        shadowOf(match).clickMenuItem(R.id.refresh);
        waitFor("the served details", () -> texts(match).containsAll(List.of("L. Vos", "51", "18000")));
    }

    @Test
    public void aLiveMatchWithoutMatchdataShowsTheLiveScoreAndMinute() throws Exception {
        File cloud = LocalServersRunner.freshCloud();
        // The live results are edited before the launcher starts, so the schedule reads the
        // altered match.
        Path live = cloud.toPath().resolve("commondata/compressed-liveresultaten.json");
        // Only the entry whose text has venue_id 8, table true and an empty status changes. It
        // becomes live, with minute 23' and a score of 1 - 0.
        Files.write(live, new String(Files.readAllBytes(live), StandardCharsets.UTF_8).replace(
                "\"venue_id\":\"8\",\"table\":true,\"status\":\"\"",
                "\"venue_id\":\"8\",\"table\":true,\"status\":\"live\",\"minute\":\"23'\",\"stand\":{\"t1\":\"1\",\"t2\":\"0\"}")
                .getBytes(StandardCharsets.UTF_8));
        Activity schedule = LocalServersRunner.startLauncher();
        // The schedule must show the minute before the row is tapped, so the match opens from live
        // data.
        waitFor("the live score in the schedule", () -> texts(schedule).contains("23'"));
        Activity match = openMatch(schedule, "Zwolle Harbour");

        List<String> texts = texts(match);
        // The five entries starting at the home team are name, 1, -, 0 and 23', with no away team
        // name checked.
        assertEquals(texts.toString(), List.of("Zwolle Harbour", "1", "-", "0", "23'"),
                texts.subList(texts.indexOf("Zwolle Harbour"), texts.indexOf("Zwolle Harbour") + 5));
    }

    @Test
    public void aTeamRowInTheMatchsGroupStandingsOpensThatTeamsSchedule() throws Exception {
        // Round 0, page 2 holds Portugal's group match.
        Activity match = openMatch(cupSchedule(0, 2, "Portugal"), "Portugal");
        toggle(match, "Standings");
        // The table fills in after the section opens, so the test waits for a team's row inside
        // it.
        waitFor("the match's group", () -> row(row(match, "Standings"), "Italy") != null);
        View standings = row(match, "Standings");
        assertTrue(texts(match).toString(), texts(match).containsAll(List.of("Group B", "Spain", "France", "Portugal")));
        // The table covers only the match's own group, so a team from another group is absent.
        assertFalse(texts(match).contains("Germany"));

        // Clicking a team row in the standings starts TeamSchemaActivity for that team.
        row(standings, "France").performClick();
        // started() takes the queued intent, and building the activity from it replays the
        // navigation.
        Activity team = Robolectric.buildActivity(TeamSchemaActivity.class, started(TeamSchemaActivity.class)).setup().get();
        // The team schedule's first text is the team's name.
        assertEquals("France", texts(team).get(0));
    }

    @Test
    public void aTeamLogoOpensItsSquadAndALineupPlayerHisDetails() throws Exception {
        Activity match = openMatch(matchday7(), "Rotterdam United");

        // icon2 is the logo on the right of the header, here Rotterdam United's, and tapping it
        // starts the squad screen.
        view(match, R.id.icon2).performClick();
        Activity squad = Robolectric.buildActivity(PlayersActivity.class, started(PlayersActivity.class)).setup().get();
        waitFor("the squad", () -> texts(squad).containsAll(List.of("Rotterdam United", "I. Price", "P. Morris")));

        toggle(match, "Line-ups");
        // In a line-up row, the right view holds the away player.
        row(match, "I. Price").findViewById(R.id.right).performClick();
        Activity player = Robolectric.buildActivity(PlayerDetailActivity.class, started(PlayerDetailActivity.class)).setup().get();
        waitFor("the player's details", () -> texts(player).containsAll(List.of("Ian Price", "Rotterdam United")));

        toggle(match, "Line-ups");
        toggle(match, "Formation");
        // The click goes to the view with id C inside the first visible view with id G, on the
        // formation field.
        view(match, R.id.G).findViewById(R.id.C).performClick();
        Intent keeper = started(PlayerDetailActivity.class);
        // The player screen gets a "states" list of PlayerState, whose first entry names the
        // tapped player.
        assertEquals("pid_101", keeper.<PlayerState>getParcelableArrayListExtra("states").get(0).pid);
    }

    @Test
    public void theCommentaryRowOpensThePageInAListedLanguageAndRefreshAsksThePageToRefresh() throws Exception {
        File cloud = LocalServersRunner.freshCloud();
        // The next match's file is changed to list only Dutch commentary, with no comm_dl key,
        // before the match opens.
        Path other = cloud.toPath().resolve("matchdata/sid_1001/mid_1026.json");
        Files.write(other, new String(Files.readAllBytes(other), StandardCharsets.UTF_8)
                .replace("\"commentary\":[\"en\"],\"comm_dl\":\"en\"", "\"commentary\":[\"nl\"]").getBytes(StandardCharsets.UTF_8));
        Activity match = openMatch(matchday7(), "Rotterdam United");

        view(match, R.id.commentary_button).performClick();
        Activity commentary = Robolectric.buildActivity(CommentaryActivity.class, started(CommentaryActivity.class)).setup().get();
        // The commentary screen's only texts are the score and status.
        assertEquals(List.of("4", "-", "0", "FT"), texts(commentary));
        WebView page = commentary.findViewById(R.id.webview);
        // The URL carries the language, match id, platform, the app's version read from
        // Preferences, the package and a dark flag.
        assertEquals("https://127.0.0.1:8443/commentarydata/commentary.html?lang=en&mid=mid_1025&os=Android&version="
                        + Preferences.getAppVersion(commentary) + "&bundle=nl.renmelix.wk2014_base&dark=0",
                shadowOf(page).getLastLoadedUrl());
        // No script runs when the page loads. Only the refresh menu item evaluates refresh(); in
        // the WebView.
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(commentary).clickMenuItem(R.id.refresh);
        assertEquals("refresh();", shadowOf(page).getLastEvaluatedJavascript());

        ((ViewPager) match.findViewById(R.id.pager)).setCurrentItem(1, false);
        waitFor("the match with only Dutch commentary", () -> texts(match).contains("J. Clarke"));
        // On the match listing only Dutch commentary, no visible commentary button is found.
        assertNull(view(match, R.id.commentary_button));
    }

    @Test
    public void theHeaderImageOpensFullScreen() throws Exception {
        Activity schedule = LocalServersRunner.startLauncher();
        // The team is selected before the teams tab is chosen, so the tab opens that team.
        FootballApplication.getApplication().setSelectedTeam("tid_1");
        ((BottomNavigationView) schedule.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_teams);
        Activity team = Robolectric.buildActivity(TeamActivity.class, started(TeamActivity.class)).setup().get();
        ImageView header = team.findViewById(R.id.header_image);
        waitFor("the team's logo", () -> header.getDrawable() != null);

        header.performClick();
        Intent intent = started(ImageActivity.class);
        // The header passes its image URL to ImageActivity in the "uri" extra.
        assertEquals("https://127.0.0.1:8443/teamimages/tid_1.png", intent.getStringExtra("uri"));
        Activity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView full = image.findViewById(R.id.detail_image);
        waitFor("the image", () -> full.getDrawable() != null);
        // Both layout dimensions are MATCH_PARENT, so the image fills the screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().height);
    }

    @Test
    public void bannersShowInTheScheduleAndTheMatchAndAnInterstitialOnceInEveryThreeMatchesOpened() throws Exception {
        Activity schedule = matchday7();
        assertTrue(texts(schedule).contains("Ad"));
        row(schedule, "Rotterdam United").performClick();
        // peek leaves the intent queued, so the started() call below still counts it.
        Intent intent = shadowOf(schedule).peekNextStartedActivity();
        // On the first open only the match starts, with no AdActivity.
        assertEquals(Set.of("MatchRecycleActivity"), started());
        Activity match = Robolectric.buildActivity(MatchRecycleActivity.class, intent).setup().get();
        waitFor("the match", () -> texts(match).contains("A. Edwards"));
        List<String> texts = texts(match);
        // The banner's "Ad" text directly follows the last row naming C. Rhodes.
        assertEquals("Ad", texts.get(texts.lastIndexOf("C. Rhodes") + 1));

        row(schedule, "Rotterdam United").performClick();
        // With the served frequency of 3, the second open also starts AdActivity and the third
        // does not.
        assertEquals(Set.of("MatchRecycleActivity", "AdActivity"), started());
        row(schedule, "Rotterdam United").performClick();
        assertEquals(Set.of("MatchRecycleActivity"), started());
    }

    @Test
    public void withoutBannersInVersionsTheMatchHasNoAdAndTheInterstitialFollowsTheFrequency() throws Exception {
        Path versions = LocalServersRunner.freshCloud().toPath().resolve("commondata/versions.json");
        // Replaces the ad setting and frequency in versions. The wait below checks that the new
        // setting turns shouldShowAdBanner off.
        Files.write(versions, new String(Files.readAllBytes(versions), StandardCharsets.UTF_8)
                .replace("\"a_ad\":\"bf\",\n\"a_ad_fq\":3", "\"a_ad\":\"f\",\n\"a_ad_fq\":2").getBytes(StandardCharsets.UTF_8));
        Activity schedule = matchday7();
        // Refreshing makes the app fetch versions again and pick up the new values.
        shadowOf(schedule).clickMenuItem(R.id.refresh);
        waitFor("the served versions", () -> !FootballApplication.getApplication().shouldShowAdBanner());

        row(schedule, "Rotterdam United").performClick();
        Intent intent = shadowOf(schedule).peekNextStartedActivity();
        // With frequency 2, the very first open already starts AdActivity.
        assertEquals(Set.of("MatchRecycleActivity", "AdActivity"), started());
        Activity match = Robolectric.buildActivity(MatchRecycleActivity.class, intent).setup().get();
        waitFor("the match", () -> texts(match).contains("A. Edwards"));
        assertFalse(texts(match).contains("Ad"));
    }

    /**
     * The launcher's schedule of the league, turned to matchday 7, the last one played.
     */
    private static Activity matchday7() throws Exception {
        // The launcher opens on the league schedule.
        Activity schedule = LocalServersRunner.startLauncher();
        waitFor("the schedule", () -> texts(schedule).contains("Matchday 7"));
        ((ViewPager) schedule.findViewById(R.id.pager)).setCurrentItem(6, false);
        // The wait is for a row on page 6, so it only passes once that page is on screen.
        waitFor("matchday 7", () -> row(schedule, "Utrecht Rovers") != null);
        return schedule;
    }

    /**
     * The cup's schedule with the round picked in the drawer, turned to the page with the team's
     * match.
     */
    private static Activity cupSchedule(int round, int page, String team) throws Exception {
        // The competition is set before the launcher starts, so the launcher opens the cup.
        FootballApplication.getApplication().setSelectedCompetition("cid_200", "sid_2001");
        Activity schedule = LocalServersRunner.startLauncher();
        waitFor("the cup's schedule", () -> texts(schedule).contains("Nations Cup"));
        ((NavigationView) schedule.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(1000 + round, 0);
        ViewPager pager = schedule.findViewById(R.id.pager);
        // setCurrentItem needs the page to exist, so the test waits until the round's adapter has
        // more than page entries.
        waitFor("the round's pages", () -> pager.getAdapter().getCount() > page);
        pager.setCurrentItem(page, false);
        // The wait covers the page's rows loading as well as the scroll.
        waitFor("the team's match", () -> row(schedule, team) != null);
        return schedule;
    }

    /**
     * Taps the schedule row of the team's match and starts the match screen it asks for.
     */
    private static Activity openMatch(Activity schedule, String team) {
        // This tap queues a MatchRecycleActivity intent on the application, which started() then
        // collects.
        row(schedule, team).performClick();
        Activity match = Robolectric.buildActivity(MatchRecycleActivity.class, started(MatchRecycleActivity.class)).setup().get();
        waitFor("the match", () -> texts(match).contains(team));
        // The extra idling lets images and sections finish loading before callers inspect the
        // screen.
        idle(1000);
        return match;
    }

    private static void toggle(Activity match, String section) {
        // Tapping a section's row opens or closes it, and 700 ms of idling lets the change settle.
        row(match, section).performClick();
        idle(700);
    }

    /**
     * The intent that started an activity of that class; others started meanwhile are dropped.
     */
    private static Intent started(Class<? extends Activity> activity) {
        // All queued intents are drained here, so any intent for another class is lost to later
        // calls.
        List<Intent> intents = startedIntents();
        for (Intent intent : intents) {
            if (activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // The failure message lists every intent that did start instead.
        throw new AssertionError(activity.getSimpleName() + " not started, only " + intents);
    }

    /**
     * The simple class names of the activities started since the last look.
     */
    private static Set<String> started() {
        Set<String> names = new HashSet<>();
        for (Intent intent : startedIntents()) {
            // The greedy .* strips everything up to the last dot, so
            // nl.renmelix.wk2014_base.MatchRecycleActivity becomes MatchRecycleActivity.
            names.add(intent.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return names;
    }

    private static List<Intent> startedIntents() {
        // Idling first lets pending clicks finish starting their activities.
        idle(100);
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity removes each intent as it is read, so the loop empties the queue
        // until it returns null.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            intents.add(intent);
        }
        return intents;
    }

    private static int icon(View row) {
        return icon(row, R.id.icon);
    }

    private static int icon(View row, int id) {
        ImageView icon = row.findViewById(id);
        // Gives 0 when the image has no drawable, and otherwise the resource id the drawable was
        // created from.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * The innermost visible list row showing the text.
     */
    private static View row(Activity activity, String text) {
        // The search starts at the activity's content root.
        return row(activity.findViewById(android.R.id.content), text);
    }

    private static View row(View view, String text) {
        // Hidden subtrees and ones with no part on screen, such as a pager's other pages, are
        // skipped.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // Children are searched before the view itself, so the deepest matching row wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = row(((ViewGroup) view).getChildAt(i), text);
                if (row != null) {
                    return row;
                }
            }
        }
        // Only a direct child of a RecyclerView counts as a row, and only if its own subtree shows
        // the text.
        return view.getParent() instanceof RecyclerView && shows(view, text) ? view : null;
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the whole text, so "13" does not match "(13)" or "13'".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first visible view with the id, so on the current page of a pager.
     */
    private static View view(Activity activity, int id) {
        return view(activity.findViewById(android.R.id.content), id);
    }

    private static View view(View view, int id) {
        // As in row(), invisible and off-screen subtrees are left out, which confines the search
        // to the current page.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // The view itself is checked before its children, so the outermost visible match is
        // returned first.
        if (view.getId() == id) {
            return view;
        }
        // Children are searched in layout order, and the first one found wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = view(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
