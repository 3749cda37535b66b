/*
 * Runs MainMenuActivity under Robolectric through its lifecycle and the checks it makes before USB
 * use. It covers the seven button labels and when a saved usbinformation copy counts. It also
 * covers the password dialog's try counter, USB buttons following the mounted volume, checking of
 * a tree picker result, and refusing a drive while another USB device is attached. start builds
 * the activity, idles the looper and keeps the controller so tearDown can stop the disk info
 * timer. DriveProvider supplies the drive: mount makes the volume present, persist keeps the tree
 * permission and attachUsbDevice reports a device.
 */
package net.bradavan.usbplayer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import net.bradavan.usbplayer.activities.MainMenuActivity;
import net.bradavan.usbplayer.application.Password;
import net.bradavan.usbplayer.host.DriveProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * BUTTONS and LABELS pair by index. Each button's text must begin with the label at the same
     * position and may go on, as the internal storage button does with its space lines.
     */
    private static final int[] BUTTONS = {
            R.id.button_menu_storage_usb_my_picture, R.id.button_menu_storage_usb_content,
            R.id.button_menu_storage_internal, R.id.button_menu_backup_dcim,
            R.id.button_menu_slideshow, R.id.button_menu_setting, R.id.button_menu_guide };
    private static final int[] LABELS = {
            R.string.menu_storage_usb_my_picture, R.string.menu_storage_usb_content,
            R.string.menu_storage_internal, R.string.menu_backup_dcim,
            R.string.menu_slideshow, R.string.menu_setting, R.string.menu_guide };
    /**
     * Buttons that follow the volume: enabled only while the drive is mounted.
     */
    private static final int[] USB_BUTTONS = {
            R.id.button_menu_storage_usb_my_picture, R.id.button_menu_storage_usb_content,
            R.id.button_menu_backup_dcim, R.id.button_menu_slideshow };

    private final Application app = RuntimeEnvironment.getApplication();
    private File drive;
    private ActivityController<MainMenuActivity> controller;

    @Before
    public void setUp() throws IOException {
        // A fresh temporary directory per test serves as the drive; it is mounted only by the
        // tests that call DriveProvider.mount.
        drive = Files.createTempDirectory("drive").toFile();
    }

    @After
    public void tearDown() {
        // Stops the disk info timer.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** usbinformation of vid 0x1111, user password "pw", no date limit, no import max. */
    private static void info(File file, int pid) throws IOException {
        Fixtures.writeUsbInformation(file, 0x1111, pid, "SER1", "key", "admin", "pw", "", "99", "CONTENT");
    }

    private MainMenuActivity start() {
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Runs work the activity posted during setup, so its first dialog is already showing when
        // a test reads ShadowDialog.getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String title(Dialog dialog) {
        // Reads an AlertDialog's title through appcompat's alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Runs the work the button posted, so any dialog it opens can be read at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runsThroughItsLifecycleWithSevenButtons() {
        MainMenuActivity activity = start();
        for (int i = 0; i < BUTTONS.length; i++) {
            // The found text is the assertion message, so a failure shows it.
            String text = ((Button) activity.findViewById(BUTTONS[i])).getText().toString();
            assertTrue(text, text.startsWith(activity.getString(LABELS[i])));
        }
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void savedInformationCountsOnlyWithAnAcceptedProductId() throws IOException {
        File latest = new File(app.getFilesDir(), ".cfg/usbinformation");
        // None, then one with a product id CfgManager does not accept: the USB is asked for.
        for (int pid : new int[] { -1, 0x1234, 0x751 }) {
            if (pid >= 0) {
                info(latest, pid);
            }
            start();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (pid == 0x751) {
                assertNotNull(dialog.findViewById(R.id.editText_password));
            } else {
                assertEquals(app.getString(R.string.usb_not_connect), title(dialog));
            }
            // Each round destroys its activity before the next start replaces controller.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void passwordDialogCountsWrongTriesAndConfirms() throws IOException {
        // The volume stays mounted, else the disk info refresh drops the confirmation at once.
        DriveProvider.mount(drive);
        // A saved copy with pid 0x1000 and user password pw, so start opens the login dialog.
        info(new File(app.getFilesDir(), ".cfg/usbinformation"), 0x1000);
        MainMenuActivity activity = start();
        Dialog login = ShadowDialog.getLatestDialog();
        EditText password = login.findViewById(R.id.editText_password);
        password.setText("wrong");
        // Each wrong press shows password_error and raises Password.getCounter by one, from 1 up
        // to 5. The error dialog is dismissed before the next press.
        for (int i = 1; i <= 5; i++) {
            press(login, DialogInterface.BUTTON_POSITIVE);
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.password_error),
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            error.dismiss();
            assertEquals(i, Password.getCounter(app));
        }
        // After five wrong tries even the right password is not taken.
        password.setText("pw");
        // The login stays open and unconfirmed, and the negative button finishes the activity.
        press(login, DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isShowing());
        assertFalse(Password.isConfirmed(app));
        press(login, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // A fresh start accepts pw at once: the dialog closes and Password.isConfirmed turns true.
        start();
        login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editText_password)).setText("pw");
        press(login, DialogInterface.BUTTON_POSITIVE);
        assertFalse(login.isShowing());
        assertTrue(Password.isConfirmed(app));
    }

    @Test
    public void diskInfoAndUsbButtonsFollowTheVolume() {
        // One round unmounted, one mounted. setConfirmed runs between create and start. Unmounted,
        // isConfirmed then reads false, so the confirmation is dropped; mounted, it is kept.
        for (boolean mounted : new boolean[] { false, true }) {
            if (mounted) {
                DriveProvider.mount(drive);
            }
            controller = Robolectric.buildActivity(MainMenuActivity.class).create();
            Password.setConfirmed(app);
            controller.start().postCreate(null).resume().visible();
            shadowOf(Looper.getMainLooper()).idle();
            MainMenuActivity activity = controller.get();

            // Whether mounted or not, the internal storage button carries total and free space
            // lines.
            String internal = ((Button) activity.findViewById(R.id.button_menu_storage_internal)).getText().toString();
            assertTrue(internal, internal.contains("\n" + app.getString(R.string.totalSpace) + ":")
                    && internal.contains("\n" + app.getString(R.string.freeSpace) + ":"));
            for (int id : USB_BUTTONS) {
                assertEquals(mounted, activity.findViewById(id).isEnabled());
            }
            assertEquals(mounted, Password.isConfirmed(app));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void treePickerResultIsCheckedBeforeItIsKept() throws IOException {
        DriveProvider.mount(drive);
        // An attached device whose vid and serial differ from the drive's usbinformation written
        // below.
        DriveProvider.attachUsbDevice(0x2222, 0x1000, "OTHER");
        MainMenuActivity activity = start();
        // Start opens a picker for a result, and the test expects request code 12.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, picker.requestCode);
        Intent tree = new Intent().setData(DriveProvider.treeUri());

        // A cancelled picker gives no_storage_permission.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.no_storage_permission), title(ShadowDialog.getLatestDialog()));

        // A tree with no usbinformation yet gives no_select_usb_root.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, tree);
        assertEquals(app.getString(R.string.no_select_usb_root), title(ShadowDialog.getLatestDialog()));

        info(new File(drive, ".cfg/usbinformation"), 0x1000);
        // With usbinformation present, the check against the attached device fails with
        // usbinformation_error, and no tree permission is left persisted.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, tree);
        assertEquals(app.getString(R.string.usbinformation_error), title(ShadowDialog.getLatestDialog()));
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void usbButtonStopsAtAnotherDevice() throws IOException {
        info(new File(drive, ".cfg/usbinformation"), 0x1000);
        DriveProvider.mount(drive);
        DriveProvider.persist(app);
        DriveProvider.attachUsbDevice(0x2222, 0x1000, "OTHER");
        MainMenuActivity activity = start();
        Button button = activity.findViewById(R.id.button_menu_storage_usb_my_picture);

        // The click is refused with usbinformation_error and nothing starts.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.usbinformation_error), title(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The button is disabled right after the refusal. Advancing the looper clock 500 ms runs
        // the delayed work that enables it again.
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(button.isEnabled());
    }
}
