/*
 * Runs BackupDcimActivity with the extras BackupDcim.start passes, the drive's document URI and
 * the decoded key, against a drive mounted at the temporary root and the emulated public DCIM
 * folder. The backup ends on a loader thread, so finish polls the main looper until the result
 * dialog shows. It then cycles the activity's lifecycle to prove that dialog stays the latest one,
 * meaning the backup did not run again, and presses OK. The tests cover a full backup followed by
 * a repeat that skips all, a rotation during the run, an empty DCIM and a stop pressed before the
 * loader starts.
 */
package net.bradavan.usbplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import net.bradavan.usbplayer.activities.BackupDcimActivity;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BackupDcimActivity started as BackupDcim.start does, once the USB access check has passed. */
@RunWith(RobolectricTestRunner.class)
public class BackupDcimTest {
    /**
     * Names on the drive are scrambled with this key, so the tests compute the expected names with
     * NameScramble.JiaMi and the same bytes.
     */
    private static final byte[] KEY = "K3y9".getBytes();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File drive;
    private File dcim;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        drive = tmp.getRoot();
        DriveProvider.mount(drive);
        // DCIM is created up front so the tests can write files into it.
        dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
    }

    /** The extras BackupDcim.start passes: the persisted drive root and the drive's key. */
    private Intent intent() {
        return new Intent(app, BackupDcimActivity.class)
                .putExtra(BackupDcimActivity.EXTRA_USB_URI,
                        DocumentsContract.buildDocumentUriUsingTree(DriveProvider.treeUri(), DriveProvider.ROOT_ID))
                .putExtra(BackupDcimActivity.EXTRA_DECODED_KEY, KEY);
    }

    /** Waits for the result dialog, checks that it stays the last one and that OK closes the screen; returns its message. */
    private String finish(ActivityController<BackupDcimActivity> controller) throws Exception {
        Dialog dialog = null;
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
        // each time so the loader's result is delivered.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The screen going off and on while the result shows must not run the backup again.
        controller.pause().stop().restart().start().resume();
        // About half a second more of looping gives a backup restarted by the lifecycle cycle time
        // to post a new dialog, which the assertSame below would catch.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(dialog, ShadowDialog.getLatestDialog());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the result dialog finishes the screen.
        assertTrue(controller.get().isFinishing());
        return message;
    }

    private String run() throws Exception {
        return finish(Robolectric.buildActivity(BackupDcimActivity.class, intent()).setup());
    }

    @Test
    public void backsUpScrambledThenSkipsAll() throws Exception {
        File a = Fixtures.write(new File(dcim, "IMG_1.jpg"), "one".getBytes());
        File b = Fixtures.write(new File(dcim, "Camera/IMG_2.jpg"), "two!".getBytes());
        a.setLastModified(1_600_000_000_000L);
        b.setLastModified(1_600_000_000_000L);

        assertEquals(app.getString(R.string.backup_result_complete), run());
        // Backups land under DCIM/<device name> on the drive and keep subfolders such as Camera.
        File dest = new File(drive, "DCIM/" + My.getDeviceName(app));
        assertArrayEquals("one".getBytes(),
                Files.readAllBytes(new File(dest, ".-" + NameScramble.JiaMi("IMG_1.jpg", KEY)).toPath()));
        assertArrayEquals("two!".getBytes(),
                Files.readAllBytes(new File(dest, "Camera/.-" + NameScramble.JiaMi("IMG_2.jpg", KEY)).toPath()));
        assertFalse(new File(dest, "IMG_1.jpg").exists());
        // The first run leaves a non-empty .backupdate beside the copies; the second run, with the
        // same files, reports skip all.
        assertTrue(new File(dest, ".backupdate").length() > 0);

        assertEquals(app.getString(R.string.backup_result_skip_all), run());
    }

    @Test
    public void rotationGoesOnWithTheRunningBackup() throws Exception {
        Fixtures.write(new File(dcim, "IMG_1.jpg"), "one".getBytes());
        // Only create and start run here, so the loader begins before the activity is resumed.
        ActivityController<BackupDcimActivity> controller = Robolectric.buildActivity(BackupDcimActivity.class, intent()).create().start();
        // The copy ends on the loader's thread; its result waits for the main looper.
        File backupDate = new File(drive, "DCIM/" + My.getDeviceName(app) + "/.backupdate");
        // Waits up to about five seconds for .backupdate, which shows the copy has ended on the
        // loader's thread before the rotation.
        for (int i = 0; i < 500 && !backupDate.exists(); i++) {
            Thread.sleep(10);
        }
        // Switching to landscape and calling configurationChange recreates the activity; the new
        // instance must show the finished backup's result instead of starting another backup.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        controller.postCreate(null).resume().visible();
        assertEquals(app.getString(R.string.backup_result_complete), finish(controller));
    }

    @Test
    public void reportsNoDataAndStop() throws Exception {
        // With nothing in DCIM the result is no data.
        assertEquals(app.getString(R.string.backup_result_no_data), run());

        Fixtures.write(new File(dcim, "IMG_1.jpg"), "one".getBytes());
        // The stop button is pressed before the loader starts, so the copy sees the stop request at its first file.
        ActivityController<BackupDcimActivity> controller = Robolectric.buildActivity(BackupDcimActivity.class, intent()).create();
        // performClick returns true only when a click listener ran, so the stop button is already
        // wired after create.
        assertTrue(controller.get().findViewById(R.id.button_stop).performClick());
        controller.start().postCreate(null).resume().visible();
        assertEquals(app.getString(R.string.backup_result_stop), finish(controller));
        // After the stop, the button is disabled and the device folder exists but holds nothing.
        assertFalse(controller.get().findViewById(R.id.button_stop).isEnabled());
        assertEquals(0, new File(drive, "DCIM/" + My.getDeviceName(app)).list().length);
    }
}
