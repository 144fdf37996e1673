/*
 * Changes a fragment stack according to a navigation type, then shows the stack's top in
 * R.id.container through a fragment transaction. The stack comes from the application under a
 * stack id, so handlers with the same id share screens, including a handler made for a recreated
 * activity. Subclasses decide what navigateBack does and may override replaceFragmentContent.
 */
package me.welrobex.james.callLogExporter.navigation;

import java.util.Stack;

import me.welrobex.james.callLogExporter.R;
import me.welrobex.james.callLogExporter.application.CallLogExporterApplication;
import me.welrobex.james.callLogExporter.core.BaseFragment;
import me.welrobex.james.callLogExporter.core.CallLogExporterActivity;

/**
 * Keeps a stack of screens under a stack id and shows its top in activity_main's container.
 */
public abstract class NavigationHandler {

    public enum NavigationType {
        PUSH,
        POP,
        REFRESH,
        POP_TO_START_AND_PUSH
    }

    public enum DisplayVariant {
        FULL
    }

    private final CallLogExporterActivity mActivity;
    protected final Stack<BaseFragment> mStack;

    public NavigationHandler(CallLogExporterActivity activity, String stackId) {
        this.mActivity = activity;
        this.mStack = ((CallLogExporterApplication) activity.getApplicationContext())
                .getFragmentStack(stackId);
    }

    public boolean hasFragments() {
        return !mStack.isEmpty();
    }

    /**
     * Every type ends by peeking, so the stack must not be empty afterwards: POP on a one-entry
     * stack, or REFRESH on an empty one, throws EmptyStackException. POP_TO_START_AND_PUSH keeps
     * only the bottom entry, e.g. [Home, A, B] with C becomes [Home, C]. The fragment argument
     * matters only for PUSH and POP_TO_START_AND_PUSH.
     */
    public void navigate(NavigationType type, DisplayVariant variant, BaseFragment fragment) {
        switch (type) {
            case PUSH:
                mStack.push(fragment);
                break;
            case POP:
                mStack.pop();
                break;
            case POP_TO_START_AND_PUSH:
                while (mStack.size() > 1) {
                    mStack.pop();
                }
                mStack.push(fragment);
                break;
            case REFRESH:
                break;
        }
        replaceFragmentContent(type, mStack.peek());
    }

    public abstract void navigateBack();

    protected void replaceFragmentContent(NavigationType type, BaseFragment fragment) {
        // replace removes whatever fragment is in the container, and commit only schedules the
        // change on the main thread instead of running it at once.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
