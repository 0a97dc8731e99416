/*
 * Lets the user pick a disc image with the system document picker and copies it into a destination
 * directory on a background thread, showing a progress dialog the user can cancel. pick starts the
 * picker, and the activity must pass the returned Uri to copy. copy checks that the name ends in
 * .iso and that there is enough free space, then starts a worker thread. The worker probes the
 * image for the magic string, streams it into a .part file and renames that file into place. The
 * worker sends progress and the final dialog back to the main looper.
 */
package com.syvevio.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Imports a game: the disc image is picked with the system file picker and
 * copied into a directory while a progress dialog is shown.
 */
final class GameImporter {

    /**
     * Request code given to startActivityForResult; the activity must match it in onActivityResult
     * to recognise this picker's result.
     */
    static final int REQUEST = 35345;

    private static final String TAG = "FRWLImport";

    /** Magic string looked for at 0x10000 past each partition offset. */
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes();
    /**
     * Base offsets probed in this order by isXboxImage; 0x10000 is added to each before reading.
     */
    private static final long[] PARTITIONS = {0, 0x18300000L, 0xFD90000L, 0x2080000L};
    private static final int BUFFER = 4 * 1024 * 1024;

    private final Activity activity;
    /**
     * Used by the worker thread to post UI work, since views may only be touched on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Set by the Cancel button on the main thread and read by the copy loop on the worker;
     * volatile makes that write visible across threads.
     */
    private volatile boolean cancelled;

    GameImporter(Activity activity) {
        this.activity = activity;
    }

