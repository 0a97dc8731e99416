/*
 * Drives the launcher under Robolectric, with Picked serving files written to the cache folder as
 * if a picker had chosen them. The helpers press Import game, return the picked URI as the
 * picker's result, then wait for the importer's background copy by polling the latest dialog's
 * title. The tests check the title and a single toast, that an existing image starts at once and a
 * newly imported one is started after it, and that a wrong extension, non-Xbox content or a
 * missing picker start nothing.
 */
package com.syvevio.recomp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.projectrussia.Entry;
import org.lorvolin.projectrussia.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final String PICKED = "content://picked/";

    @Before
    public void servePickedFiles() {
        Robolectric.setupContentProvider(Picked.class, "picked");
    }

    @Test
    public void launcherShowsTitleAndToastOnce() {
        // The toast is once a process, and the tests share one.
        ReflectionHelpers.setStaticField(Entry.class, "toastShown", false);
        ActivityController<LauncherActivity> launcher =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        // The pause and resume make onResume run twice, so a count of 1 proves the toast is not
        // repeated.
        launcher.pause().resume();

        // Child 1 is the title; child 0 is the art and child 2 the button.
        assertEquals("Recomp", ((TextView) screen(launcher.get()).getChildAt(1)).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("DEMO-SITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
        // No image exists in this test, so startGame finds nothing to start.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }

    @Test
    public void importedImageStartsTheGame() throws Exception {
        File games = new File(RuntimeEnvironment.getApplication().getFilesDir(), "games");
        games.mkdirs();
        File old = new File(games, "old.iso");
        old.createNewFile();
        // Dating the old image at 1000 ms keeps it older than the copy made later, so the
        // newest-file check picks game.iso.
        old.setLastModified(1000);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // setup creates the activity with no saved state, which is what lets startGame run.
        assertEquals("old.iso", startedGame(launcher));

        byte[] image = xboxImage();
        AlertDialog done = pickAndImport(launcher, "game.iso", image);
        assertEquals("Game imported", shadowOf(done).getTitle().toString());
        close(done);

        assertArrayEquals(image, Files.readAllBytes(new File(games, "game.iso").toPath()));
        assertEquals("game.iso", startedGame(launcher));
    }

    @Test
    public void wrongFileOrNoPickerStartsNoGame() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        AlertDialog notIso = pickAndImport(launcher, "game.bin", xboxImage());
        assertEquals("Choose the game's disc image, a file ending in .iso.", message(notIso));
        close(notIso);
        // Same size as a valid image but all zeros, so only the magic check can reject it.
        AlertDialog notXbox = pickAndImport(launcher, "other.iso", new byte[0x10000 + 64]);
        assertEquals("other.iso is not an Xbox disc image.", message(notXbox));
        close(notXbox);
        // list() returns null for a missing folder, so this expects the games folder to exist and
        // be empty after both rejections.
        assertArrayEquals(new String[0], new File(launcher.getFilesDir(), "games").list());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // With activity checking on, an intent that no activity resolves is expected to fail, so
        // pressing the button must end in the no-picker dialog.
        shadowOf(launcher.getApplication()).checkActivities(true);
        screen(launcher).getChildAt(2).performClick();
        assertEquals("This phone has no file picker to choose the disc image with.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static byte[] xboxImage() {
        // The magic sits at offset 0x10000, and the 64 extra bytes leave room for its 20 bytes.
        byte[] image = new byte[0x10000 + 64];
        byte[] magic = "MICROSOFT*XBOX*MEDIA".getBytes();
        System.arraycopy(magic, 0, image, 0x10000, magic.length);
        return image;
    }

    /** Presses Import game, picks the file, and returns the dialog that the import ends with. */
    private static AlertDialog pickAndImport(Activity launcher, String name, byte[] content)
            throws Exception {
        Files.write(new File(launcher.getCacheDir(), name).toPath(), content);
        screen(launcher).getChildAt(2).performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(PICKED + name)));
        // The copy runs on its own thread and posts its last dialog to the main thread.
        for (int wait = 0; wait < 1000
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                        .startsWith("Importing"); wait++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void close(AlertDialog dialog) {
        // Idling afterwards runs whatever the click posted before the test goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static ViewGroup screen(Activity launcher) {
        // The content frame's first child is the LinearLayout passed to setContentView.
        return (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String startedGame(Activity launcher) {
        // getNextStartedActivity consumes the intent, so successive calls see successive starts;
        // when nothing was started it returns null and the next line throws.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        return started.getData().getLastPathSegment();
    }

    /** Serves the test's files from the cache folder, with a name and a size, as a picker would. */
    public static final class Picked extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            File file = file(uri);
            cursor.addRow(new Object[] {
                    OpenableColumns.SIZE.equals(columns[0]) ? (Object) file.length() : file.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A missing cache file makes open throw FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
