/*
 * Lets the user pick a JSON or CSV file, turns its contents into a list of CallModel entries, and
 * then inserts each entry into the device call log. A button sends the system file picker with a
 * request code. onActivityResult receives the chosen Uri, isFiletypeValid checks its display name,
 * and the matching parser fills callModelArrayList. A successful parse disables both import
 * buttons and enables the write button. That button shows a confirmation dialog whose OK button
 * runs writeCallLogs, which reads the same list. Failures are reported through the activity's
 * handleErrorAlert.
 */
package me.welrobex.james.callLogExporter.features.importLogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;

import me.welrobex.james.callLogExporter.R;
import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.core.BaseFragment;
import me.welrobex.james.callLogExporter.models.CallModel;

public class ImportLogsFragment extends BaseFragment {

    private final static int URL_LOADER = 1;

    private Button importJsonBtn, importCsvBtn, writeToPhoneBtn;
    private TextView statisticsTv;
    private CallLogExporterApplication app;
    /**
     * These request codes go out with the picker intent and come back in onActivityResult, which
     * uses them to choose the parser and the expected extension.
     */
    private static final int READ_JSON_REQUEST_CODE = 42;
    private static final int READ_CSV_REQUEST_CODE = 43;

    /**
     * State shared between the parsers and writeCallLogs. It stays null until a file has been
     * read, and is replaced on each parse.
     */
    private ArrayList<CallModel> callModelArrayList;

    private String days[] = {"None", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancestate) {

        mRootView = inflater.inflate(R.layout.fragment_import, container, false);
        app  = (CallLogExporterApplication) getContext().getApplicationContext();
        importJsonBtn = mRootView.findViewById(R.id.import_json);
        importCsvBtn = mRootView.findViewById(R.id.import_csv);
        writeToPhoneBtn = mRootView.findViewById(R.id.write_to_phone);
        statisticsTv = mRootView.findViewById(R.id.statistics);
        statisticsTv.setVisibility(View.GONE);
        importJsonBtn.setEnabled(true);
        importCsvBtn.setEnabled(true);
        // Writing stays disabled until a parse succeeds, which enables this button.
        writeToPhoneBtn.setEnabled(false);
        initialize();

        return mRootView;
    }


