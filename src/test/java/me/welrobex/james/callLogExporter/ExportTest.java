package me.welrobex.james.callLogExporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Checks the export screen end to end. loadCallLog puts three calls into the provider's rows, then
 * opens the export screen with every permission granted and loads the log. Tests then read the
 * statistics text, the JSON or CSV file written to the files dir, and the chooser intent the app
 * starts to share that file. Loading only finishes after real time passes, so openExportAndLoad
 * keeps polling until the app enables a button or shows an alert.
 */
public class ExportTest extends AppTestBase {

    // 2026-12-14 (a Monday) and 2026-12-15 (a Tuesday), at noon UTC
    private static final long MONDAY = 1797249600000L;
    /**
     * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, so the third call falls on the next day at
     * the same hour.
     */
    private static final long TUESDAY = MONDAY + 86400000L;

    private void loadCallLog() {
        // Columns are number, type, date, duration and name. Types 1, 2 and 3 are CallLog.Calls
        // INCOMING, OUTGOING and MISSED, giving two Monday calls with Ann, one minute apart, and
        // one Tuesday call with Bob.
        callLog.rows.addRow(new Object[]{"111", "1", String.valueOf(MONDAY), "30", "Ann"});
        callLog.rows.addRow(new Object[]{"111", "2", String.valueOf(MONDAY + 60000), "0", "Ann"});
        callLog.rows.addRow(new Object[]{"222", "3", String.valueOf(TUESDAY), "5", "Bob"});
        openExportAndLoad();
    }

    private void openExportAndLoad() {
        grantAll();
        start();
        click(R.id.export_logs);
        click(R.id.get_call_log);
        // Polls at most 500 times with 10 ms sleeps, about five seconds. It stops once
        // generate_json is enabled (rows loaded) or an alert appears (empty log). The idle after
        // each sleep delivers work posted back to the main thread.
        for (int i = 0; i < 500 && !activity.findViewById(R.id.generate_json).isEnabled()
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    private Intent sharedIntent(String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(type, shared.getType());
        return shared;
    }

    @Test
    public void loadShowsStatisticsAndEnablesExports() {
        loadCallLog();
        TextView statistics = activity.findViewById(R.id.statistics);
        assertEquals(View.VISIBLE, statistics.getVisibility());
        String text = statistics.getText().toString();
        assertTrue(text, text.contains("Total Number of Calls : 3\n"));
        assertTrue(text, text.contains("Longest Call Duration : 30\n Longest Call Number : 111"));
        assertTrue(text, text.contains("Shortest Call Duration : 5\n Shortest Call Number : 222"));
        // Ann has two of the three calls, and both fall on Monday, which makes Monday the
        // favourite day as well.
        assertTrue(text, text.contains("Favorite Contact : Ann\n"));
        assertTrue(text, text.contains("Favorite Day : Monday\n"));
        assertTrue(activity.findViewById(R.id.generate_csv).isEnabled());
        // Once loading is done get_call_log is disabled, so the log is loaded only once per visit
        // to the screen.
        assertFalse(activity.findViewById(R.id.get_call_log).isEnabled());
    }

    @Test
    public void emptyCallLogShowsAlert() {
        openExportAndLoad();
        assertEquals(" No Call Logs Found. There is nothing much you can do here ", alertMessage());
        assertFalse(activity.findViewById(R.id.generate_json).isEnabled());
    }

    @Test
    public void jsonIsWrittenAndShared() throws Exception {
        loadCallLog();
        click(R.id.generate_json);
        File file = new File(activity.getFilesDir(), "callLogData.json");
        String json = new String(Files.readAllBytes(file.toPath()));
        // The array starts with the first row, and "MISSED" shows that call types are written as
        // names, not as the raw code 3.
        assertTrue(json, json.startsWith("[{\"number\":\"111\",") && json.contains("\"callType\":\"MISSED\""));
        assertEquals(fileUri(file),
                sharedIntent("application/json").getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void csvIsWrittenAndShared() throws Exception {
        loadCallLog();
        click(R.id.generate_csv);
        File file = new File(activity.getFilesDir(), "callLogData.csv");
        List<String> lines = Files.readAllLines(file.toPath());
        // One header line plus one line per call: 1 + 3 = 4.
        assertEquals(4, lines.size());
        assertEquals("index,number,date,type,duration,name", lines.get(0));
        String[] last = lines.get(3).split(",");
        // Skips the date column, last[2]. Indexes start at 1, so the third call has index 3, and
        // its type 3 is written as MISSED.
        assertArrayEquals(new String[]{"3", "222", "MISSED", "5", "Bob"},
                new String[]{last[0], last[1], last[3], last[4], last[5]});
        assertEquals(fileUri(file),
                sharedIntent("application/csv").getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
