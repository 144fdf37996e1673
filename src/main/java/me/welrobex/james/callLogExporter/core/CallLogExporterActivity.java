/*
 * Hosts the app's main screen: onCreate sets the layout and toolbar, caches the application object
 * and builds a MainNavigator bound to this activity. Fragments reach navigation and dialogs
 * through this activity, and navigate and onBackPressed both hand off to that navigator, which
 * onCreate creates before either can run. Each resume registers the activity with the application
 * as its current one. Two alert helpers show modal dialogs: one asks before opening a URI in
 * another app, the other reports an error message.
 */
package me.welrobex.james.callLogExporter.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import me.welrobex.james.callLogExporter.R;
import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.navigation.MainNavigator;
import me.welrobex.james.callLogExporter.navigation.NavigationHandler;

public class CallLogExporterActivity extends AppCompatActivity {

    private CallLogExporterApplication app ;
    private FirebaseAnalytics mFirebaseAnalytics;
    protected MainNavigator mNavigationHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The cast succeeds only when the application object is a CallLogExporterApplication;
        // otherwise onCreate fails with ClassCastException.
        app = (CallLogExporterApplication) getApplicationContext() ;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //get toolBar and set it as actionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mNavigationHandler = new MainNavigator(this);
        Log.d("Data" ,"hey");

    }

    public void navigate(NavigationHandler.NavigationType type, BaseFragment objToNavigateTo)
    {
        // Every navigation from here uses the FULL display variant; callers choose only the
        // navigation type and the target fragment.
        mNavigationHandler.navigate(type , NavigationHandler.DisplayVariant.FULL, objToNavigateTo);

    }

    public void onCancel() {

    }

    public void onFinish() {
        this.finish();
    }

    public void openBrowser(final Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final Resources res = getResources();
        builder.setMessage(res.getString(R.string.open_web_browser))
                .setTitle("")
                .setPositiveButton(res.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // The dialog is dismissed first, then the launch is tried; if no app can
                        // handle the URI, the exception is only printed and the user sees nothing
                        // more.
                        dialog.cancel();
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton(res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void handleErrorAlert(String msg){



        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final Resources res = getResources();
        builder.setMessage(msg)
                .setTitle("Error Occured.")
                .setPositiveButton(res.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();


                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back presses never reach the default handling here; the
        // navigator alone decides what happens.
        mNavigationHandler.navigateBack();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, not just on creation, so the application points back at this
        // activity after another one has been in front.
        app.setCurrentActivity(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; everything goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
