/*
 * Reads the label the package manager holds for the activity named at an index of the
 * activity_000_classes string array.
 */
package com.telnevel.indila.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
    /** The label of the app's screen at that index of activity_000_classes, or "" where there is none. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, negative or too large, yields "" instead of throwing.
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // Entries are class names relative to the app's package name, which is prepended with a
        // dot.
        ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class not declared as an activity of this package also yields "".
            return "";
        }
    }
}
