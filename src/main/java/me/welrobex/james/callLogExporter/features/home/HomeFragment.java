/*
 * Shows two buttons that open either the import screen or the export screen, but only after the
 * app holds three runtime permissions. A tap records the chosen screen in mSelectedOption and
 * starts a chain of three permission steps: contacts, then reading the call log, then writing it.
 * Each step either requests its missing permission and waits, or moves straight to the next step.
 * Answers to those requests come back through onRequestPermissionsResult, which resumes the chain.
 * After the last step, navigateToSelectedOption opens the recorded screen.
 */
package me.welrobex.james.callLogExporter.features.home;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import me.welrobex.james.callLogExporter.R;
import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.core.BaseFragment;
import me.welrobex.james.callLogExporter.features.exportLogs.ExportLogsFragment;
import me.welrobex.james.callLogExporter.features.importLogs.ImportLogsFragment;
import me.welrobex.james.callLogExporter.navigation.NavigationHandler;

public class HomeFragment extends BaseFragment {

    private final static int URL_LOADER = 1;

    /**
     * Each step of the chain has its own request code, so onRequestPermissionsResult can tell
     * which permission just answered and where the chain should resume.
     */
    private final static int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private final static int PERMISSIONS_REQUEST_READ_CALL_LOG = 101;
    private final static int PERMISSIONS_REQUEST_WRITE_CALL_LOG = 102;


    private Button importCallLogs;
    private Button exportCallLogs;
    private CallLogExporterApplication app;
    /**
     * Holds 1 for import and 2 for export, set on each tap before the chain starts. It is read
     * only at the end of the chain, which may come after one or more system dialogs. Because it is
     * static, every instance of this fragment shares it.
     */
    private static int mSelectedOption;

    @Override
    public void onCreate(Bundle savedInstancestate) {
        super.onCreate(savedInstancestate);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancestate) {

        mRootView = inflater.inflate(R.layout.fragment_home, container, false);

        // The application context must be a CallLogExporterApplication, or this cast throws a
        // ClassCastException.
        app = (CallLogExporterApplication) getContext().getApplicationContext();
        importCallLogs = mRootView.findViewById(R.id.import_logs);
        exportCallLogs = mRootView.findViewById(R.id.export_logs);
        importCallLogs.setEnabled(true);
        exportCallLogs.setEnabled(true);
        initialize();

        return mRootView;
    }

    private void initialize() {
        Log.d("Homefragment", "initialize()");
        importCallLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Homefragment", "initialize() >> initialise loader");
                // The choice is stored first because the chain can stop for a permission dialog
                // and finish later inside onRequestPermissionsResult, far from this click.
                mSelectedOption = 1;
                requestGetContactsPermission();
            }
        });
        exportCallLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Homefragment", "initialize() >> initialise loader");
                mSelectedOption = 2;
                requestGetContactsPermission();
            }
        });
    }

    // FIRST TO REQUEST THE USER TO GRANT READ PERMISSION
    private void requestGetContactsPermission() {
        // Below Android M (API 23), permissions are granted at install time, so the check is
        // skipped and the chain moves straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                String[] requirePermission = {android.Manifest.permission.READ_CONTACTS};

                // The request is made through the fragment, so the answer comes to this fragment's
                // onRequestPermissionsResult with code 100. The chain pauses here until then.
                requestPermissions(requirePermission, PERMISSIONS_REQUEST_READ_CONTACTS);
            } else {
                requestCallLogsReadPermission();
            }
        } else {
            requestCallLogsReadPermission();
        }
    }

    // SECOND TO REQUEST THE USER TO GRANT PERMISSION
    private void requestCallLogsReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mActivity.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {

                String[] requirePermission = {android.Manifest.permission.READ_CALL_LOG};
                requestPermissions(requirePermission, PERMISSIONS_REQUEST_READ_CALL_LOG);
            } else {
                requestCallLogsWritePermission();
            }
        } else {
            requestCallLogsWritePermission();
        }
    }

    // THIRD TO REQUEST THE USER TO GRANT PERMISSION
    private void requestCallLogsWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If this last permission is already held, the chain ends at once in
            // navigateToSelectedOption, with no dialog shown.
            if (mActivity.checkSelfPermission(android.Manifest.permission.WRITE_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {

                String[] requirePermission = {android.Manifest.permission.WRITE_CALL_LOG};
                requestPermissions(requirePermission, PERMISSIONS_REQUEST_WRITE_CALL_LOG);
            } else {
                navigateToSelectedOption();
            }
        } else {
            navigateToSelectedOption();
        }
    }


    private void navigateToSelectedOption() {
        // Any other value, such as 0 before any tap, opens nothing.
        if (mSelectedOption == 1) {
            startImportFragment();
        } else if (mSelectedOption == 2) {
            startExportFragment();
        }
    }

    private void startImportFragment() {
        // A new fragment instance is built on each call, so the import screen starts with no
        // parsed data.
        mActivity.navigate(NavigationHandler.NavigationType.POP_TO_START_AND_PUSH, new ImportLogsFragment());
    }

    private void startExportFragment() {
        mActivity.navigate(NavigationHandler.NavigationType.POP_TO_START_AND_PUSH, new ExportLogsFragment());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted permission moves on to the next request in the chain
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            // A denial shows a toast and stops the chain, so the user must tap the button again to
            // retry.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCallLogsReadPermission();
            } else {
                Toast.makeText(mActivity, "Until you grant the permission, we cannot display the names", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_CALL_LOG) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCallLogsWritePermission();
            } else {
                Toast.makeText(mActivity, "Until you grant the permission, we cannot display the call logs", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE_CALL_LOG) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigateToSelectedOption();
            } else {
                Toast.makeText(mActivity, "Until you grant the permission, we cannot write the call logs", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
