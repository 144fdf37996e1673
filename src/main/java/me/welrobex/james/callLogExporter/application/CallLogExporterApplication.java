/*
 * Hands out one fragment stack per stack id, creating it on first request, and keeps whichever
 * activity was last passed to setCurrentActivity. NavigationHandler gets its stack here by casting
 * the application context.
 */
package me.welrobex.james.callLogExporter.application;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import me.welrobex.james.callLogExporter.core.BaseFragment;

/**
 * The application object: it keeps the activity that resumed last and the navigators' fragment
 * stacks, which outlive an activity that is created again.
 */
public class CallLogExporterApplication extends Application {

    private Activity mCurrentActivity;
    private final Map<String, Stack<BaseFragment>> mFragmentStacks = new HashMap<>();

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * The stack is created lazily, so every caller with the same id gets the same Stack instance.
     * HashMap also accepts a null id as a key.
     */
    public Stack<BaseFragment> getFragmentStack(String stackId) {
        if (!mFragmentStacks.containsKey(stackId)) {
            mFragmentStacks.put(stackId, new Stack<BaseFragment>());
        }
        return mFragmentStacks.get(stackId);
    }
}
