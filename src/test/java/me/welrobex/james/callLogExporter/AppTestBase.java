/*
 * Base for Robolectric tests that drive the real activity. start builds CallLogExporterActivity
 * from the launcher intent and runs it through setup. The helpers click views, answer permission
 * requests, press dialog buttons and read back the shown screen or alert. Each helper that causes
 * work ends by idling the main looper, so posted fragment transactions and dialogs have run before
 * a test asserts. CallLogProvider serves the call log under CallLog.AUTHORITY: tests fill its rows
 * before start, and its inserted list records what the app writes.
 */
package me.welrobex.james.callLogExporter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.welrobex.james.callLogExporter.core.CallLogExporterActivity;

/** Starts the app from its launcher intent and stands in the phone's call log. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered while each test instance is built, so every test gets a fresh provider with empty
     * rows and an empty inserted list.
     */
    protected final CallLogProvider callLog =
            Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    protected ActivityController<CallLogExporterActivity> controller;
    protected CallLogExporterActivity activity;

    /** Each test has its own files dir; FileProvider keeps the first one that it saw. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is static, hence get(null). Clearing the map makes the next getUriForFile
        // resolve paths against this test's files dir again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Null if the package declares no launcher activity.
     */
    protected Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected void start() {
        // setup runs create, start, postCreate, resume and visible, so the first screen's
        // transaction is already scheduled; idle then carries it out.
        controller = Robolectric.buildActivity(CallLogExporterActivity.class, launchIntent()).setup();
        activity = controller.get();
        idle();
    }

    /** The app's own FileProvider URI for a file in its files dir. */
    protected Uri fileUri(File file) {
        // The authority must equal the one the app uses, so that this URI compares equal to the
        // one in the app's share intent.
        return FileProvider.getUriForFile(activity, "me.welrobex.james.callLogExporter.provider", file);
    }

    protected void grantAll() {
        shadowOf(app).grantPermissions(permission.READ_CONTACTS, permission.READ_CALL_LOG,
                permission.WRITE_CALL_LOG);
    }

    /** Answers the permission request that the app started, as the system's dialog does. */
    protected String[] answerPermission(boolean granted) {
        // Robolectric records a permission request as an activity started for result; its names
        // extra tells which permissions were asked.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) {
            // Granting before delivering the result means checkSelfPermission already agrees with
            // the answer when the app's callback runs.
            shadowOf(app).grantPermissions(names);
        }
        // The results array has one entry, which fits the one-permission requests these tests
        // answer.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle();
        return names;
    }

    protected void idle() {
        // Runs every task queued on the main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        // Throws NullPointerException if the id is not in the current layout.
        activity.findViewById(id).performClick();
        idle();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown during this test.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected void clickAlertButton(int which) {
        // which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; getButton
        // gives null for a button the dialog lacks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The phone's call log: serves its rows and keeps what is inserted. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Tests add every value as a string; MatrixCursor's getLong and getInt parse the string
         * when the app reads the column.
         */
        public final MatrixCursor rows = new MatrixCursor(new String[]{CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME});
        public final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores projection, selection and order and returns the same cursor for every query,
            // so rows come back in the order they were added.
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids follow the insert count, 1, 2, …, so each insert gets a distinct row URI.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
