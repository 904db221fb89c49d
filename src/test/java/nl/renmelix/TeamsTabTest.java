/*
 * Tests the teams tab of the bottom navigation against the local servers: the selected team's
 * match list and header, choosing a team through the drawer and the picker screen, and the bell
 * that switches that team's notifications on and off. teamsTab selects the tab on a launched
 * activity, takes the intent it started and builds a TeamActivity from it. matches keeps only the
 * match rows of the tab's list. click and find locate a view by its text and tap its nearest
 * clickable ancestor. The selected team and the bell state are set through the application and
 * read again by each new launch within a test, which the repeated startLauncher calls check.
 */
package nl.renmelix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.renmelix.adapters.ItemDataProvider;
import nl.renmelix.adapters.MatchItemDataProvider;
import nl.renmelix.data.CommonDataManager;
import nl.renmelix.fragment.SchemaRecycleFragment;
import nl.renmelix.wk2014_base.FootballApplication;
import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SelectTeamActivity;
import nl.renmelix.wk2014_base.TeamActivity;

import static nl.renmelix.LocalServersRunner.idle;
import static nl.renmelix.LocalServersRunner.texts;
import static nl.renmelix.LocalServersRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teams tab (issue 8): a team's matches, choosing the team, the team's notification bell.
 */
@RunWith(LocalServersRunner.class)
public class TeamsTabTest {

    @Test
    public void teamsTabShowsTheSelectedTeamsMatchesWithItsNameCountryAndLogo() throws Exception {
        // The team is set after launch but before the tab is built, which is when the tab reads
        // it.
        Activity schema = LocalServersRunner.startLauncher();
        FootballApplication.getApplication().setSelectedTeam("tid_1");
        TeamActivity tab = teamsTab(schema);
        // tid_1 has 15 league and cup matches; they load asynchronously, so the test polls until
        // all are listed.
        waitFor("the team's league and cup matches", () -> matches(tab).size() == 15);

        for (MatchItemDataProvider match : matches(tab)) {
            // Each row must involve team "1", the id tid_1 without its prefix, as home or away
            // side.
            assertTrue(match.t1_name + " - " + match.t2_name, "1".equals(match.t1_id) || "1".equals(match.t2_id));
        }
        // The rows are in a fixed order, so the fifth is always the same match.
        assertEquals("mid_1152", matches(tab).get(4).matchId);
        List<String> texts = texts(tab);
        // The header texts come first, team name and then country.
        assertEquals("Amsterdam City", texts.get(0));
        assertEquals("Netherlands", texts.get(1));
        assertTrue(texts.toString(), texts.contains("Zwolle Harbour"));
        ImageView logo = tab.findViewById(R.id.header_image);
        waitFor("the team's logo", () -> logo.getDrawable() != null);
        BottomNavigationView navigation = tab.findViewById(R.id.bottom_navigation);
        // The new TeamActivity marks its own item in the bottom navigation.
        assertEquals(R.id.action_teams, navigation.getSelectedItemId());
    }

    @Test
    public void withoutATeamTheTabIsEmptyUntilOneIsChosenInTheDrawer() throws Exception {
        TeamActivity tab = teamsTab(LocalServersRunner.startLauncher());
        waitFor("the empty message", () -> texts(tab).contains("No matches"));
        // With no team chosen there is nothing to notify about, so the bell is hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.favorite_button).getVisibility());

        NavigationView drawer = tab.findViewById(R.id.navigation_drawer);
        drawer.getMenu().performIdentifierAction(R.id.menu_teams, 0);
        // Idling lets the menu action start the picker before its intent is read.
        idle(400);
        ShadowActivity.IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
        // The tab starts the picker with request code 4; the result is later delivered for that
        // same request.
        assertEquals(4, request.requestCode);
        SelectTeamActivity picker = Robolectric.buildActivity(SelectTeamActivity.class, request.intent).setup().get();
        waitFor("the national teams", () -> texts(picker).contains("National"));
        // The first list shows only some national teams; "More" loads the rest, Germany among
        // them.
        click(picker, "More");
        waitFor("all national teams", () -> texts(picker).contains("Germany"));
        click(picker, "Germany");
        // A tap on a team finishes the picker at once with its result set.
        assertTrue(picker.isFinishing());
        // Robolectric does not return results by itself, so the picker's result is handed to the
        // tab here.
        shadowOf(tab).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        waitFor("Germany's matches", () -> matches(tab).size() == 6);
        // Germany has 6 matches, and the toolbar shows the team's name.
        assertEquals("Germany", tab.getToolbarTitle());
        assertTrue(texts(tab).toString(), texts(tab).contains("Men"));
        // The choice is stored as tid_102, and a fresh launch shows Germany again.
        assertEquals("tid_102", FootballApplication.getApplication().getSelectedTeam());
        TeamActivity again = teamsTab(LocalServersRunner.startLauncher());
        assertEquals("Germany", again.getToolbarTitle());
    }

