/*
 * Drives the app's main fragment stack through NavigationHandler under a fixed stack id. On
 * construction it refreshes a stack that already holds fragments, or pushes a full-screen
 * HomeFragment onto an empty one, so something is shown either way. Back navigation pops while
 * more than one fragment remains. On the last fragment, it asks the user to confirm before telling
 * the activity to finish.
 */
package me.welrobex.james.callLogExporter.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;

import me.welrobex.james.callLogExporter.R;
import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.core.BaseFragment;
import me.welrobex.james.callLogExporter.core.CallLogExporterActivity;
import me.welrobex.james.callLogExporter.features.home.HomeFragment;

/**
 * Support for main navigation in the app.
 */
public class MainNavigator extends NavigationHandler {

    /**
     * Passed to the superclass to identify this navigator's fragment stack.
     */
    private static final String STACK_ID = "MainNavigatorFragmentStack";

    private CallLogExporterActivity mActivity;
    private CallLogExporterApplication app;

    public MainNavigator(CallLogExporterActivity listener) {
        super(listener, STACK_ID);
        this.mActivity = listener;
        // The cast throws ClassCastException unless the application context is a
        // CallLogExporterApplication.
        this.app = (CallLogExporterApplication) mActivity
                .getApplicationContext();

        // Refreshing a non-empty stack, rather than pushing, avoids putting another HomeFragment
        // on top of existing fragments.
        if (hasFragments()) {
            navigate(
                    NavigationHandler.NavigationType.REFRESH,
                    null,
                    null
            );
        } else {
            navigate(
                    NavigationHandler.NavigationType.PUSH,
                    NavigationHandler.DisplayVariant.FULL,
                    new HomeFragment());
        }
    }

    @Override
    public void navigateBack() {
        // Popping happens only while another fragment would remain below, so the root fragment is
        // never popped.
        if (mStack.size() > 1) {
            navigate(NavigationHandler.NavigationType.POP, null, null);
        } else {
            // exit application
            new AlertDialog.Builder(mActivity)
                    .setTitle("Leave App?")
                    .setMessage("Are you sure you want to leave the app?")
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the Yes button ends the activity; Cancel just closes the
                            // dialog.
                            mActivity.onFinish();
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }).show();
        }
    }

    /**
     * Overrides only to call the superclass unchanged.
     */
    @Override
    protected void replaceFragmentContent(NavigationHandler.NavigationType type, BaseFragment fragment) {
        super.replaceFragmentContent(type, fragment);
    }
}
