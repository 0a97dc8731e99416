// Stand-in for the game itself, the recompiled game with its renderer, which is not in this project.
// It shows the file name of the disc image it was started with, nothing more.
package org.lorvolin.projectrussia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView image = new TextView(this);
        image.setText(getIntent().getData().getLastPathSegment());
        setContentView(image);
    }
}
