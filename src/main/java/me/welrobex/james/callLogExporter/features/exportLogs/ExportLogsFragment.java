/*
 * Reads the device call log, shows summary statistics and exports the calls as a JSON or CSV file
 * shared through a chooser. The fetch button starts a CursorLoader, and onLoadFinished turns each
 * row into a CallModel in callModelArrayList, the shared state that the analysis and both writers
 * read. The buttons enforce the order of steps: the export buttons start disabled and are enabled
 * only after a non-empty load, and fetching is disabled after a load that completes. Each writer
 * saves to app-private storage under a fixed name, replacing the previous export, then passes the
 * file to callShareIntent.
 */
package me.welrobex.james.callLogExporter.features.exportLogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.text.TextUtils;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.welrobex.james.callLogExporter.R;
import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.core.BaseFragment;
import me.welrobex.james.callLogExporter.helpers.StatisticsUtil;
import me.welrobex.james.callLogExporter.models.CallModel;

public class ExportLogsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>  {

    /**
     * Loader id; onCreateLoader recognises only this value.
     */
    private static final int URL_LOADER = 1 ;
    private Button getCallLogsBtn ;
    private ArrayList<CallModel> callModelArrayList ;

    /**
     * Kept so that onLoadFinished can reset the loader after it has consumed the cursor.
     */
    private Loader mLoader ;
    private Button generateJsonBtn ;
    private Button generateCsvBtn;
    private TextView statisticsTv ;

    // indexed by Calendar.DAY_OF_WEEK (1 = Sunday)
    private String[] days = {"None", "Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"};

    /**
     * With fixed names, each export replaces the previous file of the same format; callShareIntent
     * also picks the MIME type by looking for csv in the name.
     */
    private static final String CALL_LOG_JSON_FILE_NAME = "callLogData.json";
    private static final String CALL_LOG_CSV_FILE_NAME = "callLogData.csv";

