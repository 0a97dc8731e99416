/*
 * Builds a screen with the art, the title and an Import game button, and on its first creation
 * starts the game with an image imported before. The button hands picking to the importer, whose
 * result comes back through onActivityResult and is copied into the games folder before startGame
 * runs. startGame launches GameActivity with the .iso that has the latest modification time.
 * onResume passes the activity to Entry on every resume, not only the first.
 */
package com.syvevio.recomp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lorvolin.projectrussia.Entry;
import org.lorvolin.projectrussia.GameActivity;

import java.io.File;
import java.util.Locale;

/**
 * The launcher: imports the game's disc image into the app's own storage and
 * starts the game with it.
 */
public final class LauncherActivity extends Activity {

    private GameImporter importer;
    private File games;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        importer = new GameImporter(this);
        // The folder is not created here; if it does not exist, listFiles returns null and
        // startGame simply starts nothing.
        games = new File(getFilesDir(), "games");

        ImageView art = new ImageView(this);
        art.setImageResource(R.drawable.ic_launcher_art);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        Button importGame = new Button(this);
        importGame.setText("Import game");
        importGame.setOnClickListener(view -> importer.pick());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.addView(art);
        box.addView(title);
        box.addView(importGame);
        setContentView(box);

        // A game imported before starts at once; a recreated launcher does not start it again.
        if (saved == null) {
            startGame();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Entry.onLauncherResumed(this);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == GameImporter.REQUEST && result == RESULT_OK && data != null) {
            // The callback gets true only for a finished copy, so a rejected or failed import
            // leaves the launcher on screen.
            importer.copy(data.getData(), games, done -> {
                if (done) {
                    startGame();
                }
            });
        }
    }

    /** Starts the game with the newest .iso in the games folder, the one imported last. */
    private void startGame() {
        // Locale.ROOT keeps the case-insensitive match the same on every device locale, so
        // "GAME.ISO" counts as well.
        File[] images = games.listFiles((folder, name) -> name.toLowerCase(Locale.ROOT).endsWith(".iso"));
        if (images == null || images.length == 0) {
            return;
        }
        // On equal times the earlier array entry stays; with old.iso set to 1000 ms and game.iso
        // just written, game.iso wins.
        File newest = images[0];
        for (File image : images) {
            if (image.lastModified() > newest.lastModified()) {
                newest = image;
            }
        }
        startActivity(new Intent(this, GameActivity.class).setData(Uri.fromFile(newest)));
    }
}
