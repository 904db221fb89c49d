/*
 * Checks how the app's data fetch follows the host. In one test, a raised version in
 * commondata/versions.json plus a matching diff file makes a refresh show a changed team name. In
 * the other, a stopped host makes the launcher show the app's own connection error text.
 */
package nl.renmelix;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.renmelix.wk2014_base.R;
import stubs.server.CloudHost;
import stubs.server.LocalServers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(LocalServersRunner.class)
public class DataStartTest {

    @Test
    public void aChangedVersionOnTheHostBringsItsDiffOnRefresh() throws Exception {
        Activity activity = LocalServersRunner.startLauncher();
        LocalServersRunner.waitFor("the schedule", () -> LocalServersRunner.texts(activity).contains("Zwolle Harbour"));

        // freshCloud copies stubs/cloud into a new temporary folder and has the host serve it, so
        // the edits below leave the shared folder and other tests untouched.
        Path cloud = LocalServersRunner.freshCloud().toPath();
        Path versions = cloud.resolve("commondata/versions.json");
        // A plain text replacement of the teams_i18n version from 1 to 2; if the file spells the
        // entry differently, nothing changes and the refresh finds no newer version.
        Files.writeString(versions, Files.readString(versions).replace("\"teams_i18n\":\"1\"", "\"teams_i18n\":\"2\""));
        Files.createDirectories(cloud.resolve("teams_i18n"));
        // The diff carries header version 2 and a body entry tid_8_en that reads "Zwolle
        // Harbourside", the text waited for below.
        Files.writeString(cloud.resolve("teams_i18n/diff#1.json"), "[\"/\",[[\"/\",\"header\",[[\"=\",\"version\",\"2\"]]],"
                + "[\"/\",\"body\",[[\"=\",\"tid_8_en\",\"Zwolle Harbourside\"]]]]]", StandardCharsets.UTF_8);

        // The list is redrawn from the live update, whose file the app keeps ten seconds.
        LocalServersRunner.waitForTheLiveFileToAge();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        LocalServersRunner.waitFor("the changed name", () -> LocalServersRunner.texts(activity).contains("Zwolle Harbourside"));
    }

    @Test
    public void theHostDownGivesTheAppsOwnMessage() throws Exception {
        // The finally block restarts the servers on the same root, so later tests find the host up
        // even if this one fails.
        CloudHost.stop();
        try {
            Activity activity = LocalServersRunner.startLauncher();
            // Read from the app's resources, so the check follows whatever text the app shows for
            // its connection error.
            String message = activity.getString(R.string.error_connection);
            LocalServersRunner.waitFor("the error message", () -> LocalServersRunner.texts(activity).contains(message));
        } finally {
            LocalServers.start(CloudHost.root());
        }
    }
}