    private CallLogExporterApplication app ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_export, container, false);
        app = (CallLogExporterApplication)getContext().getApplicationContext();

        getCallLogsBtn = mRootView.findViewById(R.id.get_call_log);
        generateJsonBtn = mRootView.findViewById(R.id.generate_json);
        generateCsvBtn = mRootView.findViewById(R.id.generate_csv);
        statisticsTv = mRootView.findViewById(R.id.statistics);


        // The statistics stay hidden until performDataAnalysis fills them in and shows them.
        statisticsTv.setVisibility(View.GONE);

        getCallLogsBtn.setEnabled(true);
        // Exports need loaded data, so they start disabled; onLoadFinished turns them on.
        generateCsvBtn.setEnabled(false);
        generateJsonBtn.setEnabled(false);

        initialize();

        return mRootView ;
    }

    private void initialize(){
        Log.d("Homefragment" , "initialize()");

        getCallLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Homefragment" , "initialize() >> initialise loader");
                requestCallLogs();
            }
        });

        generateJsonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeJsonFile();
            }
        }) ;

        generateCsvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeToCsvFile();
            }
        });

    }

    private void requestCallLogs(){
        // initLoader reuses an existing loader with this id if there is one, otherwise it calls
        // onCreateLoader; results arrive in onLoadFinished.
        mLoader = getLoaderManager().initLoader(URL_LOADER ,null, this) ;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri callUri ;
        switch(id){
            case URL_LOADER:
                callUri = android.provider.CallLog.Calls.CONTENT_URI;
                // A null projection, selection and sort order mean every column of every call-log
                // row, in the provider's default order.
                return new CursorLoader(mActivity, callUri ,null,null , null  , null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {

        try{

            Log.d("ExportLogsFragment" , "onLoadFinished()");

            // A new list for each load, so rows from an earlier load never mix in.
            this.callModelArrayList = new ArrayList<>() ;


            int numberIndex  = cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
            int typeIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
            int callDateIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
            int callDurationIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
            int nameIndex = cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME) ;

            while(cursor.moveToNext()){
                String phNumber = cursor.getString(numberIndex);
                String callType = cursor.getString(typeIndex);
                // Type values above 7 are logged and stored as 0. A null or non-numeric type makes
                // parseInt throw, and the outer catch reports that as a read error. Example: type
                // 10 becomes "0", while type 3 is kept.
                if(Integer.parseInt(callType)>7) {
                    Log.d("ExportLogsFragment", "type is " + callType + " for number : " + phNumber);
                    callType = "0";
                }
                String callDate = cursor.getString(callDateIndex);
                String callDuration = cursor.getString(callDurationIndex);
                String name = cursor.getString(nameIndex) ;

                // The raw cursor strings go straight into CallModel; the date and duration are
                // read back later through its getters for the statistics.
                CallModel tempModel = new CallModel(phNumber , callType , callDate , callDuration , name) ;

                callModelArrayList.add(tempModel) ;


            }

            // The cursor is closed before the loader reset, and from here on the list alone
            // carries the data.
            cursor.close();
            // reset loader
            mLoader.reset();

            Toast.makeText(mActivity , "Generated CallLogs Successfully"  , Toast.LENGTH_SHORT).show();

            // With rows, the exports are unlocked and fetching is locked; with none, every button
            // is locked and an error is shown, so the screen is left with no active button.
            if(callModelArrayList!=null && callModelArrayList.size()!=0){

                performDataAnalysis();
                generateJsonBtn.setEnabled(true);
                generateCsvBtn.setEnabled(true);
                getCallLogsBtn.setEnabled(false);
            }

            else {
                mActivity.handleErrorAlert(" No Call Logs Found. There is nothing much you can do here ");
                generateJsonBtn.setEnabled(false);
                generateCsvBtn.setEnabled(false);
                getCallLogsBtn.setEnabled(false);
            }

        }catch (Exception e){
            // The buttons are left as they were, so on this path the fetch button stays enabled.
            mLoader.reset();
            mActivity.handleErrorAlert(" Error while reading Contacts");
            e.printStackTrace();
        }

    }

    private void writeJsonFile() {
        try {
            // Besides the static and transient fields that Gson skips by default, volatile fields
            // are also left out of the JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE).create();
            // The anonymous TypeToken subclass keeps the generic ArrayList<CallModel> type, which
            // erasure would otherwise lose at runtime.
            Type callLogListType = new TypeToken<ArrayList<CallModel>>(){}.getType();
            String callListString = gson.toJson(callModelArrayList, callLogListType);
            try {
                // MODE_PRIVATE truncates any earlier file of this name in the app's files
                // directory, the same directory that callShareIntent looks in.
                FileOutputStream fos = mActivity.openFileOutput (CALL_LOG_JSON_FILE_NAME, Context.MODE_PRIVATE);
                try {
                    fos.write(callListString.getBytes());
                } finally {
                    // Closing in finally releases the stream even when the write fails; the share
                    // step runs only after a successful write.
                    fos.close();
                }

                // success code

                callShareIntent(CALL_LOG_JSON_FILE_NAME);
            } catch (Exception e) {
                mActivity.handleErrorAlert("Error while writing json file to storage");
                e.printStackTrace();

            }

        }
        catch(Exception e){
            mActivity.handleErrorAlert("Error while writing json file to storage");
            e.printStackTrace();
        }

    }

    /**
     * Reads the named private file line by line into sb, with line breaks dropped, and builds a
     * Gson set up like the one in writeJsonFile.
     */
    private void getJsonFile(String fileName){

        try {
            StringBuilder sb = new StringBuilder("");
            InputStreamReader isr = null;
            try {

            FileInputStream fis = mActivity.openFileInput(fileName);
            isr = new InputStreamReader(fis);

                BufferedReader reader = new BufferedReader(isr);

                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }



            isr.close();

            } catch (IOException e) {
                // Error occurred when opening the file for reading.
                e.printStackTrace();
                isr.close();

            }

            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE).create();
            Type callLogListType = new TypeToken<ArrayList<CallModel>>(){}.getType();

        }catch (Exception e){
            mActivity.handleErrorAlert("Error while reading json file to storage");
            e.printStackTrace();
        }
    }

    private void writeToCsvFile() {
        try{
            // build a string builder to hold information
            StringBuilder stringBuilder = new StringBuilder("");

            // The header order should match the order of the array that getStringArrayForCsv
            // returns for each row.
            String[] columnsHeaders = {"index" ,"number" , "date" , "type" , "duration" , "name"} ;

            stringBuilder.append(TextUtils.join("," , columnsHeaders)) ;

            stringBuilder.append("\n") ;
            // index of the next row written
            int numberOfLogs = 1 ;
            for(CallModel model : callModelArrayList){
                // The running index is passed in so that each row carries its position. A null
                // array skips the row without advancing the index, so the numbering has no gaps:
                // with three models where the second gives null, the rows are numbered 1 and 2.
                String[] modelInfoInCsv = model.getStringArrayForCsv(numberOfLogs);
                if(modelInfoInCsv!=null) {
                    stringBuilder.append(TextUtils.join("," , modelInfoInCsv));
                    stringBuilder.append("\n");
                    ++numberOfLogs ;
                }

            }

            // Same overwrite rule in private storage as for the JSON export.
            FileOutputStream fos = mActivity.openFileOutput (CALL_LOG_CSV_FILE_NAME, Context.MODE_PRIVATE);
            try {
                fos.write(stringBuilder.toString().getBytes());
            } finally {
                fos.close();
            }

            // success code

            callShareIntent(CALL_LOG_CSV_FILE_NAME);

        }
        catch(Exception e){
            mActivity.handleErrorAlert("Error while writing csv file to storage");
            e.printStackTrace();
        }
    }

    // handle share intent for both csv and json file
    private void callShareIntent(String fileName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Looks in getFilesDir, where openFileOutput wrote the export; if the file is absent, the
        // method returns without showing anything.
        File fileWithinMyDir = new File(mActivity.getFilesDir() , fileName);

        if (fileWithinMyDir.exists()) {
            // Chosen by name: any file name containing csv is shared as application/csv, and every
            // other name as application/json.
            if(fileName.contains("csv"))
                shareIntent.setType("application/csv");
            else
                shareIntent.setType("application/json");
            // Lets the receiving app read the content URI without holding storage permissions of
            // its own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The authority must match a FileProvider declared for this package with the .provider
            // suffix, and its paths must cover the files directory. Otherwise getUriForFile
            // throws, and the calling writer's catch turns that into an alert.
            String fileProviderAuth = mActivity.getApplicationContext().getPackageName() + ".provider";

            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity,
                    fileProviderAuth , fileWithinMyDir));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Call Log Data File");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Call Log Data File");
            startActivity(Intent.createChooser(shareIntent, "Share File"));
        }

    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Only logged; the fragment keeps no cursor to release, since onLoadFinished has already
        // copied the rows into callModelArrayList.
        Log.e("LoaderReset" , "onLoaderReset Called");
    }

    // this function analyzes the given call log data and shows statistics.
    private void performDataAnalysis(){

        // Repeats the emptiness check so that the get(0) seeds below always have an element.
        if(callModelArrayList==null || callModelArrayList.size()==0){
            mActivity.handleErrorAlert(" No Call Logs Found ");
            return;
        }

        StringBuilder statisticsSb = new StringBuilder("") ;


        // Calls are grouped by phone number and by weekday name; StatisticsUtil picks the
        // favourites from these groupings.
        Map<String, ArrayList<CallModel>> contactToCallMap = new HashMap<String, ArrayList<CallModel>>();
        Map<String, ArrayList<CallModel>> dateToCallMap = new HashMap<String, ArrayList<CallModel>>();

        // Seeded with the first call; the strict < below keeps the earliest call when several
        // share the longest duration.
        CallModel longestCall = callModelArrayList.get(0);
        // zero-duration calls are skipped for the shortest call
        CallModel shortestCall = callModelArrayList.get(0);


        // One Calendar, in the default time zone and locale, is reused for every call's date, so
        // weekdays follow the device settings.
        Calendar calendar = Calendar.getInstance();

        for(CallModel log : callModelArrayList) {

            // compute favorite Number
            if(!contactToCallMap.containsKey(log.getNumber())){
                contactToCallMap.put(log.getNumber(), new ArrayList<CallModel>());
            }

            contactToCallMap.get(log.getNumber()).add(log);

            // compute favorite day
            calendar.setTime(log.getDate());
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            if(!dateToCallMap.containsKey(days[dayOfWeek])){
                dateToCallMap.put(days[dayOfWeek] , new ArrayList<CallModel>());
            }
            dateToCallMap.get(days[dayOfWeek]).add(log);


            if(longestCall.getDuration() < log.getDuration()){
                    longestCall = log ;
            }

            // A current shortest with a zero or negative duration is replaced by the first
            // positive one, and after that smaller positive durations win. Example: durations 0,
            // 30, 10 give 30, then 10; if no call is positive, the first call stays as the
            // shortest.
            if((shortestCall.getDuration() <= 0 || shortestCall.getDuration() > log.getDuration()) && log.getDuration()>0){
                    shortestCall = log ;
            }

        }


        statisticsSb.append(" Total Number of Calls : ").append(callModelArrayList.size()).append("\n").append(" Longest Call Duration : ").append(longestCall.getDuration()).append("\n")
                .append(" Longest Call Number : ").append(longestCall.getNumber()).append("\n").append(" Longest Call Name : ").append(longestCall.getName()).append("\n")
                .append(" Shortest Call Duration : ").append(shortestCall.getDuration()).append("\n").append(" Shortest Call Number : ").append(shortestCall.getNumber()).append("\n")
                .append(" Shortest Call Name : ").append(shortestCall.getName()).append("\n")
                .append(" Favorite Contact : " + StatisticsUtil.getFavoriteContact(contactToCallMap).getName() + "\n");

        // The favourite day comes from the date of the object that getMostCallsMadeDay returns,
        // turned back into a weekday with the same Calendar and days table.
        calendar.setTime(StatisticsUtil.getMostCallsMadeDay(dateToCallMap).getDate());
        int fav = calendar.get(Calendar.DAY_OF_WEEK) ;
        statisticsSb.append(" Favorite Day : " + days[fav] + "\n");

        statisticsTv.setText(statisticsSb.toString());
        statisticsTv.setVisibility(View.VISIBLE);

    }
}
