/*
 * Robolectric tests for the competition screens, run under LocalServersRunner, which serves the
 * app's data from a local directory that some tests edit. Most tests start the app with
 * schedule(), or build the next activity themselves from the Intent the previous screen started,
 * because Robolectric records started activities without launching them. Data loads
 * asynchronously, so each check first polls with waitFor until the expected text appears.
 * rowTexts, clickRow and assertInOrder all read only visible, non-empty TextViews, depth-first in
 * layout order. Tests that edit served files call freshCloud first and again in a finally block;
 * refreshTo serves a newer data version and makes the app refresh to it.
 */
package nl.renmelix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.adapters.PlayersRecycleAdapter;
import nl.renmelix.adapters.StatsItemDataProvider;
import nl.renmelix.adapters.TableStandingsAdapter;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.data.CompetitionsInfo;
import nl.renmelix.state.RankingsState;
import nl.renmelix.state.SelectCompetitionState;
import nl.renmelix.state.TableState;
import nl.renmelix.wk2014_base.FifaRankingActivity;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.PlayerDetailActivity;
import nl.renmelix.wk2014_base.PlayersActivity;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SelectCompetitionActivity;
import nl.renmelix.wk2014_base.StandingsActivity;
import nl.renmelix.wk2014_base.StatisticsActivity;
import nl.renmelix.wk2014_base.TeamSchemaActivity;
import nl.renmelix.wk2014_base.TeamsActivity;

import static nl.renmelix.LocalServersRunner.idle;
import static nl.renmelix.LocalServersRunner.items;
import static nl.renmelix.LocalServersRunner.startLauncher;
import static nl.renmelix.LocalServersRunner.texts;
import static nl.renmelix.LocalServersRunner.throughParcel;
import static nl.renmelix.LocalServersRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 5: the competitions tab's schedule and drawer, choosing a competition, its notifications,
 * standings, statistics, a season's teams, the world rankings and the info dialog.
 */
@RunWith(LocalServersRunner.class)
public class CompetitionScreensTest {

