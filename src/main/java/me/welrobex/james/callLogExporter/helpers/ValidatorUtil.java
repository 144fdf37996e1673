/*
 * Holds one private static call-log check whose body returns false.
 */
package me.welrobex.james.callLogExporter.helpers;

import android.content.Context;

public class ValidatorUtil {

    private static boolean doesCallLogsExistInDevice(Context ctx) {
        return false;
    }

}
