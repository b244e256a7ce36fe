package lanbenor.nohadev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, listed by class name in R.array.activity_000_classes.
 */
final class ActivityNames
{
    /**
     * The label of the activity at the given index of activity_000_classes (its own label, else
     * the app's); an empty string for an index outside the array, such as -1.
     */
    static String getTitle(Context context, int index)
    {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array gives an empty title instead of an
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= classes.length)
            return "";
        PackageManager pm = context.getPackageManager();
        try {
            // The array holds names relative to the package, so the package name is prefixed to
            // form the full class name.
            return pm.getActivityInfo(new ComponentName(context,
                    context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class that is listed but not declared in the manifest also gives an empty title.
            return "";
        }
    }
}