    private void initialize() {
        Log.d("Homefragment", "initialize()");
        importJsonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile(READ_JSON_REQUEST_CODE);
            }
        });
        importCsvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile(READ_CSV_REQUEST_CODE);
            }
        });

        writeToPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAlertForWritingCallLogs();
            }
        });
    }

    private void showAlertForWritingCallLogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        Resources resources = getResources();
        builder.setMessage("This action will write call logs to your mobile.")
                .setTitle("Confirm Write")
                .setPositiveButton(resources.getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is closed first, then writeCallLogs runs
                                // synchronously inside this click handler. The dialog has no
                                // cancel button, so dismissing it any other way writes nothing.
                                dialog.cancel();
                                writeCallLogs();
                            }
                        });
        AlertDialog confirmerDialog = builder.create();
        confirmerDialog.show();
    }

    private void openFile(int code) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker returns a result other than RESULT_OK and falls through with no
        // message. An error is shown only when the result is OK but carries no data.
        if (requestCode == READ_JSON_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                Log.i("uri", "Uri: " + uri.toString());
                if (isFiletypeValid(uri, READ_JSON_REQUEST_CODE)) {
                    parseJsonString(readJsonTextFromUri(uri));
                }
            } else {
                mActivity.handleErrorAlert("Action not successful. Try again");
            }
        } else if (requestCode == READ_CSV_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            if (resultData != null) {
                Uri uri = resultData.getData();
                Log.i("uri", "Uri: " + uri.toString());
                if (isFiletypeValid(uri, READ_CSV_REQUEST_CODE)) {
                    readCsvTextFromUri(uri);
                }
            } else {
                mActivity.handleErrorAlert("Action not successful. Try again");
            }
        }
    }

    /**
     * Returns true only when the display name contains the substring that matches the request
     * code. The match is case-sensitive and ignores position: for JSON, "calls.json" and
     * "json_list.csv" pass, but "CALLS.JSON" fails. A null cursor or a cursor with no rows returns
     * false without any alert.
     */
    public boolean isFiletypeValid(Uri uri, int messageCode) {

        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    Log.i("ImportFragment", "Display Name: " + displayName);
                    if ((displayName.contains("json") && messageCode == READ_JSON_REQUEST_CODE) || (displayName.contains("csv") && messageCode == READ_CSV_REQUEST_CODE)) {
                        // The size is only logged. It stays "Unknown" when the provider leaves the
                        // column null.
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        String size = "Unknown";
                        if (!cursor.isNull(sizeIndex)) {
                            size = cursor.getString(sizeIndex);
                        }
                        Log.i("ImportFragment", "Size: " + size);
                        cursor.close();
                        return true;
                    } else {
                        if (messageCode == READ_JSON_REQUEST_CODE)
                            mActivity.handleErrorAlert(" Selected file has incorrect format. Please select a .json File");
                        else
                            mActivity.handleErrorAlert(" Selected file has incorrect format. Please select a .csv File");
                    }
                    cursor.close();
                    return false;
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                mActivity.handleErrorAlert(" Error getting details about the file");
                cursor.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Lines are joined without separators, so line breaks are dropped. On failure the method shows
     * an alert and returns null, and parseJsonString then shows its own no-data alert as well.
     */
    private String readJsonTextFromUri(Uri uri) {

        String jsonString = null;
        try (InputStream inputStream = mActivity.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            jsonString = stringBuilder.toString();
        } catch (Exception e) {
            mActivity.handleErrorAlert(" Cannot Read the file.");
            e.printStackTrace();
            Log.e("ImportFragment", "Error Occured in ReadJsonFromUri");
        }
        return jsonString;
    }

    private void parseJsonString(String stringData) {
        try {
            if (stringData == null) {
                mActivity.handleErrorAlert(" No data found in the file. Try again");
                return;
            }

            // Static, transient and volatile fields of CallModel are skipped, so only its other
            // fields are filled from the JSON keys. The anonymous TypeToken subclass keeps the
            // element type ArrayList<CallModel>, which erasure would otherwise lose.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE).create();
            Type listType = new TypeToken<ArrayList<CallModel>>() {
            }.getType();
            // For an empty file, Gson returns null here, the size call below throws, and the catch
            // shows the error alert. On success, both import buttons are disabled, so each screen
            // instance accepts one file.
            callModelArrayList = gson.fromJson(stringData, listType);
            Log.i("ImportFragment", " Size " + callModelArrayList.size());
            Toast.makeText(mActivity, "Call logs Json parsed correctly. Click on 'Write' button' to write to device", Toast.LENGTH_SHORT).show();
            importCsvBtn.setEnabled(false);
            importJsonBtn.setEnabled(false);
            writeToPhoneBtn.setEnabled(true);
        } catch (Exception e) {
            mActivity.handleErrorAlert("Error while reading json file to storage");
            e.printStackTrace();
        }
    }

    private void readCsvTextFromUri(Uri uri) {

        try (InputStream inputStream = mActivity.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            callModelArrayList = new ArrayList<>();
            // Skip the header line
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                // This is a plain comma split with no quote handling. String.split drops trailing
                // empty fields, so a row "a,b,c,d,e," yields 5 fields and is skipped by the length
                // check. Field 0 is not used, and fields 1 to 5 go to the CallModel constructor in
                // the order 1, 3, 2, 4, 5.
                String[] columns = line.split(",");
                if (columns.length < 6) {
                    continue;
                }
                CallModel call = new CallModel(columns[1], columns[3], columns[2], columns[4], columns[5]);
                callModelArrayList.add(call);
            }
            Log.i("ImportFragment", " Size " + callModelArrayList.size());
            Toast.makeText(mActivity, "Call logs CSV parsed correctly. Click on 'Write' button' to write to device", Toast.LENGTH_SHORT).show();
            importCsvBtn.setEnabled(false);
            importJsonBtn.setEnabled(false);
            writeToPhoneBtn.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.handleErrorAlert(" Cannot Read the file.");
        }
    }

    private void writeCallLogs() {
        // The list is null only when no file has parsed yet. In that case the import buttons are
        // enabled again so the user can pick a file.
        if(callModelArrayList == null)
        {
            mActivity.handleErrorAlert(" No Call Logs found. Cant proceed.");
            importCsvBtn.setEnabled(true);
            importJsonBtn.setEnabled(true);
            writeToPhoneBtn.setEnabled(false);
            return;
        }
        // The permission is checked again here because it can be revoked after the home screen
        // confirmed it.
        if (ActivityCompat.checkSelfPermission(mActivity, android.Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            mActivity.handleErrorAlert(" Write Call Logs permission not granted. Cannot proceed");
            return;
        }
        // Each entry is inserted on its own. Any exception skips that entry and the loop goes on,
        // and the skipped entries are counted and reported after the loop.
        int skipped = 0;
        for (CallModel call : callModelArrayList) {
            try {
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, call.getNumber());
                // A null date or call type throws inside the try block, so that entry is counted
                // as skipped instead of stopping the loop.
                values.put(CallLog.Calls.DATE, call.getDate().getTime());
                values.put(CallLog.Calls.DURATION, call.getDuration());
                // REJECTED and BLOCKED exist only from Android N (API 24), and ANSWERED_EXTERNALLY
                // only from N_MR1 (API 25). On older versions these entries are stored as
                // incoming, so the row is still inserted.
                switch (call.getCallType()) {
                    case INCOMING:
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                        break;
                    case OUTGOING:
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
                        break;
                    case MISSED:
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                        break;
                    case VOICEMAIL:
                        values.put(CallLog.Calls.TYPE, CallLog.Calls.VOICEMAIL_TYPE);
                        break;
                    case REJECTED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            values.put(CallLog.Calls.TYPE, CallLog.Calls.REJECTED_TYPE);
                        } else values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                        break;
                    case BLOCKED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            values.put(CallLog.Calls.TYPE, CallLog.Calls.BLOCKED_TYPE);
                        } else values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                        break;
                    case EXTERNAL:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            values.put(CallLog.Calls.TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE);
                        } else values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                        break;
                }
                // Every inserted row is marked new, with an empty cached name and label and a
                // cached number type of 0. None of these fields are taken from the file.
                values.put(CallLog.Calls.NEW, 1);
                values.put(CallLog.Calls.CACHED_NAME, "");
                values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
                values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

                mActivity.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

            } catch (Exception ex) {
                skipped++;
            }
        }
        // Nothing is shown when every entry was inserted.
        if (skipped > 0) {
            mActivity.handleErrorAlert(" " + skipped + " call logs could not be written.");
        }

    }

}
