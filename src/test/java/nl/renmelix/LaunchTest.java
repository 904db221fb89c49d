/*
 * Starts the app through its launch intent, as the home screen does, and checks what the host's
 * data makes the first screen show. That screen must be a SchemaActivity listing the starting
 * competition's schedule, league and matchday. Its bottom bar must hold four items with
 * competitions selected.
 */
package nl.renmelix;

import android.app.Activity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import nl.renmelix.wk2014_base.R;
import nl.renmelix.wk2014_base.SchemaActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(LocalServersRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheStartCompetitionsScheduleFromTheHost() throws Exception {
        Activity activity = LocalServersRunner.startLauncher();
        assertTrue(activity instanceof SchemaActivity);
        // waitFor runs the main looper until the schedule's text appears, since the app's network
        // answers arrive there.
        LocalServersRunner.waitFor("the schedule", () -> LocalServersRunner.texts(activity).contains("Zwolle Harbour"));

        List<String> texts = LocalServersRunner.texts(activity);
        assertTrue(texts.toString(), texts.contains("Lowland Lg"));
        assertTrue(texts.toString(), texts.contains("Matchday 8"));
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(4, navigation.getMenu().size());
        assertEquals(R.id.action_competitions, navigation.getSelectedItemId());
    }
}
