/*
 * Starts the launcher under Robolectric and prints each view on its screen, then the latest
 * toast's text. Sending ShadowLog to System.out makes the app's Log calls appear in the same
 * console output.
 */
package com.syvevio.recomp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Starts the launcher in its host, Robolectric, and prints what it shows: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launcher() {
        ShadowLog.stream = System.out;
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ViewGroup screen = LauncherTest.screen(launcher);
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            // Button extends TextView, so the button prints with its label and only the ImageView
            // prints as a bare class name.
            System.out.println(view instanceof TextView ? view.getClass().getSimpleName() + ": "
                    + ((TextView) view).getText() : view.getClass().getSimpleName());
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