    /**
     * The schedule opens on the current matchday and lists each match after its date header.
     */
    @Test
    public void scheduleShowsOneTabPerSessionWithDateHeadersAndMatchRows() throws Exception {
        Activity schema = schedule();

        TabLayout tabs = schema.findViewById(R.id.sliding_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Fourteen sessions give fourteen tabs, and the selected tab is the current one, "Matchday
        // 8".
        assertEquals(14, tabs.getTabCount());
        assertEquals("Matchday 8", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        // A match that has not been played shows "-" on each side instead of goals.
        assertInOrder(texts(schema), "SATURDAY, FEBRUARY 6", "Zwolle Harbour", "-", "-", "Amsterdam City");
        // Team logos arrive after the rows are laid out, so the test waits for a drawable rather
        // than asserting at once.
        waitFor("the team logos", () -> ((ImageView) shownList(schema).findViewById(R.id.icon2)).getDrawable() != null);

        // Tab indexes start at 0, so index 6 is the seventh matchday.
        tabs.getTabAt(6).select();
        // shownList runs again on every poll, because selecting a tab changes the pager's current
        // page and therefore the list being read.
        waitFor("matchday 7", () -> dates(rowTexts(shownList(schema))).contains("SATURDAY, DECEMBER 5"));
        assertInOrder(rowTexts(shownList(schema)), "SATURDAY, DECEMBER 5", "Amsterdam City", "4", "0", "Rotterdam United", "FT");
    }

    @Test
    public void aMatchWithoutADateLeavesTheOtherMatchesOfItsMatchday() throws Exception {
        // The data file is edited before schedule() starts the app, so the first load already
        // reads the changed file.
        File games = new File(LocalServersRunner.freshCloud(), "schemadata/sid_1001_schema/diff#latest.json");
        // Replacing the start of mid_1032's object with a bare "{" removes its date and time
        // fields and keeps the rest of the match.
        Files.write(games.toPath(), new String(Files.readAllBytes(games.toPath()), "UTF-8")
                .replace("\"mid_1032\":{\"datum\":\"2027-02-07\",\"tijd\":\"16:45+0100\",", "\"mid_1032\":{").getBytes("UTF-8"));
        // The finally block calls freshCloud again whether or not the assertions pass, so the
        // edited file is not left for later tests.
        try {
            Activity schema = schedule();
            TabLayout tabs = schema.findViewById(R.id.sliding_tabs);
            assertEquals("Matchday 8", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
            List<String> matches = new ArrayList<>();
            // items() returns the adapter's data providers; date headers are also providers, so
            // only MatchItemDataProvider entries are collected.
            for (ItemDataProvider item : items(shownList(schema))) {
                if (item instanceof MatchItemDataProvider) {
                    matches.add(((MatchItemDataProvider) item).matchId);
                }
            }
            // The undated match drops out while its three siblings remain, in schedule order.
            assertEquals(Arrays.asList("mid_1029", "mid_1030", "mid_1031"), matches);
        } finally {
            LocalServersRunner.freshCloud();
        }
    }

    @Test
    public void drawerHeaderShowsTheCompetitionAndItsSeasonsAndRoundsSwitchTheSchedule() throws Exception {
        Activity schema = schedule();
        // The drawer header's texts are the competition, its area and the selected season, read by
        // headerTexts.
        NavigationView drawer = schema.findViewById(R.id.navigation_drawer);
        View header = drawer.getHeaderView(0);
        assertEquals(Arrays.asList("Lowland League", "Netherlands", "2026/2027"), headerTexts(header));
        waitFor("the competition's logo", () -> ((ImageView) header.findViewById(R.id.image)).getDrawable() != null);

        // Clicking the seasons view turns the drawer menu into a list of seasons; item 1 carries
        // the earlier season's title.
        header.findViewById(R.id.seasons_view).performClick();
        Menu menu = drawer.getMenu();
        assertTrue(menu.findItem(1).isVisible());
        assertEquals("2025/2026", menu.findItem(1).getTitle().toString());
        // performIdentifierAction acts as a tap on that menu item.
        menu.performIdentifierAction(1, 0);
        waitFor("last season's schedule", () -> dates(texts(schema)).contains("SATURDAY, AUGUST 30"));
        assertInOrder(texts(schema), "Utrecht Rovers", "3", "1", "Groningen Town", "FT");
        assertEquals(Arrays.asList("Lowland League", "Netherlands", "2025/2026"), headerTexts(header));
        // Picking a season also stores it as the application's selected season id.
        assertEquals("sid_1000", FootballApplication.getApplication().getSelectedSeason());

        // Item 1001 is a round entry in the same menu; choosing it narrows the schedule to that
        // round.
        assertEquals("Final", menu.findItem(1001).getTitle().toString());
        assertTrue(menu.findItem(1001).isVisible());
        menu.performIdentifierAction(1001, 0);
        waitFor("the final", () -> dates(texts(schema)).contains("SUNDAY, MAY 17"));
        assertInOrder(texts(schema), "Utrecht Rovers", "1", "0", "Haarlem Albion", "FT");
        // Groningen Town plays only in the earlier round, so its absence shows that only the
        // final's matches are listed.
        assertFalse(texts(schema).contains("Groningen Town"));
    }

    @Test
    public void pickingACompetitionThroughTheAreasShowsItsSchedule() throws Exception {
        Activity schema = schedule();
        // The toolbar search also opens SelectCompetitionActivity for a result; only its target is
        // checked before the drawer path is followed.
        shadowOf(schema).clickMenuItem(R.id.search);
        ShadowActivity.IntentForResult fromSearch = shadowOf(schema).getNextStartedActivityForResult();
        assertEquals(SelectCompetitionActivity.class.getName(), fromSearch.intent.getComponent().getClassName());

        drawerItem(schema, R.id.menu_competitions);
        ShadowActivity.IntentForResult pick = shadowOf(schema).getNextStartedActivityForResult();
        // The drawer's competitions entry asks for a result with request code 1.
        assertEquals(1, pick.requestCode);
        // The picker is built from the captured Intent, because Robolectric records the start
        // without running it.
        Activity picker = Robolectric.buildActivity(SelectCompetitionActivity.class, pick.intent).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        waitFor("the sections", () -> rowTexts(list).contains("More"));
        // The root lists sections, each section header followed by its competitions and their
        // seasons, with "More" leading to the areas.
        assertEquals(Arrays.asList("National club", "Lowland League", "2026/2027", "More", "National", "Nations Cup", "2026/2027"), rowTexts(list));

        // Clicking a row may replace the list's content, so the list is looked up again by id
        // before the next wait.
        clickRow(list, "More");
        RecyclerView areas = picker.findViewById(android.R.id.list);
        waitFor("the areas", () -> rowTexts(areas).contains("Netherlands"));
        assertEquals(Arrays.asList("Europe", "Netherlands"), rowTexts(areas));
        clickRow(areas, "Netherlands");
        waitFor("the country's competitions", () -> rowTexts(areas).contains("Lowland Cup"));
        // Child 1 is the second laid-out row, which holds the expanded area's button.
        TextView netherlands = areas.getChildAt(1).findViewById(R.id.section_button);
        assertEquals("Netherlands", netherlands.getText().toString());
        assertTrue("the expanded area is marked", netherlands.isSelected());
        clickRow(areas, "Lowland Cup");

        // Choosing a competition finishes the picker with RESULT_OK and the competition and season
        // ids as extras.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("cid_110", result.getStringExtra("cid"));
        assertEquals("sid_1101", result.getStringExtra("sid"));
        // Handing the result back to the schedule activity stands in for the return from the
        // picker.
        shadowOf(schema).receiveResult(pick.intent, Activity.RESULT_OK, result);
        waitFor("the cup's schedule", () -> dates(texts(schema)).contains("WEDNESDAY, OCTOBER 28"));
        assertEquals("Lowland Cup", ((AppCompatActivity) schema).getSupportActionBar().getTitle().toString());
        assertInOrder(texts(schema), "Zwolle Harbour", "2", "1", "Utrecht Rovers", "FT");
    }

    @Test
    public void anUnknownOrEmptySearchFindsNothingWithoutError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A "root" state opens the picker on the full competition list, where the search runs.
        Activity picker = Robolectric.buildActivity(SelectCompetitionActivity.class, SelectCompetitionActivity.newIntent(context,
                new SelectCompetitionState("root", "root", "Competitions", false))).setup().get();
        SearchView pickerSearch = openSearch(picker);
        RecyclerView competitions = picker.findViewById(android.R.id.list);
        // With no query all three competitions are listed.
        waitFor("all competitions", () -> competitions.getAdapter().getItemCount() == 3);
        pickerSearch.setQuery("cup", false);
        // The query "cup" leaves two competitions, each followed by its season row.
        waitFor("the cups", () -> rowTexts(competitions).equals(Arrays.asList("Lowland Cup", "2026/2027", "Nations Cup", "2026/2027")));
        // An unknown word and a single space both leave an empty list; an empty query brings back
        // every row.
        assertFinds(competitions, pickerSearch, "xyz", 0);
        assertFinds(competitions, pickerSearch, " ", 0);
        assertFinds(competitions, pickerSearch, "", 3);

        // The world ranking's search follows the same rules on its 12 teams.
        Activity rankings = Robolectric.buildActivity(FifaRankingActivity.class, FifaRankingActivity.newIntent(context, new RankingsState(false))).setup().get();
        SearchView rankingsSearch = openSearch(rankings);
        RecyclerView teams = rankings.findViewById(android.R.id.list);
        waitFor("the ranking", () -> teams.getAdapter().getItemCount() == 12);
        assertFinds(teams, rankingsSearch, "xyz", 0);
        assertFinds(teams, rankingsSearch, " ", 0);
        assertFinds(teams, rankingsSearch, "", 12);
    }

    @Test
    public void bellTurnsTheCompetitionsNotificationsOffAndOn() throws Exception {
        Activity schema = schedule();
        // The bell is on for the start competition by default.
        ImageView bell = schema.findViewById(R.id.favorite_button);
        assertEquals(View.VISIBLE, bell.getVisibility());
        assertEquals(R.drawable.ic_notification_on, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        assertEquals(R.drawable.ic_notification_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // A second launch from the launcher still shows the bell off, so the choice outlives the
        // activity.
        Activity again = schedule();
        ImageView bellAgain = again.findViewById(R.id.favorite_button);
        assertEquals(R.drawable.ic_notification_off, shadowOf(bellAgain.getDrawable()).getCreatedFromResId());
        // Turning the bell back on leaves the setting as the other tests expect it.
        bellAgain.performClick();
        assertEquals(R.drawable.ic_notification_on, shadowOf(bellAgain.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void standingsShowTheRoundsLeagueTableAndTurnLandscape() throws Exception {
        Activity schema = schedule();
        // The standings button starts StandingsActivity; the test builds it from the recorded
        // Intent.
        schema.findViewById(R.id.standings_button).performClick();
        Intent intent = shadowOf(schema).getNextStartedActivity();
        // The controller is kept so the same activity can go through a configuration change below.
        ActivityController<StandingsActivity> controller = Robolectric.buildActivity(StandingsActivity.class, intent).setup();
        StandingsActivity standings = controller.get();
        waitFor("the table", () -> texts(standings).contains("Utrecht Rovers"));
        // In portrait a row shows position, team, played, won, drawn, lost, goal difference and
        // points, in that order.
        assertInOrder(texts(standings), "Regular season", "P", "W", "D", "L", "GD", "Pts", "1.", "Utrecht Rovers", "7", "5", "2", "0", "14", "17");
        // The against column is hidden in portrait.
        assertEquals(View.GONE, standings.findViewById(R.id.against).getVisibility());
        TableStandingsAdapter.TableItemsDataProvider table = (TableStandingsAdapter.TableItemsDataProvider) items(standings.findViewById(android.R.id.list)).get(0);
        // A table provider sent through a Parcel must come back with the same items, checked by
        // type and position one by one.
        TableStandingsAdapter.TableItemsDataProvider restored = (TableStandingsAdapter.TableItemsDataProvider) throughParcel(table, TableStandingsAdapter.TableItemsDataProvider.CREATOR);
        assertEquals(table.items.size(), restored.items.size());
        for (int i = 0; i < table.items.size(); i++) {
            assertEquals(table.items.get(i).type, restored.items.get(i).type);
            assertEquals(table.items.get(i).pos, restored.items.get(i).pos);
        }

        // The orientation menu item toggles the requested orientation: the first click gives
        // sensor portrait, the second sensor landscape.
        shadowOf(standings).clickMenuItem(R.id.landscape_portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, standings.getRequestedOrientation());
        shadowOf(standings).clickMenuItem(R.id.landscape_portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, standings.getRequestedOrientation());
        // Switching the qualifiers to landscape and sending a configuration change recreates the
        // layout as the device would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The against column may only exist once the landscape layout is in place, so the wait
        // checks for null first.
        waitFor("the wide table", () -> standings.findViewById(R.id.against) != null && standings.findViewById(R.id.against).isShown());
        // In landscape two more values, 17 and 3, sit between lost and goal difference in the same
        // row.
        assertInOrder(texts(standings), "1.", "Utrecht Rovers", "7", "5", "2", "0", "17", "3", "14", "17");
    }

    @Test
    public void aGroupTableRowOpensThatTeamsMatchesWithItsNameAndLogo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A group stage table state opens one league table per group.
        Activity standings = Robolectric.buildActivity(StandingsActivity.class,
                StandingsActivity.newIntent(context, new TableState("cid_200", "sid_2001", "Group Stage"))).setup().get();
        waitFor("the group tables", () -> texts(standings).contains("Group B"));
        assertInOrder(texts(standings), "Group A", "P", "W", "D", "L", "GD", "Pts", "1.", "Germany");

        // The outer list's first child holds group A's own nested list, which is the list whose
        // row is clicked.
        RecyclerView groupA = ((ViewGroup) ((RecyclerView) standings.findViewById(android.R.id.list)).getChildAt(0)).findViewById(android.R.id.list);
        clickRow(groupA, "Germany");
        Intent intent = shadowOf(standings).getNextStartedActivity();
        assertEquals(TeamSchemaActivity.class.getName(), intent.getComponent().getClassName());
        TeamSchemaActivity team = Robolectric.buildActivity(TeamSchemaActivity.class, intent).setup().get();
        RecyclerView list = team.findViewById(android.R.id.list);
        waitFor("the team's matches", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertEquals("Germany", team.getSupportActionBar().getTitle().toString());
        // The subtitle joins the competition and the season with a bullet between double spaces.
        assertEquals("Nations Cup  \u2219  2026/2027", team.getSupportActionBar().getSubtitle().toString());
        // The toolbar image is the country image of the clicked team.
        assertEquals("https://127.0.0.1:8443/countryimages/tid_102.png", team.getToolbarImageUri());
        List<String> matches = new ArrayList<>();
        for (ItemDataProvider item : items(list)) {
            if (item instanceof MatchItemDataProvider) {
                MatchItemDataProvider match = (MatchItemDataProvider) item;
                matches.add(match.t1_name + " - " + match.t2_name);
            }
        }
        // All six of the team's matches are listed in order, with Germany on either side.
        assertEquals(Arrays.asList("Netherlands - Germany", "Denmark - Germany", "Germany - Belgium", "Spain - Germany",
                "Germany - Spain", "Germany - Belgium"), matches);
    }

    @Test
    public void aGroupStillWithoutTeamsLeavesTheOtherGroupTables() throws Exception {
        Path table = LocalServersRunner.freshCloud().toPath().resolve("tabledata/sid_2001.json");
        // A null group C is placed first in the groups object, before any group with teams.
        Files.writeString(table, Files.readString(table).replace("\"groups\":{", "\"groups\":{\"C\":null,"));
        Activity standings = Robolectric.buildActivity(StandingsActivity.class, StandingsActivity.newIntent(RuntimeEnvironment.getApplication(),
                new TableState("cid_200", "sid_2001", "Group Stage"))).setup().get();
        // Groups A and B still render, so one group without teams does not stop the others.
        waitFor("the group tables", () -> texts(standings).contains("Group B"));
        assertInOrder(texts(standings), "Group A", "P", "W", "D", "L", "GD", "Pts", "1.", "Germany");
    }

    @Test
    public void statisticsSheetOpensTheStatTabsAndAPlayerOpensHisPage() throws Exception {
        Activity schema = schedule();
        schema.findViewById(R.id.statistics_button).performClick();
        // The statistics button opens a dialog whose list is the sheet of categories.
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The sheet waits for all five rows, since clicking before they are laid out would find no
        // row.
        waitFor("the sheet", () -> sheet.getChildCount() == 5);
        assertEquals(Arrays.asList("Top scorers", "Assists", "Yellow cards", "Red cards", "Teams"), rowTexts(sheet));
        clickRow(sheet, "Assists");

        Intent intent = shadowOf(schema).getNextStartedActivity();
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        ViewPager pager = statistics.findViewById(R.id.pager);
        // The pager holds four stat pages; "Teams" in the sheet opens a separate screen, as a
        // later test shows.
        assertEquals(4, pager.getAdapter().getCount());
        // Clicking "Assists", the second row, opens the pager on index 1, and the title follows
        // the page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Assists", statistics.getSupportActionBar().getTitle().toString());
        waitFor("the assists", () -> texts(statistics).contains("K. Ellis"));
        assertInOrder(texts(statistics), "1.", "K. Ellis", "Enschede Wanderers", "5");
        // Moving to page 3 changes the toolbar title to that page's category.
        pager.setCurrentItem(3);
        assertEquals("Red cards", statistics.getSupportActionBar().getTitle().toString());
        waitFor("the red cards", () -> rowTexts(shownList(statistics)).contains("C. Rhodes"));
        pager.setCurrentItem(1);
        // A default-constructed row has no position set; both it and a ranked row must keep pos
        // through a Parcel.
        StatsItemDataProvider unranked = new StatsItemDataProvider();
        for (StatsItemDataProvider row : Arrays.asList((StatsItemDataProvider) items(shownList(statistics)).get(0), unranked)) {
            assertEquals(row.pos, ((StatsItemDataProvider) throughParcel(row, StatsItemDataProvider.CREATOR)).pos);
        }

        // Clicking a player row opens his detail page, which shows his full name and club.
        clickRow(shownList(statistics), "K. Ellis");
        Intent player = shadowOf(statistics).getNextStartedActivity();
        PlayerDetailActivity page = Robolectric.buildActivity(PlayerDetailActivity.class, player).setup().get();
        waitFor("the player's page", () -> texts(page).contains("Kevin Ellis"));
        assertInOrder(texts(page), "Club", "Enschede Wanderers");
    }

    @Test
    public void playersWithoutAPositionFollowThePlacedOnes() throws Exception {
        Path stats = LocalServersRunner.freshCloud().toPath().resolve("statsdata/sid_1001.json");
        String json = Files.readString(stats);
        // Cutting the file at "red": and appending a new red block replaces only that category: C.
        // Rhodes has pos 2, J. Clarke pos 1 and C. Wells none, and the trailing braces close the
        // block and its enclosing objects.
        Files.writeString(stats, json.substring(0, json.indexOf("\"red\":")) + "\"red\":{"
                + "\"pid_204\":{\"team_id\":\"2\",\"name\":\"C. Rhodes\",\"c\":\"1\",\"pos\":2,\"person_id\":\"204\"},"
                + "\"pid_810\":{\"team_id\":\"8\",\"name\":\"C. Wells\",\"c\":\"1\",\"person_id\":\"810\"},"
                + "\"pid_805\":{\"team_id\":\"8\",\"name\":\"J. Clarke\",\"c\":\"2\",\"pos\":1,\"person_id\":\"805\"}}}}");
        Activity schema = schedule();
        schema.findViewById(R.id.statistics_button).performClick();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        waitFor("the sheet", () -> sheet.getChildCount() == 5);
        clickRow(sheet, "Red cards");
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(schema).getNextStartedActivity()).setup().get();
        waitFor("the red cards", () -> rowTexts(shownList(statistics)).contains("C. Wells"));
        List<String> rows = rowTexts(shownList(statistics));
        // Placed players come first in pos order, 1 then 2, whatever their order in the file.
        assertInOrder(rows, "1.", "J. Clarke", "Zwolle Harbour", "2", "2.", "C. Rhodes");
        // The player without a pos is listed after every placed one.
        assertTrue(rows.toString(), rows.indexOf("C. Wells") > rows.indexOf("C. Rhodes"));
    }

    @Test
    public void aSeasonsTeamsOpenTheirSquadsAndAPlayerHisPage() throws Exception {
        Activity schema = schedule();
        schema.findViewById(R.id.statistics_button).performClick();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        waitFor("the sheet", () -> sheet.getChildCount() == 5);
        // The sheet's "Teams" row opens TeamsActivity rather than a stat page.
        clickRow(sheet, "Teams");
        Intent intent = shadowOf(schema).getNextStartedActivity();
        assertEquals(TeamsActivity.class.getName(), intent.getComponent().getClassName());
        TeamsActivity teams = Robolectric.buildActivity(TeamsActivity.class, intent).setup().get();
        RecyclerView list = teams.findViewById(android.R.id.list);
        // The season has eight teams, with Amsterdam City in the first row.
        waitFor("the teams", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8);
        assertEquals("Amsterdam City", rowTexts(list).get(0));
        clickRow(list, "Amsterdam City");

        PlayersActivity players = Robolectric.buildActivity(PlayersActivity.class, shadowOf(teams).getNextStartedActivity()).setup().get();
        ViewPager pager = players.findViewById(R.id.pager);
        // The squads pager has one page per team, and opens on the clicked team at index 0.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Amsterdam City", players.getSupportActionBar().getTitle().toString());
        waitFor("the squad", () -> rowTexts(shownList(players)).contains("T. Nash"));
        List<String> headers = new ArrayList<>();
        int trophies = 0;
        // Squad headers are collected in list order; rows of type TYPE_TROPHY are counted
        // separately.
        for (ItemDataProvider item : items(shownList(players))) {
            if (item instanceof PlayersRecycleAdapter.HeaderItemDataProvider) {
                headers.add(((PlayersRecycleAdapter.HeaderItemDataProvider) item).title);
            }
            if (item.type == PlayersRecycleAdapter.TYPE_TROPHY) {
                trophies++;
            }
        }
        // Staff and position groups come first, then a trophies header with the title count.
        assertEquals(Arrays.asList("Coaches", "Goalkeepers", "Defenders", "Midfielders", "Forwards", "Lowland League (2 X)"), headers);
        assertTrue(trophies > 0);

        clickRow(shownList(players), "T. Nash");
        PlayerDetailActivity page = Robolectric.buildActivity(PlayerDetailActivity.class, shadowOf(players).getNextStartedActivity()).setup().get();
        waitFor("the player's page", () -> texts(page).contains("T. Nash"));

        // Moving to the next page retitles the toolbar with the next team.
        pager.setCurrentItem(1);
        assertEquals("Eindhoven Athletic", players.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void drawerRankingsShowMenAndWomenAndTheSearchFiltersThem() throws Exception {
        Activity schema = schedule();
        Menu menu = ((NavigationView) schema.findViewById(R.id.navigation_drawer)).getMenu();
        // With the served versions both the men's and the women's ranking entries are visible.
        assertTrue(menu.findItem(R.id.menu_men_ranking).isVisible());
        assertTrue(menu.findItem(R.id.menu_women_ranking).isVisible());

        drawerItem(schema, R.id.menu_men_ranking);
        FifaRankingActivity men = Robolectric.buildActivity(FifaRankingActivity.class, shadowOf(schema).getNextStartedActivity()).setup().get();
        waitFor("the men's ranking", () -> texts(men).contains("Spain"));
        assertEquals("Men", men.getSupportActionBar().getSubtitle().toString());
        // Each row shows rank, country and points without decimals.
        assertInOrder(texts(men), "1.", "Spain", "1868", "2.", "France", "1851");
        openSearch(men).setQuery("ger", false);
        RecyclerView list = men.findViewById(android.R.id.list);
        // The query "ger" leaves one team, and the row keeps its rank of 9 rather than being
        // renumbered.
        waitFor("Germany only", () -> list.getAdapter().getItemCount() == 1 && rowTexts(list).contains("Germany"));
        assertInOrder(rowTexts(list), "9.", "Germany");

        drawerItem(schema, R.id.menu_women_ranking);
        FifaRankingActivity women = Robolectric.buildActivity(FifaRankingActivity.class, shadowOf(schema).getNextStartedActivity()).setup().get();
        waitFor("the women's ranking", () -> texts(women).contains("United States"));
        assertEquals("Women", women.getSupportActionBar().getSubtitle().toString());
        assertInOrder(texts(women), "1.", "United States");
    }

    @Test
    public void aTeamWithoutARankFollowsTheRankedTeams() throws Exception {
        try {
            // Version 2 holds three teams: Spain ranked 1, France ranked 2 and Argentina with
            // points but no rank; the wait ends once all three are loaded.
            refreshTo("fifa_ranking", "[\"+\",{\"header\":{\"version\":\"2\"},\"body\":{\"teams\":{"
                    + "\"fr\":{\"rank\":2,\"points\":1851.7,\"team\":\"fr\",\"cc\":\"fr\"},\"ar\":{\"points\":1847.2,\"team\":\"ar\",\"cc\":\"ar\"},"
                    + "\"es\":{\"rank\":1,\"points\":1868.4,\"team\":\"es\",\"cc\":\"es\"}}}}]",
                    () -> CommonDataManager.getInstance().menRankingData().teams().size() == 3);
            Activity men = Robolectric.buildActivity(FifaRankingActivity.class,
                    FifaRankingActivity.newIntent(RuntimeEnvironment.getApplication(), new RankingsState(false))).setup().get();
            waitFor("the ranking", () -> texts(men).contains("Argentina"));
            // Points 1868.4 and 1851.7 show as 1868 and 1851, so the fraction is dropped, not
            // rounded.
            assertInOrder(texts(men), "1.", "Spain", "1868", "2.", "France", "1851");
            // The unranked team follows the ranked ones even though its points would place it
            // among them.
            assertTrue(texts(men).toString(), texts(men).indexOf("Argentina") > texts(men).indexOf("France"));
        } finally {
            LocalServersRunner.freshCloud();
        }
    }

    @Test
    public void aCompetitionBetweenSeasonsGetsTheFlagOfItsAreaAsLogo() throws Exception {
        try {
            CompetitionsInfo info = CommonDataManager.getInstance().competitionsInfo();
            // The diff gives cid_110 an empty seasons object, and the wait ends once it has no
            // current season, which the logo lookup then receives as its season.
            refreshTo("comps_info", "[\"/\",[[\"/\",\"header\",[[\"=\",\"version\",\"2\"]]],"
                    + "[\"/\",\"body\",[[\"/\",\"cid_110\",[[\"=\",\"seasons\",{}]]]]]]]", () -> info.currentSid("cid_110") == null);
            // as the live list's competition headers ask for it
            assertEquals("flag_nl", info.logoForCompetition("cid_110", info.currentSid("cid_110")));
        } finally {
            LocalServersRunner.freshCloud();
        }
    }

    @Test
    public void rankingsInTheDrawerFollowTheTeamTypesOfTheVersions() throws Exception {
        // versions.json is edited in a fresh copy, so only this test sees the changed team type.
        File cloud = LocalServersRunner.freshCloud();
        File versions = new File(cloud, "commondata/versions.json");
        Files.write(versions.toPath(), new String(Files.readAllBytes(versions.toPath()), "UTF-8")
                .replace("\"type\":70", "\"type\":66").getBytes("UTF-8"));
        try {
            FootballApplication.getApplication().refreshLive(false, error -> { });
            // refreshLive reloads the versions; the wait ends when includeWomen() turns false.
            waitFor("the new versions", () -> !CommonDataManager.getInstance().includeWomen());

            Activity schema = schedule();
            Menu menu = ((NavigationView) schema.findViewById(R.id.navigation_drawer)).getMenu();
            assertTrue(menu.findItem(R.id.menu_men_ranking).isVisible());
            // The women's ranking entry is hidden while the men's stays.
            assertFalse(menu.findItem(R.id.menu_women_ranking).isVisible());
        } finally {
            LocalServersRunner.freshCloud();
        }
    }

    @Test
    public void drawerInfoMailsThroughAChooserAndNotificationsOpenTheSystemSettings() throws Exception {
        Activity schema = schedule();
        // The drawer's info entry opens a dialog with the app's version.
        drawerItem(schema, R.id.menu_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("v.5.3", ((TextView) info.findViewById(R.id.version)).getText().toString());

        info.findViewById(R.id.mail_image_button).performClick();
        // The mail button wraps a send Intent in a chooser, and the address comes from a string
        // resource.
        Intent chooser = shadowOf(schema).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Collections.singletonList(schema.getString(R.string.mail_renmelix)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        drawerItem(schema, R.id.menu_notifications);
        Intent settings = shadowOf(schema).getNextStartedActivity();
        // The notifications entry opens the system's notification settings for this app's package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(schema.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * The app as started from the launcher, once the start competition's schedule shows.
     */
    private static Activity schedule() throws Exception {
        // startLauncher starts the app as from the launcher; the wait ends when a team of the
        // start competition's schedule appears.
        Activity schema = startLauncher();
        waitFor("the schedule", () -> texts(schema).contains("Zwolle Harbour"));
        return schema;
    }

    /**
     * Serves the data of that name at version 2, by its diff from the bundled version 1, and has
     * the app refresh to it.
     */
    private static void refreshTo(String name, String diff, BooleanSupplier arrived) throws Exception {
        // A fresh copy is taken first, so the version bump and the diff apply to unchanged data.
        Path cloud = LocalServersRunner.freshCloud().toPath();
        Path versions = cloud.resolve("commondata/versions.json");
        // The name's version in versions.json moves from "1" to "2", which is what makes the app
        // fetch it.
        Files.writeString(versions, Files.readString(versions).replace("\"" + name + "\":\"1\"", "\"" + name + "\":\"2\""));
        Files.createDirectories(cloud.resolve(name));
        // The diff is written as that name's diff from version 1 before refreshLive runs, so it
        // exists when the app asks for it.
        Files.writeString(cloud.resolve(name + "/diff#1.json"), diff);
        // The refresh's error is ignored; the caller's predicate decides when the new data has
        // arrived.
        FootballApplication.getApplication().refreshLive(false, error -> { });
        waitFor("the new " + name, arrived);
    }

    private static void drawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(id, 0);
        // The idle time lets the app finish before the caller looks for the started activity or
        // dialog.
        idle(400);
    }

    private static List<String> headerTexts(View header) {
        return Arrays.asList(((TextView) header.findViewById(R.id.label)).getText().toString(),
                ((TextView) header.findViewById(R.id.detail_label)).getText().toString(),
                ((TextView) header.findViewById(R.id.detail_season)).getText().toString());
    }

    private static SearchView openSearch(Activity activity) {
        // The search item lives on the toolbar's own menu, found by its id.
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Expanding the item and idling lets the SearchView be set up before the query is set.
        idle(200);
        return (SearchView) search.getActionView();
    }

    private static void assertFinds(RecyclerView list, SearchView search, String query, int count) {
        // The query is set without submitting it, so filtering happens as the user types.
        search.setQuery(query, false);
        idle(300);
        // The wait compares the adapter's item count, so "" on the competition list passes once
        // all 3 competitions are back.
        waitFor("'" + query + "' to find " + count, () -> list.getAdapter().getItemCount() == count);
    }

    /**
     * The list of the pager's current page (the pager's scrolling isn't drawn here).
     */
    private static RecyclerView shownList(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // instantiateItem with the current position hands back that page's fragment; before its
        // view exists the method returns null.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView() == null ? null : page.getView().findViewById(android.R.id.list);
    }

    /**
     * The texts of a list's rows as they are laid out.
     */
    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // A null list yields no texts, so waits on shownList keep polling instead of throwing
        // while the page is being built.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            addTexts(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        // Anything not VISIBLE is skipped together with its children, so hidden columns such as
        // against add no texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out, so blank cells do not break assertInOrder's run of
        // consecutive texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void clickRow(RecyclerView list, String text) {
        // Rows are read in layout order and the first one containing the text is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            addTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                list.getChildAt(i).performClick();
                // The idle time lets the click's work run before the caller checks what it
                // started.
                idle(300);
                return;
            }
        }
        // When no row matches, the error lists every row's texts to show what was laid out.
        throw new AssertionError("no row " + text + " in " + rowTexts(list));
    }

    private static void assertInOrder(List<String> texts, String... expected) {
        // indexOfSubList asks for the expected texts next to each other, in order; the expected
        // texts are not passed through dates(), so they are written without a year.
        assertTrue(String.join("|", texts), Collections.indexOfSubList(dates(texts), Arrays.asList(expected)) >= 0);
    }

    /**
     * Date headers leave the year out in the current year: compare them without it.
     */
    private static List<String> dates(List<String> texts) {
        List<String> dates = new ArrayList<>();
        // The pattern removes a comma, a space and four digits only at the end of a text, so a
        // year in the middle of a text is kept.
        texts.forEach(text -> dates.add(text.replaceAll(", \\d{4}$", "")));
        return dates;
    }
}
