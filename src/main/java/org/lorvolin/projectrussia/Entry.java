/*
 * Shows a long toast on the first launcher resume and, once per process, calls s.g with the
 * activity, logging a warning rather than letting any Throwable escape.
 */
package org.lorvolin.projectrussia;

import android.app.Activity;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {

    private static boolean toastShown;
    private static boolean updateCheckStarted;

    public static void onLauncherResumed(Activity activity) {
        if (!toastShown) {
            Toast.makeText(activity, "DEMO-SITE.EXAMPLE", Toast.LENGTH_LONG).show();
            toastShown = true;
        }
        // The update check is started only once per process.
        if (!updateCheckStarted) {
            // The flag is set before the call, so a call that throws is not retried on later
            // resumes.
            updateCheckStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                android.util.Log.w("AV-007-FRWL", "Update check unavailable", t);
            }
        }
    }
}
