/*
 * Drives the change-password screen against a temporary drive whose licence check is set up to
 * fail, then makes the password update directly. The button path must end in the usbinformation
 * error dialog and leave the drive's user password at "old". The test then resolves the drive's
 * Uris through CfgManager and calls UsbInformation.updateUserPassword itself. The rewritten
 * usbinformation must keep its other fields, and the copy under Content/.cfg/0 must also hold the
 * new password.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import net.bradavan.usbplayer.activities.ChangePasswordActivity;
import net.bradavan.usbplayer.application.CfgManager;
import net.bradavan.usbplayer.application.My;
import net.bradavan.usbplayer.application.UsbInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Each test gets a fresh directory to act as the drive root, and JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void changePasswordRewritesTheDriveAndIsRefusedWithoutTheLicence() throws Exception {
        // The strings after the folder are the usbinformation lines from the key on, and
        // mountDrive puts the serial SER1 ahead of them. The assertions below read "admin" back as
        // the admin password, "old" as the user password, "Content" as the content folder and the
        // last line as the guide URL.
        File drive = ResetAndCheckTest.mountDrive(tmp.newFolder(), "KEY", "admin", "old", "30", "2", "Content",
                "0", "a@mail.example", "u@mail.example", "https://guide.example/");
        File usbinformation = new File(drive, ".cfg/usbinformation");

        Activity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        Button change = activity.findViewById(R.id.button_change);
        // With both password fields empty, the change button starts disabled.
        assertFalse(change.isEnabled());
        ((EditText) activity.findViewById(R.id.editText_now_password)).setText("old");
        ((EditText) activity.findViewById(R.id.editText_new_password)).setText("new");
        change.performClick();
        // The click's result dialog comes from queued main-looper work, so the queue is drained
        // before the newest dialog is read.
        ResetAndCheckTest.idle();
        assertEquals(activity.getString(R.string.usbinformation_error), ResetAndCheckTest.title(ResetAndCheckTest.latest()));
        UsbInformation unchanged = new UsbInformation();
        assertTrue(unchanged.readUsbInfoFile(activity, Uri.fromFile(usbinformation)));
        // The refused check must leave the file on the drive untouched.
        assertEquals("old", unchanged.userPassword);

        // Behind the check: the update as the change button makes it, on the Uris the check's read gives.
        CfgManager cfgManager = new CfgManager(activity);
        // checkUsbId must return non-null before the info and content Uris are taken from the same
        // root.
        Uri root = cfgManager.getPersistedUsbRoot();
        assertNotNull(cfgManager.checkUsbId(root));
        Uri infoUri = cfgManager.getUsbInfoUri(root);
        assertTrue(UsbInformation.updateUserPassword(activity, infoUri, cfgManager.getUsbContentUri(root), "new"));

        UsbInformation changed = new UsbInformation();
        assertTrue(changed.readUsbInfoFile(activity, infoUri));
        assertEquals("new", changed.userPassword);
        // This is the drive's vid 0x0781, pid 0x1000 and serial SER1 from mountDrive, formatted as
        // one id string.
        assertEquals("0781-1000-SER1", My.getUsbIdString(changed.usbId));
        assertEquals("admin", changed.adminPassword);
        assertEquals("Content", changed.contentFolder);
        assertEquals("https://guide.example/", changed.guideURL);
        // The copy written into the content folder first.
        UsbInformation copy = new UsbInformation();
        assertTrue(copy.readUsbInfoFile(activity, Uri.fromFile(new File(drive, "Content/.cfg/0"))));
        assertEquals("new", copy.userPassword);
    }
}