    @Test
    public void theBellTurnsTheTeamsNotificationsOnAndOff() throws Exception {
        Activity schema = LocalServersRunner.startLauncher();
        FootballApplication.getApplication().setSelectedTeam("tid_102");
        TeamActivity tab = teamsTab(schema);
        ImageView bell = tab.findViewById(R.id.favorite_button);
        assertEquals(View.VISIBLE, bell.getVisibility());
        // getCreatedFromResId reveals which drawable resource the bell shows, off while nothing is
        // set.
        assertEquals(R.drawable.ic_notification_off, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        assertEquals(R.drawable.ic_notification_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
        // Each fresh launch reads the stored bell state, so the bell stays on.
        ImageView bellAgain = teamsTab(LocalServersRunner.startLauncher()).findViewById(R.id.favorite_button);
        assertEquals(R.drawable.ic_notification_on, shadowOf(bellAgain.getDrawable()).getCreatedFromResId());

        bellAgain.performClick();
        ImageView bellOff = teamsTab(LocalServersRunner.startLauncher()).findViewById(R.id.favorite_button);
        assertEquals(R.drawable.ic_notification_off, shadowOf(bellOff.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aWomensTeamKeepsItsBellOverTheNextStart() throws Exception {
        Activity schema = LocalServersRunner.startLauncher();
        FootballApplication.getApplication().setSelectedTeam("tid_111");
        TeamActivity tab = teamsTab(schema);
        // For this team the second header text is "Women" in place of a country.
        assertEquals("Women", texts(tab).get(1));
        tab.findViewById(R.id.favorite_button).performClick();

        // Running onCreate again plays the next app start; the bell set before it must still be
        // on.
        FootballApplication.getApplication().onCreate();
        ImageView bell = teamsTab(LocalServersRunner.startLauncher()).findViewById(R.id.favorite_button);
        assertEquals(R.drawable.ic_notification_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showingATeamLeavesItsCachedSeasonsOfOtherCompetitions() throws Exception {
        Activity schema = LocalServersRunner.startLauncher();
        FootballApplication.getApplication().setSelectedTeam("tid_1");
        TeamActivity tab = teamsTab(schema);
        waitFor("the team's matches", () -> matches(tab).size() == 15);

        // The cache still holds tid_1's seasons of all three competitions after the team is shown.
        assertEquals(Arrays.asList("sid_1001", "sid_1101", "sid_3001"), CommonDataManager.getInstance().teamsSeasonsInfo().sidsByTid("tid_1"));
    }

    /**
     * setSelectedItemId starts the tab from the given activity; Robolectric only records that
     * intent, and building from it gives a fresh TeamActivity on each call.
     */
    private static TeamActivity teamsTab(Activity from) {
        BottomNavigationView navigation = from.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.action_teams);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(TeamActivity.class, intent).setup().get();
    }

    private static List<MatchItemDataProvider> matches(TeamActivity tab) {
        List<MatchItemDataProvider> matches = new ArrayList<>();
        SchemaRecycleFragment<?> fragment = (SchemaRecycleFragment<?>) tab.getSupportFragmentManager().findFragmentById(R.id.activity_fragment);
        // The fragment, adapter or items may still be null before the first load; an empty list is
        // returned then, so waitFor keeps polling.
        if (fragment != null && fragment.getAdapter() != null && fragment.getAdapter().getItems() != null) {
            for (ItemDataProvider item : fragment.getAdapter().getItems()) {
                // Other item kinds in the list are skipped; only match rows are counted.
                if (item instanceof MatchItemDataProvider) {
                    matches.add((MatchItemDataProvider) item);
                }
            }
        }
        return matches;
    }

    /**
     * Taps the row that shows the given text.
     */
    private static void click(Activity activity, String text) {
        View view = find(activity.findViewById(android.R.id.content), text);
        assertNotNull(text, view);
        // Rows often take the click on a parent rather than on the text itself, so the search
        // climbs to the first clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling lets the click's work, such as loading more teams or finishing the picker, run
        // before the next step.
        idle(100);
    }

    private static View find(View view, String text) {
        // A prefix match: the first TextView in depth-first order whose text starts with the given
        // string wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
