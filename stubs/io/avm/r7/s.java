// Stand-in for the outside update-check library that Entry calls; the real one is not to be had.
// No update server can be reached here, so it checks nothing: it logs that and returns.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "No update service is reachable here; nothing was checked.");
    }
}
