/*
 * Taps the first row of two file lists and checks the intent that starts VideoActivity: its
 * entryPath, decodedName and key extras. In the internal list, the first tap is held back until
 * the reason dialog is accepted, and the permission request is then answered by hand. In the USB
 * content list, the grant is already held, so the tap starts the player at once. The expected key
 * is rebuilt by masking each byte of the drive's key with My.getEncryptMask, and Recording is
 * stopped after the test whatever its result.
 */
package net.bradavan.usbplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import net.bradavan.usbplayer.activities.FileListActivity;
import net.bradavan.usbplayer.activities.VideoActivity;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.NameScramble;
import net.bradavan.usbplayer.application.Recording;
import net.bradavan.usbplayer.host.DriveProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Tapping a movie row in a file list starts VideoActivity with the entry, its name and key. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopRecording() {
        // Runs after each test whether it passed or failed.
        Recording.stop();
    }

    @Test
    public void tapOnMovieAsksRecordPermissionThenStartsVideo() throws Exception {
        // Internal list: a plain mp4 has no usbid record, so no key goes with it.
        File clip = Fixtures.write(new File(app.getFilesDir(), "clip.mp4"), new byte[16]);
        FileListActivity internal = ImageShowTest.openList(3, 1);
        tapRow(internal);

        // The audio permission is asked for only after its reason dialog is answered.
        assertNull(shadowOf(internal).getNextStartedActivity());
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(internal).getLastRequestedPermission();
        // The request code is what the activity will later receive in onRequestPermissionsResult,
        // so it must be REQUEST_START_VIDEO for the video to start.
        assertEquals(My.REQUEST_START_VIDEO, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(internal).clearNextStartedActivities(); // the system's permission screen

        // Robolectric does not answer permission requests, so the grant is set on the application
        // and the result callback is called directly, with matching arrays.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        internal.onRequestPermissionsResult(My.REQUEST_START_VIDEO,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertVideo(shadowOf(internal).getNextStartedActivity(), Uri.fromFile(clip).toString(), "clip.mp4", null);

        // USB content list, behind the licence check: a scrambled name decodes with the drive's
        // key, and the encoded key goes to the player. The permission is held now, so it starts.
        File drive = new File(app.getCacheDir(), "drive");
        String key = "k3y-0f-drive";
        Fixtures.writeUsbInformation(new File(drive, ".cfg/usbinformation"), 0x1234, 0x5678,
                "SERIAL1", key, "admin", "user", "999", "99", "Library");
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // The name on the drive is ".-" followed by the name scrambled with the drive's key bytes;
        // the list must decode it back to movie.scramble.mp4.
        String entryName = ".-" + NameScramble.JiaMi("movie.scramble.mp4", keyBytes);
        Fixtures.write(new File(drive, "Library/" + entryName), new byte[16]);
        DriveProvider.mount(drive);
        // Takes the persisted tree permission that the USB list looks for before it reads the
        // drive.
        DriveProvider.persist(app);

        FileListActivity usb = ImageShowTest.openList(2, 1);
        tapRow(usb);
        // Expected key: byte i is the drive key's byte i XORed with My.getEncryptMask(i); for
        // example, byte 0 is 'k' XOR mask(0).
        byte[] encodedKey = new byte[keyBytes.length];
        for (int i = 0; i < keyBytes.length; i++) {
            encodedKey[i] = (byte) (keyBytes[i] ^ My.getEncryptMask(i));
        }
        // The entry is reached through the tree Uri, with document id FFFF-ABAD:Library/ followed
        // by the scrambled name.
        String entryPath = DocumentsContract.buildDocumentUriUsingTree(DriveProvider.treeUri(),
                DriveProvider.ROOT_ID + "Library/" + entryName).toString();
        assertVideo(shadowOf(usb).getNextStartedActivity(), entryPath, "movie.scramble.mp4", encodedKey);
    }

    private static void tapRow(FileListActivity activity) {
        ListView list = activity.findViewById(R.id.file_list_view);
        // Clicks position 0 with its row view and id, then idles so any work the click posted
        // runs.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(getMainLooper()).idle();
    }

    private static void assertVideo(Intent started, String entryPath, String decodedName, byte[] key) {
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(entryPath, started.getStringExtra("entryPath"));
        assertEquals(decodedName, started.getStringExtra("decodedName"));
        // assertArrayEquals passes with a null expected key only if the extra is absent or null.
        assertArrayEquals(key, started.getByteArrayExtra("key"));
    }
}