    /** Opens the picker. The result comes back to the activity's onActivityResult. */
    boolean pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, REQUEST);
            return true;
        } catch (ActivityNotFoundException cannot) {
            message("Import game", "This phone has no file picker to choose the disc image with.", null);
            return false;
        }
    }

    /** Called with the picked image; on failure done receives false. */
    void copy(Uri source, File dest, Consumer<Boolean> done) {
        String name = displayName(source);
        long total = size(source);
        // A null name means neither the display name nor the path segment was available, and it is
        // rejected like any non-.iso name.
        if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".iso")) {
            message("Import game", "Choose the game's disc image, a file ending in .iso.",
                    () -> done.accept(false));
            return;
        }

        dest.mkdirs();
        // Skipped when the size is unknown (-1) or zero. A 7,500,000,000-byte image needs
        // 7,500,000,000 + 67,108,864 bytes of usable space.
        if (total > 0 && dest.getUsableSpace() < total + 64L * 1024 * 1024) {
            message("Not enough space",
                    String.format("The disc image needs %.1f GB free, there are %.1f GB.",
                            total / 1e9, dest.getUsableSpace() / 1e9),
                    () -> done.accept(false));
            return;
        }

        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths; with no known size the bar is indeterminate and only the
        // text changes.
        bar.setMax(1000);
        bar.setIndeterminate(total <= 0);
        TextView shown = new TextView(activity);
        shown.setText("Starting…");
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(bar);
        box.addView(shown);

        cancelled = false;
        // Back and outside taps cannot close the dialog, so only Cancel stops the import, and it
        // only sets the flag; the worker sees it before its next read.
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Importing " + name)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, which) -> cancelled = true)
                .show();
        progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Data goes to name.part first, so a partial copy never appears under the final name.
        File part = new File(dest, name + ".part");
        File target = new File(dest, name);

        new Thread(() -> {
            String failure = null;
            try (ParcelFileDescriptor pfd = activity.getContentResolver()
                    .openFileDescriptor(source, "r");
                 FileInputStream input = new FileInputStream(pfd.getFileDescriptor());
                 FileChannel in = input.getChannel()) {

                // Only a definite false stops the import; null (no seeking) lets the copy go
                // ahead. The probe uses positional reads, which leave the channel position at 0
                // for the copy.
                if (isXboxImage(in) == Boolean.FALSE) {
                    failure = name + " is not an Xbox disc image.";
                } else {
                    try (FileOutputStream output = new FileOutputStream(part);
                         FileChannel out = output.getChannel()) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER);
                        long moved = 0;
                        long reported = 0;
                        // write may take fewer bytes than remain, so the inner loop repeats until
                        // the buffer is drained.
                        while (!cancelled && in.read(buffer) > 0) {
                            buffer.flip();
                            while (buffer.hasRemaining()) {
                                moved += out.write(buffer);
                            }
                            buffer.clear();
                            // Throttles UI posts to one per 16 MiB, i.e. every fourth 4 MiB
                            // buffer; at is a final copy for the lambda.
                            if (moved - reported >= 16 * 1024 * 1024) {
                                reported = moved;
                                final long at = moved;
                                main.post(() -> show(bar, shown, at, total));
                            }
                        }
                        // Flushes the data to storage before the rename makes the file visible
                        // under its real name.
                        output.getFD().sync();
                        // A short copy can only be detected when the provider gave a size, e.g. a
                        // total of 8,000,000,000 with only 7,900,000,000 moved.
                        if (!cancelled && total > 0 && moved != total) {
                            failure = "The copy stopped early.";
                        }
                    }
                }
            } catch (Exception broke) {
                Log.w(TAG, "import failed", broke);
                failure = "The copy failed: " + broke.getMessage();
            }

            // Short-circuiting means renameTo runs only when the copy succeeded and was not
            // cancelled; every other outcome deletes the .part file.
            boolean ok = failure == null && !cancelled
                    && part.renameTo(target);
            if (!ok) {
                part.delete();
                // Reached without a reason and without cancellation only when the rename failed. A
                // plain cancel ends with done(false) and no dialog.
                if (failure == null && !cancelled) {
                    failure = "The image could not be put in place.";
                }
            }
            String reason = failure;
            main.post(() -> {
                progress.dismiss();
                if (ok) {
                    Log.i(TAG, "imported " + target);
                    message("Game imported", name + " is in place. The game starts in a moment.",
                            () -> done.accept(true));
                } else if (reason != null) {
                    message("Import failed", reason, () -> done.accept(false));
                } else {
                    done.accept(false);
                }
            });
        }, "GameImport").start();
    }

    /**
     * Uses long arithmetic before the int cast; 16,777,216 of 8,000,000,000 gives 2 of 1000.
     */
    private static void show(ProgressBar bar, TextView shown, long moved, long total) {
        if (total > 0) {
            bar.setProgress((int) (moved * 1000 / total));
            shown.setText(String.format("%.2f of %.2f GB", moved / 1e9, total / 1e9));
        } else {
            shown.setText(String.format("%.2f GB", moved / 1e9));
        }
    }

    /**
     * True when the image carries the Xbox magic at one of the known offsets,
     * null when the channel cannot be read at a position.
     */
    private static Boolean isXboxImage(FileChannel in) {
        // A heap buffer is used so that array() can be compared directly with MAGIC.
        ByteBuffer probe = ByteBuffer.allocate(MAGIC.length);
        try {
            for (long offset : PARTITIONS) {
                probe.clear();
                // An image too short for an offset reads -1 or fewer bytes, which counts as no
                // match rather than an error.
                if (in.read(probe, offset + 0x10000) == MAGIC.length
                        && Arrays.equals(probe.array(), MAGIC)) {
                    return true;
                }
            }
            return false;
        } catch (Exception pipe) {
            // Some providers cannot seek; the image is then copied unverified.
            Log.i(TAG, "image not checked, no seeking: " + pipe);
            return null;
        }
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // getName keeps only the part after the last slash, so part and target stay
                // directly inside dest. Query errors fall through to the path-segment fallback.
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? null : new File(last).getName();
    }

    /** The picked image's size, or -1 when the provider will not say. */
    private long size(Uri uri) {
        // Returns -1 for a null cursor, no row, a null column or any exception.
        try (Cursor cursor = activity.getContentResolver().query(
                uri, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private void message(String title, String body, Runnable then) {
        // The OK button also dismisses the dialog, so then runs once however the dialog closes; a
        // null then is allowed.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .setOnDismissListener(dialog -> {
                    if (then != null) then.run();
                })
                .show();
    }
}
