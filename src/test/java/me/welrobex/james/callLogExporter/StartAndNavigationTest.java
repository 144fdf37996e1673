package me.welrobex.james.callLogExporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.core.CallLogExporterActivity;
import me.welrobex.james.callLogExporter.features.exportLogs.ExportLogsFragment;
import me.welrobex.james.callLogExporter.features.home.HomeFragment;
import me.welrobex.james.callLogExporter.features.importLogs.ImportLogsFragment;

/**
 * Checks start-up, the permission flow, back navigation, activity re-creation and the browser
 * prompt through the real activity. Tests that skip grantAll answer each permission request
 * themselves with answerPermission. The others grant everything before start, so buttons navigate
 * at once.
 */
public class StartAndNavigationTest extends AppTestBase {

    @Test
    public void startShowsToolbarAndHome() {
        // start builds the activity from this intent, so the launcher entry must name
        // CallLogExporterActivity.
        assertEquals(CallLogExporterActivity.class.getName(), launchIntent().getComponent().getClassName());
        start();
        assertTrue(app instanceof CallLogExporterApplication);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle());
        // The toolbar serves as the support action bar, so both report the app name.
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        assertTrue(screen() instanceof HomeFragment);
        assertNotNull(activity.findViewById(R.id.import_logs));
        assertNotNull(activity.findViewById(R.id.export_logs));
    }

    @Test
    public void exportAsksEachPermissionInTurnThenOpensExport() {
        start();
        click(R.id.export_logs);
        // Each request carries exactly one permission, and the next request comes only after the
        // previous answer; the export screen opens only after the third grant.
        for (String asked : new String[]{permission.READ_CONTACTS, permission.READ_CALL_LOG,
                permission.WRITE_CALL_LOG}) {
            assertArrayEquals(new String[]{asked}, answerPermission(true));
        }
        assertTrue(screen() instanceof ExportLogsFragment);
    }

    @Test
    public void importOpensImportWhenGranted() {
        grantAll();
        start();
        click(R.id.import_logs);
        assertTrue(screen() instanceof ImportLogsFragment);
    }

    @Test
    public void deniedPermissionShowsToastAndStaysHome() {
        start();
        click(R.id.import_logs);
        // Denying the request shows a toast, and the home screen stays in the container.
        answerPermission(false);
        assertEquals("Until you grant the permission, we cannot display the names",
                ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void backReturnsHomeThenAsksToLeave() {
        grantAll();
        start();
        click(R.id.export_logs);
        // The first back pops the export screen. The second, with only home left, asks before
        // finishing instead of popping.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof HomeFragment);
        activity.onBackPressed();
        idle();
        assertEquals("Are you sure you want to leave the app?", alertMessage());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityShowsItsScreenAgain() {
        grantAll();
        start();
        click(R.id.export_logs);
        // recreate destroys the activity and builds a new one. The stack kept in the application
        // brings the export screen back, and back still returns to home because home stays beneath
        // it.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(screen() instanceof ExportLogsFragment);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void openBrowserAsksThenViewsTheUri() {
        start();
        // The URI is only compared with the data of the started intent; nothing is loaded.
        Uri uri = Uri.parse("https://example.org/help");
        activity.openBrowser(uri);
        assertEquals(activity.getString(R.string.open_web_browser), alertMessage());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
        // No activity starts before the positive button is pressed; after it, an ACTION_VIEW
        // intent carries the same URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getData());
    }
}
