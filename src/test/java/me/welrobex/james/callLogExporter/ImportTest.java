package me.welrobex.james.callLogExporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import me.welrobex.james.callLogExporter.models.CallModel;

/**
 * Checks the import screen. pick writes a file into the app's files dir, clicks a button that
 * starts a GET_CONTENT picker, and returns the file's FileProvider URI with the chosen result
 * code. Tests then check which buttons are enabled, which alert is shown, and what the app inserts
 * into the provider. Nothing is written until write presses the confirmation's positive button.
 * pick always grants every permission first, so the screen opens without permission dialogs.
 */
public class ImportTest extends AppTestBase {

    /**
     * The same instant as ExportTest's MONDAY; imported dates must come back as exactly this
     * number.
     */
    private static final long DATE = 1797249600000L;

    /** Opens the import screen and picks a file of the given name and text for the button. */
    private void pick(int button, String fileName, String text, int result) throws Exception {
        grantAll();
        start();
        click(R.id.import_logs);
        File file = new File(activity.getFilesDir(), fileName);
        // getBytes uses the platform charset; every text written here is ASCII.
        Files.write(file.toPath(), text.getBytes());
        click(button);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The URI ends with the file name, which the app checks against the expected extension, as
        // wrongFileNameShowsFormatAlert shows.
        shadowOf(activity).receiveResult(picker, result, new Intent().setData(fileUri(file)));
        idle();
    }

    private void pickJson(String fileName, int result) throws Exception {
        // The first model gives its type as the code "1" and the second as the name "MISSED", so
        // the import must accept both forms; they are inserted as INCOMING_TYPE and MISSED_TYPE.
        pick(R.id.import_json, fileName, new Gson().toJson(Arrays.asList(
                new CallModel("111", "1", String.valueOf(DATE), "30", "Ann"),
                new CallModel("222", "MISSED", String.valueOf(DATE + 60000), "0", "Bob"))), result);
    }

    private void assertReadyToWrite() {
        assertTrue(activity.findViewById(R.id.write_to_phone).isEnabled());
        // After a successful parse both pick buttons are disabled, so only one file is taken
        // before writing.
        assertFalse(activity.findViewById(R.id.import_json).isEnabled());
        assertFalse(activity.findViewById(R.id.import_csv).isEnabled());
    }

    private void write() {
        click(R.id.write_to_phone);
        // The insert waits for the positive button of this confirmation.
        assertEquals("This action will write call logs to your mobile.", alertMessage());
        clickAlertButton(DialogInterface.BUTTON_POSITIVE);
    }

    private void assertInserted(int index, String number, long date, long duration, int type) {
        ContentValues values = callLog.inserted.get(index);
        assertEquals(number, values.getAsString(CallLog.Calls.NUMBER));
        // The value is unboxed from Long, so a missing key fails here with NullPointerException.
        assertEquals(date, (long) values.getAsLong(CallLog.Calls.DATE));
        assertEquals(duration, (long) values.getAsLong(CallLog.Calls.DURATION));
        assertEquals(type, (int) values.getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void jsonFileIsParsedAndWrittenToThePhone() throws Exception {
        pickJson("calls.json", Activity.RESULT_OK);
        assertReadyToWrite();
        write();
        // One insert per model, in file order.
        assertEquals(2, callLog.inserted.size());
        assertInserted(0, "111", DATE, 30, CallLog.Calls.INCOMING_TYPE);
        assertInserted(1, "222", DATE + 60000, 0, CallLog.Calls.MISSED_TYPE);
    }

    @Test
    public void wrongFileNameShowsFormatAlert() throws Exception {
        // The JSON content is the same, but a .txt name is refused before parsing, so
        // write_to_phone stays disabled.
        pickJson("calls.txt", Activity.RESULT_OK);
        assertEquals(" Selected file has incorrect format. Please select a .json File", alertMessage());
        assertFalse(activity.findViewById(R.id.write_to_phone).isEnabled());
    }

    @Test
    public void cancelledPickIsIgnored() throws Exception {
        pickJson("calls.json", Activity.RESULT_CANCELED);
        // A cancelled pick shows no alert, and nothing is enabled.
        assertNull(alertMessage());
        assertFalse(activity.findViewById(R.id.write_to_phone).isEnabled());
    }

    @Test
    public void csvFileIsParsedSkippingHeaderAndShortRows() throws Exception {
        // The header line is skipped, and the second row has five fields instead of six and is
        // left out, so only one call is inserted. new Date(DATE) is written in Date.toString form,
        // which the app must parse back to DATE exactly.
        pick(R.id.import_csv, "calls.csv", "index,number,date,type,duration,name\n"
                + "1,333," + new Date(DATE) + ",OUTGOING,12,Cy\n"
                + "2,444," + new Date(DATE) + ",INCOMING,7\n", Activity.RESULT_OK);
        assertReadyToWrite();
        write();
        assertEquals(1, callLog.inserted.size());
        assertInserted(0, "333", DATE, 12, CallLog.Calls.OUTGOING_TYPE);
    }

    @Test
    @Config(qualifiers = "de")
    public void csvDateIsReadInEnglishOnAnyLocale() throws Exception {
        pick(R.id.import_csv, "calls.csv", "index,number,date,type,duration,name\n"
                + "1,333," + new Date(DATE) + ",OUTGOING,12,Cy\n", Activity.RESULT_OK);
        write();
        assertInserted(0, "333", DATE, 12, CallLog.Calls.OUTGOING_TYPE);
    }

    @Test
    public void csvWithUnreadableDateIsRefused() throws Exception {
        pick(R.id.import_csv, "calls.csv", "index,number,date,type,duration,name\n"
                + "1,333,yesterday,OUTGOING,12,Cy\n", Activity.RESULT_OK);
        // An unreadable date refuses the whole file, not only its row.
        assertEquals(" Cannot Read the file.", alertMessage());
        assertFalse(activity.findViewById(R.id.write_to_phone).isEnabled());
    }

    @Test
    public void writeWithoutPermissionShowsAlertAndWritesNothing() throws Exception {
        pickJson("calls.json", Activity.RESULT_OK);
        // The permission is taken away after the file is parsed, so the app checks it at write
        // time, after the confirmation.
        shadowOf(app).denyPermissions(permission.WRITE_CALL_LOG);
        write();
        assertEquals(" Write Call Logs permission not granted. Cannot proceed", alertMessage());
        assertTrue(callLog.inserted.isEmpty());
    }
}
