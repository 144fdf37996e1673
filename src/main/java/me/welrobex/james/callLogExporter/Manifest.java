/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package me.welrobex.james.callLogExporter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="me.welrobex.james.callLogExporter.permission.C2D_MESSAGE";
    }
}
