/*
 * Base class for screens: onAttach stores the host activity in mActivity, where subclasses can
 * reach it once the fragment is attached.
 */
package me.welrobex.james.callLogExporter.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's screens: holds the inflated view and the activity the screen is attached to.
 */
public abstract class BaseFragment extends Fragment {

    protected View mRootView;
    protected CallLogExporterActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if a subclass is attached to any other kind of host.
        mActivity = (CallLogExporterActivity) context;
    }
}
